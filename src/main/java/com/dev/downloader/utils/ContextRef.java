package com.dev.downloader.utils;

import android.content.Context;

/**
 * Holds the application Context for the downloader; a null argument leaves it as it is.
 */
public class ContextRef {
    private static final ContextRef instance = new ContextRef();
    private Context context;

    public static ContextRef getInstance(Context context) {
        if (null != context) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public Context get() {
        return context;
    }
}
