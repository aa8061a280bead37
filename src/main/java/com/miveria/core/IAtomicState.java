/*
 * A read-only view of an int state, the milliseconds since it last changed, and a way to take a
 * snapshot of it.
 */
package com.miveria.core;

public interface IAtomicState {
    public int get();
    public long sinceLastChange();
    public IAtomicState freeze();
}
