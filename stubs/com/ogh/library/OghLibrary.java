// Stand-in for com.ogh.library (a private library, not served): init(context) keeps the
// application context for the library's dialogs.
package com.ogh.library;

import android.content.Context;

public final class OghLibrary {

    private static Context context;

    private OghLibrary() {
    }

    public static void init(Context context) {
        OghLibrary.context = context.getApplicationContext();
    }
}
