/*
 * Binds to one ViewPager as its page-change listener and as an observer of its adapter. It keeps
 * the pager's raw position and scroll offset, and redraws from them. onDraw reduces the raw
 * position modulo the real page count, so an InfiniteAdapter's far-off positions land on the right
 * dot. Bind a pager with setViewPager before calling setCurrentItem or notifyDataSetChanged,
 * because both read the bound pager. Every pager event is passed on to the optional listener after
 * the indicator has updated itself.
 */
package com.nornedex.marsh.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under an InfinitePager, one per real page, the current one filled. With snap on
 * the filled dot moves when a page is selected; with snap off it follows the scroll.
 */
public class InfiniteCirclePageIndicator extends View implements PageIndicator {

    private final Paint mPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius is 4dp, and onDraw places the dot centres three radii apart.
     */
    private final float mRadius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * This is the pager's raw position, which may be far beyond the real count; only onDraw folds
     * it into range.
     */
    private int mCurrentPage;
    /**
     * Fraction of the scroll toward the next page, from 0 up to 1; it is drawn only when snap is
     * off.
     */
    private float mPageOffset;
    private boolean mSnap;

    /**
     * Fires when the adapter reports changed data, such as a new page count, and rereads the
     * pager's position.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public InfiniteCirclePageIndicator(Context context) {
        this(context, null);
    }

    public InfiniteCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mPageFill.setColor(0x88FFFFFF);
        mStroke.setColor(0xFF37474F);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(density);
        mFill.setColor(0xFF2E7D32);
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
        invalidate();
    }

    /** The number of dots: the pages of the wrapped adapter, not InfiniteAdapter's raw count. */
    private int getRealCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        if (mViewPager.getAdapter() instanceof InfiniteAdapter) {
            return ((InfiniteAdapter) mViewPager.getAdapter()).getRealCount();
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getRealCount();
        if (count == 0) {
            return;
        }
        float gap = mRadius * 3;
        // Centres the row. With width 300, density 2 (radius 8, gap 24) and 5 dots, left is (300 -
        // 96) / 2 = 102, so the dots sit at 102 to 198.
        float left = (getWidth() - (count - 1) * gap) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, y, mRadius, mPageFill);
            canvas.drawCircle(left + i * gap, y, mRadius, mStroke);
        }
        // With raw position 503, count 5 and offset 0.5 (snap off), at is 3.5, and the filled dot
        // is drawn halfway between dots 3 and 4.
        float at = (mCurrentPage % count) + (mSnap ? 0 : mPageOffset);
        canvas.drawCircle(left + at * gap, y, mRadius, mFill);
        canvas.drawCircle(left + at * gap, y, mRadius, mStroke);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager returns early, so the listener and observer are not added
        // twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
            if (mViewPager.getAdapter() != null) {
                mViewPager.getAdapter().unregisterDataSetObserver(mObserver);
            }
        }
        // Throws before any state changes, so the pager must already have its adapter.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mViewPager.getAdapter().registerDataSetObserver(mObserver);
        // Picks up the newly bound pager's current position at once.
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        // Stores the raw item and redraws directly, without waiting for the pager's callbacks.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // With snap off, the dot follows every scroll frame.
        if (!mSnap) {
            mCurrentPage = position;
            mPageOffset = positionOffset;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mSnap) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
