// Stand-in for the media storage API: the stored image, with its thumbnail's id or bytes.
package io.atworkplatform.mediastorage.api;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

public class CompressResult {
    @JsonUnwrapped
    public UploadResult media;
    public String thumbnailMediaId;
    public byte[] thumbnail;
}
