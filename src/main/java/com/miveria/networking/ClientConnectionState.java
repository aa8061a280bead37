/*
 * Integer constants for the connection life cycle, plus a toString that turns a stored int into a
 * readable word for logs.
 */
package com.miveria.networking;

/**
 * Names of the connection states held by the connections' atomic states.
 */
public class ClientConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTING = 3;

    public static String toString(int state) {
        switch (state) {
            case DISCONNECTED:
                return "disconnected";
            case CONNECTING:
                return "connecting";
            case CONNECTED:
                return "connected";
            case DISCONNECTING:
                return "disconnecting";
            default:
                // Values outside 0 to 3 are still printed together with the number; for example, 7
                // gives "unknown (7)".
                return "unknown (" + state + ")";
        }
    }
}
