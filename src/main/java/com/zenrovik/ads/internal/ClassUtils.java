package com.zenrovik.ads.internal;

public final class ClassUtils {
    private ClassUtils() {
    }

    /**
     * A new instance made by the class's no-argument constructor, or null (logged) when that fails.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            Log.printStackTrace(t);
            return null;
        }
    }
}
