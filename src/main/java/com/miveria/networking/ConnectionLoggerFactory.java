/*
 * Hands every caller the same logger, created once when the class loads.
 */
package com.miveria.networking;

public class ConnectionLoggerFactory {
    private static final IConnectionLogger _logger;

    static {
        _logger = new ReleaseConnectionLoggerImpl();
    }

    public static IConnectionLogger getInstance() {
        return _logger;
    }
}
