// Stand-in for the media transformer API: the id of the media that a transcode made.
package io.atwork.media.transformer.api;

public record TranscodeRecord(String mediaId) {
}
