// Stand-in for the Alibaba push SDK's Huawei channel (com.alibaba.sdk.android.push.register, not
// served): there is no Huawei push here, so register(..) does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class HuaWeiRegister {

    private HuaWeiRegister() {
    }

    public static void register(Context context) {
    }
}
