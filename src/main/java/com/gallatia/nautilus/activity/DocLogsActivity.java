/*
 * Shows document logs as swipeable tabs, each tab a DocLogsFragment whose "type" argument selects
 * which log it lists. The tabs are 查看 (view) with type 2, 上传 (upload) with type 1 and 删除 (delete)
 * with type 3. SmartTabLayout mirrors the ViewPager's pages as tab headers.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.fragment.DocLogsFragment;

public class DocLogsActivity extends BaseActivity {

    private ViewPager viewPager;
    private SmartTabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        SysApplication.getInstance().addActivity(this);
        setTitleBar("文档日志");

        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);

        // Each page gets its own Bundle so the fragments receive distinct type values; the order
        // of the add calls is the tab order.
        FragmentPagerItems pages = new FragmentPagerItems(this);
        Bundle bundle1 = new Bundle();
        bundle1.putInt("type", 2);
        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 1);
        Bundle bundle3 = new Bundle();
        bundle3.putInt("type", 3);
        Bundle bundle4 = new Bundle();
        bundle4.putInt("type", 5);
        pages.add(FragmentPagerItem.of("查看", DocLogsFragment.class,bundle1));
        pages.add(FragmentPagerItem.of("上传", DocLogsFragment.class,bundle2));
        pages.add(FragmentPagerItem.of("删除", DocLogsFragment.class,bundle3));


        // The adapter builds the fragments from the page list through the support fragment
        // manager.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);
        // Keeps up to four pages on either side alive, so with three tabs no fragment is destroyed
        // when the user swipes away from it.
        viewPager.setOffscreenPageLimit(4);
    }

    /**
     * Sets the title and makes the back text finish the activity; either view may be absent from
     * the layout, hence the null checks.
     */
    private void setTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);

        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);

        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }

        if (mTvBack != null) {
            mTvBack.setVisibility(View.VISIBLE);

            mTvBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
