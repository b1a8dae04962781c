// Stand-in for the media storage API: an unknown media, answered with HTTP 404.
package io.atworkplatform.mediastorage.api;

import javax.ws.rs.NotFoundException;

public class MediaNotFoundException extends NotFoundException {
}
