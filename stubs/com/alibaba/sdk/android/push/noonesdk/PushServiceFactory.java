// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push, not served): init(ctx)
// and getCloudPushService(). The service registers without a server: register(..) reports success
// on the main looper, and the device id is a random id made once and kept in SharedPreferences.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public final class PushServiceFactory {

    private static final String PREFS = "alipush_standin";
    private static final String KEY_DEVICE_ID = "deviceId";

    private static Context context;
    private static CloudPushService service;

    private PushServiceFactory() {
    }

    public static synchronized void init(Context context) {
        PushServiceFactory.context = context.getApplicationContext();
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (service == null) {
            service = new LocalPushService();
        }
        return service;
    }

    private static final class LocalPushService implements CloudPushService {
        private String deviceId;

        @Override
        public void register(Context ctx, final CommonCallback callback) {
            if (context == null) {
                context = ctx.getApplicationContext();
            }
            getDeviceId();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess("success");
                    }
                }
            });
        }

        @Override
        public synchronized String getDeviceId() {
            if (deviceId != null) {
                return deviceId;
            }
            if (context == null) {
                return null;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            deviceId = prefs.getString(KEY_DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
            }
            return deviceId;
        }
    }
}
