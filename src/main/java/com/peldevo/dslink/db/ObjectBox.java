package com.peldevo.dslink.db;

import android.content.Context;

import io.objectbox.BoxStore;

/**
 * Holds the app's BoxStore. init only keeps the application context; the store opens at the first
 * get(), so start-up does not need the native library.
 */
public class ObjectBox {
    private static Context context;
    private static BoxStore boxStore;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static synchronized BoxStore get() {
        if (boxStore == null) {
            boxStore = MyObjectBox.builder().androidContext(context).build();
        }
        return boxStore;
    }
}
