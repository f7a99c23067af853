/*
 * Keeps a push service running. onCreate only logs, and clients that bind get a LocalBinder whose
 * getService returns this same instance. onDestroy at once asks to start the same class again, so
 * the service is brought back after being stopped.
 */
package com.gallatia.nautilus.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * <p>Description: 推送服务，销毁时重新启动自身。</p>
 */
public class PushService extends Service {

    private Binder binder = new LocalBinder();

    @Override
    public void onCreate() {
        LogUtil.logDebug("PushService", "PushService start");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // An explicit intent to this class; starting it while this instance is being destroyed
        // makes the system create a new instance.
        Intent intent = new Intent();
        intent.setClass(this, PushService.class);
        startService(intent);
    }

    public class LocalBinder extends Binder {

        public PushService getService() {
            return PushService.this;
        }

    }

}
