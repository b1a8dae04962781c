// Stand-in for the platform's commons library: the constants that MediaResource reads.
package io.atworkcommons;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Constants {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
