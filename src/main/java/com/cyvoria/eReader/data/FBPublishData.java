/*
 * Mutable bean of the five strings a share needs, filled through setters and read through getters;
 * no field has a default, so each is null until set.
 */
package com.cyvoria.eReader.data;

/**
 * What a Facebook share shows: title, caption, description, link and picture.
 */
public class FBPublishData {
    private String name;
    private String caption;
    private String description;
    private String link;
    /**
     * pictureUrl and link are kept exactly as given; nothing here checks their form, so empty or
     * null values pass through.
     */
    private String pictureUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
