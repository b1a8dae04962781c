// Stand-in for the media transformer API: the transformer server's call.
package io.atwork.media.transformer.api;

public interface MediaTransformerService {
    TranscodeRecord transcode(TranscodeRequest request);
}
