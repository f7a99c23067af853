// Stand-in for SmartRefreshLayout 1.x (not served): ClassicsHeader, a text header that shows the
// refresh state and the last update time. Built in code; it reads no custom XML attributes.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    private final TextView titleView;
    private final TextView timeView;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics()));
        // Only two texts are built, whereas the library's header also shows an arrow and a
        // progress icon beside them.
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTextColor(Color.DKGRAY);
        timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeView.setTextColor(Color.GRAY);
        // The time line stays hidden until setLastUpdateTime is given a date, whereas the
        // library's header shows its last-update line by default.
        timeView.setVisibility(GONE);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(timeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        onStateChanged(STATE_IDLE);
    }

    public ClassicsHeader setLastUpdateTime(Date time) {
        if (time != null) {
            timeView.setText("上次更新 " + new SimpleDateFormat("M-d HH:mm", Locale.getDefault()).format(time));
            timeView.setVisibility(VISIBLE);
        } else {
            timeView.setVisibility(GONE);
        }
        return this;
    }

    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case STATE_RELEASE:
                titleView.setText("释放立即刷新");
                break;
            case STATE_REFRESHING:
                titleView.setText("正在刷新...");
                break;
            case STATE_FINISHED:
                titleView.setText("刷新完成");
                break;
            default:
                titleView.setText("下拉可以刷新");
                break;
        }
    }
}
