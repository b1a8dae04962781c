/*
 * Starts the media server once on a free local port and drives its HTTP API end to end with the
 * JDK HttpClient: upload, stat, download headers, checksum lookup, expiry, image compression and
 * MP3 transcoding. All tests share that server and its in-memory store, so each looks media up by
 * what its own uploads produced or by ids never issued. Every request goes through send; post
 * writes multipart bodies by hand and json parses replies with Jackson.
 */
package io.fennolix.media;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class MediaResourceTest {
    private static String base;
    private static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the OS pick a free port; closing the socket frees it for the server, which
        // main binds to the address published here.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(MediaServer.ADDRESS, "http://localhost:" + socket.getLocalPort() + "/");
        }
        base = System.getProperty(MediaServer.ADDRESS) + "media/";
        MediaServer.main(new String[0]);
        final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400 * 300; x++) {
            // Pixel x goes to column x % 400, row x / 400, so x = 401 is (1, 1); x * 7919
            // overflows int for large x, but only its low 24 bits become the colour.
            image.setRGB(x % 400, x / 400, x * 7919);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
    }

    @Test
    public void jsonUpload() throws Exception {
        // The content field is base64; downloading the returned id must give the decoded bytes
        // back.
        final JsonNode result = json(send("", "application/json", "{\"content\":\"aGk=\"}".getBytes(UTF_8)));
        assertEquals("49f68a5c8493ec2c0bf489821c21fc3b", result.get("checksum").asText());
        assertEquals("hi", new String(get(id(result)).body(), UTF_8));
    }

    @Test
    public void multipartUploadNames() throws Exception {
        assertEquals("é.png", upload("é.png", png).get("name").asText());
        for (final String name : new String[] {"", "undefined"}) {
            // An empty name or the literal undefined is replaced by a 36-character generated name
            // ending .png.
            assertTrue(upload(name, png).get("name").asText().matches("[-0-9a-f]{36}\\.png"));
        }
    }

    @Test
    public void statInAnyCase() throws Exception {
        final String id = id(upload("a.png", png));
        // The format value is matched ignoring case, and size must equal the uploaded byte count.
        assertEquals(png.length, json(get(id + "?format=json")).get("size").asInt());
        assertEquals(id, id(json(get(id + "?format=JSON"))));
    }

    @Test
    public void downloadWithHeaders() throws Exception {
        final String id = id(upload("a b.png", png));
        for (final String query : new String[] {"", "?format=octet", "?format=xml"}) {
            final HttpResponse<byte[]> response = get(id + query);
            assertArrayEquals(png, response.body());
            // The space in "a b.png" comes back as a plus sign in the quoted filename.
            assertEquals("attachment; filename=\"a+b.png\"", response.headers().firstValue("Content-Disposition").get());
            assertEquals("max-age=3600", response.headers().firstValue("Cache-Control").get());
        }
        // Only the PNG download carries Cache-Control; the one-byte text/plain upload gets none.
        assertTrue(get(id(upload("a.txt", new byte[1]))).headers().firstValue("Cache-Control").isEmpty());
    }

    @Test
    public void checksumLookup() throws Exception {
        final JsonNode media = upload("c.txt", "c".getBytes(UTF_8));
        assertEquals(id(media), id(json(get("checksum/" + media.get("checksum").asText()))));
    }

    @Test
    public void unknownOrExpiredIsNotFound() throws Exception {
        // expire_millis 1 lapses after one millisecond; the 20 ms sleep makes sure it has passed.
        final String expired = id(json(post("", "a.png", png, "1")));
        Thread.sleep(20);
        // Unknown ids, unknown checksums and expired media must all give 404.
        for (final String path : new String[] {"nope", "nope?format=json", "checksum/nope", expired}) {
            assertEquals(path, 404, get(path).statusCode());
        }
    }

    @Test
    public void compress() throws Exception {
        // Fitting into 200 by 200 and 50 by 50 keeps the 4:3 ratio, so the 400 by 300 image
        // becomes 200 by 150 and the thumbnail 50 wide; thumbnail_save stores it and returns its
        // id.
        final JsonNode result = json(post("compress", "a.png", png, "0", "width", "200", "height", "200", "thumbnail",
                "true", "thumbnail_save", "true", "thumbnail_width", "50", "thumbnail_height", "50"));
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(get(id(result)).body()));
        assertEquals("200x150", image.getWidth() + "x" + image.getHeight());
        final byte[] jpeg = get(result.get("thumbnailMediaId").asText()).body();
        assertEquals(50, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
        // FFD8 read big-endian is the JPEG start-of-image marker, so the thumbnail is JPEG.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
    }

    @Test
    public void compressThumbnailQualityAndNoImage() throws Exception {
        // A quality above 1 must give the same thumbnail length as 0.6, and 1 a longer one; a
        // non-image makes compress answer 500.
        assertEquals(thumbnail("0.6"), thumbnail("1.5"));
        assertTrue(thumbnail("1") > thumbnail("0.6"));
        assertEquals(500, post("compress", "a.txt", new byte[1], "0").statusCode());
    }

    @Test
    public void transcode() throws Exception {
        final ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // 44100 zero bytes of 16-bit mono are 22050 frames, one second of silence at 22050 Hz.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100]),
                new AudioFormat(22050, 16, 1, true, false), 22050), AudioFileFormat.Type.WAVE, wav);
        final HttpResponse<byte[]> mp3 = get("encoding/" + id(upload("s.wav", wav.toByteArray())));
        // Masking the second byte with E0 leaves the 11-bit MP3 frame sync, which must be all
        // ones.
        assertEquals(0xFFE0, (mp3.body()[0] & 0xFF) << 8 | mp3.body()[1] & 0xE0);
        assertTrue(mp3.headers().firstValue("Content-Disposition").get().endsWith("s.mp3\""));
        final String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(mp3.body()));
        // The MP3 is stored as media of its own, found by the MD5 of the downloaded bytes.
        assertEquals("audio/mpeg", json(get("checksum/" + md5)).get("contentType").asText());
        // Transcoding an unknown id must give an empty body.
        assertEquals(0, get("encoding/nope").body().length);
    }

    /**
     * Without thumbnail_save the thumbnail comes inline as base64 in the JSON; binaryValue decodes
     * it so its length can be compared.
     */
    private static int thumbnail(final String quality) throws Exception {
        return json(post("compress", "a.png", png, "0", "thumbnail", "true", "quality", quality))
                .get("thumbnail").binaryValue().length;
    }

    private static String id(final JsonNode result) {
        return result.get("mediaId").asText();
    }

    private static JsonNode upload(final String file, final byte[] media) throws Exception {
        return json(post("", file, media, "60000"));
    }

    /**
     * Fields come as name, value pairs with expire_millis always last, then the file as a part
     * named media; an odd count of fields throws ArrayIndexOutOfBoundsException.
     */
    private static HttpResponse<byte[]> post(final String path, final String file, final byte[] media,
                                             final String expireMillis, final String... fields) throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final String[] parts = ArrayUtils.addAll(fields, "expire_millis", expireMillis);
        for (int i = 0; i < parts.length; i += 2) {
            body.write(("--b\r\nContent-Disposition: form-data; name=\"" + parts[i]
                    + "\"\r\n\r\n" + parts[i + 1] + "\r\n").getBytes(UTF_8));
        }
        // The part type depends only on the name: .txt is text/plain, anything else image/png.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"media\"; filename=\"" + file
                + "\"\r\nContent-Type: " + (file.endsWith(".txt") ? "text/plain" : "image/png") + "\r\n\r\n")
                .getBytes(UTF_8));
        body.write(media);
        body.write("\r\n--b--\r\n".getBytes(UTF_8));
        return send(path, "multipart/form-data; boundary=b", body.toByteArray());
    }

    private static HttpResponse<byte[]> get(final String path) throws Exception {
        return send(path, null, null);
    }

    /**
     * A null body sends a GET; otherwise a POST with the given type.
     */
    private static HttpResponse<byte[]> send(final String path, final String type, final byte[] body) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (body != null) {
            request.header("Content-Type", type).POST(BodyPublishers.ofByteArray(body));
        }
        return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofByteArray());
    }

    private static JsonNode json(final HttpResponse<byte[]> response) throws Exception {
        return new ObjectMapper().readTree(response.body());
    }
}
