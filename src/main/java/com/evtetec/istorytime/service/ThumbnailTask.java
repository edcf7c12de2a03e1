/*
 * One-shot thread that downloads a request's image through BookFileManager.getBitmapFromURL and
 * reports on this worker thread: onComplete with the bitmap, or onError(null) when the bitmap is
 * null.
 */
package com.evtetec.istorytime.service;

import android.graphics.Bitmap;

public class ThumbnailTask extends Thread {

    ThumbnailRequest req;

    public ThumbnailTask(ThumbnailRequest request) {
        super();
        req = request;
    }

    public void run() {
        Bitmap bitmap = BookFileManager.getBitmapFromURL(req.contentUrl);
        if (bitmap != null) {
            req.listener.onComplete(bitmap);
        } else {
            req.listener.onError(null);
        }
    }
}
