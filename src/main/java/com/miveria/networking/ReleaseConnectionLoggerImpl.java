package com.miveria.networking;

/**
 * Discards every message, so logging calls cost only their argument formatting.
 */
public class ReleaseConnectionLoggerImpl implements IConnectionLogger {
    @Override
    public void Info(String format, Object... args) {
        //Not available in release.
    }
}
