/*
 * Sleeps for the given milliseconds and returns early, with no error, if the thread is
 * interrupted.
 */
package com.miveria.core;

public class TimeUtils {
    public static void cleanSleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
        }
    }
}
