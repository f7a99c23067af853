/*
 * ViewPager with page swiping off until setScrollable(true) is called. While swiping is off, the
 * pager neither intercepts nor handles touches, so its children get every touch.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 决定ViewPager中的内容不能滚动的ViewPager(去掉界面滑动效果)
 */
public class ChildViewPager extends ViewPager {
    private boolean scrollEnabled = false;

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false leaves drags to the children instead of letting the pager claim them for a
     * swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch no child takes comes here, so it must not drag the pager either.
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollEnabled = scrollable;
    }
}
