/*
 * Shows and hides a single WaitingDialog held in a static field, so each call works on the most
 * recently created dialog. show does nothing while a dialog is visible, whereas showWithType
 * always creates a new dialog and replaces the field. Every dialog is non-cancelable; only type 0
 * closes on the back key or through dismissDialog.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.gallatia.nautilus.R;

/**
 * 等待框的显示与关闭
 */
public class WaitingDialogManager {

    /**
     * Holds only the latest dialog; one replaced by showWithType can no longer be reached through
     * this class.
     */
    private static WaitingDialog dialog;

    private static WaitingDialog createDialog(Context context, String title, final int type) {
        dialog = new WaitingDialog(context, R.style.waitingDialogStyle);
        dialog.setDialogType(type);
        // Non-cancelable, so the back key closes the dialog only through the key listener below.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 返回键只关闭类型为 0 的等待框
                if (keyCode == KeyEvent.KEYCODE_BACK && type == 0) {
                    // Returning true consumes the back key; false passes the key on.
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }

            }
        });
        dialog.setMessage(title);
        return dialog;
    }

    public static void show(Context context, String title) {
        // Keeps a second call from replacing a dialog that is already visible.
        if (isShowing()) {
            return;
        }
        createDialog(context, title, 0);
        try {
            dialog.setMessage(title);
            dialog.show();
        } catch (Exception e) {
            // Exceptions from show are printed and not rethrown.
            e.printStackTrace();
        }
    }

    public static void showWithType(Context context, String title, int type) {
        createDialog(context, title, type);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isShowing() {
        return null != dialog && dialog.isShowing();
    }

    public static boolean dismissDialog() {
        try {
            // If no dialog was ever created, the null access throws and is caught below; dialogs
            // with a non-zero type stay open.
            if (dialog.isShowing() && dialog.getDialogType() == 0) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true whether or not anything was dismissed.
        return true;
    }

    public static boolean dismissSafely() {
        try {
            dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


}
