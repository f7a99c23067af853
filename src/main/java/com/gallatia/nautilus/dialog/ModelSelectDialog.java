/*
 * Bottom action sheet with three choices named follow-system, light and night. Each choice
 * dismisses the sheet and reports -1, 1 or 2 to the ModelListener, while the cancel and close
 * views only dismiss.
 */
package com.gallatia.nautilus.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ogh.library.base.BaseDialog;
import com.gallatia.nautilus.R;

public class ModelSelectDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private TextView followSystemView, lightView, nightView, cancelView;

    private ModelListener listener;

    public interface ModelListener {
        void onSelected(int index);
    }

    /**
     * Set this before any of the three choices can be tapped, because onClick calls it without
     * checking for null.
     */
    public void setModelListener(ModelListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initView(Context context) {
        followSystemView = findViewById(R.id.fllowSystem);
        lightView = findViewById(R.id.light);
        nightView = findViewById(R.id.night);
        cancelView = findViewById(R.id.tv_cancle);


        // cancelView goes through onClick, while the close view gets its own listener below; both
        // only dismiss.
        followSystemView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        lightView.setOnClickListener(this);
        nightView.setOnClickListener(this);

        findViewById(R.id.colse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModelSelectDialog.this.dismiss();
            }
        });

    }

    public ModelSelectDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle, Gravity.BOTTOM, true, true);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The reported values are not positions: follow-system gives -1 and no branch gives 0, so
        // a caller indexing an array with them has to map them first.
        if (v.getId() == R.id.fllowSystem) {
            dismiss();
            listener.onSelected(-1);
        } else if (v.getId() == R.id.light) {
            dismiss();
            listener.onSelected(1);
        } else if (v.getId() == R.id.night) {
            dismiss();
            listener.onSelected(2);
        } else if (v.getId() == R.id.tv_cancle) {
            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_show_model;
    }
}
