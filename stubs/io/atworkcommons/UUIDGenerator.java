// Stand-in for the platform's commons library: generates media ids and names.
package io.atworkcommons;

import java.util.UUID;

public final class UUIDGenerator {
    public static String nextUUID() {
        return UUID.randomUUID().toString();
    }
}
