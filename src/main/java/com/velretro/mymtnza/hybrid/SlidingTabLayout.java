/*
 * setViewPager builds one equal-width TextView per adapter page inside the private TabStrip and
 * takes over the pager's page-change listener. Pager events store a position and offset in the
 * strip, and TabStrip.onDraw paints the dividers and the sliding underline from them. The
 * colorizer and the outside listener are read only when draws and events happen, so either may be
 * set before or after setViewPager.
 */
package com.velretro.mymtnza.hybrid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over MainFragment's ViewPager: one tab per page, titled from the adapter; the current
 * page's tab is underlined in the colorizer's indicator colour, tabs are parted in its divider
 * colour; a tap on a tab switches page, and the pager's page events go on to the listener given.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        /**
         * Called with the index of the tab being underlined.
         */
        int getIndicatorColor(int position);

        /**
         * Called with the index i of the tab whose right edge the divider sits on, for every tab
         * but the last.
         */
        int getDividerColor(int position);
    }

    private final TabStrip strip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        strip.colorizer = colorizer;
        strip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The pager must already have an adapter. Calling this again rebuilds the tabs and replaces
     * the pager's listener.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels: at density 2 that is 24 px on every side of each title.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Tab movement needs these callbacks, so outside code gets page events through
        // setOnPageChangeListener rather than from the pager directly.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                strip.move(position, positionOffset);
                if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                strip.move(position, 0);
                if (listener != null) listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) listener.onPageScrollStateChanged(state);
            }
        });
        // Places the underline on the pager's current page before any event arrives.
        strip.move(pager.getCurrentItem(), 0);
    }

    private static class TabStrip extends LinearLayout {
        TabColorizer colorizer;
        private int position;
        private float offset;
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void move(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing without a colorizer, or while position has no tab, such as before any
            // tabs exist.
            if (colorizer == null || position >= getChildCount()) return;
            float dp = getResources().getDisplayMetrics().density;
            for (int i = 0; i < getChildCount() - 1; i++) {
                paint.setColor(colorizer.getDividerColor(i));
                float x = getChildAt(i).getRight();
                // Each divider is 1 dp wide, centred on the tab's right edge, and spans the middle
                // half of the strip's height.
                canvas.drawRect(x - dp / 2, getHeight() / 4f, x + dp / 2, getHeight() * 3 / 4f, paint);
            }
            // under the current tab, sliding towards the next one while the page scrolls
            View tab = getChildAt(position);
            float left = tab.getLeft(), right = tab.getRight();
            if (offset > 0 && position + 1 < getChildCount()) {
                View next = getChildAt(position + 1);
                // Moves both edges a fraction offset of the way to the next tab: at offset 0.25, a
                // tab spanning 100–200 followed by one spanning 200–300 gives an underline from
                // 125 to 225.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            paint.setColor(colorizer.getIndicatorColor(position));
            // The underline is 3 dp tall along the bottom edge.
            canvas.drawRect(left, getHeight() - 3 * dp, right, getHeight(), paint);
        }
    }
}
