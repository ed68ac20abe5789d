package com.nornedex.marsh.ads;

import android.app.Fragment;

/**
 * The flyer screen keeps one; its item overlay is drawn by FlyerActivity itself, so this fragment
 * is never shown.
 */
public class FlyerItemFragment extends Fragment {
}
