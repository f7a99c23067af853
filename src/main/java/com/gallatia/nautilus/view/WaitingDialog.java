/*
 * Dialog that shows a wait message from the common_wait_dialog layout over a background dimmed to
 * 30%. Text set with setMessage before the dialog is created is applied in onCreate. After that,
 * updateMessage stores the new text and posts to a Handler, which sets the TextView on that
 * Handler's thread. dialogType is only stored here, for WaitingDialogManager to read.
 */
package com.gallatia.nautilus.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.gallatia.nautilus.R;

/**
 * 带提示文字的等待框
 */

public class WaitingDialog extends Dialog {

    /**
     * WaitingDialogManager treats type 0 as the one closable by the back key and by dismissDialog.
     */
    private int dialogType;

    public static final int MESSAGE_UPDATE = 1;

    public WaitingDialog(Context context) {
        super(context);
    }

    public WaitingDialog(Context context, int theme) {
        super(context, theme);
    }

    private String message = "";
    private TextView messageView = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.common_wait_dialog);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // FLAG_DIM_BEHIND, added below, is what makes this dim amount take effect.
        lp.dimAmount = 0.3f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        this.messageView = (TextView) this.findViewById(R.id.waitMessage);
        // A null or empty message leaves the layout's own text in place.
        if(this.message != null && !"".equals(this.message)){
            messageView.setText(message);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void updateMessage(String message) {
        // Until onCreate has found the TextView, the call is ignored and the new text is not kept.
        if (this.messageView != null) {
            this.message = message;
            handler.sendEmptyMessage(MESSAGE_UPDATE);
        }
    }

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that creates the dialog,
     * so setText runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE:
                    messageView.setText(message);
                    break;
            }
        }
    };
}
