package com.velvetec.precheck.util;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The SDK's application context, held weakly so the SDK never keeps it alive.
 */
public class WeakContext {
    private static WeakReference<Context> contextRef = new WeakReference<>(null);

    public static void setContext(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    /** Null once the context is gone, or before setContext. */
    public static Context getContext() {
        return contextRef.get();
    }
}
