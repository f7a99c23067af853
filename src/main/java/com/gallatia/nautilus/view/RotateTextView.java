/*
 * Draws a TextView's normal content on a canvas rotated about the view's centre. setDegrees stores
 * the angle and invalidates, so the next onDraw uses it.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 文字按给定角度旋转显示的 TextView（文件查看页的水印）。绕控件中心旋转。
 */
public class RotateTextView extends AppCompatTextView {

    private int degrees;

    public RotateTextView(Context context) {
        this(context, null);
    }

    public RotateTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 旋转角度，正数为顺时针
     */
    public void setDegrees(int degrees) {
        this.degrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore confine the rotation to this draw. Measurement is unchanged, so text
        // rotated beyond the unrotated bounds can be clipped.
        canvas.save();
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
