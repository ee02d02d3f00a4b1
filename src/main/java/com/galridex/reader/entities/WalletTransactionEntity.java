/*
 * Records one wallet credit or debit with its date, title and the balance that followed it.
 */
package com.galridex.reader.entities;

/**
 * One wallet credit or debit. expiryDate is empty when the credit does not expire.
 */
public class WalletTransactionEntity {

    /**
     * A whole number held in a long. Whether it is a credit or a debit is not encoded by this
     * class.
     */
    private long amount;
    private long closingBalance;
    private String date;
    /**
     * Starts as an empty string rather than null, so getExpiryDate returns a non-null value unless
     * setExpiryDate(null) is called.
     */
    private String expiryDate = "";
    private String title;

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getClosingBalance() {
        return closingBalance;
    }

    public void setClosingBalance(long closingBalance) {
        this.closingBalance = closingBalance;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
