/*
 * Watches a view's window layout to detect when a soft keyboard opens or closes, and notifies
 * registered listeners of each change. On every layout pass it subtracts the visible display
 * frame's height from the root view's height. The first such gap becomes the baseline for screen
 * parts that are always present. A gap more than 100 pixels above that baseline counts as an open
 * keyboard. The keyboardShown flag records the current state, so listeners fire only on a change
 * of state.
 */
package com.gallatia.nautilus.view.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * 键盘弹出高度观察
 */
public class KeyboardHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View view;
    /**
     * Current open/closed state; it can be seeded by the constructor or setKeyboardShown, and
     * onGlobalLayout reports only transitions away from it.
     */
    private boolean keyboardShown;

    private int keyboardHeight;

    private final List<KeyboardHeightListener> listeners = new LinkedList<>();
    /**
     * Zero or less means no baseline has been taken yet; onGlobalLayout keeps retaking it until a
     * positive gap is seen.
     */
    private int baselineHeight = 0;

    public KeyboardHeightObserver(View root, boolean keyboardShown) {
        this.view = root;
        this.keyboardShown = keyboardShown;

        // Registration happens at construction, so callbacks begin on the next layout pass.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public KeyboardHeightObserver(View root) {
        this(root, false);
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int rootHeight = view.getRootView().getHeight();
        // Part of the root view hidden from the visible frame; for example, a root of 2000 with a
        // visible frame of 1200 gives 800.
        int heightDiff = rootHeight - (rect.bottom - rect.top);

        if(baselineHeight<=0) {
            baselineHeight = heightDiff;
        }

        // With a baseline of 80, a gap of 800 is above 180, so the keyboard counts as shown and
        // 720 is reported as its height.
        if (!keyboardShown && heightDiff > baselineHeight + 100) {
            keyboardShown = true;

            notifyKeyboardShown(heightDiff-baselineHeight);

        } else if (keyboardShown && heightDiff < baselineHeight + 100) {
            keyboardShown = false;
            notifyKeyboardHidden();
        }
    }

    /**
     * Overrides the tracked state without notifying anyone; the next layout pass compares against
     * this value.
     */
    public void setKeyboardShown(boolean keyShown){
        keyboardShown = keyShown;
    }

    /**
     * 软键盘是否打开
     */
    public boolean isKeyboardShown(){
        return keyboardShown;
    }

    /**
     * 获取软键盘的高度
     */
    public int getKeyboardHeight(){
         // Returns the last height passed to notifyKeyboardShown; hiding does not reset it.
         return  keyboardHeight;
    }

    public void addKeyboardListener(KeyboardHeightListener listener) {
        listeners.add(listener);
    }

    public void removeKeyboardListener(KeyboardHeightListener listener) {
        listeners.remove(listener);
    }

    private void notifyKeyboardShown(int keyboardHeight){
        this.keyboardHeight = keyboardHeight;
        for (KeyboardHeightListener listener : listeners) {
            // Null entries are skipped because addKeyboardListener accepts any value.
            if (listener != null) listener.onKeyboardShown(keyboardHeight);
        }
    }

    private void notifyKeyboardHidden() {
        for (KeyboardHeightListener listener : listeners) {
            if (listener != null) listener.onKeyboardHidden();
        }
    }

    public interface KeyboardHeightListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

}
