// Stand-in for the media transformer API: asks for one media transcoded to MP3.
package io.atwork.media.transformer.api;

public record TranscodeRequest(String mediaId) {
    public static Builder toMp3(final String mediaId) {
        return new Builder(mediaId);
    }

    public record Builder(String mediaId) {
        public TranscodeRequest build() {
            return new TranscodeRequest(this.mediaId);
        }
    }
}
