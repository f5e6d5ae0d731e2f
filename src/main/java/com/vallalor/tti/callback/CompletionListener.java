/*
 * Declares one no-argument callback, onComplete, for implementers to receive.
 */
package com.vallalor.tti.callback;

public interface CompletionListener {
    void onComplete();
}
