// Stand-in for the media storage API: the storage server's calls.
package io.atworkplatform.mediastorage.api;

import java.io.IOException;

public interface MediaService {
    UploadResult upload(UploadRequest request);

    CompressResult compress(CompressRequest request) throws IOException;

    StatResult stat(StatRequest request);

    StatResult stat(ChecksumStatRequest request);

    /**
     * Hands the media to the callback; an unknown id throws MediaNotFoundException.
     */
    void download(DownloadRequest request, DownloadCallback callback) throws Exception;

    interface DownloadCallback {
        void accept(String name, String contentType, byte[] blob, StatResult moreInfo) throws Exception;
    }
}
