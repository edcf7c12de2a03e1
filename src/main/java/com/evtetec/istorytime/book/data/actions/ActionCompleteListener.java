/*
 * Callback through which a page action reports that it has finished.
 */
package com.evtetec.istorytime.book.data.actions;

public interface ActionCompleteListener {
	void onActionCompleted(PageAction action);		
}
