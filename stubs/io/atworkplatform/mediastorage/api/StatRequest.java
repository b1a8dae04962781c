// Stand-in for the media storage API: asks for one media's metadata by id.
package io.atworkplatform.mediastorage.api;

public record StatRequest(String mediaId) {
}
