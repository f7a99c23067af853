// Stand-in for com.ogh.library (a private library, not served): BaseDialog, a Dialog with the
// given theme whose window sits at the given gravity. The constructor sets the layout from
// getLayoutId(), applies the width and cancel options and then calls initView(context), so a
// subclass's views exist as soon as it is constructed (callers fill them before show()).
package com.ogh.library.base;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

public abstract class BaseDialog extends Dialog {

    /**
     * @param style       the dialog theme
     * @param gravity     where the window sits, e.g. Gravity.BOTTOM for an action sheet
     * @param matchWidth  true: the window spans the screen's width
     * @param cancelable  true: back and a tap outside close it (initView may still change that)
     */
    public BaseDialog(Context context, int style, int gravity, boolean matchWidth, boolean cancelable) {
        super(context, style);
        setContentView(getLayoutId());
        Window window = getWindow();
        if (window != null) {
            window.setGravity(gravity);
            window.setLayout(matchWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        initView(context);
    }

    protected abstract int getLayoutId();

    protected abstract void initView(Context context);
}
