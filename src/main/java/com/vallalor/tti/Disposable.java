package com.vallalor.tti;

/**
 * Marks the screens, adapters and helpers that hold views, cursors, bitmaps or files for as long
 * as the screen that owns them lives.
 */
public interface Disposable {
}
