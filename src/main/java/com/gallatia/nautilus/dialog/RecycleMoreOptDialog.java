/*
 * Bottom action sheet with two item operations, recovery and remove. Each dismisses the sheet and
 * reports 0 or 1 to the OptionListener, while the cancel and close views only dismiss.
 */
package com.gallatia.nautilus.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ogh.library.base.BaseDialog;
import com.gallatia.nautilus.R;

public class RecycleMoreOptDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private TextView recoveryView, removeView, cancelView;

    private OptionListener listener;

    public interface OptionListener {
        void onSelected(int index);
    }

    /**
     * Set this before showing, because onClick calls the listener for recovery and remove without
     * a null check.
     */
    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initView(Context context) {
        recoveryView = findViewById(R.id.recovery);
        removeView = findViewById(R.id.remove);
        cancelView = findViewById(R.id.tv_cancle);

        recoveryView.setOnClickListener(this);
        removeView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // The close view bypasses onClick through its own listener.
        findViewById(R.id.colse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecycleMoreOptDialog.this.dismiss();
            }
        });
    }

    public RecycleMoreOptDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle, Gravity.BOTTOM, true, true);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // dismiss comes before the callback in each branch. A view id matching none of the three
        // does nothing.
        if (v.getId() == R.id.recovery) {
            dismiss();
            listener.onSelected(0);
        } else if (v.getId() == R.id.remove) {
            dismiss();
            listener.onSelected(1);
        } else if (v.getId() == R.id.tv_cancle) {
            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_more_opt_recycle;
    }
}
