/*
 * Feeds the store ListView with three row types chosen by position. Row 0 is a spacer and row 1 is
 * the featured row when there are featured books; the remaining rows map to books after those rows
 * are subtracted. Row heights are fixed at construction, which lets getVerticalPosition add them
 * up. Each entry row checks the shelf and the download manager when it binds. A row that shows a
 * download registers a broadcast receiver, which the owner releases with
 * deregisterProgressListener.
 */
package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoActivity;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.ThumbnailDownloadManager;
import com.evtetec.istorytime.service.UserManager;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds the store list: a spacer row under the top bar, a row of featured books when there are
 * any, then one row per book with its thumbnail, price and the button that fits its ownership.
 * Tapping a book opens its info screen; only an owned, installed book opens straight to reading.
 */
public class StoreListingAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * These values double as view type indices, so they must stay within 0 to getViewTypeCount() -
	 * 1.
	 */
	private static final int TYPE_SPACER = 0;
	private static final int TYPE_FEATURED = 1;
	private static final int TYPE_ENTRY = 2;

	Activity ctx;
	LayoutInflater inflater;
	List<Product> books;
	List<Product> featured;
	ListView list;
	boolean useNabiCoins;
	int spacerHeight;
	int featuredHeight;
	int entryHeight;

	ProgressReceiver progressReceiver = null;
	/**
	 * Keyed by String.valueOf(url); a key mapped to null marks a requested thumbnail that has not
	 * arrived yet. Nothing here removes entries.
	 */
	Map<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();

	/**
	 * spacerHeight is the height of the top bar that the list scrolls under, in design pixels.
	 */
	public StoreListingAdapter(Activity ctx, List<Product> books, List<Product> featured, ListView list, int spacerHeight, boolean useNabiCoins) {
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.books = books;
		this.featured = featured;
		this.list = list;
		this.useNabiCoins = useNabiCoins;
		int screenHeight = UIUtils.getScreenSize(ctx).y;
		// Scaled from design pixels, e.g. 100 with a factor of 1.5 gives 150 px.
		this.spacerHeight = (int) (spacerHeight * UIUtils.getViewScaleFactor());
		// On a screen 1200 px tall, the featured row is 400 px and each entry is 240 px.
		this.featuredHeight = screenHeight / 3;
		this.entryHeight = screenHeight / 5;
	}

	public void setUseNabiCoins(boolean useNabiCoins) {
		this.useNabiCoins = useNabiCoins;
		notifyDataSetChanged();
	}

	private int featuredRows() {
		return featured.isEmpty() ? 0 : 1;
	}

	@Override
	public int getCount() {
		// For example, 2 featured books and 5 books give 1 + 1 + 5 = 7 rows.
		return 1 + featuredRows() + books.size();
	}

	@Override
	public Object getItem(int position) {
		// With a featured row, position 2 is books.get(0); without one, position 1 is. The spacer
		// and featured rows return null.
		return getItemViewType(position) == TYPE_ENTRY ? books.get(position - 1 - featuredRows()) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_SPACER;
		}
		// Position 1 is the first entry when there are no featured books.
		return position == 1 && featuredRows() == 1 ? TYPE_FEATURED : TYPE_ENTRY;
	}

	private int rowHeight(int position) {
		int type = getItemViewType(position);
		return type == TYPE_SPACER ? spacerHeight : type == TYPE_FEATURED ? featuredHeight : entryHeight;
	}

	/**
	 * The distance in pixels from the top of the list to the top of the row at that position.
	 */
	public int getVerticalPosition(int position) {
		int top = 0;
		// Stops at getCount, so a position past the end gives the total height. With heights 150,
		// 400 and 240, position 3 gives 150 + 400 + 240 = 790.
		for (int i = 0; i < position && i < getCount(); i++) {
			top += rowHeight(i);
		}
		return top;
	}

	public void registerProgressListener() {
		progressReceiver = new ProgressReceiver();
		ctx.registerReceiver(progressReceiver, new IntentFilter("com.evtetec.istorytime.downloadProgress"));
	}

	public void deregisterProgressListener() {
		// Unregistering a receiver that was never registered throws, hence the null check.
		// Clearing the field lets bindEntry register again.
		if (progressReceiver != null) {
			ctx.unregisterReceiver(progressReceiver);
			progressReceiver = null;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		if (view == null) {
			int layout = type == TYPE_SPACER ? R.layout.store_spacer : type == TYPE_FEATURED ? R.layout.store_featured : R.layout.store_entry;
			view = inflater.inflate(layout, parent, false);
			// The height is only set on inflation. A recycled view keeps it, which holds because
			// the list only recycles views of the same type.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight(position)));
		}
		if (type == TYPE_FEATURED) {
			// The second page of the flipper holds the third and fourth featured books.
			if (featured.size() <= 2) {
				((ViewFlipper) view.findViewById(R.id.featuredFlipper)).stopFlipping();
			}
			// A slot past featured.size() is hidden; bindImage makes a slot visible again when it
			// is used.
			int[] slots = {R.id.featured0_0, R.id.featured0_1, R.id.featured1_0, R.id.featured1_1};
			for (int i = 0; i < slots.length; i++) {
				ImageView image = (ImageView) view.findViewById(slots[i]);
				if (i < featured.size()) {
					bindImage(image, featured.get(i), featured.get(i).getFeaturedThumbnailUrl());
				} else {
					image.setVisibility(View.GONE);
				}
			}
		} else if (type == TYPE_ENTRY) {
			bindEntry(view, (Product) getItem(position));
		}
		return view;
	}

	private void bindEntry(View view, Product book) {
		bindImage((ImageView) view.findViewById(R.id.storeThumbView), book, book.getStoreThumbnailUrl());
		((TextView) view.findViewById(R.id.bookTitleView)).setText(book.getTitle());
		((TextView) view.findViewById(R.id.bookDescView)).setText(book.getShortDescription());
		view.setTag(book);
		view.setOnClickListener(this);

		ShelfBook owned = Librarian.getLibrarian().findBookOnShelf(book.getId());
		// A preview copy on the shelf does not count as owned.
		boolean isOwned = owned != null && !owned.isPreview();
		boolean downloading = BookDownloadManager.isProductDownloading(book.getId());

		TextView price = (TextView) view.findViewById(R.id.localizedPrice);
		price.setText(useNabiCoins ? book.getLocalizedFuhuCoinPrice() : book.getLocalizedPrice());
		// INVISIBLE keeps the price's space in the row, so the layout does not shift.
		price.setVisibility(isOwned || book.isFree() || downloading ? View.INVISIBLE : View.VISIBLE);
		view.findViewById(R.id.nabiCoinsIcon).setVisibility(useNabiCoins && price.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

		int button;
		// The first matching case wins: read, then download, unlock, preview, then none. A free
		// book gets unlock with nobody logged in and download once a parent is logged in.
		if (isOwned && owned.isInstalled()) {
			button = R.id.storeReadButton;
		} else if (isOwned || (book.isFree() && UserManager.getUserManager().getLoggedInParent() != null)) {
			button = R.id.storeDownloadButton;
		} else if (book.isFree()) {
			button = R.id.storeUnlockButton;
		} else if (book.isPreviewAvailable()) {
			button = R.id.storePreviewButton;
		} else {
			button = 0;
		}
		int[] buttons = {R.id.storeReadButton, R.id.storeDownloadButton, R.id.storeUnlockButton, R.id.storePreviewButton};
		for (int id : buttons) {
			View b = view.findViewById(id);
			// While the book is downloading, every button is hidden. A button value of 0 matches
			// no id.
			b.setVisibility(id == button && !downloading ? View.VISIBLE : View.GONE);
			// onClick sends storeReadButton taps to BookLaunchActivity and any other tap to
			// BookInfoActivity, using this tag.
			b.setTag(book);
			b.setOnClickListener(this);
		}

		ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar);
		progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
		if (downloading) {
			// The receiver is registered on the first downloading row that is bound.
			if (progressReceiver == null) {
				registerProgressListener();
			}
			progressReceiver.addListener(book.getId(), progress);
		}
	}

	private void bindImage(final ImageView image, final Product book, final URL url) {
		image.setVisibility(View.VISIBLE);
		// A null URL becomes the key "null", so all books without a URL share one entry.
		final String key = String.valueOf(url);
		// A missing or pending key gives null, which clears whatever a recycled view was showing.
		image.setImageBitmap(thumbnails.get(key));
		image.setTag(book);
		image.setOnClickListener(this);
		// A key without a bitmap marks a download under way.
		if (thumbnails.containsKey(key)) {
			return;
		}
		// The null entry is put in before requesting, so later binds of the same URL do not
		// request it again.
		thumbnails.put(key, null);
		ThumbnailDownloadManager.requestDownload(book, url, new ThumbnailDownloadManager.ThumbnailStatusListener() {
			@Override
			public void onComplete(final Bitmap b) {
				// Posting moves the map update and the image change onto the view's thread, where
				// getView reads the map.
				image.post(new Runnable() {
					@Override
					public void run() {
						thumbnails.put(key, b);
						// The view may have been reused for another book meanwhile.
						if (image.getTag() == book) {
							image.setImageBitmap(b);
						}
					}
				});
			}

			// The null entry stays in place, so this URL is not requested again.
			@Override
			public void onError(String message) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each clickable view got its Product tag from bindEntry or bindImage.
		Product book = (Product) v.getTag();
		Intent i;
		if (v.getId() == R.id.storeReadButton) {
			i = new Intent(ctx, BookLaunchActivity.class);
			i.putExtra("back_button_image", R.drawable.back_store);
		} else {
			i = new Intent(ctx, BookInfoActivity.class);
		}
		i.putExtra("identifier", book.getId());
		ctx.startActivity(i);
	}
}
