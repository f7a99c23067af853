/*
 * Draws a circular progress indicator: a stroked ring plus a filled pie wedge whose sweep is
 * progress over maxProgress of a full turn, starting at startAngle. Construction sets defaults,
 * then reads XML attributes, then computes the radius, then builds the paints. Attributes
 * therefore override defaults, and the paints pick up the final colors and stroke width. Each
 * onDraw recomputes geometry from the current width before drawing. setProgressWithMax and
 * setProgress check their input, store it and request a redraw in a way that fits the calling
 * thread.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.util.ActivityUtil;

public class ProgressCircle extends View {

    private static final String TAG = "ProgressCircle";

    private static final int DEFAULT_MAX_PROGRESS = 100;
    private static final int DEFAULT_PROGRESS = 0;
    /**
     * Stroke width and size are given in dp; initDefaults converts them to pixels with
     * ActivityUtil.dpToPx.
     */
    public static final int DEFAULT_STROKE_WIDTH = 1; // in dp
    public static final int DEFAULT_SIZE = 50; // in dp
    /**
     * Canvas angles run clockwise from the 3 o'clock position, so -90 starts the wedge at the top
     * of the circle.
     */
    private static final float START_ANGLE = -90; // in degree
    private static final int DEFAULT_STROKE_COLOR = Color.parseColor("#3d84fb");
    private static final int DEFAULT_FILL_COLOR = Color.parseColor("#3d84fb");

    private int maxProgress;
    private int progress;

    /**
     * Radius of the ring stroke's centerline: outerRadius minus half the stroke width, which puts
     * the stroke's outer edge on outerRadius.
     */
    private float radius;
    private float outerRadius;
    /**
     * Distance from the center to each edge of the wedge's bounding square; updateGeometry sets it
     * to the inner edge of the ring stroke.
     */
    private float arcInset;
    private float strokeWidth;
    private float startAngle;
    private float size;
    private int strokeColor;
    private int fillColor;

    /**
     * Half the view width in pixels, used as both the x and the y of the circle's center.
     */
    private int center;

    private Paint progressPaint;
    private Paint ringPaint;
    private Paint textPaint;

    /**
     * Bounds of the progress wedge; built on the first draw and reused on every later draw.
     */
    private RectF arcRect;

    public ProgressCircle(Context context) {
        this(context, null);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /* Set the progress and maxProgress on the view and may cause the view repaint */
    public void setProgressWithMax(int progress, int maxProgress) {
        // All checks run before any field changes, so a rejected pair leaves both progress and max
        // as they were.
        if (progress > maxProgress) {
            Log.w(TAG, "Progress can't exceed max progress");
            return;
        }

        if (progress < 0) {
            Log.w(TAG, "Progress can't be less than zero");
            return;
        }

        if (maxProgress < 0) {
            Log.w(TAG, "Max progress can't be less than zero");
            return;
        }

        // Stored before setProgress so that its range check compares against the new max. For
        // example, going from max 100 to max 200 with progress 150 passes only because the max is
        // already 200.
        this.maxProgress = maxProgress;

        setProgress(progress);
    }

    /* Set the progress on the view and cause the view repaint */
    public void setProgress(int progress) {
        // Values outside 0..maxProgress are logged and ignored, which keeps progress inside the
        // range that the sweep and percent math divide by.
        if (progress < 0) {
            Log.w(TAG, "Max progress can't be less than zero");
            return;
        }

        if (progress > maxProgress) {
            Log.w(TAG, "Max progress can't be less than zero");
            return;
        }

        this.progress = progress;

        // invalidate must run on the UI thread; from any other thread, postInvalidate queues the
        // redraw on the main loop instead.
        if (isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    /* Get current progress of the view */
    public int getProgress() {
        return progress;
    }

    /* Get current max progress of the view */
    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Sets progress to zero without requesting a redraw, so the view shows the change at its next
     * draw.
     */
    public void resetProgress() {
        this.progress = DEFAULT_PROGRESS;
    }

    // region [Initialization]

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Order matters: attributes overwrite the defaults, the radius uses the final stroke
        // width, and the paints use the final colors.
        initDefaults(context);
        readAttributes(context, attrs, defStyleAttr);
        computeRadius();
        initPaints();
    }

    private void initDefaults(Context context) {
        // set default values
        size = ActivityUtil.dpToPx(getContext(), DEFAULT_SIZE);
        strokeColor = DEFAULT_STROKE_COLOR;
        strokeWidth = ActivityUtil.dpToPx(getContext(), DEFAULT_STROKE_WIDTH);
        // The default outer radius fills the default 50dp size; an outerRadius attribute may
        // replace it.
        outerRadius = size / 2.0f;
        fillColor = DEFAULT_FILL_COLOR;
        maxProgress = DEFAULT_MAX_PROGRESS;
        progress = DEFAULT_PROGRESS;
        startAngle = START_ANGLE;

    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // With no AttributeSet, as from the one-argument constructor, the defaults stand.
        if (attrs == null) return;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressCircle, defStyleAttr, 0);

        // getIndexCount and getIndex cover only attributes that are actually set, so any attribute
        // that is not set keeps its value from initDefaults.
        int count = typedArray.getIndexCount();

        // indices within R.styleable.ProgressCircle
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);


            if (attr == R.styleable.ProgressCircle_strokeColor) {
                strokeColor = typedArray.getColor(attr, DEFAULT_STROKE_COLOR);
            }

            if (attr == R.styleable.ProgressCircle_strokeWidth) {
                // The fallback is the current field, which holds the dp default converted in
                // initDefaults.
                strokeWidth = typedArray.getDimension(attr, strokeWidth);
            }


            if (attr == R.styleable.ProgressCircle_outerRadius) {
                outerRadius = typedArray.getDimension(attr, outerRadius);
            }

            if (attr == R.styleable.ProgressCircle_fillColor) {
                fillColor = typedArray.getColor(attr, DEFAULT_FILL_COLOR);
            }

            if (attr == R.styleable.ProgressCircle_maxProgress) {
                maxProgress = typedArray.getInt(attr, DEFAULT_MAX_PROGRESS);
            }

            if (attr == R.styleable.ProgressCircle_progress) {
                progress = typedArray.getInt(attr, DEFAULT_PROGRESS);
            }

            if (attr == R.styleable.ProgressCircle_startAngle) {
                startAngle = typedArray.getFloat(attr, START_ANGLE);
            }
        }
        // recycle hands the TypedArray back to the framework; it must not be read after this.
        typedArray.recycle();
    }

    private void computeRadius() {
        // With the defaults, a 50dp size gives outerRadius 25dp and stroke 1dp, so radius is
        // 24.5dp.
        radius = outerRadius - strokeWidth / 2;
    }

    private void initPaints() {
        initRingPaint();
        initProgressPaint();
        initTextPaint();
    }

    private void initRingPaint() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(strokeColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
    }

    private void initProgressPaint() {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(fillColor);
        // FILL style, together with drawArc's useCenter set to true, paints a solid pie wedge
        // rather than a curved line.
        progressPaint.setStyle(Paint.Style.FILL);
    }

    private void initTextPaint() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(ActivityUtil.dpToPx(getContext(), 15));
    }

    // endregion

    // region [Drawing]

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry depends on the laid-out width, so it is refreshed before every draw.
        updateGeometry();

        drawRing(canvas);
        drawProgressArc(canvas);
        drawText(canvas);
    }

    private void drawRing(Canvas canvas) {
        canvas.drawCircle(center, center, radius, ringPaint);
    }

    private void drawProgressArc(Canvas canvas) {
        if (arcRect == null) {
            // left and top are both center minus arcInset, and right and bottom mirror them from
            // the far edges. When width equals height, this gives a square inset equally on all
            // sides.
            float left = center - arcInset;
            float top = left;
            float right = getWidth() - left;
            float bottom = getHeight() - top;
            arcRect = new RectF(left, top, right, bottom);
        }

        // Fraction of a full turn; for example, progress 25 of 100 sweeps 90 degrees clockwise
        // from startAngle.
        float sweep = progress * 360f / maxProgress;
        canvas.drawArc(arcRect, startAngle, sweep, true, progressPaint);
    }

    // the text is measured but not drawn
    private void drawText(Canvas canvas) {
        String content;
        // With max 100, progress is already a percentage. Otherwise it is scaled and truncated, so
        // 3 of 8 gives 37.5, which becomes 37%.
        if (maxProgress == 100) {
            content = progress + "%";
        } else {
            content = ((int) (progress * 1f / maxProgress * 100)) + "%";
        }

        int x = canvas.getWidth() / 2;
        float textWidth = textPaint.measureText(content);
        int y = canvas.getHeight() / 2;

        float fontTotalHeight = textPaint.ascent() + textPaint.descent();
    }

    private void updateGeometry() {
        // Shifting right by one halves the width; an odd width such as 101 gives 50.
        center = (getWidth() >> 1);
        // Clamps the outer radius to half the width so the ring fits across the view. The result
        // overwrites the field, so the radius never grows back after a narrower layout.
        outerRadius = Math.min(center, outerRadius);
        // Capping the stroke at the outer radius keeps radius, computed next, at least half the
        // outer radius.
        strokeWidth = Math.min(outerRadius, strokeWidth);
        radius = outerRadius - strokeWidth / 2;
        // For a width of 100px with outerRadius 50 and stroke 4: center is 50, radius is 48 and
        // arcInset is 46, so arcRect spans 4 to 96.
        arcInset = radius - strokeWidth / 2;
    }

    // endregion

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Main logic:
        // Only calculate size if it's wrap_content, for match_parent, both width and height
        // are already determined.

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // AT_MOST, the wrap_content case, takes the default size rounded to the nearest pixel and
        // does not compare it with the spec size; EXACTLY and UNSPECIFIED use the spec size as
        // given.
        int fullWidth = widthMode == MeasureSpec.AT_MOST ? (int) (size + 0.5f) : widthSize;
        int fullHeight = heightMode == MeasureSpec.AT_MOST ? (int) (size + 0.5f) : heightSize;

        setMeasuredDimension(fullWidth, fullHeight);
    }

    private boolean isMainThread() {
        // A thread without a Looper gets null here, so it counts as not the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
