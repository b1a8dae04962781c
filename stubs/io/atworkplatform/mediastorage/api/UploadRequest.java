// Stand-in for the media storage API: one media to store.
package io.atworkplatform.mediastorage.api;

import java.io.InputStream;

public class UploadRequest {
    String name;
    String contentType;
    String checksum;
    Long expireAfterMillis;
    InputStream stream;

    public static Builder newBuilder() {
        return new Builder(new UploadRequest());
    }

    public static final class Builder {
        private final UploadRequest request;

        Builder(final UploadRequest request) {
            this.request = request;
        }

        public Builder name(final String name) {
            this.request.name = name;
            return this;
        }

        public Builder contentType(final String contentType) {
            this.request.contentType = contentType;
            return this;
        }

        public Builder checksum(final String checksum) {
            this.request.checksum = checksum;
            return this;
        }

        public Builder expireAfterMillis(final Long expireAfterMillis) {
            this.request.expireAfterMillis = expireAfterMillis;
            return this;
        }

        public Builder stream(final InputStream stream) {
            this.request.stream = stream;
            return this;
        }

        public Builder thumbnailQuality(final Float thumbnailQuality) {
            compress().thumbnailQuality = thumbnailQuality;
            return this;
        }

        public Builder thumbnailWidth(final int thumbnailWidth) {
            compress().thumbnailWidth = thumbnailWidth;
            return this;
        }

        public Builder thumbnailHeight(final int thumbnailHeight) {
            compress().thumbnailHeight = thumbnailHeight;
            return this;
        }

        public Builder thumbnail(final boolean thumbnail) {
            compress().thumbnail = thumbnail;
            return this;
        }

        public Builder saveThumbnail(final boolean saveThumbnail) {
            compress().saveThumbnail = saveThumbnail;
            return this;
        }

        public Builder width(final int width) {
            compress().width = width;
            return this;
        }

        public Builder height(final int height) {
            compress().height = height;
            return this;
        }

        public Builder size(final int size) {
            compress().size = size;
            return this;
        }

        private CompressRequest compress() {
            return (CompressRequest) this.request;
        }

        @SuppressWarnings("unchecked")
        public <R extends UploadRequest> R build() {
            return (R) this.request;
        }
    }
}
