package com.draviria.remode.model;

/**
 * One image found by a web search: the image and its thumbnail.
 */
public class ImageResult {

    private String imageURL;
    private String thumbURL;

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getThumbURL() {
        return thumbURL;
    }

    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }
}
