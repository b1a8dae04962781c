// Stand-in for the media storage API: asks for the metadata of the media with a checksum.
package io.atworkplatform.mediastorage.api;

public record ChecksumStatRequest(String checksum) {
}
