/*
 * JAX-RS resource that stores media, compresses images, and serves media metadata or bytes by id
 * or checksum, all by delegating to the two services injected in the constructor. Uploads arrive
 * either as JSON with Base64 content or as multipart forms, and both become an UploadRequest for
 * MediaService. Every byte download, including the MP3 transcode endpoint, goes through
 * doDownloadMedia, which lets MediaService call back with the blob and writes headers and body
 * straight into the servlet response. File names are either replaced by a generated UUID or
 * re-decoded from ISO-8859-1 to UTF-8 before storage.
 */
package io.fennolix.media;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;
import static org.apache.commons.lang3.StringUtils.endsWithIgnoreCase;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.upperCase;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import io.atwork.media.transformer.api.MediaTransformerService;
import io.atwork.media.transformer.api.TranscodeRecord;
import io.atwork.media.transformer.api.TranscodeRequest;
import io.atworkcommons.Constants;
import io.atworkcommons.UUIDGenerator;
import io.atworkcommons.logging.Loggers;
import io.atworkplatform.mediastorage.api.ChecksumStatRequest;
import io.atworkplatform.mediastorage.api.CompressRequest;
import io.atworkplatform.mediastorage.api.CompressResult;
import io.atworkplatform.mediastorage.api.DownloadRequest;
import io.atworkplatform.mediastorage.api.MediaNotFoundException;
import io.atworkplatform.mediastorage.api.MediaService;
import io.atworkplatform.mediastorage.api.StatRequest;
import io.atworkplatform.mediastorage.api.StatResult;
import io.atworkplatform.mediastorage.api.UploadRequest;
import io.atworkplatform.mediastorage.api.UploadResult;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;

@Path("/media/")
public final class MediaResource {
    /**
     * Charset names passed to URLEncoder and String byte conversion in encode and iso2Utf.
     */
    public static final String UTF_8 = "UTF-8";
    public static final String ISO8859_1 = "ISO8859-1";
    /**
     * Compared against the upper-cased format query parameter in stat, so "json" and "Json" both
     * select metadata.
     */
    public static final String JSON_FORMAT = "JSON";
    public static final String OCTET_FORMAT = "OCTET";

    /**
     * Thumbnail quality used by ofQuality whenever the client sends none or a value outside (0,
     * 1].
     */
    private static final float DEFAULT_QUALITY = 0.6F;

    private MediaService mediaService;
    private MediaTransformerService mediaTransformerService;

    public MediaResource(final MediaService mediaService, final MediaTransformerService mediaTransformerService) {
        this.mediaService = mediaService;
        this.mediaTransformerService = mediaTransformerService;
    }

    @POST
    @Path("/")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public UploadResult upload(final JsonUploadRequest request) {
        // The whole payload is decoded into memory; malformed Base64 makes the decoder throw
        // IllegalArgumentException, which this method does not catch, unlike the multipart upload.
        final byte[] content = Base64.getDecoder().decode(request.content.getBytes(Constants.DEFAULT_CHARSET));
        final UploadRequest uploadRequest = UploadRequest.newBuilder()
                .name(request.name)
                .contentType(request.contentType)
                .checksum(request.checksum)
                .expireAfterMillis(request.expireMillis)
                .stream(new ByteArrayInputStream(content))
                .build();
        return this.mediaService.upload(uploadRequest);
    }

    /**
     * Field visibility ANY lets Jackson bind these package-private fields without getters or
     * setters; a missing expireMillis stays at the primitive default 0.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class JsonUploadRequest {
        String name;
        String contentType;
        String checksum;
        long expireMillis;
        String content;
    }

    @POST
    @Path("/")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(APPLICATION_JSON)
    public UploadResult upload(@Multipart(value = "checksum", required = false) String checksum,
                               @Multipart("expire_millis") Long expireMillis,
                               @Multipart("media") Attachment attachment) {
        // Any failure, from reading the attachment stream to the storage call, is logged and
        // reported to the client as HTTP 500.
        try {
            DataHandler handler = attachment.getDataHandler();
            UploadRequest request = UploadRequest.newBuilder()
                    .name(name(handler.getName(), attachment.getContentType().toString()))
                    .contentType(attachment.getContentType().toString())
                    .checksum(checksum)
                    .expireAfterMillis(expireMillis)
                    .stream(handler.getInputStream())
                    .build();
            return this.mediaService.upload(request);
        } catch (Exception e) {
            Loggers.me().error(getClass(), "upload media occur error.", e);
            throw new InternalServerErrorException(e);
        }
    }

    @POST
    @Path("/compress")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(APPLICATION_JSON)
    public CompressResult compress(@Multipart(value = "checksum", required = false) String checksum,
                                   @Multipart("expire_millis") Long expireMillis,
                                   @Multipart(value = "quality", required = false) Float quality,
                                   @Multipart(value = "thumbnail", required = false) boolean thumbnail,
                                   @Multipart(value = "thumbnail_save", required = false) boolean saveThumbnail,
                                   @Multipart(value = "thumbnail_width", required = false) int thumbnailWidth,
                                   @Multipart(value = "thumbnail_height", required = false) int thumbnailHeight,
                                   @Multipart(value = "width", required = false) int width,
                                   @Multipart(value = "height", required = false) int height,
                                   @Multipart(value = "size", required = false) int size,
                                   @Multipart("media") Attachment attachment) {
        // Quality is clamped by ofQuality before it reaches the request; all other options are
        // passed to MediaService unchanged.
        try {
            DataHandler handler = attachment.getDataHandler();
            CompressRequest request = CompressRequest.newBuilder()
                    .name(name(handler.getName(), attachment.getContentType().toString()))
                    .contentType(attachment.getContentType().toString())
                    .checksum(checksum)
                    .expireAfterMillis(expireMillis)
                    .stream(handler.getInputStream())
                    .thumbnailQuality(ofQuality(quality))
                    .thumbnailWidth(thumbnailWidth)
                    .thumbnailHeight(thumbnailHeight)
                    .thumbnail(thumbnail)
                    .saveThumbnail(saveThumbnail)
                    .width(width)
                    .height(height)
                    .size(size)
                    .build();
            return this.mediaService.compress(request);
        } catch (Exception e) {
            Loggers.me().error(getClass(), "compress media occur error.", e);
            throw new InternalServerErrorException(e);
        }
    }

    /**
     * A blank name or the literal "undefined" gets a UUID plus an extension derived from the
     * content type, e.g. "image/png" gives "<uuid>.png"; any other name is re-decoded by iso2Utf.
     */
    private String name(String name, String type) {
        if (StringUtils.isBlank(name) || "undefined".equalsIgnoreCase(name)) {
            return UUIDGenerator.nextUUID() + suffix(type);
        } else {
            return iso2Utf(name);
        }
    }

    /**
     * Exact, case-sensitive match on the whole content type string, so "IMAGE/PNG" or a type
     * carrying parameters such as "; charset=" yields no extension.
     */
    private String suffix(final String type) {
        switch (type) {
            case "image/png":
                return ".png";
            case "image/jpeg":
                return ".jpeg";
            case "image/gif":
                return ".gif";
            case "image/bmp":
                return ".bmp";
            default:
                return "";
        }
    }

    private static final List<String> IMAGE_CONTENTTYPES = ImmutableList.of("image/png",
            "image/jpeg", "image/gif", "image/bmp");

    private static final List<String> IMAGE_SUFFIX = ImmutableList.of("png", "jpg", "jpeg", "gif", "bmp");

    /**
     * True when the content type equals one of the image types ignoring case, or the name ends
     * with an image suffix ignoring case; e.g. type "application/octet-stream" with name
     * "photo.JPG" is still cacheable.
     */
    private boolean cacheable(String contentType, String name) {
        Optional<String> opt = IMAGE_CONTENTTYPES.stream()
                .filter(it -> equalsIgnoreCase(it, contentType)).findFirst();
        if (opt.isPresent()) {
            return true;
        }
        opt = IMAGE_SUFFIX.stream().filter(it -> endsWithIgnoreCase(name, it)).findFirst();
        if (opt.isPresent()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only 0 < quality <= 1; e.g. 0.8 is kept, while 0, -1 and 1.5 all become 0.6.
     */
    private Float ofQuality(Float quality) {
        if (quality == null) return DEFAULT_QUALITY;
        return (quality <= 0 || quality > 1) ? DEFAULT_QUALITY : quality;
    }

    @GET
    @Path("/encoding/{mediaId}")
    public void transcode(@PathParam("mediaId") String mediaId,
                          @QueryParam("format") String format,
                          @Context final HttpServletResponse response) {
        // An unknown id returns without writing anything, so the client gets an empty response
        // rather than a not-found error.
        final StatResult statResult = this.mediaService.stat(new StatRequest(mediaId));
        if (statResult == null) {
            return;
        }
        // The source is always transcoded to MP3, and the bytes served are those of the media id
        // in the transcode record, not the requested id.
        final TranscodeRequest request = TranscodeRequest.toMp3(mediaId).build();
        final TranscodeRecord record = this.mediaTransformerService.transcode(request);
        doDownloadMedia(record.mediaId(), response);
    }

    @GET
    @Path("/{mediaId}")
    public Object stat(@PathParam("mediaId") String mediaId,
                       @QueryParam("format") String format,
                       @Context final HttpServletResponse response) {
        // A missing format becomes "" and, like any value other than JSON, falls through the
        // default label into the byte download.
        final String aFormat = upperCase(Strings.nullToEmpty(format));
        switch (aFormat) {
            case JSON_FORMAT:
                return doStatMedia(mediaId, response);
            default:
            case OCTET_FORMAT:
                return doDownloadMedia(mediaId, response);
        }
    }

    /**
     * The JSON content type is set before the lookup, so a MediaNotFoundException raised here is
     * also rendered as JSON.
     */
    private Object doStatMedia(final String mediaId, final HttpServletResponse response) {
        response.setContentType(APPLICATION_JSON);
        final StatResult statResult = this.mediaService.stat(new StatRequest(mediaId));
        if (null == statResult) {
            throw new MediaNotFoundException();
        }
        return statResult;
    }

    /**
     * Returns null because the body is written directly to the servlet output stream by the
     * callback, leaving nothing for JAX-RS to serialize.
     */
    private Object doDownloadMedia(final String mediaId, final HttpServletResponse response) {
        response.setContentType(APPLICATION_OCTET_STREAM);
        try {
            this.mediaService.download(new DownloadRequest(mediaId), (name, contentType, blob, moreInfo) -> {
                // The name is URL-encoded so non-ASCII characters and quotes cannot break the
                // quoted header value.
                response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", encode(name)));
                if (cacheable(contentType, name)) {
                    // Images may be cached by clients for 3600 seconds, i.e. one hour.
                    response.setHeader("Cache-Control", "max-age=3600");
                }
                // Headers and content length must be set before the first write, because writing
                // the body commits the response.
                response.setContentLength(blob.length);
                response.getOutputStream().write(blob);
                response.getOutputStream().flush();
            });

            return null;
        } catch (Exception e) {
            // Every exception, whether a missing id or a failed write, is mapped to not found, and
            // the content type is switched back to JSON for the error body.
            response.setContentType(APPLICATION_JSON);
            throw new MediaNotFoundException();
        }
    }

    /**
     * URLEncoder uses form encoding, so "my file.png" becomes "my+file.png"; a blank name is
     * replaced by a UUID.
     */
    private String encode(final String str) {
        if (StringUtils.isBlank(str)) {
            return UUIDGenerator.nextUUID();
        }
        try {
            return URLEncoder.encode(str, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java runtime, so this fallback to the raw string
            // is only reached in theory.
            Loggers.me().warn(getClass(), "encode {} to iso occur a error.", str);
        }
        return str;
    }

    /**
     * Reverses a name whose UTF-8 bytes were read as ISO-8859-1: "é" arrives as "Ã©", getBytes
     * restores the two original bytes, and decoding them as UTF-8 gives "é" again.
     */
    private String iso2Utf(final String str) {
        if (StringUtils.isBlank(str)) {
            return UUIDGenerator.nextUUID();
        }
        try {
            return new String(str.getBytes(ISO8859_1), UTF_8);
        } catch (UnsupportedEncodingException e) {
            Loggers.me().warn(getClass(), "encode {} to utf occur a error.", str);
        }

        return str;
    }

    @GET
    @Path("/checksum/{checksum}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public StatResult checksum(@PathParam("checksum") final String checksum) {
        // Looks media up by content checksum instead of id; a null result becomes a not-found
        // error rather than an empty 200.
        final StatResult statResult = this.mediaService.stat(new ChecksumStatRequest(checksum));
        if (null == statResult) {
            throw new MediaNotFoundException();
        }
        return statResult;
    }

}
