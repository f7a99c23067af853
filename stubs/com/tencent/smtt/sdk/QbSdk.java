// Stand-in for Tencent X5 / TBS SDK (com.tencent.smtt.sdk; served as tbssdk 44286, but its
// TbsReaderView cannot be constructed, see TbsReaderView.java): the QbSdk members the app calls.
// No X5 core is downloaded or loaded: initX5Environment reports on the main looper that the core
// step is done and that the X5 view is not in use (false), so the system WebView stays in use.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void setDownloadWithoutWifi(boolean allowed) {
    }

    public static void initX5Environment(Context context, final PreInitCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCoreInitFinished();
                callback.onViewInitFinished(false);
            }
        });
    }

    public static void initTbsSettings(Map<String, Object> map) {
    }

    public static void closeFileReader(Context context) {
    }
}
