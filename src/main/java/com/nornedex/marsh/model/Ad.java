/*
 * Holds one weekly ad, and caches the last downloaded list in the app's default shared preferences
 * as a JSON array, next to a hash of that list. getWeeklyAds sends the stored hash to the server.
 * A reply containing "ok" is answered from the cache through currentAds. A reply with an "ads"
 * array is parsed, its hash and list are stored with saveHash and save, and the list is passed on.
 * The listener gets onSuccess with a list, or onFailure with the HTTP or parsing error.
 */
package com.nornedex.marsh.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornedex.marsh.utils.ApplicationHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ad {
    /**
     * Preference key of the cached JSON array, written by save and read by currentAds.
     */
    static final String PREFS_KEY_ADS = "ads";
    /**
     * Preference key of the hash that is sent as the request parameter "h".
     */
    static final String PREFS_KEY_ADS_HASH = "adsHash";

    private String id;
    private String headline;
    private String tagline;
    private String image;
    private String linkTitle;
    private String link;
    private String saleText;
    private String saleLink;
    private String videoEmbed;

    public Ad() {
    }

    /**
     * link_title is stored as linkTitle, and no value is checked.
     */
    public Ad(String id, String headline, String tagline, String image, String link_title, String link, String saleText, String saleLink, String videoEmbed) {
        this.id = id;
        this.headline = headline;
        this.tagline = tagline;
        this.image = image;
        this.linkTitle = link_title;
        this.link = link;
        this.saleText = saleText;
        this.saleLink = saleLink;
        this.videoEmbed = videoEmbed;
    }

    public String getId() {
        return id;
    }

    public String getHeadline() {
        return headline;
    }

    public String getTagline() {
        return tagline;
    }

    public String getImage() {
        return image;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLink() {
        return link;
    }

    public String getSaleText() {
        return saleText;
    }

    public String getSaleLink() {
        return saleLink;
    }

    public String getVideoEmbed() {
        return videoEmbed;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSaleText(String saleText) {
        this.saleText = saleText;
    }

    public void setSaleLink(String saleLink) {
        this.saleLink = saleLink;
    }

    public void setVideoEmbed(String videoEmbed) {
        this.videoEmbed = videoEmbed;
    }

    /**
     * Callbacks of getWeeklyAds. Each request ends in exactly one of them, through the response
     * handler.
     */
    public interface AdsListener {
        public void onSuccess(List<Ad> ads);
        public void onFailure(Throwable error);
    }

    public static void getWeeklyAds(final Context ctx, final AdsListener listener) {

        RequestParams params = new RequestParams();
        // Before saveHash has ever run, getHash's default value is what gets sent.
        params.add("h", Ad.getHash(ctx));

        ApplicationHttpClient.get("/weeklyad", params, new AsyncHttpResponseHandler() {
            // Starts empty for each request. The "ok" branch replaces it with the cached list.
            List<Ad> returnedAds = new ArrayList<Ad>();

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObj = new JSONObject(content);

                    if(jsonObj.has("ok")){
                        returnedAds = Ad.currentAds(ctx);
                        listener.onSuccess(returnedAds);
                    } else {
                        // Every ad must carry all nine keys. A missing key throws, and the whole
                        // reply goes to onFailure: ads parsed so far are dropped, and neither the
                        // list nor the hash is stored.
                        JSONArray jsonArrAds = jsonObj.getJSONArray("ads");

                        for (int i = 0; i < jsonArrAds.length(); i++) {

                            JSONObject jsonObjAd = jsonArrAds.getJSONObject(i);
                            Ad ad = new Ad();

                            ad.setId(jsonObjAd.getString("id"));
                            ad.setHeadline(jsonObjAd.getString("headline"));
                            ad.setTagline(jsonObjAd.getString("tagline"));
                            // The image is read from "image2" here but cached under "image", which
                            // is the key currentAds reads.
                            ad.setImage(jsonObjAd.getString("image2"));
                            ad.setLink(jsonObjAd.getString("link"));
                            ad.setLinkTitle(jsonObjAd.getString("link_title"));
                            ad.setSaleLink(jsonObjAd.getString("sale_link"));
                            ad.setSaleText(jsonObjAd.getString("sale_text"));
                            ad.setVideoEmbed(jsonObjAd.getString("video_embed"));

                            returnedAds.add(ad);
                        }
                        // The new list replaces the whole cached list. Its hash is kept only once
                        // every entry has parsed, so a list that failed is asked for again.
                        Ad.saveHash(jsonObj.getString("h"), ctx);
                        Ad.save(returnedAds, ctx);
                        listener.onSuccess(returnedAds);
                    }
                } catch (JSONException e) {
                    listener.onFailure(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // HTTP failures reach the listener unchanged, and the cache is left as it was.
                listener.onFailure(error);
                error.printStackTrace();
            }
        });
    }

    /**
     * Overwrites the whole cached list. commit writes synchronously before returning, and a JSON
     * error leaves the previous cache in place.
     */
    public static void save(List<Ad> ads, Context ctx) {
        try {
            JSONArray arrAds = new JSONArray();
            for(Ad ad : ads){
                JSONObject objAd = new JSONObject();
                objAd.put("id",ad.getId());
                objAd.put("headline",ad.getHeadline());
                objAd.put("tagline",ad.getTagline());
                objAd.put("image",ad.getImage());
                objAd.put("link",ad.getLink());
                objAd.put("link_title",ad.getLinkTitle());
                objAd.put("sale_link",ad.getSaleLink());
                objAd.put("sale_text",ad.getSaleText());
                objAd.put("video_embed",ad.getVideoEmbed());
                arrAds.put(objAd);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_KEY_ADS, arrAds.toString());
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveHash(String hash, Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_KEY_ADS_HASH, hash);
        editor.commit();
    }

    public static String getHash(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns the empty default until saveHash has run.
        return prefs.getString(PREFS_KEY_ADS_HASH, "");
    }

    public static List<Ad> currentAds(Context ctx) {
        List<Ad> list = new ArrayList<Ad>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // With nothing cached yet, the returned list stays empty.
        if(prefs.contains(PREFS_KEY_ADS)) {
            try {
                JSONArray jsonArrAds = new JSONArray(prefs.getString(PREFS_KEY_ADS, ""));
                for (int i = 0; i < jsonArrAds.length(); i++) {
                    JSONObject jsonObjAd = jsonArrAds.getJSONObject(i);
                    Ad ad = new Ad();

                    ad.setId(jsonObjAd.getString("id"));
                    ad.setHeadline(jsonObjAd.getString("headline"));
                    ad.setTagline(jsonObjAd.getString("tagline"));
                    ad.setImage(jsonObjAd.getString("image"));
                    ad.setLink(jsonObjAd.getString("link"));
                    ad.setLinkTitle(jsonObjAd.getString("link_title"));
                    ad.setSaleLink(jsonObjAd.getString("sale_link"));
                    ad.setSaleText(jsonObjAd.getString("sale_text"));
                    ad.setVideoEmbed(jsonObjAd.getString("video_embed"));

                    list.add(ad);
                }
            } catch (JSONException e) {
                // A malformed entry stops the read, but the ads parsed before it are still
                // returned.
                e.printStackTrace();
            }
        }

        return list;
    }
}
