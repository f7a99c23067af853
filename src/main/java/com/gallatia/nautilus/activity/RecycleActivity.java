/*
 * Builds the recycle-bin screen as a pager of RecycleFragment tabs, one for each document space
 * the current user can see, with the tab strip hidden when exactly one tab exists. The selected
 * tab index is kept in SysApplication, so reopening the screen returns to the last tab used.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.fragment.RecycleFragment;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.view.ChildViewPager;

public class RecycleActivity extends AppCompatActivity {

    private ChildViewPager viewPager;

    private SmartTabLayout tabLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_docs);
        initPager();
    }


    private void initPager() {
        initTitleBar("回收站");
        viewPager = (ChildViewPager) findViewById(R.id.viewpager);
        tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);

        // Both tabs start at docId "0" and differ only in "type": "1" for the private tab, "0" for
        // the company tab.
        FragmentPagerItems pages = new FragmentPagerItems(this);
        Bundle docBundle = new Bundle();
        docBundle.putString("docId", "0");
        docBundle.putString("type", "1");
        // Each tab has its own condition, so the pager can hold zero, one or two pages; e.g. a
        // user whose company id is "0", on a base URL without "files.example", gets no page at
        // all.
        if (ApiClient.baseUrl.contains("files.example")) {
            pages.add(FragmentPagerItem.of("私有文档", RecycleFragment.class, docBundle));
        }

        if (!"0".equals(SysApplication.getUserInfo().getCompanyId())) {
            Bundle docTeamBundle = new Bundle();
            docTeamBundle.putString("docId", "0");
            docTeamBundle.putString("type", "0");
            pages.add(FragmentPagerItem.of("公司文档", RecycleFragment.class, docTeamBundle));
        }
        // A lone tab is not worth a strip, so it is hidden for one page and shown for zero or two.
        if (pages.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        viewPager.setAdapter(adapter);

        tabLayout.setViewPager(viewPager);

        // With the limit equal to the page count, switching between the two tabs does not destroy
        // either RecycleFragment.
        viewPager.setOffscreenPageLimit(pages.size());

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The index is stored app-wide so the same tab is reopened; ViewPager
                // clamps an index past the last page.
                SysApplication.setDocTabIndex(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs after the listener is attached, so restoring a saved index other than the current
        // page goes through onPageSelected and stores the same index again.
        viewPager.setCurrentItem(SysApplication.getDocTabIndex());
    }

    private void initTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        TextView mTvRight = (TextView) findViewById(R.id.mTvRight);
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);
        // The layout must contain mTvTitle and mTvBack, since they are used here without null
        // checks.
        mTvTitle.setText(title);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }
}
