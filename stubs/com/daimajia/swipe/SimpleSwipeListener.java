// Stand-in for daimajia AndroidSwipeLayout 1.2 (not served): SimpleSwipeListener, a SwipeListener
// whose callbacks do nothing, for callers that override only some of them (the app: onOpen).
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {

    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
