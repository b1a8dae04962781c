// Stand-in for the media storage API: asks for one media's bytes by id.
package io.atworkplatform.mediastorage.api;

public record DownloadRequest(String mediaId) {
}
