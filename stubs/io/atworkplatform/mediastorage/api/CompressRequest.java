// Stand-in for the media storage API: an image to store scaled, with an optional thumbnail.
package io.atworkplatform.mediastorage.api;

public class CompressRequest extends UploadRequest {
    float thumbnailQuality;
    int thumbnailWidth;
    int thumbnailHeight;
    boolean thumbnail;
    boolean saveThumbnail;
    int width;
    int height;
    int size;

    public static Builder newBuilder() {
        return new Builder(new CompressRequest());
    }
}
