/*
 * Starts PushService on every broadcast it receives, so each delivery either creates the service
 * or hands the running one a new start command. Any exception is caught and printed, so the
 * broadcast still completes normally even when the system refuses the start.
 */
package com.gallatia.nautilus.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * <p>Description: 接收推送广播并启动推送服务。</p>
 */
public class MessageReceiver extends BroadcastReceiver {
    private static final String TAG = "JpushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // 启动push服务
            Intent serviceIntent = new Intent(context, PushService.class);
            context.startService(serviceIntent);

            Bundle bundle = intent.getExtras();

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void handleBundle(Context context, Bundle bundle) {

    }
}
