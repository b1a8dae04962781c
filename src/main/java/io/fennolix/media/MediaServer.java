/*
 * Starts the media HTTP service in-process: create binds the server, and main returns while it
 * keeps serving, so tests can call main directly. The resource and the MP3 transcoder share one
 * store, so transcoded files land where downloads and checksum lookups read.
 */
package io.fennolix.media;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import io.atwork.media.transformer.api.Mp3TransformerService;
import io.atworkplatform.mediastorage.api.InMemoryMediaService;
import io.atworkplatform.mediastorage.api.MediaService;

import java.util.Map;

import org.apache.cxf.attachment.AttachmentUtil;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;

/**
 * Publishes MediaResource over the storage and transformer stand-ins on the address of the
 * media.address system property.
 */
public final class MediaServer {
    /**
     * Read once by main, falling back to localhost:8080; set it before calling main to move the
     * server.
     */
    public static final String ADDRESS = "media.address";

    public static void main(final String[] args) {
        final MediaService mediaService = new InMemoryMediaService();
        final JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setAddress(System.getProperty(ADDRESS, "http://localhost:8080/"));
        factory.setServiceBean(new MediaResource(mediaService, new Mp3TransformerService(mediaService)));
        factory.setProvider(new JacksonJsonProvider());
        factory.setProperties(Map.of(AttachmentUtil.ATTACHMENT_CONTENT_TYPE, "text/plain"));
        factory.create();
    }
}
