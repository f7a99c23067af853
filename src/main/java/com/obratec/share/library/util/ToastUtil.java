/*
 * Shows toasts for the sharing library, from either a string resource or plain text.
 */
package com.obratec.share.library.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 分享库的提示
 */
public class ToastUtil {

    public static void showToast(Context context, int resId, boolean isLong) {
        // Resolves the resource id through the given context, then delegates to the String
        // overload.
        showToast(context, context.getString(resId), isLong);
    }

    public static void showToast(Context context, String text, boolean isLong) {
        // Shows through the application context of the argument; isLong picks LENGTH_LONG,
        // otherwise LENGTH_SHORT.
        Toast.makeText(context.getApplicationContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
