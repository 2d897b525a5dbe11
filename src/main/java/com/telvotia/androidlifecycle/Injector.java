/*
 * Single-method callback contract that receives a binding name string.
 */
package com.telvotia.androidlifecycle;

public interface Injector
{
    public void injectionHandler(String bindName);
}
