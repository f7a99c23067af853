/*
 * Movement method for a TextView. On touch down it finds the ClickableSpan under the finger,
 * selects that span's text and paints a background highlight over it. On touch up it fires that
 * span's onClick and clears the highlight and the selection. The spans found on down are kept in a
 * field so that the up event acts on the same span. Every event is then passed to
 * Touch.onTouchEvent so the text still scrolls.
 */
package com.gallatia.nautilus.util.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.method.Touch;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;

/**
 * 点击获取ClickableSpan并高亮显示
 */
public class SpanTouchMovementMethod extends BaseMovementMethod {
    public final String tag = SpanTouchMovementMethod.class.getSimpleName();

    /**
     * Both hold resource ids, which the constructors resolve to color values.
     */
    private static final int transparentColor = R.color.transparent;

    private static final int clickableColor = R.color.default_clickable_color;

    private ClickableSpan[] clickableSpans;

    /**
     * False while the last down landed on a clickable span and true otherwise; callers read it
     * through isEnabled.
     */
    private boolean enabled = true;

    private BackgroundColorSpan highlightSpan;

    private int highlightColor, backgroundColor;

    public SpanTouchMovementMethod() {
        backgroundColor = SysApplication.getInstance().getResources().getColor(transparentColor);
        highlightColor = SysApplication.getInstance().getResources().getColor(clickableColor);
    }

    /**
     * Takes an already resolved color value, not a resource id; only the background is resolved
     * from the transparent resource.
     */
    public SpanTouchMovementMethod(int highlight) {
        this.highlightColor = highlight;
        this.backgroundColor = SysApplication.getInstance().getResources().getColor(R.color.transparent);
    }

    public SpanTouchMovementMethod(int highlight, int background) {
        this.backgroundColor = background;
        this.highlightColor = highlight;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates: a touch at x 50 with left padding
            // 10 and scrollX 20 gives 50 - 10 + 20 = 60.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns every ClickableSpan that covers the offset; only the
            // first one is used.
            clickableSpans = buffer.getSpans(off, off, ClickableSpan.class);
            if (clickableSpans.length > 0) {
                setEnabled(false);
                Selection.setSelection(buffer, buffer.getSpanStart(clickableSpans[0]), buffer.getSpanEnd(clickableSpans[0]));

                highlightSpan = new BackgroundColorSpan(highlightColor);
                // The highlight is kept in a field so that up or cancel can remove exactly this
                // span.
                buffer.setSpan(highlightSpan, buffer.getSpanStart(clickableSpans[0]), buffer.getSpanEnd(clickableSpans[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                setEnabled(true);
                widget.setBackgroundColor(backgroundColor);
            }

        } else if (action == MotionEvent.ACTION_UP) {
            if (clickableSpans.length > 0) {
                clickableSpans[0].onClick(widget);
                if (highlightSpan != null)
                    buffer.removeSpan(highlightSpan);
            }
            Selection.removeSelection(buffer);
            widget.setBackgroundResource(R.color.transparent);
        } else if (action != MotionEvent.ACTION_MOVE) {
            if (highlightSpan != null) {
                buffer.removeSpan(highlightSpan);
            }
            widget.setBackgroundResource(R.color.transparent);
        }
        return Touch.onTouchEvent(widget, buffer, event);
    }
}
