/*
 * Tags each request so that onResponse and the caller can tell which call a response answers.
 */
package app.account.api;

public enum RequestType {
    LOGIN_KEY, REGISTRATION_KEY, COUNTRY, LOGOUT_KEY, MARKET_KEY, PRODUCT_KEY, PRODUCT_REGISTRATION_KEY, FORGOT_PASSWORD_KEY, RESET_PASSWORD_KEY
}
