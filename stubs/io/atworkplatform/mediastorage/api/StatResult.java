// Stand-in for the media storage API: one stored media's metadata, sent as JSON.
package io.atworkplatform.mediastorage.api;

public class StatResult {
    public String mediaId;
    public String name;
    public String contentType;
    public long size;
    public String checksum;
}
