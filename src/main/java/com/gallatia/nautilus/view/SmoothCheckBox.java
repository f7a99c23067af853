/*
 * Draws a round checkbox whose look depends on one fraction, from 0 (grey ring) to 1 (filled
 * circle with a tick). setChecked updates the state at once and notifies the listener on a real
 * change. It then either sets fraction directly or animates it over 200 ms, and onDraw reads only
 * fraction. A click toggles with animation, while the one-argument setChecked jumps straight to
 * the new state.
 */
package com.gallatia.nautilus.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 圆形复选框：选中时为实心圆加白色对勾，未选中时为灰色圆圈。点击切换状态。
 */
public class SmoothCheckBox extends View {

    private static final int COLOR_CHECKED = Color.parseColor("#1E88E5");
    private static final int COLOR_UNCHECKED_STROKE = Color.parseColor("#DFDFDF");
    private static final int ANIM_DURATION = 200;
    // 默认大小（dp）
    private static final int DEFAULT_SIZE = 22;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();

    private boolean checked;
    // 选中程度 0~1，动画时逐渐变化
    private float fraction;
    /**
     * Holds the running or last animation, so a later setChecked or a detach can cancel it.
     */
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(COLOR_CHECKED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(COLOR_UNCHECKED_STROKE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checked, true);
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    /**
     * @param animate 是否以动画过渡到新状态
     */
    public void setChecked(boolean checked, boolean animate) {
        if (animator != null) {
            // Cancelling leaves fraction where the old animation stopped, and the new animation
            // starts from that value. A quick second tap therefore reverses smoothly instead of
            // jumping.
            animator.cancel();
        }
        boolean changed = this.checked != checked;
        this.checked = checked;
        float target = checked ? 1f : 0f;
        // When the state is unchanged, the view does not animate even if animate is true, and
        // fraction is set straight to match checked.
        if (animate && changed) {
            animator = ValueAnimator.ofFloat(fraction, target);
            animator.setDuration(ANIM_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            fraction = target;
            invalidate();
        }
        if (changed && listener != null) {
            // The listener fires once, right when the state changes and before any animation ends.
            // Setting the same state again does not call it.
            listener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default is 22dp truncated to whole pixels, so 27.5px at density 1.25 becomes 27.
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE,
                getResources().getDisplayMetrics());
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        // The smaller resolved side is used for both, which keeps the box square: an exact 60x40
        // spec measures 40x40.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + size / 2f;
        float cy = getPaddingTop() + size / 2f;
        float radius = size / 2f;
        // The stroke scales with size but never drops below 1px; for example, 36px gives 3px.
        float strokeWidth = Math.max(1f, size / 12f);

        // 未选中：灰色圆圈
        strokePaint.setStrokeWidth(strokeWidth);
        // The ring is inset by half the stroke width, so the whole stroke stays inside the content
        // area.
        canvas.drawCircle(cx, cy, radius - strokeWidth / 2f, strokePaint);

        // 选中：实心圆由中心放大，对勾随之出现
        if (fraction > 0f) {
            // At fraction 1 the fill radius equals the outer radius, so the fill covers the grey
            // ring.
            canvas.drawCircle(cx, cy, radius * fraction, fillPaint);

            tickPaint.setStrokeWidth(strokeWidth * 1.5f);
            // The tick fades in with the fill: fraction 0.5 gives alpha 127.
            tickPaint.setAlpha((int) (255 * fraction));
            tickPath.reset();
            // Tick points are fractions of size measured from the centre, so the tick scales with
            // the view.
            tickPath.moveTo(cx - size * 0.24f, cy + size * 0.02f);
            tickPath.lineTo(cx - size * 0.06f, cy + size * 0.2f);
            tickPath.lineTo(cx + size * 0.26f, cy - size * 0.16f);
            canvas.drawPath(tickPath, tickPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
        // Once the animator is cancelled, fraction is set to match checked, so a reattached view
        // draws the final state.
        fraction = checked ? 1f : 0f;
    }

    /**
     * 选中状态变化的监听
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }
}
