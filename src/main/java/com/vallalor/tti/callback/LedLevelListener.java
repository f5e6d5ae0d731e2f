/*
 * Declares one callback, ledLevelChange, passing a single int level to implementers.
 */
package com.vallalor.tti.callback;

public interface LedLevelListener {
    void ledLevelChange(int level);
}
