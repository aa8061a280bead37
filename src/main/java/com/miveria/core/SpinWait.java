/*
 * Polls a predicate about every millisecond until it holds or the timeout in milliseconds passes,
 * and returns whether it held.
 */
package com.miveria.core;

import com.miveria.core.closure.Function0;

import java.util.Date;

public class SpinWait {
    public static boolean spinUntil(Function0<Boolean> predicate, Long timeout) {
        Date startTime = new Date();

        while(!predicate.invoke()) {
            // A zero timeout checks the predicate once and never sleeps.
            if (timeout == 0) {
                return false;
            }

            TimeUtils.cleanSleep(1);

            long timeSpent = new Date().getTime() - startTime.getTime();

            if (timeout <= timeSpent) {
                return false;
            }
        }

        return true;
    }

}
