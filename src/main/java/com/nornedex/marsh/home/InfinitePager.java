/*
 * Makes a ViewPager look endless by placing its pages far into the adapter's position range, so
 * the user can swipe both backwards and forwards from the start. setCurrentItem maps a logical
 * index onto that range using an offset of 100 times the real page count. getCurrentItem folds the
 * raw position back with a modulo. Only an InfiniteAdapter is accepted, and it is bound again, at
 * logical page 0, whenever the view is attached to a window.
 */
package com.nornedex.marsh.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InfinitePager extends ViewPager {

    private InfiniteAdapter mAdapter;

    public InfinitePager(Context context) {
        super(context);
    }

    public InfinitePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The adapter kept from setAdapter is bound again here, so an attach always returns the
        // pager to logical page 0.
        if (mAdapter != null) {
            super.setAdapter(mAdapter);
            setCurrentItem(0);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {

        // Any other adapter type is rejected before anything is stored, so mAdapter is always an
        // InfiniteAdapter or null.
        if (!(adapter instanceof InfiniteAdapter)) {
            throw new IllegalArgumentException("Adapter must be an instance of InfiniteAdapter");
        }

        mAdapter = (InfiniteAdapter) adapter;
        super.setAdapter(mAdapter);
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (getAdapter().getCount() == 0) {
            super.setCurrentItem(item, smoothScroll);
        } else {

            // Example: with 5 real pages, item 7 gives 500 + 7 % 5 = 502. An empty adapter skips
            // this mapping and passes the item through unchanged.
            super.setCurrentItem(
                    getOffsetAmount() + (item % ((InfiniteAdapter) getAdapter()).getRealCount()),
                    smoothScroll
            );

        }
    }
    
    @Override
    public int getCurrentItem() {
        int currentItem;

        if (getAdapter().getCount() == 0) {
            currentItem = super.getCurrentItem();
        } else {
            int position = super.getCurrentItem();

            if (getAdapter() instanceof InfiniteAdapter) {
                InfiniteAdapter infAdapter = (InfiniteAdapter) getAdapter();
                // Folds the raw position back: raw 502 with 5 real pages gives logical page 2.
                currentItem = position % infAdapter.getRealCount();
            } else {
                currentItem = super.getCurrentItem();
            }
        }

        return currentItem;
    }

    /**
     * Set the current item ignoring the offset.
     *
     * @param item         the item id, including offset position
     * @param smoothScroll should the animation be smooth
     */
    public void setRealCurrentItem(int item, boolean smoothScroll) {
        // Moves straight to a raw position on the offset range. For example, 503 with 5 real pages
        // is logical page 3.
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Read the current item ignoring the offset.
     */
    public int getRealCurrentItem() {
        return super.getCurrentItem();
    }

    private int getOffsetAmount() {
        if (getAdapter().getCount() == 0) {
            return 0;
        } else if (getAdapter() instanceof InfiniteAdapter) {
            InfiniteAdapter infAdapter = (InfiniteAdapter) getAdapter();
            // An offset large enough
            return infAdapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean touchProcessed = false;	
    	// Any exception thrown by the parent's touch handling is dropped, and the event is then
    	// reported as not handled.
    	try{
    		touchProcessed = super.onTouchEvent(ev);	    	
    	}catch (Exception e) {
		}
    	
    	return touchProcessed;
    }
}
