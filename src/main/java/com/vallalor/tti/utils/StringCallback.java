/*
 * Callback that receives one string result through onResult.
 */
package com.vallalor.tti.utils;

public interface StringCallback {
    void onResult(String output);
}
