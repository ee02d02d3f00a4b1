/*
 * Holds one item of a purchase so that it can be passed between screens by Java serialization.
 * Every value is a String except discount, which is a boxed Double and so can be null.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable item of a purchase. discount stays null when the item has none.
 */
public class PurchaseItemEntity implements Serializable {

    /**
     * Fixed at 1 so that instances serialized earlier still deserialize. Changing it makes those
     * stored objects fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private String id;
    private String title;
    private String quantity;
    private String price;
    /**
     * Boxed rather than primitive, so an item with no discount reads as null instead of 0.0. A
     * caller that unboxes it must check for null first, or it gets a NullPointerException.
     */
    private Double discount;
    private String mrp;
    private String pubProductId;
    private String eid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public void setPubProductId(String pubProductId) {
        this.pubProductId = pubProductId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
