// Replacement for the KenBurnsView library's looping pager (not served by any registry), named as
// its callers name it: a ViewPager over a given number of pages that wraps around at both ends.
// Its listener makes each page's view once, up front, and hears of scrolls, selections and state
// changes, all with the page index (0 to pages - 1).
package com.goka.kenburnsview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class a_2 extends ViewPager {
    /** Positions on each side of the start, standing in for endless paging. */
    private static final int LOOPS = 1000;

    public interface d_2 {
        /** The view of page position. */
        View c(int position);

        /** Scrolled. */
        void a(int position, float positionOffset, int positionOffsetPixels);

        /** Selected. */
        void a(int position);

        /** Scroll state changed. */
        void b(int state);
    }

    public a_2(Context context, final int pages, final d_2 listener) {
        super(context);
        final View[] views = new View[pages];
        for (int i = 0; i < pages; i++) {
            views[i] = listener.c(i);
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages * LOOPS * 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views[position % pages];
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        setCurrentItem(pages * LOOPS);
        // Reports the first page as selected once the pages are made, as a swipe to it would.
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(getCurrentItem() % pages);
            }
        });
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.a(position % pages, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.a(position % pages);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.b(state);
            }
        });
    }
}
