/*
 * Gives activities an optional immersive status bar through ImmersionBar and destroys that bar in
 * onDestroy. A subclass calls setupImmersionBar after setContentView, because the view with id
 * tview is looked up in the current layout and skipped when it is absent.
 */
package com.gallatia.nautilus;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.gyf.barlibrary.ImmersionBar;
import com.gallatia.nautilus.util.DeviceInfoUtil;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null until setupImmersionBar runs, which is why onDestroy checks it before destroying.
     */
    public ImmersionBar immersionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 设置状态栏遮盖效果
     */
    protected void setupImmersionBar(){
        immersionBar = ImmersionBar.with(this);
        immersionBar.init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 标题栏下移，留出状态栏的高度
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.tview);
            // Layouts without a tview view get no margin.
            if(linearLayout != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                layoutParams.setMargins(0, DeviceInfoUtil.getStatusBarHeight(), 0, 0);

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null)
            immersionBar.destroy();  //在BaseActivity里销毁
    }
}
