// Stand-in for SmartRefreshLayout 1.x (not served): a FrameLayout that holds the list (its content
// child) and a refresh header above it. Pulling the content down while it is scrolled to the top
// drags both; releasing past the header's height starts a refresh and calls the OnRefreshListener,
// and finishRefresh() slides them back. A RefreshHeader child from XML is used as the header;
// otherwise a ClassicsHeader is added. It reads no custom XML attributes.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;

    private View header;
    private OnRefreshListener refreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float offset;
    private ValueAnimator animator;
    private final int touchSlop;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureHeader();
    }

    private void ensureHeader() {
        if (header != null && header.getParent() == this) {
            return;
        }
        header = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RefreshHeader) {
                header = getChildAt(i);
                break;
            }
        }
        if (header == null) {
            header = new ClassicsHeader(getContext());
            addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensureHeader();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The header sits just above the visible area; the drag offset moves it into view.
        int h = header.getMeasuredHeight();
        header.layout(0, -h, right - left, 0);
        applyOffset(offset);
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        // No load-more footer is ever shown.
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (refreshing) {
            refreshing = false;
            headerState(RefreshHeader.STATE_FINISHED);
        }
        // The header slides back at once after the finished text is set, whereas the library's
        // finishRefresh() keeps the finished header on screen for a short delay before collapsing
        // it.
        animateTo(0);
        return this;
    }

    @Override
    public RefreshHeader getRefreshHeader() {
        ensureHeader();
        return (RefreshHeader) header;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!dragging && dy > touchSlop && !contentCanScrollUp()) {
                    dragging = true;
                    downY = ev.getY();
                    cancelAnimation();
                    headerState(RefreshHeader.STATE_PULL);
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            // Takes the gesture from ACTION_DOWN when no child wanted it, so a pull on an empty
            // area still works.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !refreshing && isEnabled()) {
                downY = ev.getY();
                return true;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                    && ev.getY() - downY > touchSlop && !contentCanScrollUp()) {
                dragging = true;
                downY = ev.getY();
                headerState(RefreshHeader.STATE_PULL);
            }
            return true;
        }
        int h = Math.max(header.getMeasuredHeight(), 1);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float pulled = Math.max(0, (ev.getY() - downY) * DRAG_RATE);
                applyOffset(Math.min(pulled, h * 2.5f));
                headerState(offset >= h ? RefreshHeader.STATE_RELEASE : RefreshHeader.STATE_PULL);
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (offset >= h) {
                    startRefresh();
                } else {
                    headerState(RefreshHeader.STATE_IDLE);
                    animateTo(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                headerState(RefreshHeader.STATE_IDLE);
                animateTo(0);
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        refreshing = true;
        headerState(RefreshHeader.STATE_REFRESHING);
        animateTo(header.getMeasuredHeight());
        // With no listener set, the header stays open here until finishRefresh() is called,
        // whereas the library closes such a refresh by itself after a few seconds.
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void headerState(int state) {
        ((RefreshHeader) header).onStateChanged(state);
    }

    private void applyOffset(float value) {
        offset = value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(value);
        }
    }

    private void animateTo(float target) {
        cancelAnimation();
        if (offset == target) {
            return;
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** True when some visible view inside the content can still scroll towards its top. */
    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && canScrollUp(child)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canScrollUp(View view) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
