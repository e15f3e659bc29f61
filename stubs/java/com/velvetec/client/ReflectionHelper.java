/*
 * STAND-IN: the obfuscator's class loader behind the pre-check SDK. The class names it resolves
 * are hidden in the callers' arguments and are not decoded here, so it resolves nothing: every
 * loadClass call throws, and work that needs a hidden class fails.
 */
package com.velvetec.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReflectionHelper {
    /** Resolved methods by key, shared by all callers. */
    public static final Map<Integer, Object> methodCache = new ConcurrentHashMap<>();

    public static Object loadClass(int key, int length, char seed) throws ClassNotFoundException {
        throw new ClassNotFoundException("hidden class " + key + " is not resolved by this stand-in");
    }
}
