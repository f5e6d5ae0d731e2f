package app.account.api.core;

/**
 * Common base of the parsed API responses, such as productdata.Product.
 */
public class BaseResponse {
}
