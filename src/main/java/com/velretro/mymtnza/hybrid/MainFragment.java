/*
 * Builds a four-tab pager with a sliding tab strip, each tab a web-view fragment whose start URL
 * is Main.html5_url plus a hash route. Each fragment is created once in the adapter's getItem and
 * cached in a field, and getSelectedFragment maps the pager's current item back to those fields;
 * Main.onBackPressed relies on that mapping. Selecting tab 0 or 1 through the tab strip asks that
 * tab to reload its data.
 */
package com.velretro.mymtnza.hybrid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Public so Main can read the current item directly.
     */
    public ViewPager mViewPager;
    TabsAdapter adapter;

    private BuyRecharge buyFragment = null;
    private MyBalances myBalances = null;
    private MyUsage myUsage = null;
    private More more = null;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Updated only by onPageSelected below.
     */
    public int currentSelectedFragmentPosition = 0;

    /**
     * The change is posted to the pager's message queue so it runs on the UI thread after pending
     * work, which lets callers on other threads use this method.
     */
    public void setSelectedIndex(final int index) {
        Log.e("mainFragment", "setSelectedIndex" + index);
        mViewPager.post(new Runnable() {
            @Override
            public void run() {

                Log.e("mainFragment", "setSelectedIndex INSIDE : " + index);
                mViewPager.setCurrentItem(index);

            }
        });
    }

    public class TabsAdapter extends FragmentPagerAdapter {

        private int getCurrentSelectedFragmentPosition;

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Log.e("Getitem ::", "Getitem ::" + position);

            Fragment fragment = null;
            Log.e("Getitem ::", "Getitem ::" + position);
            if (position == 0) {
                if (myBalances == null) {
                    myBalances = new MyBalances();
                    myBalances.default_url = Main.html5_url + "/#/balances";
                }
                fragment = myBalances;
            } else if (position == 1) {
                if (buyFragment == null) {
                    buyFragment = new BuyRecharge();
                    buyFragment.default_url = Main.html5_url + "/#/buy";
                }
                fragment = buyFragment;
            } else if (position == 2) {
                if (myUsage == null) {
                    myUsage = new MyUsage();
                    myUsage.default_url = Main.html5_url + "/#/usage";
                }
                fragment = myUsage;
            } else if (position == 3) {
                if (more == null) {
                    more = new More();
                    more.default_url = Main.html5_url + "/#/more";
                }
                fragment = more;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with getItem, getPageTitle and getSelectedFragment, which all assume
            // positions 0–3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;

            switch (position) {
                case 0:
                    title = getString(R.string.title_section1);
                    break;
                case 1:
                    title = getString(R.string.title_section2);
                    break;
                case 2:
                    title = getString(R.string.title_section3);
                    break;
                case 3:
                    title = getString(R.string.title_section4);
                    break;
            }
            return title;
        }

    }

    /**
     * A field stays null until getItem has created that tab, so callers can receive null early on.
     * Any unexpected position falls back to the More tab.
     */
    public Fragment getSelectedFragment() {
        Fragment fragment = null;

        switch (mViewPager.getCurrentItem()) {

            case 0:
                fragment = myBalances;
                break;
            case 1:
                fragment = buyFragment;
                break;
            case 2:
                fragment = myUsage;
                break;
            case 3:
                fragment = more;
                break;
            default:
                fragment = more;
        }

        return fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.e("Page change", "Page change --> " + position);
        // Lets getCurrentSelectedFragmentPosition answer without querying the pager.
        currentSelectedFragmentPosition = position;
    }

    public int getCurrentSelectedFragmentPosition() {
        return currentSelectedFragmentPosition;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);

        // LOADS ALL TABS TO ADAPTER -- TAB CONTENTS ARE LOADED LATER ON THE
        // getItem FUNCTION
        adapter = new TabsAdapter(this.getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(adapter);

        // KEEPS ALL TABS LOADED
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setOnPageChangeListener(this);

        mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        mSlidingTabLayout.setBackgroundColor(Color.parseColor("#333333"));
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.parseColor("#FFBE00");
            }

            @Override
            public int getDividerColor(int position) {
                return Color.parseColor("#868686");
            }

        });
        // Reloads are triggered only for tabs 0 and 1. The casts depend on getItem placing
        // MyBalances and BuyRecharge at those positions.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {

                    Log.d("Page Selected:", position + " Fragment: " + getSelectedFragment().getClass().getCanonicalName());
                    ((MyBalances) getSelectedFragment()).reloadData();
                }
                if (position == 1) {

                    Log.d("Page Selected:", position + " Fragment: " + getSelectedFragment().getClass().getCanonicalName());
                    ((BuyRecharge) getSelectedFragment()).reloadData();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return rootView;
    }

}
