/*
 * Single-method action interface; implementers do their work in execute().
 */
package com.telvotia.androidlifecycle.utils;

public interface Command
{
    void execute();
}
