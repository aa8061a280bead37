/*
 * Keeps a list of listeners guarded by one lock: Bind and Unbind change it, and GetListeners
 * returns a copy taken under the lock, so callers can iterate it without the lock while others
 * bind or unbind.
 */
package com.miveria.common;

import java.util.ArrayList;
import java.util.List;

public class EventSource<T> {
    private final Object _syncRoot = new Object();
    private List<T> _listeners = new ArrayList<T>();

    public void Bind(T listener) {
        synchronized (_syncRoot) {
            _listeners.add(listener);
        }
    }

    public void Unbind(T listener) {
        synchronized (_syncRoot) {
            // Bind accepts duplicates, and remove drops only the first equal entry.
            _listeners.remove(listener);
        }
    }

    public List<T> GetListeners() {
        List<T> listeners = new ArrayList<T>();

        synchronized (_syncRoot) {
            listeners.addAll(_listeners);
        }

        return listeners;
    }
}
