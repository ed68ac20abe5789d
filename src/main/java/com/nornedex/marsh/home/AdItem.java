/*
 * Keeps a carousel page's title, description and sale text as set-only fields. Its image, video
 * and link addresses can be set and also read back.
 */
package com.nornedex.marsh.home;

/**
 * One page of the home carousel, filled from a weekly ad.
 */
public class AdItem {
    private String title;
    private String desc;
    private String imageURL;
    /**
     * Nothing here checks that an image or video address is set; either may stay null.
     */
    private String videoURL;
    private String link;
    private String saleText;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSaleText(String saleText) {
        this.saleText = saleText;
    }
}
