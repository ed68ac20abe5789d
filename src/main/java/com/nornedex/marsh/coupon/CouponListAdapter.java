/*
 * Turns CouponListItem objects into list rows for the coupon screens. Each row gets brand,
 * category, description, expiry, a savings label, a clip-status icon and an image loaded in the
 * background. A new row is inflated on every call, so nothing from an earlier item stays on a row.
 * The clip button's tag holds the row position plus 0xFF, and ClippedCouponsActivity subtracts 255
 * to find the item again.
 */
package com.nornedex.marsh.coupon;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nornedex.marsh.R;

import java.util.ArrayList;

public class CouponListAdapter extends ArrayAdapter<CouponListItem> {
    
    LayoutInflater inflater;

    public CouponListAdapter(Context context, ArrayList<CouponListItem> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } 

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CouponListItem coupon = getItem(position);
        
        final View v;
      
        v = inflater.inflate(R.layout.coupon_item, parent, false);
        
        TextView brand = ((TextView) v.findViewById(R.id.txt_brand));
        brand.setText(coupon.getBrand());
        
        TextView category = ((TextView) v.findViewById(R.id.txt_category));
        category.setText(coupon.getCategory());
        
        TextView saveAmount = ((TextView) v.findViewById(R.id.txt_desc_short));
        saveAmount.setText(coupon.getSummary() + " " + coupon.getDescription());
        
        TextView expiryDate = ((TextView) v.findViewById(R.id.txt_expiring));
        expiryDate.setText("Expiring " + coupon.getExpiryDate());
        
        TextView saveAmountLeft = ((TextView) v.findViewById(R.id.txt_save_amount));
        TextView marshExclusive = ((TextView) v.findViewById(R.id.marsh_exclusive));

        // The exclusive label starts hidden and is shown only for codes containing "MARSH". Those
        // codes also take priority over the offer type and show the summary.
        marshExclusive.setVisibility(View.GONE);

        if (coupon.getCode().contains("MARSH")) {
            marshExclusive.setVisibility(View.VISIBLE);
            saveAmountLeft.setText(coupon.getSummary());
        }else if (coupon.getOfferType().equals("AmountOff")) {
            // AmountOff values under 1 appear in hundredths with the character from code 0x00A2
            // after them, so "0.5" gives "Save 50". Values of 1 or more show "Save $" plus the raw
            // text.
            if (Float.valueOf(coupon.getSaveAmount()) < 1) {
                int c = 0x00A2;
                saveAmountLeft.setText("Save " + (int) (Float.valueOf(coupon.getSaveAmount()) * 100) + Character.toString((char) c));
            } else {
                saveAmountLeft.setText("Save $" + coupon.getSaveAmount());
            }
        } else if (coupon.getOfferType().equals("PercentOff")) {
            // PercentOff drops the first two characters of the amount, so "0.40" becomes 40 and
            // shows "40% Off".
            saveAmountLeft.setText(Integer.valueOf(coupon.getSaveAmount().substring(2)) + "% Off");
        }else {
            saveAmountLeft.setText(coupon.getSummary());
        }

        Button clipBtn = (Button) v.findViewById(R.id.coupon_list_clip_btn);
        // Read back in ClippedCouponsActivity.clipCouponOnListClicked, which subtracts 255.
        // Position 0 is stored as 255 and comes back as 0.
        clipBtn.setTag(position + 0xFF);
        
        final ImageView couponImg = (ImageView) v.findViewById(R.id.coupon_list_img);
        
        // Bitmaps are kept in the memory cache, so rows rebuilt after a tab switch can be filled
        // from memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true).build();
        
        ImageLoader.getInstance().displayImage(coupon.getImgURL(), couponImg, options, new ImageLoadingListener() {
                
                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
                
                @Override
                public void onLoadingComplete(String imageUri, View v,
                        Bitmap loadedImage) {
                    // The fade-in runs only the first time an item's image finishes loading. The
                    // flag lives on the item, so later rows built for the same item show the image
                    // without fading.
                    if (!coupon.imgLoaded()) {
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f);
                        fadeIn.setDuration(300);
                        fadeIn.start();
                        coupon.setImgLoaded(true);
                    }
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view,
                        FailReason failReason) {}
                
                @Override
                public void onLoadingStarted(String imageUri, View v) {}
            });
        couponImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        ImageView clippedImg = (ImageView) v.findViewById(R.id.coupon_list_clip);
        if (coupon.getClipped())
            clippedImg.setImageResource(R.drawable.coupons_clipped_round);
        else
            clippedImg.setImageResource(R.drawable.coupons_scissor_round);
        
        return v;
    }
}
