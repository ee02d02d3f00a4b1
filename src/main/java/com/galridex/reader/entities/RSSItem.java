/*
 * Carries one feed item: its text fields, a link and date, a cleanRegex string, and whether it has
 * a cover image and how large. It is serializable so that it can be handed between screens whole.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable blog or news item. cover tells whether the item has a cover image of imgWidth by
 * imgHeight.
 */
public class RSSItem implements Serializable {

    /**
     * Keep this at 1 while the fields stay compatible. A different value makes previously
     * serialized items fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    /**
     * Stored exactly as given. Nothing here checks that it is a well-formed URL.
     */
    private String link;
    private String description;
    private String pubdate;
    private String author;
    private String cleanRegex;
    /**
     * A primitive, so it defaults to false. An item whose cover was never set reads as having no
     * cover, with imgWidth and imgHeight both 0.
     */
    private boolean cover;
    private int imgHeight;
    private int imgWidth;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Only the pattern text is kept. Nothing in this class compiles it or applies it to the
     * description.
     */
    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }
}
