/*
 * Builds a tabbed pager whose pages are MainFragment instances, each started with docId "0" and a
 * type of "1" or "0". Which pages exist depends on the API base URL and on the user's company id,
 * and the tab strip is hidden when exactly one page results. The selected tab index is kept in
 * SysApplication: every page change writes it and each build of the pager restores it, so the last
 * chosen tab is shown again when the pager is rebuilt. The view is built once per fragment
 * instance and then reused.
 */
package com.gallatia.nautilus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.util.ActivityUtil;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.view.ChildViewPager;

public class DocFragment extends Fragment {
    private View rootView;
    private ChildViewPager viewPager;
    private SmartTabLayout tabLayout;
    private Activity activity;
    private String title;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing rootView means the title, the pager and its adapter are set up only on the first
        // call; later calls return the same view unchanged.
        if(rootView==null) {
            if(getArguments()!=null) {
                title = getArguments().getString("title");
            }
            rootView = inflater.inflate(R.layout.fragment_docs, container,  false);
            initViews(rootView);
            ActivityUtil.bindActivityView(activity, this, rootView);
        }
        return rootView;
    }

    public void initViews(View view) {
        bindTitle(view);

        viewPager = (ChildViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        FragmentPagerItems pages = new FragmentPagerItems(activity);
        Bundle privateBundle = new Bundle();
        privateBundle.putString("docId","0");
        privateBundle.putString("type","1");

        // The type "1" page is added only when the base URL contains this marker text.
        if (ApiClient.baseUrl.contains("app.example")) {
            pages.add(FragmentPagerItem.of("私有文档", MainFragment.class, privateBundle));
        }

        // A company id of "0" leaves out the type "0" page; any other id, including null, adds it.
        if(!"0".equals(SysApplication.getUserInfo().getCompanyId())) {
            Bundle companyBundle = new Bundle();
            companyBundle.putString("docId","0");
            companyBundle.putString("type","0");
            pages.add(FragmentPagerItem.of("公司文档", MainFragment.class, companyBundle));
        }

        // With a single page the strip is hidden; with zero or two pages it stays visible.
        if(pages.size()==1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);
        // A limit equal to the page count keeps every page alive off screen, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(pages.size());

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                SysApplication.setDocTabIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // Restores the stored index; ViewPager clamps a value beyond the last page to the last
        // page.
        viewPager.setCurrentItem(SysApplication.getDocTabIndex());
    }

    /**
     * Only the title text is set, and it stays null when no arguments were given; the right and
     * back views are looked up but left unchanged.
     */
    private void bindTitle(View view) {
        TextView mTvTitle = (TextView) view.findViewById(R.id.mTvTitle);
        TextView mTvRight = (TextView) view.findViewById(R.id.mTvRight);
        TextView mTvBack = (TextView) view.findViewById(R.id.mTvBack);

        mTvTitle.setText(title);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
