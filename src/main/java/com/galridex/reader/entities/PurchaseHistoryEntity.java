/*
 * Holds one purchase: its ids, amount, date, optional promo details and item list. Serializing it
 * also writes the list, which works only if each PurchaseItemEntity is Serializable.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable purchase transaction with its items. promoDiscount stays null when no promo
 * code was used.
 */
public class PurchaseHistoryEntity implements Serializable {

    /**
     * Changing this version makes purchases serialized earlier fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String orderId;
    private String paymentMode;
    /**
     * The amount is text, so totals need parsing first, and a null amount fails there.
     */
    private String amount;
    private String date;
    /**
     * A boxed Double, so it can be null; unboxing a null value into a double throws
     * NullPointerException, so check for null first.
     */
    private Double promoDiscount;
    /**
     * The promo code is null when the discount is, since both come from the same promo.
     */
    private String promoCode;
    /**
     * This item text is kept apart from purchasedItemsList and is not derived from it, so the two
     * can differ.
     */
    private String items;
    private ArrayList<PurchaseItemEntity> purchasedItemsList;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(Double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public ArrayList<PurchaseItemEntity> getPurchasedItemsList() {
        return purchasedItemsList;
    }

    public void setPurchasedItemsList(ArrayList<PurchaseItemEntity> purchasedItemsList) {
        // The list is stored by reference and may be null, so callers must check before iterating.
        this.purchasedItemsList = purchasedItemsList;
    }
}
