/*
 * Content item with a title, description, image, link and highlighted flag, plus accessors for the
 * active flag inherited from BaseItem.
 */
package com.draviria.remode.model;

public class ChannelItem extends BaseItem {

    public static final String KEY_ORDER_NUMBER = "orderNo";

    /**
     * title and link start as empty strings, while description and image start as null.
     */
    public String title = "";
    protected String description;
    protected String image;
    public String link = "";
    protected boolean highlighted;

    public boolean getActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
