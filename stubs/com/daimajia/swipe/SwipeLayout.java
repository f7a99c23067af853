// Stand-in for daimajia AndroidSwipeLayout 1.2 (not served): SwipeLayout, a row whose surface view
// (its last child) slides left to reveal the bottom view (its first child) pinned to the right
// edge. Dragged with a ViewDragHelper; it opens or closes on release, and close(smooth) shuts it.
// Listeners hear onStartOpen/onOpen/onClose. It reads no custom XML attributes.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    /** Current left edge of the surface: 0 when closed, -bottom width when open. */
    private int surfaceLeft;
    private boolean open;
    private boolean startedOpening;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void close(boolean smooth) {
        if (getWidth() == 0) {
            open = false;
            startedOpening = false;
            surfaceLeft = 0;
            requestLayout();
            return;
        }
        slideTo(0, smooth);
    }

    /** Used by SwipeItemRecyclerMangerImpl to restore a recycled row's open state. */
    public void open(boolean smooth) {
        if (getWidth() == 0 || bottomWidth() == 0) {
            // Not laid out yet: onLayout places the surface open.
            open = true;
            requestLayout();
            return;
        }
        slideTo(-bottomWidth(), smooth);
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View bottom() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int bottomWidth() {
        View b = bottom();
        return b == null ? 0 : b.getMeasuredWidth();
    }

    private void slideTo(int left, boolean smooth) {
        View s = surface();
        if (s == null) {
            return;
        }
        if (smooth && isLaidOut() && getWidth() > 0) {
            if (dragHelper.smoothSlideViewTo(s, left, s.getTop())) {
                postInvalidateOnAnimation();
                return;
            }
        } else {
            s.offsetLeftAndRight(left - s.getLeft());
        }
        moved(left);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View bottom = bottom();
        if (bottom != null) {
            int w = bottom.getMeasuredWidth();
            bottom.layout(getWidth() - getPaddingRight() - w, bottom.getTop(), getWidth() - getPaddingRight(), bottom.getBottom());
        }
        View surface = surface();
        if (surface != null) {
            int target = open ? -bottomWidth() : Math.max(-bottomWidth(), surfaceLeft);
            surface.offsetLeftAndRight(target - surface.getLeft());
            surfaceLeft = target;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private void moved(int left) {
        surfaceLeft = left;
        int w = bottomWidth();
        if (left < 0 && !open && !startedOpening) {
            startedOpening = true;
            for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
                l.onStartOpen(this);
            }
        }
        if (w > 0 && left <= -w && !open) {
            open = true;
            for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
                l.onOpen(this);
            }
        } else if (left >= 0 && (open || startedOpening)) {
            open = false;
            startedOpening = false;
            for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
                l.onClose(this);
            }
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == surface() && bottom() != null;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return bottomWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(-bottomWidth(), Math.min(0, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            moved(left);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int w = bottomWidth();
            boolean toOpen = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < -w / 2);
            dragHelper.settleCapturedViewAt(toOpen ? -w : 0, releasedChild.getTop());
            postInvalidateOnAnimation();
        }
    }
}
