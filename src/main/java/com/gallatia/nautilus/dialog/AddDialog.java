/*
 * Bottom-anchored action sheet offering two add choices. A tap on either choice dismisses the
 * sheet and then reports 0 or 1 to the registered OptionListener, while the cancel and close views
 * only dismiss.
 */
package com.gallatia.nautilus.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ogh.library.base.BaseDialog;
import com.gallatia.nautilus.R;

public class AddDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private TextView addFileView, addDirView, cancelView;

    private OptionListener listener;

    public interface OptionListener {
        void onSelected(int index);
    }

    /**
     * Set this before the user can tap an option, because onClick calls the listener without a
     * null check.
     */
    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initView(Context context) {
        // The ids looked up here are the same ones onClick compares against, so renaming one means
        // changing both places.
        addFileView = findViewById(R.id.addFile);
        addDirView = findViewById(R.id.addDic);

        addFileView.setOnClickListener(this);
        addDirView.setOnClickListener(this);

        cancelView = findViewById(R.id.tv_cancle);
        cancelView.setOnClickListener(this);

        findViewById(R.id.colse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDialog.this.dismiss();
            }
        });

    }

    public AddDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle, Gravity.BOTTOM, true, true);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The index contract is that addFile reports 0 and addDic reports 1. Each branch asks to
        // dismiss before the callback runs, so the listener works after this sheet is told to
        // close.
        if (v.getId() == R.id.addFile) {
            dismiss();
            listener.onSelected(0);
        } else if (v.getId() == R.id.addDic) {
            dismiss();
            listener.onSelected(1);
        } else if (v.getId() == R.id.tv_cancle) {
            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_add;
    }
}
