/*
 * Holds an int state with the time it last changed, readable without locks through volatile
 * fields. set updates both only when the value differs, so setting the same value again keeps the
 * old change time. freeze copies the value and the time together under the same lock. The frozen
 * copy never changes its value, but its sinceLastChange grows with the clock.
 */
package com.miveria.core;

import java.util.Calendar;
import java.util.Date;

public class AtomicState implements IAtomicState {
    private volatile int _value;
    private volatile Date _changeTime;
    private final Object _syncLock = new Object();

    public AtomicState(int value) {
        _value = value;
        _changeTime = Calendar.getInstance().getTime();
    }

    @Override
    public int get() {
        return _value;
    }

    public void set(int value) {
        if (_value != value) {
            synchronized (_syncLock) {
                if (_value != value) {
                    _value = value;
                    _changeTime = Calendar.getInstance().getTime();
                }
            }
        }
    }

    @Override
    public long sinceLastChange() {
        Date currentTime = Calendar.getInstance().getTime();

        // Gives the wall-clock milliseconds elapsed since the value last actually changed.
        return currentTime.getTime() - _changeTime.getTime();
    }

    @Override
    public IAtomicState freeze() {
        synchronized (_syncLock) {
            return new FrozenAtomicState(_value, _changeTime);
        }
    }

    private class FrozenAtomicState implements IAtomicState {
        private final int _state;
        private Date _changeTime;

        public FrozenAtomicState(int state, Date changeTime) {
            _state = state;
            _changeTime = changeTime;
        }

        @Override
        public int get() {
            return _state;
        }

        @Override
        public long sinceLastChange() {
            Date currentTime = Calendar.getInstance().getTime();

            return currentTime.getTime() - _changeTime.getTime();
        }

        @Override
        public IAtomicState freeze() {
            // Already fixed, so freezing again only copies the same value and change time.
            return new FrozenAtomicState(_state, _changeTime);
        }
    }
}
