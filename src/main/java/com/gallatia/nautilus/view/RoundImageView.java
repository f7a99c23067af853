/*
 * Clips the image view's drawing to a rectangle with rounded corners before normal image drawing
 * runs. The view size is cached on each layout and used to rebuild the clip path on every draw.
 * Below API 18 the view uses a software layer, because clipPath is not hardware-accelerated on
 * those versions.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class RoundImageView extends android.support.v7.widget.AppCompatImageView {

    float viewWidth;
    float viewHeight;

    public RoundImageView(Context context) {
        this(context, null);
        // Constructors chain into one another, and each one calls initLayer, which sets the same
        // layer type each time.
        initLayer(context,null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initLayer(context,attrs);
    }


    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayer(context,attrs);
    }

    private void initLayer(Context context, AttributeSet attrs){
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed,left,top,right,bottom);

        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Corner size in raw pixels, not dp.
        float border = 12;

        // A view narrower than the corner size, or not taller than it, draws with no clipping.
        if(viewWidth >= border && viewHeight > border){

            // The path runs clockwise from the top edge. Each quadTo uses the view's corner point
            // as its control point, so each corner becomes a 12px curve.
            Path clippath = new Path();
            clippath.moveTo(border, 0);

            /*top*/
            clippath.lineTo(viewWidth - border,0);
            clippath.quadTo(viewWidth,0,viewWidth,border);

            /*right*/
            clippath.lineTo(viewWidth,viewHeight - border);
            clippath.quadTo(viewWidth,viewHeight,viewWidth - border,viewHeight);

            /*bottom*/
            clippath.lineTo(border,viewHeight);
            clippath.quadTo(0,viewHeight,0,viewHeight - border);

            /*left*/
            clippath.lineTo(0,border);
            clippath.quadTo(0,0,border,0);

            // Clipping before super.onDraw makes the image drawing follow the rounded outline.
            canvas.clipPath(clippath);
        }

        super.onDraw(canvas);
    }
}
