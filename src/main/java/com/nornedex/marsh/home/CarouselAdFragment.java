/*
 * Shows one ad page: it loads the ad's image with Picasso and turns a tap into an action. A tap
 * plays the ad's YouTube video when it has one. Otherwise the ad's link either picks an in-app
 * screen by keyword or opens a web address in WebActivity. The ad must be supplied through
 * setAdItem before the view is created, and getYoutubeVideoId turns a video URL into the id that
 * the player needs.
 */
package com.nornedex.marsh.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.squareup.picasso.Picasso;
import com.nornedex.marsh.R;
import com.nornedex.marsh.ads.WeeklyAdsActivity;
import com.nornedex.marsh.coupon.CouponActivity;
import com.nornedex.marsh.shoppinglist.ShoppingListActivity;
import com.nornedex.marsh.web.WebActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarouselAdFragment extends Fragment {
    private AdItem mAdItem;

    public static String getYoutubeVideoId(String youtubeUrl) {
        String video_id = "";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {

            String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(7);
                if (groupIndex1 != null && groupIndex1.length() == 11)
                    video_id = groupIndex1;
            }
        }
        return video_id;
    }

    public void setAdItem(AdItem adItem) {
        mAdItem = adItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View convertView = inflater.inflate(R.layout.ad_item, container, false);

        String videoUrl = null;
        // A tap plays the ad's video full screen in the YouTube player.
        boolean fullScreen = true;

        if(mAdItem != null && fullScreen) {
            videoUrl = mAdItem.getVideoURL();
            // With no video URL the play button is hidden, but the page still responds to taps for
            // its link.
            if(videoUrl.equals(""))
                convertView.findViewById(R.id.play_btn).setVisibility(View.INVISIBLE);
        }

        final String adVideoUrl = videoUrl;

        if(mAdItem != null && mAdItem.getImageURL() != null) {
            if(!mAdItem.getImageURL().equalsIgnoreCase("")) {
                // An empty or null image URL leaves the ImageView as the layout set it.
                Picasso.with(getActivity()).load(mAdItem.getImageURL()).into(((ImageView)convertView.findViewById(R.id.home_image_view)));
            }
        }

        // The listener reads mAdItem and its link on every tap. A page that the system restored
        // without its ad, or an ad without a link, opens nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String adLink = mAdItem != null ? mAdItem.getLink() : null;

                // A video takes precedence over a link even when both are set.
                if(adVideoUrl != null && !adVideoUrl.equals("")) {
                    // Plays the video from the start, with autoplay on and lightbox mode off.
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(),
                            getResources().getString(R.string.google_api_key),
                            CarouselAdFragment.getYoutubeVideoId(mAdItem.getVideoURL()),0, true, false);
                    startActivity(intent);
                }
                else if(adLink != null && !adLink.equals("")) {
                    Intent i = null;

                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing copy of the
                    // screen in the task, so it does not stack another copy on top.
                    if(adLink.equals("ShoppingList")) {
                        i = new Intent(getActivity(), ShoppingListActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    else if (adLink.equals("WeeklyAds")) {
                        i = new Intent(getActivity(), WeeklyAdsActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    else if (adLink.equals("Coupons")) {
                        i = new Intent(getActivity(), CouponActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    else if (adLink.startsWith("http") || adLink.startsWith("https")) {
                        i = new Intent(getActivity(), WebActivity.class);
                        i.putExtra("url", mAdItem.getLink());
                    }

                    // A link that matches no keyword and does not start with "http" leaves i null,
                    // and the tap does nothing.
                    if(i != null) {
                        startActivity(i);
                    }
                }
            }
        });

        return convertView;
    }
}
