// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push, not served): no push
// channel exists. register(..) always succeeds (the callback runs on the main looper) and
// getDeviceId() returns an id generated once and kept in SharedPreferences.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

    void register(Context context, CommonCallback callback);

    String getDeviceId();
}
