// Stand-in for a utility of the Alibaba push SDK (com.alibaba.sdk.android.ams.common.util, not
// served): isEmpty(text) is true for null and "".
package com.alibaba.sdk.android.ams.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
