package com.mileren.internal.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide instances shared by key, so that several web apps in one JVM can reuse them.
 */
public class Singletons {

    private static final ConcurrentMap<String, Object> singletons = new ConcurrentHashMap<String, Object>();

    /**
     * Returns the value stored under the key after the call: the given one when the key was free.
     */
    public static Object putIfAbsent(String key, Object value) {
        Object existing = singletons.putIfAbsent(key, value);
        return existing != null ? existing : value;
    }
}
