/*
 * Shows the user's coupons in three tabs: clipped, expiring and redeemed. The clipped list arrives
 * through the static field set before launch. The other two lists are fetched with the stored
 * access token on the first tap of their tab, then kept in fields guarded by load flags.
 * switchFragment points the shared mListArray at the chosen list and rebuilds the adapter. Row
 * taps and clip-button taps look up a coupon in mListArray and set selectedCoupon and
 * selectedCell. updateCouponInformation must fill the detail card from selectedCoupon before
 * showHideCoupon grows that card out of the selected row, and couponIsShown tracks whether the
 * card is open.
 */
package com.nornedex.marsh.coupon;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Coupon;
import com.nornedex.marsh.signin.Animations;
import com.nornedex.marsh.widgets.ApplicationButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nornedex.android.sdk.TQAnalytics;

public class ClippedCouponsActivity extends AppActivity {
    
    ProgressBar mProgressBar;
    
    /**
     * Must be assigned before this activity starts, because onCreate shows this tab first and
     * reads its size. It is cleared when the screen finishes, so it has to be set again for every
     * launch; a screen recreated after a rotation keeps it.
     */
    public static ArrayList<CouponListItem> mClippedCoupons;
    /**
     * Each list stays null until its first successful fetch. The tab handlers call switchFragment
     * for it only once the matching load flag is set, so switchFragment never reads it while it is
     * null.
     */
    ArrayList<CouponListItem> mExpiringCoupons;
    ArrayList<CouponListItem> mRedeemedCoupons;
    CouponListAdapter mCouponAdapter;
    
    /**
     * A load flag stays false after a failed fetch, so the next tap on that tab fetches again.
     * couponIsShown is true from the start of the opening animation until the end of the closing
     * one.
     */
    boolean expiringLoaded = false, redeemedLoaded = false, couponIsShown = false;

    ListView mListView;
    
    /**
     * The list the ListView currently shows. Positions from row taps and clip buttons are looked
     * up here, so it must be the list the current adapter was built on; switchFragment always
     * changes the two together.
     */
    ArrayList<CouponListItem> mListArray;
    
    /**
     * The row view the detail card grows from and fades back into. It is set together with
     * selectedCoupon before each opening and is reused by the closing.
     */
    View selectedCell;
    CouponListItem selectedCoupon;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clipped_coupon);

        ApplicationButton headerText = (ApplicationButton) findViewById(R.id.txt_header);
        headerText.setText("Clipped Coupons");
        
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        
        Map<String, String> segment = new HashMap<String, String>();
        segment.put("Page name", "Clipped Coupons Screen");
        TQAnalytics.shared().recordEvent("Page Views", segment, 1);
        
        Tracker t = ((MarshApplication) getApplication()).getTracker();
        t.setScreenName("Clipped Coupons Screen");
        t.send(new HitBuilders.AppViewBuilder().build());


        mListView = (ListView) findViewById(R.id.list);
        
        // Set before any tap can arrive, because if the clipped list is empty, switchFragment
        // below leaves mListArray untouched.
        mListArray = mClippedCoupons;
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
               // The card animation scales from the row's first child, not from the whole row
               // view.
               selectedCell = ((ViewGroup) v).getChildAt(0);
               selectedCoupon = mListArray.get(position);
               updateCouponInformation();
               showHideCoupon();
            }
        });

        // Opens the clipped tab on start. onClippedClick does not read its view argument, so it
        // makes no difference what getCurrentFocus returns, even null.
        onClippedClick(getCurrentFocus());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is static, so the list is released here and not kept past this screen. A
        // screen destroyed only to be recreated, as on rotation, still needs it.
        if (isFinishing())
            mClippedCoupons = null;
    }

    @Override 
    public void onBackPressed() {
        // Back first closes an open coupon card and finishes the screen only when no card is
        // shown.
        if (couponIsShown)
            showHideCoupon();
        else
            finish();
    }
    
    /*
     * Listeners
     */
    public void onClippedClick(View v) {
        switchFragment(0);
    }

    public void onExpiringClick(View v) {
        // Expiring coupons are fetched only until one fetch succeeds; after that, taps reuse
        // mExpiringCoupons without fetching again.
        if (!expiringLoaded) {
            
            Animations.fadeIn(mProgressBar);
            // The list swallows touches while the spinner shows, so no row can be opened in the
            // middle of a load.
            enableUserInteractionOnListView(false);
            
            // get User Access Token
            String accessToken = PreferenceManager.getDefaultSharedPreferences(this).getString("coupons_access_token", null);
            
            // On success, each Coupon is copied into a CouponListItem marked as clipped, and its
            // expiry is turned into a display date by formatDate. Only then is the flag set and
            // tab 1 shown. On failure the spinner hides and touches come back, but the flag stays
            // false and the tab does not change.
            Coupon.getExpiringCoupons(accessToken, this, new Coupon.CouponListener() {
                public void onSuccess(List<Coupon> couponsList) {
                    ArrayList<CouponListItem> list = new ArrayList<CouponListItem>();
                    for (int i = 0; i < couponsList.size(); i++) {
                        CouponListItem coupon = new CouponListItem();
                        coupon.setId(couponsList.get(i).getId());
                        coupon.setSaveAmount(couponsList.get(i).getValue());
                        coupon.setBrand(couponsList.get(i).getBrand());
                        coupon.setCategory(couponsList.get(i).getCategory());
                        coupon.setDescription(couponsList.get(i).getDescription());
                        coupon.setImgURL(couponsList.get(i).getImage());
                        coupon.setSummary(couponsList.get(i).getSummary());
                        coupon.setCode(couponsList.get(i).getCode());
                        coupon.setOfferType(couponsList.get(i).getOfferType());
                        
                        coupon.setClipped(true);
                        coupon.setExpiryDate(formatDate(couponsList.get(i).getExpireDate()));
                        list.add(coupon);
                    }
                    Animations.fadeOut(mProgressBar);
                    expiringLoaded = true;
                    mExpiringCoupons = list;
                    enableUserInteractionOnListView(true);
                    switchFragment(1);
                }
                
                public void onFailure(Throwable error) {
                    Animations.fadeOut(mProgressBar);
                    enableUserInteractionOnListView(true);
                }
            });
        } else
            switchFragment(1);
    }
    
    public void onRedeemedClick(View v) {
        // Same flow as the expiring tab, here for the redeemed list and tab 2.
        if (!redeemedLoaded) {
            
            Animations.fadeIn(mProgressBar);
            enableUserInteractionOnListView(false);
            
            // get User Access Token
            String accessToken = PreferenceManager.getDefaultSharedPreferences(this).getString("coupons_access_token", null);
            
            Coupon.getRedeemedCoupons(accessToken, this, new Coupon.CouponListener() {
                public void onSuccess(List<Coupon> couponsList) {
                    ArrayList<CouponListItem> list = new ArrayList<CouponListItem>();
                    for (int i = 0; i < couponsList.size(); i++) {
                        CouponListItem coupon = new CouponListItem();
                        coupon.setId(couponsList.get(i).getId());
                        coupon.setSaveAmount(couponsList.get(i).getValue());
                        coupon.setBrand(couponsList.get(i).getBrand());
                        coupon.setCategory(couponsList.get(i).getCategory());
                        coupon.setDescription(couponsList.get(i).getDescription());
                        coupon.setImgURL(couponsList.get(i).getImage());
                        coupon.setSummary(couponsList.get(i).getSummary());
                        coupon.setCode(couponsList.get(i).getCode());
                        coupon.setOfferType(couponsList.get(i).getOfferType());
                        
                        coupon.setClipped(true);
                        coupon.setExpiryDate(formatDate(couponsList.get(i).getExpireDate()));
                        list.add(coupon);
                    }
                    Animations.fadeOut(mProgressBar);
                    redeemedLoaded = true;
                    mRedeemedCoupons = list;
                    enableUserInteractionOnListView(true);
                    switchFragment(2);
                }
                
                public void onFailure(Throwable error) {
                    Animations.fadeOut(mProgressBar);
                    enableUserInteractionOnListView(true);
                }
            });
        } else
            switchFragment(2);
    }

    /*
     * Fragment Functions
     */

    public void switchFragment(int fragment) { 
        View v = findViewById(R.id.no_clipped_coupons_view);
        TextView text = (TextView) findViewById(R.id.no_clipped_text);
        TextView houseHoldText = (TextView) findViewById(R.id.coupon_header);
        
        // A case shows its list only when it has items, and then sets mListArray and the adapter
        // together. An empty list leaves both as they were and shows the empty view with a message
        // instead. The header shows the count, so three items read "3 Redeemed Coupons". After any
        // case exactly one highlight view is visible; a value other than 0, 1 or 2 changes
        // nothing.
        switch(fragment) {
        case 0: // Clipped
            if (mClippedCoupons.size() > 0) {
                mListArray = mClippedCoupons;
                updateList();
                v.setVisibility(View.GONE);
                houseHoldText.setText(mClippedCoupons.size() + " Clipped Coupons");
            } else {
                v.setVisibility(View.VISIBLE);
                text.setText("No Clipped Coupons");
                houseHoldText.setText("No Clipped Coupons");
            }
            findViewById(R.id.clipped_highlighted).setVisibility(View.VISIBLE);
            findViewById(R.id.expiring_highlighted).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeemed_highlighted).setVisibility(View.INVISIBLE);
            break;
        case 1: // Expiring
            if (mExpiringCoupons.size() > 0) {
                mListArray = mExpiringCoupons;
                updateList();
                v.setVisibility(View.GONE);
                houseHoldText.setText(mExpiringCoupons.size() + " Expiring Coupons");
            } else {
                v.setVisibility(View.VISIBLE);
                text.setText("No Expiring Coupons");
                houseHoldText.setText("No Expiring Coupons");
            }
            findViewById(R.id.clipped_highlighted).setVisibility(View.INVISIBLE);
            findViewById(R.id.expiring_highlighted).setVisibility(View.VISIBLE);
            findViewById(R.id.redeemed_highlighted).setVisibility(View.INVISIBLE);
            break;
        case 2: // Redeemed
            if (mRedeemedCoupons.size() > 0) {
                mListArray = mRedeemedCoupons;
                updateList();
                v.setVisibility(View.GONE);
                houseHoldText.setText(mRedeemedCoupons.size() + " Redeemed Coupons");
            } else {
                v.setVisibility(View.VISIBLE);
                text.setText("No Redeemed Coupons");
                houseHoldText.setText("No Redeemed Coupons");
            }
            findViewById(R.id.clipped_highlighted).setVisibility(View.INVISIBLE);
            findViewById(R.id.expiring_highlighted).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeemed_highlighted).setVisibility(View.VISIBLE);
            break;
        }
    }
    
    public void updateList() {
        // A new adapter is built on each call, so the ListView always shows the list now held in
        // mListArray.
        mCouponAdapter = new CouponListAdapter(this, mListArray);
        mListView.setAdapter(mCouponAdapter);
    }
    
    public void clipCouponOnListClicked(View v) {
        // If a card is already open, a clip-button tap only closes it and leaves the selection as
        // it was.
        if (!couponIsShown) {
            // CouponListAdapter tags each clip button with its row position plus 0xFF, and
            // subtracting 255 gets the position back: tag 258 gives position 3. Both offsets must
            // change together.
            int position = ((Integer) ((Button) v).getTag()) - 255;
            
            selectedCoupon = mListArray.get(position);
            // The button's grandparent is taken as the row cell the card grows from.
            selectedCell = (View) v.getParent().getParent();

            updateCouponInformation();
        }
        showHideCoupon();
    }

    public void clipCouponOnCouponClicked(View v) {
    }


    /*
     * Utility Functions
     */
    public void enableUserInteractionOnListView(final boolean activate) {
        // Each call replaces the list's touch listener. Returning true consumes every touch, so
        // the list does not react; returning false lets touches through as usual.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return !activate;
            }});
    }
    
    
    public String formatDate(String dateString) {
        // Parses a timestamp with a numeric zone offset and rewrites its date as month/day/year in
        // the America/Los_Angeles zone. The day shown can therefore differ from the day written in
        // the input: an instant in the early hours UTC falls on the previous day there. If parsing
        // fails, the stack trace is printed and null is returned.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");
        outputFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        Date date;
        String formattedDate = null;
        try {
            date = formatter.parse(dateString);
            formattedDate = outputFormat.format(date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        
        return formattedDate;
    }
    
    
    /*
     * Coupon Information
     */
    
    public void updateCouponInformation() {
        // Reads selectedCoupon, so that field must be set before this runs. The views filled here
        // belong to the detail card that showHideCoupon opens.
        TextView saveAmount = (TextView) findViewById(R.id.coupon_save_amount);
        TextView brand = (TextView) findViewById(R.id.coupon_brand);
        TextView category = (TextView) findViewById(R.id.coupon_category);
        TextView expiryDate = (TextView) findViewById(R.id.coupon_expiring);
        TextView description = (TextView) findViewById(R.id.coupon_desc);
        ImageView couponImg = (ImageView) findViewById(R.id.coupon_img);
        
        // Reset image in case it doesnt finish loading before being seen
        couponImg.setImageResource(R.drawable.ic_menu);
        
        // A code containing "MARSH" takes priority over the offer type and shows the summary. For
        // AmountOff, values under 1 are shown in hundredths with the character from code 0x00A2
        // after them: "0.25" gives "Save 25". Values of 1 or more keep the raw text, as in "Save
        // $2.00". Any other offer type shows the summary.
        if (selectedCoupon.getCode().indexOf("MARSH") > -1) {
            saveAmount.setText(selectedCoupon.getSummary());
        } else if (selectedCoupon.getOfferType().equals("AmountOff")) {
            if (Float.valueOf(selectedCoupon.getSaveAmount()) < 1) {
                int c = 0x00A2;
                saveAmount.setText("Save " + (int) (Float.valueOf(selectedCoupon.getSaveAmount()) * 100) + Character.toString((char) c));
            } else {
                saveAmount.setText("Save $" + selectedCoupon.getSaveAmount());
            }
        } else if (selectedCoupon.getOfferType().equals("PercentOff")) {
            // Read as the list reads it: the percent follows "0.", so "0.25" is 25% off.
            saveAmount.setText(Integer.valueOf(selectedCoupon.getSaveAmount().substring(2)) + "% OFF");
        } else {
            saveAmount.setText(selectedCoupon.getSummary());
        }
        brand.setText(selectedCoupon.getBrand());
        category.setText(selectedCoupon.getCategory());
        expiryDate.setText("Expiring " + selectedCoupon.getExpiryDate());
        description.setText(selectedCoupon.getSummary() + " " + selectedCoupon.getDescription());
        ImageLoader.getInstance().displayImage(selectedCoupon.getImgURL(), couponImg);
        
        ImageView clippedImg = (ImageView) findViewById(R.id.coupon_clip_status);
        TextView clipText = (TextView) findViewById(R.id.coupon_clip_text);
        // The clip status icon and label follow the item's clipped flag. The expiring and redeemed
        // fetch handlers mark every item as clipped.
        if (selectedCoupon.getClipped()) {
            clippedImg.setImageResource(R.drawable.coupons_clipped_round);
            clipText.setText("Coupon Clipped");
        } else {
            clippedImg.setImageResource(R.drawable.coupons_scissor_round);
            clipText.setText("Clip Coupon");
        }
    }
    
    public void showHideCoupon() {
        // Show or hide selectedCoupon View
        final View couponV = findViewById(R.id.couponView);
        final View couponContent = findViewById(R.id.couponContent);
        final View bkgView = findViewById(R.id.bkgView);
        
        // Animators for both directions are built on each call from the current selectedCell, but
        // only one direction's set is started below.
        ObjectAnimator fadeCouponIn = ObjectAnimator.ofFloat(couponV, "alpha", 0.0f, 1.0f);
        ObjectAnimator fadeCellOut = ObjectAnimator.ofFloat(selectedCell, "alpha", 1.0f, 0.0f);
        fadeCouponIn.setDuration(300);
        fadeCellOut.setDuration(350);
        
        // Define animations
        final ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(couponV, "scaleX", 1.0f);
        final ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(couponV, "scaleY", 1.0f);
        final ObjectAnimator translateOutY = ObjectAnimator.ofFloat(couponV, "translationY", 0.0f);       
        final ObjectAnimator fadeCouponContentIn = ObjectAnimator.ofFloat(couponContent, "alpha", 0.0f, 1.0f);
        final ObjectAnimator fadeBkgIn = ObjectAnimator.ofFloat(bkgView, "alpha", 0.0f, 0.6f);
        
        
        fadeBkgIn.setDuration(600);
        scaleOutY.setDuration(700);
        scaleOutX.setDuration(600);
        translateOutY.setDuration(600);
        fadeCouponContentIn.setDuration(300);
        
        final ObjectAnimator fadeCellIn = ObjectAnimator.ofFloat(selectedCell, "alpha", 0.0f, 1.0f);
        final ObjectAnimator fadeCouponOut = ObjectAnimator.ofFloat(couponV, "alpha", 1.0f, 0.0f);
        final ObjectAnimator fadeCouponContentOut = ObjectAnimator.ofFloat(couponContent, "alpha", 1.0f, 0.0f);
        final ObjectAnimator fadeBkgOut = ObjectAnimator.ofFloat(bkgView, "alpha", 0.6f, 0.0f);
        
        if (!couponIsShown) {
            bkgView.setClickable(true);
            
            couponV.setVisibility(View.VISIBLE);
            float couponWidth = couponV.getWidth();
            float couponHeight = couponV.getHeight();

            // The card starts scaled to the row's size and grows back to scale 1. For example, a
            // 1080x300 row over a 1080x1500 card gives a scale of 1.0 across and 0.2 down.
            float scaleX = selectedCell.getWidth() / couponWidth;
            float scaleY = selectedCell.getHeight() / couponHeight;

            couponV.setScaleX(scaleX);
            couponV.setScaleY(scaleY);
            
            int[] couponLocations = new int[2];
            int[] cellLocations = new int[2];
            
            selectedCell.getLocationOnScreen(cellLocations);
            couponV.getLocationOnScreen(couponLocations);
            
            // Moves the card by the difference between the on-screen y positions of the row and
            // the card: a row at 800 and a card at 200 give 600. translateOutY then slides it back
            // to 0.
            float translationY = cellLocations[1] - couponLocations[1];
            
            couponV.setTranslationY(translationY);


            AnimatorSet fadeSet = new AnimatorSet();
            // The row fades out while the card fades in, and the dim background rises to 0.6 alpha
            // at the same time.
            fadeSet.play(fadeCellOut).with(fadeCouponIn);
            fadeSet.start();
            
            fadeBkgIn.start();
            
            AnimatorSet set = new AnimatorSet();
            set.play(scaleOutX).with(scaleOutY).with(translateOutY);
            set.setInterpolator(new JellyBounceInterpolator());
            // The grow starts 220 ms after the fades and uses JellyBounceInterpolator. When it
            // starts, the card content fades in after a further 500 ms.
            set.setStartDelay(220);
            set.addListener(new Animator.AnimatorListener() {                
                @Override
                public void onAnimationStart(Animator animation) {
                    fadeCouponContentIn.setStartDelay(500);
                    fadeCouponContentIn.start();
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {}
                
                @Override
                public void onAnimationEnd(Animator animation) {}
                
                @Override
                public void onAnimationCancel(Animator animation) {}
            });
            
            set.start();
            // The flag turns true as soon as the opening starts, so a back press or a tap during
            // the opening runs the closing path.
            couponIsShown = true;
        } else {
            bkgView.setClickable(false);
            
            AnimatorSet set = new AnimatorSet();
            // Closing fades the card, its content and the background out and the row back in. All
            // four run over 300 ms, overriding the durations set on each animator.
            set.play(fadeCouponOut).with(fadeCellIn).with(fadeCouponContentOut).with(fadeBkgOut);
            set.setDuration(300);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                
                @Override
                public void onAnimationRepeat(Animator animation) {}
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The card is hidden and couponIsShown is cleared only once the fades end.
                    // INVISIBLE keeps the card in layout, so the next opening can read its width
                    // and height.
                    couponV.setVisibility(View.VISIBLE);
                    couponV.setVisibility(View.INVISIBLE);
                    couponIsShown = false;
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {}
            });
            
            set.start();
        }
    }
}
