/*
 * Shows a centered dialog with a cancel button, a check box with a tappable label, and a submit
 * button that hands control to the caller's OnSubmitListener. When the box is checked at submit
 * time, a hint flag of 1 is stored through SysApplication before the listener runs. Only the
 * one-argument constructor is public and it applies the common dialog theme. The constructor body
 * wires the views, while onCreate sizes the window later, when the dialog is first created.
 */
package com.gallatia.nautilus.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.view.SmoothCheckBox;

public class MobileNetworkHintDialog extends CommonDialog implements  View.OnClickListener  {
    private TextView messageView;
    private TextView titleView5;
    private SmoothCheckBox checkBox;
    /**
     * Set through setOnSubmitListener; while it is null the submit button does nothing, and it
     * does not dismiss the dialog either.
     */
    private OnSubmitListener submitListener;


    private MobileNetworkHintDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    public void setOnSubmitListener(OnSubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    @SuppressLint("InflateParams")
    private MobileNetworkHintDialog(Context context, int theme) {
        super(context, theme);
        View contentView = getLayoutInflater().inflate(R.layout.moblie_network_hint,null);
        checkBox = (SmoothCheckBox)contentView.findViewById(R.id.mCheckBox);
        contentView.findViewById(R.id.cannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Lets the label toggle the box as if the box itself had been tapped.
        contentView.findViewById(R.id.checkBoxTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }

            }
        });
        contentView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit never dismisses the dialog itself, so the listener decides whether to
                // close it. The flag is written before onSubmit, so the listener already sees the
                // stored value.
                if(submitListener!=null) {
                    if(checkBox.isChecked()) {
                        SysApplication.setNetWorkHintFlag(1);
                    }
                    submitListener.onSubmit();
                }
            }
        });

        setContentWithPadding(contentView, 0);

        // These values are overridden in onCreate, which runs later on first show, so outside
        // touches end up not cancelling.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    public MobileNetworkHintDialog(Context context) {
        this(context, R.style.common_dialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Width is the display width less 160 pixels; for example, a 1080 px wide display gives a
        // 920 px dialog.
        p.width = d.getWidth() - 160;
        getWindow().setAttributes(p);//设置生效
        // Replaces the true set in the constructor, so from here on only Back or the buttons close
        // the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }


    public interface OnSubmitListener {
        void onSubmit ();
    }

    @Override
    public void onClick(View view) {

    }
}
