package com.evtetec.istorytime.ui.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically scrolling grid of the cells that its adapter makes, the pages one below the other.
 * A long press on a cell starts edit mode and drags the cell: it swaps places with the cells that
 * the finger passes over, and the adapter hears of each swap and of the drop. A tap that no cell
 * takes goes to the click listener with a null view.
 */
public class PagedDragDropGrid extends ScrollView {

	private PagedDragDropGridAdapter adapter;
	private View.OnClickListener clickListener;
	private OnPageChangedListener pageChangedListener;
	private int currentPage = 0;

	private final Cells cells;
	/** The cells of each page, in the order they show. */
	private final List<List<View>> pages = new ArrayList<List<View>>();

	private boolean editMode = false;
	private View dragged;
	private int dragPage, dragIndex;
	private boolean swapped;
	private float downX, downY;
	private final int touchSlop;

	public PagedDragDropGrid(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		cells = new Cells(ctx);
		addView(cells, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}

	/**
	 * Makes all cells again from the adapter. Does nothing before an adapter is set.
	 */
	public void notifyDataSetChanged() {
		if (adapter == null) {
			return;
		}
		dragged = null;
		cells.removeAllViews();
		pages.clear();
		for (int page = 0; page < adapter.pageCount(); page++) {
			List<View> items = new ArrayList<View>();
			for (int i = 0; i < adapter.itemCountInPage(page); i++) {
				View cell = adapter.view(page, i);
				items.add(cell);
				cells.addView(cell);
			}
			pages.add(items);
		}
	}

	/**
	 * Binds each cell again to the item at its place.
	 */
	public void refreshViews() {
		for (int page = 0; page < pages.size(); page++) {
			List<View> items = pages.get(page);
			for (int i = 0; i < items.size(); i++) {
				adapter.view(page, i, items.get(i), cells);
			}
		}
	}

	public boolean isEditModeEnabled() {
		return editMode;
	}

	public void cancelEditMode() {
		if (editMode) {
			editMode = false;
			adapter.hideDeleteButton();
		}
	}

	/**
	 * Starts edit mode, if it is not on yet, and drags the cell that holds v.
	 */
	public boolean onLongClick(View v) {
		View cell = v;
		while (cell != null && cell.getParent() != cells) {
			ViewParent parent = cell.getParent();
			cell = parent instanceof View ? (View) parent : null;
		}
		if (cell == null) {
			return false;
		}
		for (int page = 0; page < pages.size(); page++) {
			if (pages.get(page).contains(cell)) {
				dragPage = page;
				dragIndex = pages.get(page).indexOf(cell);
			}
		}
		dragged = cell;
		swapped = false;
		cell.bringToFront();
		if (!editMode) {
			editMode = true;
			adapter.showDeleteButton();
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragged == null) {
			return super.onInterceptTouchEvent(ev);
		}
		// The event that takes the touch from the cell reaches the cell as a cancel, not onTouchEvent.
		onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (dragged != null) {
			if (action == MotionEvent.ACTION_MOVE) {
				dragTo(ev.getX(), ev.getY() + getScrollY());
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				drop();
			}
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		boolean handled = super.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP && clickListener != null
				&& Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {
			clickListener.onClick(null);
		}
		return handled;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (adapter != null && pageChangedListener != null && pageHeight() > 0 && t / pageHeight() != currentPage) {
			currentPage = t / pageHeight();
			pageChangedListener.onPageChanged(this, currentPage);
		}
	}

	private int pageHeight() {
		return adapter.rowCount() * adapter.getRowHeight();
	}

	/**
	 * Moves the dragged cell's centre to (x, y) in the grid's content, swapping it with the cell of
	 * its page that lies there.
	 */
	private void dragTo(float x, float y) {
		int columns = adapter.columnCount();
		int cellWidth = cells.getWidth() / columns;
		int rowHeight = adapter.getRowHeight();
		float pageY = y - dragPage * pageHeight();
		List<View> items = pages.get(dragPage);
		int index = (int) (pageY / rowHeight) * columns + (int) (x / cellWidth);
		if (x >= 0 && x < cellWidth * columns && pageY >= 0 && index < items.size() && index != dragIndex) {
			adapter.swapItems(dragPage, index, dragIndex);
			items.set(dragIndex, items.get(index));
			items.set(index, dragged);
			dragIndex = index;
			swapped = true;
			cells.requestLayout();
		}
		dragged.setTranslationX(x - (dragIndex % columns) * cellWidth - cellWidth / 2f);
		dragged.setTranslationY(pageY - (dragIndex / columns) * rowHeight - rowHeight / 2f);
	}

	private void drop() {
		View cell = dragged;
		dragged = null;
		cell.setTranslationX(0);
		cell.setTranslationY(0);
		cells.requestLayout();
		if (swapped) {
			adapter.dragReorderComplete();
		}
	}

	/**
	 * Lays the cells out in rows of the adapter's row height, each cell a column wide.
	 */
	private class Cells extends ViewGroup {

		Cells(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (adapter == null) {
				setMeasuredDimension(width, 0);
				return;
			}
			int cellWidth = MeasureSpec.makeMeasureSpec(width / adapter.columnCount(), MeasureSpec.EXACTLY);
			int rowHeight = MeasureSpec.makeMeasureSpec(adapter.getRowHeight(), MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(cellWidth, rowHeight);
			}
			setMeasuredDimension(width, pages.size() * pageHeight());
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (adapter == null) {
				return;
			}
			int columns = adapter.columnCount();
			int cellWidth = (r - l) / columns;
			int rowHeight = adapter.getRowHeight();
			for (int page = 0; page < pages.size(); page++) {
				List<View> items = pages.get(page);
				for (int i = 0; i < items.size(); i++) {
					int left = (i % columns) * cellWidth;
					int top = page * pageHeight() + (i / columns) * rowHeight;
					items.get(i).layout(left, top, left + cellWidth, top + rowHeight);
				}
			}
		}
	}
}
