package com.telvotia.androidlifecycle.signal;

import com.telvotia.androidlifecycle.Signal;

public class RegistrationCompleteSignal extends Signal<IRegistrationCompleteSignal> implements IRegistrationCompleteSignal
{
    /**
     * Notify all the listeners that the registration is complete.
     * You will need to implement the <code>registrationCompleteHandler</code> on each listener
     * you want to be notified.
     * You should call this method in the bit time that makes sense to your application
     */
    @Override
    public void registrationCompleteHandler()
    {
        dispatch();
    }
}
