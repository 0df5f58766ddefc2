/*
 * Turns any object into JSON text with one shared Gson instance.
 */
package com.caldefen.android.internal.vguard.util;

import com.google.gson.Gson;

public final class JsonUtil {
    /**
     * Gson is thread-safe, so reusing one instance is fine.
     */
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJsonString(Object o) {
        return GSON.toJson(o);
    }
}
