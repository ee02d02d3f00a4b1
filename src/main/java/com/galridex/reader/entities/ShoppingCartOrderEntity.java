/*
 * Holds one line of the shopping cart, with the item's JSON kept as text next to its price,
 * discount, image and identity fields. Every field is a String, so the whole line serializes
 * without any extra handling.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable cart line. itemJsonObject is the JSON of the item as a string; priceWithoutTax
 * stays null when the price has no tax split.
 */
public class ShoppingCartOrderEntity implements Serializable {

    /**
     * Must stay unchanged while the fields stay compatible, or serialized cart lines stop
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holding the JSON as a String keeps the entity serializable. Whoever needs the item's fields
     * has to parse this text again.
     */
    private String itemJsonObject;
    /**
     * A String here, unlike the Double discount of a purchase item. No numeric check is made, so
     * any text, or null, is accepted.
     */
    private String discount;
    private String imageSrc;
    private String itemName;
    private String mrp;
    /**
     * Stays null when the price has no tax split. A caller must test for null before showing or
     * parsing it.
     */
    private String priceWithoutTax;
    /**
     * Stored as given. It is not worked out here from mrp, discount or tax.
     */
    private String subTotal;
    private String itemId;
    private String itemType;

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public void setItemJsonObject(String itemJsonObject) {
        this.itemJsonObject = itemJsonObject;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
