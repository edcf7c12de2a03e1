/*
 * Background thread that dispatches thumbnail downloads, with at most two ThumbnailTask threads
 * running at once. requestDownload lazily creates and starts the single manager, pushes the
 * request onto the front of the queue and notifies. The run loop waits on the queue, takes the
 * head, and waits until fewer than the maximum tasks are running before starting a new one. Newer
 * requests are therefore served before older ones.
 */
package com.evtetec.istorytime.service;

import android.graphics.Bitmap;

import com.evtetec.istorytime.api.model.Product;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ThumbnailDownloadManager extends Thread {

    public interface ThumbnailStatusListener {
        void onComplete(Bitmap bitmap);
        void onError(String error);
    }

    /**
     * Shared between callers and the manager thread; it is guarded by its own monitor, which is
     * also used for wait and notify.
     */
    private LinkedList<ThumbnailRequest> downloadQueue = new LinkedList<ThumbnailRequest>();
    private static ThumbnailDownloadManager _theManager = null;
    /**
     * Touched only by the manager thread, so it needs no lock.
     */
    private List<ThumbnailTask> runningTasks = new ArrayList<ThumbnailTask>();

    private static final int MAX_CONCURRENT_DOWNLOADS = 2;

    private ThumbnailDownloadManager() {
       super();
    }

    public void run() {
        ThumbnailRequest req;
        while (true) {

            synchronized (downloadQueue) {
                req = downloadQueue.poll();
                // After waking, poll can still return null, for example after an interrupt; the
                // outer loop then simply retries.
                if (req == null) {
                    try {
                        downloadQueue.wait();
                        req = downloadQueue.poll();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (req != null) {
                cleanupThreadList();
                // Polls for finished tasks once per second until a slot is free.
                while (runningTasks.size() >= MAX_CONCURRENT_DOWNLOADS) {
                    try {
                        sleep(1000L); // don't spin wait
                    } catch (Exception e) {
                    }
                    cleanupThreadList();
                }
                ThumbnailTask t = new ThumbnailTask(req);
                t.start();
                runningTasks.add(t);
            }
        }
    }

    private void cleanupThreadList() {
        List<ThumbnailTask> deleteTasks = new ArrayList<ThumbnailTask>();
        for (ThumbnailTask running : runningTasks) {
            if (!running.isAlive()) {
                deleteTasks.add(running);
            }
        }
        for (ThumbnailTask task : deleteTasks) {
            runningTasks.remove(task);
        }
    }

    public static void requestDownload(Product p, URL contentUrl, ThumbnailStatusListener listener) {
        // The class lock ensures concurrent first calls create and start only one manager.
        synchronized (ThumbnailDownloadManager.class) {
            if (_theManager == null) {
                _theManager = new ThumbnailDownloadManager();
                _theManager.start();
            }
        }
        synchronized (_theManager.downloadQueue) {
            ThumbnailRequest req = new ThumbnailRequest(p, contentUrl, listener);
            // FIXME: This forces LIFO.  If we ever want FIFO, this needs an addLast()
            _theManager.downloadQueue.addFirst(req);
            _theManager.downloadQueue.notify();
        }
    }
}
