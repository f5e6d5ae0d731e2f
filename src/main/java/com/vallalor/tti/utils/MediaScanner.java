/*
 * Scans one file path into the media store: the constructor starts connecting, the connected
 * callback requests the scan, and the completion callback disconnects.
 */
package com.vallalor.tti.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection connection;
    private final String path;

    public MediaScanner(Context ctx, String path) {
        this.path = path;
        this.connection = new MediaScannerConnection(ctx, this);
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }

}
