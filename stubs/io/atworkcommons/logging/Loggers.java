// Stand-in for the platform's commons library: logging handed on to slf4j.
package io.atworkcommons.logging;

import org.slf4j.LoggerFactory;

public final class Loggers {
    private static final Loggers INSTANCE = new Loggers();

    public static Loggers me() {
        return INSTANCE;
    }

    public void error(final Class<?> type, final String message, final Throwable error) {
        LoggerFactory.getLogger(type).error(message, error);
    }

    public void warn(final Class<?> type, final String message, final Object argument) {
        LoggerFactory.getLogger(type).warn(message, argument);
    }
}
