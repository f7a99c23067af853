/*
 * Holds permission name constants for push messaging, grouped in a nested class.
 */
package com.gallatia.nautilus;

public final class AppPermissions {

    public static final class PushPermissions {

        public static final String C2D_MESSAGE_PERMISSION =
                "com.example.nautilus.permission.C2D_MESSAGE";
        public static final String PUSH_RECEIVE_PERMISSION =
                "com.example.nautilus.permission.MIPUSH_RECEIVE";
    }

}
