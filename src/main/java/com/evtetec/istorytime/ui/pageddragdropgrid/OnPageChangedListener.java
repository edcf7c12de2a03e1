package com.evtetec.istorytime.ui.pageddragdropgrid;

/**
 * Told when the grid scrolls to another page.
 */
public interface OnPageChangedListener {

	void onPageChanged(PagedDragDropGrid sender, int newPageNumber);
}
