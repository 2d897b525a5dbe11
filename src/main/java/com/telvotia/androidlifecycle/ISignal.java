/*
 * Generic contract for adding and removing listeners of type T.
 */
package com.telvotia.androidlifecycle;

public interface ISignal<T>
{
    void addListener(T listener);

    void removeListener(T listener);
}
