/*
 * Declares one callback, onValue, that hands an implementer a single int.
 */
package com.vallalor.tti.callback;

public interface IntValueListener {
    void onValue(int value);
}
