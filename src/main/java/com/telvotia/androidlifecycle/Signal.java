package com.telvotia.androidlifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Keeps the listeners of one listener interface T and calls T's one method on each of them.
 * Subclasses name T as their type argument, as in Signal<IImageDeletedSignal>.
 */
public class Signal<T> implements ISignal<T>, SingleTon
{
    private final ArrayList<T> mListeners = new ArrayList<>();

    @Override
    public void addListener(T listener)
    {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(T listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Calls the listener interface's method on every listener with the given arguments.
     */
    protected void dispatch(Object... args)
    {
        Method method = getListenerType().getMethods()[0];
        for (T listener : new ArrayList<>(mListeners)) {
            try {
                method.invoke(listener, args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            }
        }
    }

    private Class<?> getListenerType()
    {
        Class<?> type = getClass();
        while (!(type.getGenericSuperclass() instanceof ParameterizedType)
                || ((ParameterizedType) type.getGenericSuperclass()).getRawType() != Signal.class) {
            type = type.getSuperclass();
        }
        Type argument = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
        return (Class<?>) argument;
    }
}
