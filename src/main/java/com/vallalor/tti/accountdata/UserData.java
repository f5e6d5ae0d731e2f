/*
 * Holds a signed-in account as rebuilt by UserResponseParser: token, user id, password, email and
 * registered products. Fields are package-visible and set through setters. products starts as an
 * empty list, but setProducts accepts any list, including null.
 */
package com.vallalor.tti.accountdata;

import java.util.ArrayList;
import java.util.List;

public class UserData {

    String email;
    String password;
    String token;
    String userId;
    List<ProductRegistration> products = new ArrayList<>();

    public String getEmail () {
        return email;
    }

    public String getPassword () {
        return password;
    }

    public List<ProductRegistration> getProducts () {
        return products;
    }

    public String getToken () {
        return token;
    }

    public String getUserId () {
        return userId;
    }

    public void setEmail (String email) {
        this.email = email;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public void setProducts (List<ProductRegistration> products) {
        this.products = products;
    }

    public void setToken (String token) {
        this.token = token;
    }

    public void setUserId (String userId) {
        this.userId = userId;
    }

}
