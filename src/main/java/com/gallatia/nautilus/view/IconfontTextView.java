/*
 * TextView that renders with the iconfont.ttf typeface from the app's assets; every constructor
 * chains to the three-argument one, which applies the typeface after the superclass has read its
 * attributes.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class IconfontTextView extends AppCompatTextView {
    public IconfontTextView(Context context) {
        this(context, null);
    }

    public IconfontTextView(Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public IconfontTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyIconfont();
    }

    /**
     * Creates a new Typeface from the assets on each call.
     */
    public void applyIconfont() {
        this.setTypeface(Typeface.createFromAsset(getResources().getAssets(),
                "iconfont.ttf"));
    }
}
