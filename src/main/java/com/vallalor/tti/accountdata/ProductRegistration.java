/*
 * Carries one product registration as plain values filled through its setters. Only the product
 * type and serial number are read back through getters; the fields are package-private, so other
 * code in this package can read them directly.
 */
package com.vallalor.tti.accountdata;

/**
 * One product registration of the stored user, as UserResponseParser reads it.
 */
public class ProductRegistration {

    String id;
    String productId;
    String token;
    String userId;
    String toolUse;
    String purchasedAt;
    String serialNumber;
    String country;
    /**
     * Stays 0 when no type is set, while every String field stays null until set.
     */
    int productType;

    public int getProductType () {
        return productType;
    }

    public String getSerialNumber () {
        return serialNumber;
    }

    public void setId (String id) {
        this.id = id;
    }

    public void setProductId (String productId) {
        this.productId = productId;
    }

    public void setToken (String token) {
        this.token = token;
    }

    public void setUserId (String userId) {
        this.userId = userId;
    }

    public void setToolUse (String toolUse) {
        this.toolUse = toolUse;
    }

    public void setPurchasedAt (String purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

    public void setSerialNumber (String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCountry (String country) {
        this.country = country;
    }

    public void setProductType (int productType) {
        this.productType = productType;
    }

}
