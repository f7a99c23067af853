/*
 * Singleton over the private SharedPreferences file named "sever", obtained from the application
 * instance. Each setter writes one key and commits synchronously.
 */
package com.gallatia.nautilus.socket;

import android.app.Activity;
import android.content.SharedPreferences;

import com.gallatia.nautilus.SysApplication;

public class ServerPreferences {
    /**
     * Built eagerly when the class loads, so SysApplication.getInstance() must already return the
     * application before getInstance is first used.
     */
    private static ServerPreferences INSTANCE = new ServerPreferences();
    private static final String PREF_NAME = "sever";

    private SharedPreferences prefs;

    private ServerPreferences() {
        this.prefs = SysApplication.getInstance().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
    }

    public static ServerPreferences getInstance() {
        return INSTANCE;
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = createEditor();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        // Missing keys read as the empty string here, -1 in getInt and false in the one-argument
        // getBoolean. A stored "" or -1 therefore cannot be told apart from a missing key.
        return prefs.getString(key, "");
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = createEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = createEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }


    public int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public SharedPreferences.Editor createEditor() {
        return prefs.edit();
    }
}
