/*
 * Makes a screen's status bar immersive through ImmersionBar, then pushes that screen's title bar
 * down by the status bar height so it does not sit under the bar. Both public entry points end in
 * fitStatusBar, and dpToPx is a separate dp-to-pixel helper.
 */
package com.gallatia.nautilus.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.gyf.barlibrary.ImmersionBar;
import com.gallatia.nautilus.R;

/**
 * 页面通用设置：沉浸式状态栏、尺寸换算
 */
public class ActivityUtil {

    /**
     * 设置页面的沉浸式状态栏，并把页面顶部的标题栏下移状态栏的高度。
     * 在 setContentView 之后调用。
     */
    public static void init(Activity activity) {
        ImmersionBar.with(activity).init();
        // The first child of the content frame is the root set by setContentView, so before that
        // call there is no child to adjust.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        fitStatusBar(content.getChildAt(0));
    }

    /**
     * 主界面的标签页：沉浸式状态栏设置在所属页面上，标签页顶部的标题栏下移状态栏的高度。
     * 在 onCreateView 中 inflate 之后调用。
     */
    public static void bindActivityView(Activity activity, Fragment fragment, View rootView) {
        ImmersionBar.with(activity).init();
        fitStatusBar(rootView);
    }

    /**
     * dp 转 px
     */
    public static int dpToPx(Context context, int dp) {
        // Rounds rather than truncates, so 3dp at density 1.5 gives 4.5px, which becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * 标题栏下移，留出状态栏的高度（状态栏透明从 5.0 开始）。
     * 标题栏为页面中的 tview，没有 tview 时为页面最上面的控件。
     */
    private static void fitStatusBar(View page) {
        View titleBar = page.findViewById(R.id.tview);
        if (titleBar == null && page instanceof ViewGroup) {
            titleBar = ((ViewGroup) page).getChildAt(0);
        }
        if (titleBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            // This assigns the margin rather than adding to it, so a top margin from the layout is
            // replaced and repeated calls do not stack. A status bar height of 0 removes the
            // margin.
            layoutParams.topMargin = DeviceInfoUtil.getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);
        }
    }
}
