/*
 * Plain int codes for a push confirmation outcome, starting at 0.
 */
package com.miveria.models;

public class PushConfirmationResult {
    public static final int UNDEFINED = 0;
    public static final int SUCCESS = 1;
    public static final int BUSY = 2;
    public static final int BLOCKED = 3;
}
