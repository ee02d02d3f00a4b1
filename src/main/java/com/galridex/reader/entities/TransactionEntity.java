/*
 * Holds one payment transaction for a list screen. Every value is an unparsed String, including
 * the amount, the date and the items. It is not serializable.
 */
package com.galridex.reader.entities;

/**
 * A payment transaction in the affiliate or admin transaction list.
 */
public class TransactionEntity {

    /**
     * Kept as text, so any formatting or currency sign is the caller's concern. It is never
     * checked as a number here.
     */
    private String amount;
    private String channel;
    private String date;
    /**
     * Free text. This class defines no fixed set of status values.
     */
    private String status;
    private String userName;
    private String userPhone;
    private String txnId;
    private String orderId;
    /**
     * A single String rather than a list. Any splitting into separate items happens outside this
     * class.
     */
    private String items;
    private String profilePicUrl;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    /**
     * Only a setter is defined for this field.
     */
    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
}
