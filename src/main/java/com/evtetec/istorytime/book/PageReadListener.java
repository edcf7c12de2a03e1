package com.evtetec.istorytime.book;

/**
 * Notified when a page has been read.
 */
public interface PageReadListener {
	/**
	 * Carries no arguments, so listeners must know which page was read.
	 */
	public void onPageRead();
}
