/*
 * Runs one lazily created background thread that turns download requests into BookDownloadTask
 * threads, at most two alive at once. requestDownload pushes a book onto the front of a shared
 * queue and notifies. The manager thread polls it, waiting when it is empty, and sleeps in
 * one-second steps until a slot frees. A static progress map keyed by product identifier is set to
 * 0 on request, updated by tasks and cleared on completion. Its accessors return null or false, or
 * do nothing, until the first request creates the manager.
 */
package com.evtetec.istorytime.service;

import com.evtetec.istorytime.database.model.ShelfBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookDownloadManager extends Thread {
	
	private static final int MAX_CONCURRENT_DOWNLOADS = 2;
	
	private static BookDownloadManager _theManager = null;

	/**
	 * Guarded by its own monitor. Requests are added at the head, so the newest request is started
	 * first.
	 */
	private LinkedList<ShelfBook> downloadQueue = new LinkedList<ShelfBook>(); 
	
	/**
	 * Used only by the manager thread, in run() and cleanupThreadList(), so it needs no lock.
	 */
	private List<BookDownloadTask> runningTasks = new ArrayList<BookDownloadTask>();
	
	//Product identifier to integer download status
	//optionally used for displaying download progress information to the user
	private Map<String, Integer> downloadProgress = new HashMap<String, Integer>();
	
	private BookDownloadManager() {
		
	}
	
	@Override
	public void run() {
		while(true) {
			
			ShelfBook book = null;
			
			// Polling and waiting under one lock means a notify from requestDownload cannot land
			// between an empty poll and the wait.
			synchronized (downloadQueue) {
				book = downloadQueue.poll();
				if(book == null) {
					try {
						downloadQueue.wait();
						// A spurious wakeup or an interrupt leaves book null, and the outer loop
						// goes back to waiting.
						book = downloadQueue.poll();
					} catch(InterruptedException ie) {
						//do nothing... the book will still be null
					}
				}
			}
			
			//should only be null if we've been awakened for no reason...
			if(book != null) {
				cleanupThreadList();
				
				// Example: with two live tasks a third book waits here, rechecking each second
				// while new requests pile up in the queue.
				while(runningTasks.size() >= MAX_CONCURRENT_DOWNLOADS) {
					try {
						//sleep for 1 second then check for available slot again
						Thread.sleep(1000);
					} catch(Exception e) {
						//do nothing
					}
					
					cleanupThreadList();
				}
				
				// A null book queued by requestDownload(null) reaches here too. The task's
				// constructor drops it, so that task only runs the server and push syncs.
				BookDownloadTask task = new BookDownloadTask(book);
				task.start();
				runningTasks.add(task);
				
			}
		}
	}
	
	/**
	 * Dead tasks are removed after the loop, since removing inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	private void cleanupThreadList() {
		List<BookDownloadTask> deadTasks = new ArrayList<BookDownloadTask>();
		for(BookDownloadTask task : runningTasks) {
			if(!task.isAlive())
				deadTasks.add(task);
		}
		
		for(BookDownloadTask deadTask : deadTasks) {
			runningTasks.remove(deadTask);
		}
	}
	
	public synchronized static Integer getProductDownloadStatus(String identifier) {
		if(_theManager == null)
			return null;

		return _theManager.downloadProgress.get(identifier);
	}
	
	public synchronized static boolean isProductDownloading(String identifier) {
		return (_theManager != null && _theManager.downloadProgress.get(identifier) != null);
	}
	
	public synchronized static void setProductDownloadStatus(String identifier, Integer progress) {
		if(_theManager != null) {
			_theManager.downloadProgress.put(identifier, progress);
		}
	}
	
	public synchronized static void setProductDownloadComplete(String identifier) {
		if(_theManager != null) {
			_theManager.downloadProgress.remove(identifier);
		}
	}
	
	public static void requestDownload(ShelfBook book) {
		synchronized(BookDownloadManager.class) {
			if(_theManager == null) {
				_theManager = new BookDownloadManager();
				_theManager.start();
			}
		}
		
		synchronized(_theManager.downloadQueue) {
			if(book != null) {
				_theManager.downloadQueue.addFirst(book);
				
				// Recording 0 at once makes isProductDownloading true before any task has started.
				setProductDownloadStatus(book.getIdentifier(), 0);
			}
			else {
				//add null book to wake up thread if nothing is waiting
				_theManager.downloadQueue.addFirst(ShelfBook.getNullBook());
			}
			
			_theManager.downloadQueue.notify();
		}
	}

}
