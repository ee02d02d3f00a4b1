/*
 * Holds a promo code's id, code text and description; the id can be set but not read back.
 */
package com.galridex.reader.entities;

/**
 * A promo code offered at checkout.
 */
public class PromoCodesEntity {

    private String id;
    private String code;
    /**
     * The description is null until set, so check it before showing it.
     */
    private String description;

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
