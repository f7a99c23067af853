/*
 * Bottom action sheet of item operations. A tap dismisses the sheet and reports an index to the
 * OptionListener: move 0, copy 1, delete 2, outLink 3, rename 4, deleteCache 5, while the cancel
 * and close views only dismiss. The show and hide methods change which rows are visible, so a
 * caller picks the visible set once the views exist and before the user taps.
 */
package com.gallatia.nautilus.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ogh.library.base.BaseDialog;
import com.gallatia.nautilus.R;

public class MoreOptDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private TextView moveView, copyView, deleteView, cancelView, outLinkView, renameView, deleteCacheView;

    private OptionListener listener;

    public interface OptionListener {
        void onSelected(int index);
    }

    /**
     * Must be set before any option is tapped, because onClick calls it unguarded.
     */
    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initView(Context context) {
        moveView = findViewById(R.id.move);
        copyView = findViewById(R.id.copy);
        deleteView = findViewById(R.id.delete);
        cancelView = findViewById(R.id.tv_cancle);
        outLinkView = findViewById(R.id.outLink);
        renameView = findViewById(R.id.rename);
        deleteCacheView = findViewById(R.id.deleteCache);

        moveView.setOnClickListener(this);
        copyView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        renameView.setOnClickListener(this);
        outLinkView.setOnClickListener(this);
        deleteCacheView.setOnClickListener(this);

        findViewById(R.id.colse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreOptDialog.this.dismiss();
            }
        });
    }

    public MoreOptDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle, Gravity.BOTTOM, true, true);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Indices are fixed by this chain and not by the order of rows on screen, so hiding rows
        // never shifts them.
        if (v.getId() == R.id.move) {
            dismiss();
            listener.onSelected(0);
        } else if (v.getId() == R.id.copy) {
            dismiss();
            listener.onSelected(1);
        } else if (v.getId() == R.id.delete) {
            dismiss();
            listener.onSelected(2);
        } else if (v.getId() == R.id.outLink) {
            dismiss();
            listener.onSelected(3);
        } else if (v.getId() == R.id.rename) {
            dismiss();
            listener.onSelected(4);
        } else if (v.getId() == R.id.deleteCache) {
            dismiss();
            listener.onSelected(5);
        } else if (v.getId() == R.id.tv_cancle) {
            dismiss();
        }
    }

    /**
     * This and the other visibility methods use views assigned in initView, so they may only be
     * called after initView has run.
     */
    public void showOutLink() {
        outLinkView.setVisibility(View.VISIBLE);
    }

    public void hideOutLink() {
        outLinkView.setVisibility(View.GONE);
    }

    /**
     * Only shows the row; the one place in this class that hides it again is
     * showRenameAndDeleteOnly.
     */
    public void showDeleteCache() {
        deleteCacheView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves rename and delete as the only visible operation rows, overriding earlier show calls;
     * cancel is left as it was.
     */
    public void showRenameAndDeleteOnly() {
        renameView.setVisibility(View.VISIBLE);
        deleteView.setVisibility(View.VISIBLE);
        copyView.setVisibility(View.GONE);
        moveView.setVisibility(View.GONE);
        outLinkView.setVisibility(View.GONE);
        deleteCacheView.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_more_opt;
    }
}
