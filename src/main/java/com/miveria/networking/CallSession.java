/*
 * Tracks one call through a fixed set of integer states (0 to 7), where only the transitions
 * listed in isNextStateValid are allowed and any other change throws IllegalStateException. Every
 * transition goes through changeState, which takes _stateLock, checks and writes the new state,
 * then runs an optional action while still holding the lock. setSessionId is the one public
 * transition, and it stores the id only as part of moving to STATE_SESSION_ID_RECEIVED. getState
 * reads the volatile field without locking.
 */
package com.miveria.networking;

import com.miveria.core.closure.Action0;

import java.util.UUID;

public class CallSession {

    public static final int STATE_INITIAL = 0;
    public static final int STATE_SESSION_ID_RECEIVED = 1;
    public static final int STATE_CALL_ACCEPTED = 2;
    public static final int STATE_CALL_CONNECTING = 3;
    public static final int STATE_CALL_CONNECTED = 4;
    public static final int STATE_CALL_RECONNECTING = 5;
    public static final int STATE_CALL_REJECTED = 6;
    public static final int STATE_DISPOSED = 7;
    private UUID _id;
    private final boolean _isLocalInitiated;
    private final String _remoteNumber;
    private final Object _stateLock = new Object();
    /**
     * Volatile so getState sees the latest transition without taking _stateLock, while writes stay
     * serialized under the lock.
     */
    private volatile int _state = STATE_INITIAL;

    public CallSession(boolean isLocalInitiated, String remoteNumber) {
        _isLocalInitiated = isLocalInitiated;
        _remoteNumber = remoteNumber;
    }

    /**
     * From STATE_INITIAL any other state is accepted, including a direct jump to DISPOSED.
     * STATE_DISPOSED accepts nothing. CONNECTED and RECONNECTING can alternate, so CONNECTING to
     * CONNECTED passes but CONNECTED to CONNECTING throws.
     */
    private boolean isNextStateValid(int nextState) {
        switch (_state) {
            case STATE_INITIAL:
                return nextState != STATE_INITIAL;
            case STATE_SESSION_ID_RECEIVED:
                return nextState == STATE_CALL_ACCEPTED
                        || nextState == STATE_CALL_REJECTED
                        || nextState == STATE_DISPOSED;
            case STATE_CALL_ACCEPTED:
                return nextState == STATE_CALL_CONNECTING
                        || nextState == STATE_DISPOSED;
            case STATE_CALL_CONNECTING:
                return nextState == STATE_CALL_CONNECTED
                        || nextState == STATE_CALL_RECONNECTING
                        || nextState == STATE_DISPOSED;
            case STATE_CALL_CONNECTED:
                return nextState == STATE_CALL_RECONNECTING
                        || nextState == STATE_DISPOSED;
            case STATE_CALL_RECONNECTING:
                return nextState == STATE_CALL_CONNECTED
                        || nextState == STATE_DISPOSED;
            case STATE_CALL_REJECTED:
                return nextState == STATE_DISPOSED;
            case STATE_DISPOSED:
                return false;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Not synchronized itself; the caller must hold _stateLock so that the check and the write
     * cannot interleave with another transition.
     */
    private void changeStateNonBlocked(int newState) {
        if (!isNextStateValid(newState))
            throw new IllegalStateException(String.format("Cannot change state from %d to %d.", _state, newState));
        _state = newState;
    }

    private void changeState(int newState, Action0<Object> action) {
        synchronized (_stateLock) {
            changeStateNonBlocked(newState);
            if (action != null) {
                // The action gets the new state boxed as an Object and runs inside the lock, so
                // its side effect lands before any later transition. A rejected transition throws
                // before the action runs.
                action.invoke(_state);
            }
        }
    }

    public int getState() {
        return _state;
    }

    public UUID getId() {
        return _id;
    }

    public boolean isLocalInitiated() {
        return _isLocalInitiated;
    }

    public String getRemoteNumber() {
        return _remoteNumber;
    }

    public void setSessionId(final UUID callSessionId) {
        changeState(STATE_SESSION_ID_RECEIVED, new Action0<Object>() {
            @Override
            public void invoke(Object value) {
                // Runs only after the move to STATE_SESSION_ID_RECEIVED was accepted, so a second
                // setSessionId call (state already 1) throws and the first id is kept.
                _id = callSessionId;
            }
        });
    }

}
