/*
 * No-argument listener callback; RegistrationCompleteSignal implements it by calling dispatch().
 */
package com.telvotia.androidlifecycle.signal;

public interface IRegistrationCompleteSignal
{
    public void registrationCompleteHandler();
}
