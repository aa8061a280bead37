/*
 * Logging contract taking a format string plus its arguments.
 */
package com.miveria.networking;

public interface IConnectionLogger {
    void Info(String format, Object... args);
}
