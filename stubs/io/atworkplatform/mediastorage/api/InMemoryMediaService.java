// Stand-in for the media storage server: keeps media in memory; Thumbnailator does the image work.
package io.atworkplatform.mediastorage.api;

import com.google.common.hash.Hashing;

import io.atworkcommons.UUIDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang3.StringUtils;

/**
 * A media with a positive expiry is unknown once it has passed.
 */
public final class InMemoryMediaService implements MediaService {
    private final List<Media> media = new CopyOnWriteArrayList<>();

    private record Media(StatResult stat, byte[] blob, long expiresAt) {
    }

    @Override
    public UploadResult upload(final UploadRequest request) {
        try {
            return store(request.name, request.contentType, request.checksum, request.expireAfterMillis,
                    request.stream.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public CompressResult compress(final CompressRequest request) throws IOException {
        final byte[] blob = request.stream.readAllBytes();
        if (ImageIO.read(new ByteArrayInputStream(blob)) == null) {
            throw new IOException("not an image: " + request.name);
        }
        final byte[] image = request.width > 0 && request.height > 0 ? fit(blob, request.width, request.height, null)
                : request.size > 0 ? fit(blob, request.size, request.size, null) : blob;
        final CompressResult result = new CompressResult();
        result.media = store(request.name, request.contentType, request.checksum, request.expireAfterMillis, image);
        if (request.thumbnail) {
            final byte[] thumbnail = fit(blob, request.thumbnailWidth, request.thumbnailHeight, request.thumbnailQuality);
            if (request.saveThumbnail) {
                result.thumbnailMediaId = store(StringUtils.substringBeforeLast(request.name, ".") + ".jpg",
                        "image/jpeg", null, request.expireAfterMillis, thumbnail).mediaId;
            } else {
                result.thumbnail = thumbnail;
            }
        }
        return result;
    }

    @Override
    public StatResult stat(final StatRequest request) {
        return find(it -> it.mediaId.equals(request.mediaId())).map(Media::stat).orElse(null);
    }

    @Override
    public StatResult stat(final ChecksumStatRequest request) {
        return find(it -> it.checksum.equals(request.checksum())).map(Media::stat).orElse(null);
    }

    @Override
    public void download(final DownloadRequest request, final DownloadCallback callback) throws Exception {
        final Media found = find(it -> it.mediaId.equals(request.mediaId())).orElseThrow(MediaNotFoundException::new);
        callback.accept(found.stat.name, found.stat.contentType, found.blob, found.stat);
    }

    private Optional<Media> find(final Predicate<StatResult> match) {
        final long now = System.currentTimeMillis();
        return this.media.stream().filter(it -> it.expiresAt > now && match.test(it.stat)).findFirst();
    }

    @SuppressWarnings("deprecation")
    private UploadResult store(final String name, final String contentType, final String checksum,
                               final Long expireAfterMillis, final byte[] blob) {
        final UploadResult result = new UploadResult();
        result.mediaId = UUIDGenerator.nextUUID();
        result.name = name;
        result.contentType = contentType;
        result.size = blob.length;
        result.checksum = StringUtils.defaultIfBlank(checksum, Hashing.md5().hashBytes(blob).toString());
        final boolean expires = expireAfterMillis != null && expireAfterMillis > 0;
        this.media.add(new Media(result, blob, expires ? System.currentTimeMillis() + expireAfterMillis : Long.MAX_VALUE));
        return result;
    }

    private static byte[] fit(final byte[] blob, final int width, final int height, final Float quality)
            throws IOException {
        final Thumbnails.Builder<? extends InputStream> builder = Thumbnails.of(new ByteArrayInputStream(blob));
        if (width > 0 && height > 0) {
            builder.size(width, height);
        } else {
            builder.scale(1);
        }
        if (quality != null) {
            builder.outputFormat("jpg").outputQuality(quality);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        builder.toOutputStream(out);
        return out.toByteArray();
    }
}
