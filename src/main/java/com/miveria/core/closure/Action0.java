/*
 * A callback that takes one argument and returns nothing; Task passes itself to continuations
 * through it.
 */
package com.miveria.core.closure;

public interface Action0<T> {
    void invoke(T argument);
}
