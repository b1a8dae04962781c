// Stand-in for the media storage API: the metadata of a media just stored.
package io.atworkplatform.mediastorage.api;

public class UploadResult extends StatResult {
}
