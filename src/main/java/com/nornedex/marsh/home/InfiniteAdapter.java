package com.nornedex.marsh.home;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Wraps a CircularPagerAdapter so that InfinitePager can page round: raw positions run far in
 * both directions and each maps onto real page (position % getRealCount()).
 */
public class InfiniteAdapter extends PagerAdapter {

    private final CircularPagerAdapter mAdapter;

    /** Page -> how many raw positions show it now; a page is destroyed when none does. */
    private final Map<Object, Integer> mShown = new IdentityHashMap<>();

    public InfiniteAdapter(CircularPagerAdapter adapter) {
        mAdapter = adapter;
    }

    public CircularPagerAdapter getCircularPagerAdapter() {
        return mAdapter;
    }

    public int getRealCount() {
        return mAdapter.getCount();
    }

    /**
     * InfinitePager starts at round 100 of the real pages, so 200 rounds leave 100 to page in
     * either direction. ViewPager walks raw positions one by one, so the count stays moderate. A
     * single page has nothing to page round to, so it stays one page.
     */
    @Override
    public int getCount() {
        return getRealCount() > 1 ? getRealCount() * 200 : getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = mAdapter.instantiateItem(container, position % getRealCount());
        Integer shown = mShown.get(page);
        mShown.put(page, shown == null ? 1 : shown + 1);
        return page;
    }

    /**
     * A jump of the pager shows a real page at its new raw position before the old one is
     * destroyed: the page is only handed back when no raw position shows it any more.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Integer shown = mShown.remove(object);
        if (shown != null && shown > 1) {
            mShown.put(object, shown - 1);
        } else {
            mAdapter.destroyItem(container, position % Math.max(getRealCount(), 1), object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return mAdapter.isViewFromObject(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return mAdapter.getItemPosition(object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mAdapter.startUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mAdapter.setPrimaryItem(container, position % getRealCount(), object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mAdapter.finishUpdate(container);
    }

    @Override
    public Parcelable saveState() {
        return mAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        mAdapter.restoreState(state, loader);
    }
}
