/*
 * Holds one static, publicly assignable callback for reporting application errors.
 */
package com.telvotia.androidlifecycle.utils;

public final class UnhandledExceptionHandler
{
    /**
     * Null until some code assigns it.
     */
    public static Callback callback;

    public interface Callback
    {
        void onApplicationError(Throwable e);
    }
}
