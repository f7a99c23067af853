/*
 * TextView whose background is replaced at construction by a state list. The list shows the
 * original bitmap background when idle and a darkened copy of it while the view is pressed and
 * enabled. The darkened copy is drawn once through a color matrix. The view's background must
 * therefore already be a BitmapDrawable when a constructor runs, or the cast fails.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义Button，按下时自动显示变暗的背景
 */
public class CustomButton extends TextView {

    private Context context;

    public CustomButton(Context context) {
        super(context);
        this.context = context;
        initBackground();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initBackground();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initBackground();
    }

    @SuppressWarnings("deprecation")
    private void initBackground() {
        // Runs after the superclass constructor, so a background set in XML attributes is already
        // applied.
        Drawable drawable = createStateDrawable();
        this.setBackgroundDrawable(drawable);
    }


    /**
     * 创建一个变暗的按下状态图
     */
    private Drawable createGrayDrawable(Bitmap normalState) {
        Bitmap pressedBitmap = Bitmap.createBitmap(normalState.getWidth(),
                normalState.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix colorMatrix = new ColorMatrix();
        // Red, green and blue are each lowered by 0x43 (67) while alpha is kept: a channel of 200
        // becomes 133, and any channel below 67 clamps to 0.
        colorMatrix.set(new float[]{1, 0, 0, 0, -0x43, 0, 1, 0, 0, -0x43, 0, 0,
                1, 0, -0x43, 0, 0, 0, 1, 0});
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        Canvas canvas = new Canvas(pressedBitmap);
        canvas.drawBitmap(normalState, 0, 0, paint);
        return new BitmapDrawable(pressedBitmap);
    }

    /**
     * 创建一个state drawable
     */
    @SuppressWarnings("deprecation")
    private StateListDrawable createStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        Drawable normalState = getBackground();
        Bitmap normalBitmap = ((BitmapDrawable) getBackground()).getBitmap();
        Drawable pressedState = createGrayDrawable(normalBitmap);
        int pressed = android.R.attr.state_pressed;
        int enabled = android.R.attr.state_enabled;
        // A StateListDrawable uses the first matching entry, so the pressed entry must come before
        // the plain enabled one; the empty set matches every state, which covers the disabled
        // view.
        drawable.addState(new int[]{pressed, enabled}, pressedState);
        drawable.addState(new int[]{enabled}, normalState);
        drawable.addState(new int[]{}, normalState);
        return drawable;
    }
}
