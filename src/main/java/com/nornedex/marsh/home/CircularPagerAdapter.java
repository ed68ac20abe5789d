/*
 * Feeds ad pages to a ViewPager, one CarouselAdFragment per list entry. A list of two or three ads
 * is appended to itself, so three ads become six pages. getHasDuplicatedItems tells callers that
 * the count is twice the number of distinct ads.
 */
package com.nornedex.marsh.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class CircularPagerAdapter extends FragmentStatePagerAdapter {    
    private ArrayList<AdItem> mAds;
    
    private boolean mHasDuplicatedItems = false;
    
    public CircularPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    public CircularPagerAdapter(FragmentManager fm, ArrayList<AdItem> ads) {
        super(fm);
        this.mAds = ads;        
        // The list is the caller's own object, so the caller sees it grow. A single ad, or four or
        // more ads, are left as they are.
        if(this.mAds.size() <= 3 && this.mAds.size() > 1) {
        	this.mAds.addAll(ads);
        	mHasDuplicatedItems = true;
        }
    }
    
    /**
     * Resets the flag first so that an earlier duplication does not carry over.
     */
    public void updateAds(ArrayList<AdItem> ads) {
        this.mAds = ads;
        mHasDuplicatedItems = false;
        if(this.mAds.size() <= 3 && this.mAds.size() > 1) {
        	this.mAds.addAll(ads);
        	mHasDuplicatedItems = true;
        }
    }

    @Override
    public Fragment getItem(int position) {
    	CarouselAdFragment frag = new CarouselAdFragment();    
        frag.setAdItem(this.mAds.get(position));
        return frag;
    }
    
    /**
     * With POSITION_NONE, FragmentStatePagerAdapter discards each page and builds it again through
     * getItem.
     */
    @Override
    public int getItemPosition(Object object) {
        // refresh all fragments when data set changed
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return (this.mAds != null ? this.mAds.size() : 0);
    }
    
    public boolean getHasDuplicatedItems() {
    	return mHasDuplicatedItems;
    }
}
