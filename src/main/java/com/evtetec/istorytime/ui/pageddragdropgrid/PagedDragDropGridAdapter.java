package com.evtetec.istorytime.ui.pageddragdropgrid;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies PagedDragDropGrid with its pages of cells and hears what the user does to them.
 */
public interface PagedDragDropGridAdapter {

	/** Height of a grid row in pixels. */
	int getRowHeight();

	int pageCount();

	int itemCountInPage(int page);

	/** A new cell for the item. */
	View view(int page, int index);

	/** The item bound again to a cell made earlier. */
	View view(int page, int index, View existingView, ViewGroup parent);

	int rowCount();

	int columnCount();

	void printLayout();

	/** The user dragged the item at itemIndexB over the place of itemIndexA, or the other way round. */
	void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	void moveItemToPreviousPage(int pageIndex, int itemIndex);

	void moveItemToNextPage(int pageIndex, int itemIndex);

	void deleteItem(int pageIndex, int itemIndex);

	int deleteDropZoneLocation();

	boolean showRemoveDropZone();

	/** The dragged item was dropped after one or more swaps. */
	void dragReorderComplete();

	/** Edit mode started. */
	void showDeleteButton();

	/** Edit mode ended. */
	void hideDeleteButton();
}
