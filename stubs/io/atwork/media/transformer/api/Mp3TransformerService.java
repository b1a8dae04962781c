// Stand-in for the media transformer server: decodes stored audio with javax.sound, encodes MP3 with jump3r.
package io.atwork.media.transformer.api;

import de.sciss.jump3r.lowlevel.LameEncoder;

import io.atworkplatform.mediastorage.api.DownloadRequest;
import io.atworkplatform.mediastorage.api.MediaService;
import io.atworkplatform.mediastorage.api.UploadRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores the MP3 of a stored WAV, AIFF or AU media as new media of its own.
 */
public final class Mp3TransformerService implements MediaTransformerService {
    private final MediaService mediaService;

    public Mp3TransformerService(final MediaService mediaService) {
        this.mediaService = mediaService;
    }

    @Override
    public TranscodeRecord transcode(final TranscodeRequest request) {
        final UploadRequest.Builder mp3 = UploadRequest.newBuilder().contentType("audio/mpeg");
        try {
            this.mediaService.download(new DownloadRequest(request.mediaId()), (name, contentType, blob, moreInfo) -> mp3
                    .name(StringUtils.substringBeforeLast(name, ".") + ".mp3")
                    .stream(new ByteArrayInputStream(encode(blob))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new TranscodeRecord(this.mediaService.upload(mp3.build()).mediaId);
    }

    private static byte[] encode(final byte[] blob) throws Exception {
        final AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(blob));
        final AudioFormat pcm = new AudioFormat(source.getFormat().getSampleRate(), 16,
                source.getFormat().getChannels(), true, false);
        final byte[] samples = AudioSystem.getAudioInputStream(pcm, source).readAllBytes();
        final LameEncoder encoder = new LameEncoder(pcm);
        final byte[] buffer = new byte[encoder.getMP3BufferSize()];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < samples.length; at += encoder.getPCMBufferSize()) {
            final int length = Math.min(encoder.getPCMBufferSize(), samples.length - at);
            out.write(buffer, 0, encoder.encodeBuffer(samples, at, length, buffer));
        }
        out.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return out.toByteArray();
    }
}
