/*
 * Holds one thumbnail job: the product, the image URL and the listener that ThumbnailTask
 * notifies. The task reads only the URL and the listener.
 */
package com.evtetec.istorytime.service;

import com.evtetec.istorytime.api.model.Product;

import java.net.URL;

public class ThumbnailRequest {

    Product product;
    URL contentUrl;
    ThumbnailDownloadManager.ThumbnailStatusListener listener;

    public ThumbnailRequest(Product product, URL contentUrl, ThumbnailDownloadManager.ThumbnailStatusListener listener) {
        this.product = product;
        this.contentUrl = contentUrl;
        this.listener = listener;
    }
}
