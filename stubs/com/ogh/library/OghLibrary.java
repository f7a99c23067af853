// Stand-in for com.ogh.library (a private library, not served): init(context) has nothing to set
// up, as the library's dialogs take their context when they are made.
package com.ogh.library;

import android.content.Context;

public final class OghLibrary {

    private OghLibrary() {
    }

    public static void init(Context context) {
    }
}
