// Stand-in for BadgeView 1.1 (q.rorbin.badgeview, not served): QBadgeView draws a red badge with a
// number over the view it is bound to (through the target's overlay, so the target's layout is not
// touched), at the chosen gravity. A number of 0 or hide() shows nothing.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

public class QBadgeView extends View {

    private View target;
    private int number;
    private boolean exactMode;
    private float textSizePx;
    private float paddingPx;
    private int gravity = Gravity.END | Gravity.TOP;
    private final BadgeDrawable drawable = new BadgeDrawable();
    private final View.OnLayoutChangeListener relayout = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            drawable.setBounds(0, 0, r - l, b - t);
        }
    };

    public QBadgeView(Context context) {
        super(context);
        textSizePx = px(11, true);
        paddingPx = px(5, true);
    }

    public QBadgeView bindTarget(View view) {
        if (target != null) {
            target.getOverlay().remove(drawable);
            target.removeOnLayoutChangeListener(relayout);
        }
        target = view;
        if (view != null) {
            drawable.setBounds(0, 0, view.getWidth(), view.getHeight());
            view.getOverlay().add(drawable);
            view.addOnLayoutChangeListener(relayout);
        }
        return this;
    }

    public QBadgeView setBadgeNumber(int badgeNumber) {
        number = badgeNumber;
        refresh();
        return this;
    }

    public int getBadgeNumber() {
        return number;
    }

    /** In exact mode the number is shown as is; otherwise numbers above 99 show as "99+". */
    public QBadgeView setExactMode(boolean isExact) {
        exactMode = isExact;
        refresh();
        return this;
    }

    public QBadgeView setBadgeTextSize(float size, boolean isSpValue) {
        textSizePx = isSpValue ? px(size, true) : size;
        refresh();
        return this;
    }

    public QBadgeView setBadgePadding(float padding, boolean isDpValue) {
        paddingPx = isDpValue ? px(padding, false) : padding;
        refresh();
        return this;
    }

    public QBadgeView setBadgeGravity(int badgeGravity) {
        gravity = badgeGravity;
        refresh();
        return this;
    }

    /**
     * The animate flag is ignored here and the badge simply disappears, whereas the library's
     * hide(true) plays a burst animation first.
     */
    public void hide(boolean animate) {
        number = 0;
        refresh();
    }

    private void refresh() {
        drawable.invalidateSelf();
        if (target != null) {
            target.invalidate();
        }
    }

    private float px(float value, boolean sp) {
        return TypedValue.applyDimension(sp ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    private String text() {
        // A negative number draws nothing here, whereas the library's QBadgeView draws a small dot
        // with no text for a negative badge number.
        if (number <= 0) {
            return null;
        }
        return !exactMode && number > 99 ? "99+" : String.valueOf(number);
    }

    private class BadgeDrawable extends Drawable {
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);

        BadgeDrawable() {
            bg.setColor(Color.parseColor("#E84E40"));
            fg.setColor(Color.WHITE);
            fg.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            String text = text();
            if (text == null) {
                return;
            }
            fg.setTextSize(textSizePx);
            Paint.FontMetrics fm = fg.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            float h = textHeight + paddingPx;
            float w = Math.max(h, fg.measureText(text) + paddingPx * 2);
            Rect box = getBounds();
            Rect out = new Rect();
            Gravity.apply(gravity, Math.round(w), Math.round(h), box, out, getLayoutDirection());
            RectF r = new RectF(out);
            canvas.drawRoundRect(r, h / 2, h / 2, bg);
            canvas.drawText(text, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2, fg);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
