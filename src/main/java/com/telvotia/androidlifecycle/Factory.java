package com.telvotia.androidlifecycle;

import java.util.HashMap;

/**
 * Creates the objects that the app injects: one shared instance for each SingleTon type,
 * a new instance of any other type on every call.
 */
public final class Factory
{
    private static final HashMap<Class<?>, Object> sSingletons = new HashMap<>();

    private Factory()
    {
    }

    public static synchronized <T> T inject(Class<T> type)
    {
        if (SingleTon.class.isAssignableFrom(type)) {
            Object instance = sSingletons.get(type);
            if (instance == null) {
                instance = newInstance(type);
                sSingletons.put(type, instance);
            }
            return type.cast(instance);
        }
        return newInstance(type);
    }

    private static <T> T newInstance(Class<T> type)
    {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }
}
