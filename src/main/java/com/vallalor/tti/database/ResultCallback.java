/*
 * Receives a finished database operation's rows, or null, and its status code.
 */
package com.vallalor.tti.database;

import android.content.ContentValues;

import java.util.ArrayList;

public interface ResultCallback {
    void onResult(ArrayList<ContentValues> rows, byte status);
}
