package com.nornedex.marsh.coupon;

import android.support.v4.app.Fragment;

/**
 * The coupons screen keeps one; its coupon card is drawn by CouponActivity itself, so this
 * fragment is never shown.
 */
public class CouponFragment extends Fragment {
}
