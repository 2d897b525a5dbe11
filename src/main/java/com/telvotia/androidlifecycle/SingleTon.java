package com.telvotia.androidlifecycle;

/**
 * Add this interface to classes that needs to be bind as a signleton instead of instance.
 */
public interface SingleTon
{
}
