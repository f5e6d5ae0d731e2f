/*
 * Declares one callback, onStateChange, passing an int state and an enabled flag.
 */
package com.vallalor.tti.callback;

public interface StateListener {
    void onStateChange(int state, boolean enabled);
}
