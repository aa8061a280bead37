/*
 * A callback that takes no argument and returns a value, such as the predicate SpinWait polls.
 */
package com.miveria.core.closure;

public interface Function0<T> {
    T invoke();
}
