/*
 * Feeds the shelf grid with the books on the user's shelf and builds each cell: cover thumbnail,
 * free and new labels, download or unlock button, progress bar and delete overlay. reloadBooks
 * fills the shared books list and the cached subscription flag, which getView and the click
 * handlers read; each position passed around is an index into that list. Clicks launch an
 * installed book, start a download or leave edit mode. Drag swaps are tracked in newPositions and
 * written back as order indexes when the drag ends. A download progress receiver is registered
 * lazily during binding and stays registered until deregisterProgressListener is called.
 */
package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.ProductRequest;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.response.ProductResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.service.ThumbnailDownloadManager;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.pageddragdropgrid.OnPageChangedListener;
import com.evtetec.istorytime.ui.pageddragdropgrid.PagedDragDropGrid;
import com.evtetec.istorytime.ui.pageddragdropgrid.PagedDragDropGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class LibraryShelfAdapter extends BaseAdapter implements
		View.OnLongClickListener,
		OnPageChangedListener,
		PagedDragDropGridAdapter, View.OnClickListener {

	private static final String TAG = "EvtetecLibraryShelfAdapter";

	LayoutInflater inflater;
	List<ShelfBook> books;
	Activity ctx;
	/**
	 * Cell height in pixels; getView derives the cell width from it.
	 */
	int rowHeight;
	LibraryShelfView grid;
	UnlockButtonClickListener unlockListener;

	/**
	 * Cached by reloadBooks. While this is false, books from a subscription get the subscription
	 * listener and a visible glass overlay, and their download button is hidden.
	 */
	boolean validSubscription = false;

	/**
	 * Created on the first getView call while null, and released by deregisterProgressListener.
	 */
	ProgressReceiver progressReceiver = null;

    /**
     * While set, getView shows each cell's delete overlay and hides its download button.
     */
    boolean deleteIconShowing = false;

	public LibraryShelfAdapter(Activity ctx, LibraryShelfView grid, int rowHeight) {
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(this.ctx);
		this.rowHeight = rowHeight;
		this.grid = grid;
		this.grid.setClickListener(this);
		this.grid.setOnPageChangedListener(this);

		// One unlock listener is shared by every cell's unlock button, cover and glass.
		unlockListener = new UnlockButtonClickListener(ctx);
		
		// Loads the list before the grid asks for any views, since getCount and getView read
		// books.
		reloadBooks();
	}

	private class ShelfViewHolder {
		View mainCell;
		View downloadButton;
		View unlockButton;
		View freeLabel;
        View newLabel;
		ProgressBar progressBar;
		View progressSpinner;
        View deleteLayout;
        View deleteButton;
		ImageView bookImage;
		ImageView bookGlass;
		ShelfBook book;
	}

	@Override
	public int getRowHeight() {
		return rowHeight;
	}

	@Override
	public void onPageChanged(PagedDragDropGrid sender,
			int newPageNumber) {
		
		Log.d(TAG, "New Page: " + newPageNumber);
	}

	@Override
	public int pageCount() {
		// The shelf is a single page, so each position is a plain index into books.
		return 1;
	}

	@Override
	public int itemCountInPage(int page) {
		return books.size();
		
	}

	@Override
	public View view(int page, int index) {
		return getView(index, null, null);
	}

	@Override
	public View view(int page, int index, View existingView, ViewGroup parent) {
		return getView(index, existingView, parent);
	}

	@Override
	public int rowCount() {
		// Uses integer division with 3 columns: 7 books give 1 + 2 = 3 rows, and an empty shelf
		// still reports 1 row.
		return 1 + (books.size() / columnCount());
	}

	@Override
	public int columnCount() {
		return 3;
	}

	@Override
	public void printLayout() {
		
	}

	/**
	 * Maps a display slot to the book index now shown there; a slot without an entry holds its own
	 * book. reloadBooks clears it because the indexes refer to the current list.
	 */
	private SparseIntArray newPositions = new SparseIntArray();
	@Override
	public void swapItems(int pageIndex, int itemIndexA,
			int itemIndexB) {

		Log.d(TAG, "SWAP ITEMS: " + itemIndexA + " with " + itemIndexB);
		// Reads the book currently in each slot, defaulting to the slot itself, then exchanges
		// them. Example: swapping slots 0 and 2 stores 0→2 and 2→0. Then swapping 2 and 1 reads 0
		// and 1 and stores 2→1 and 1→0, leaving books 2, 0, 1 in slots 0, 1, 2.
		int tmpPosA = newPositions.get(itemIndexA, itemIndexA);
		int tmpPosB = newPositions.get(itemIndexB, itemIndexB);
		Log.d(TAG, "SWAP ITEMS (Exist): " + tmpPosA + " with " + tmpPosB);
		
		newPositions.put(itemIndexA, tmpPosB);
		newPositions.put(itemIndexB, tmpPosA);
	}

	@Override
	public void moveItemToPreviousPage(int pageIndex, int itemIndex) {

	}

	@Override
	public void moveItemToNextPage(int pageIndex, int itemIndex) {

	}

	@Override
	public void deleteItem(int pageIndex, int itemIndex) {
	}

	@Override
	public int deleteDropZoneLocation() {
		return 0;
	}

	@Override
	public boolean showRemoveDropZone() {
		return false;
	}

	@Override
	public void dragReorderComplete() {

		for (int i = 0; i < newPositions.size(); i++) {
			int oldIndex = newPositions.keyAt(i);
		}

		//Update order indexes in database
		for (int i = 0; i < books.size(); i++) {
			// Slot i gets order index size minus i, so the first slot holds the highest value;
			// with three books, slots 0, 1, 2 get 3, 2, 1. Only books whose index changes are
			// written to the database.
			int bookIndex = newPositions.get(i, i);
			int desiredOrder = books.size() - i;

			ShelfBook book = books.get(bookIndex);
			int bookOrder = book.getOrderIndex();

			if (bookOrder != desiredOrder) {
				book.setOrderIndex(desiredOrder);
				Librarian.getLibrarian().updateBook(book);
			}
		}

		// Re-reads the list from the database and clears the slot map, which no longer matches
		// after the writes.
		reloadBooks();
	}

    @Override
    public void showDeleteButton() {

        Log.d(TAG,"SHOWING DELETE");
        // Delete mode is entered only when the allowBookDelete preference is on, which it is by
        // default. refreshViews runs either way so cells rebind from the flag.
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("allowBookDelete", true))
            deleteIconShowing = true;

        grid.refreshViews();
    }

    @Override
    public void hideDeleteButton() {

        Log.d(TAG,"HIDING DELETE");
        deleteIconShowing = false;
        grid.refreshViews();
    }

	public void reloadBooks() {
		// The slot map is cleared first, since its indexes point into the list about to be
		// replaced.
		newPositions.clear();
		books = Librarian.getLibrarian().getOwnedBooksOnShelf();
		validSubscription = UserManager.getUserManager().hasValidSubscription();

		grid.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int i) {
		return books.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position, so a book's id changes when books are reordered.
		return i;
	}

	@Override
	public boolean onLongClick(View view) {
		// Long clicks are handed to the grid; a null view returns false.
		return view != null ? grid.onLongClick(view) : false;
	}

	@Override
	public void onClick(View view) {

        if (null != view) {
            Log.v(TAG, "View clicked: " + view.getTag() + " " + view.getClass().getName());
        } else {
            Log.v(TAG, "NULL View clicked: ");
        }

		//A click while in edit mode leaves edit mode
		if (grid.isEditModeEnabled()) {
			Log.v(TAG, "Cancelling edit mode");
			grid.cancelEditMode();
			reloadBooks();
		} else {

			if (null != view) {
				// getView tags the download button, cover and glass with their book index; a view
				// without a tag does nothing here.
				Integer bookIndex = (Integer) view.getTag();
				if (null != bookIndex) {
					ShelfBook book = books.get(bookIndex);

					// Taps on a book that is already downloading are ignored.
					if (BookDownloadManager.isProductDownloading(book.getIdentifier())) {
						return;
					}

					if (book.isInstalled()) {
						// Installed books open the launch screen with the book identifier and the
						// image for its back button.
						Intent showLaunch = new Intent(ctx, BookLaunchActivity.class);
						showLaunch.putExtra("identifier", book.getIdentifier());
                        showLaunch.putExtra("back_button_image", R.drawable.back_my_books);
						ctx.startActivity(showLaunch);
					} else {
						// Otherwise the download is requested and the cells rebind so this one
						// shows its progress.
						BookDownloadManager.requestDownload(book);
						grid.refreshViews();
					}
				}
				
			}


		}
	}

	public void deregisterProgressListener() {
		if (progressReceiver != null) {
			// Resetting the field to null makes the next getView register a fresh receiver.
			ctx.unregisterReceiver(progressReceiver);
			progressReceiver = null;
		}
	}

	public void registerProgressListener() {
		// Each call registers a new receiver for download progress broadcasts and stores it in the
		// field.
		progressReceiver = new ProgressReceiver();
		ctx.registerReceiver(progressReceiver, new IntentFilter("com.evtetec.istorytime.downloadProgress"));
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {


        // Positions past the end of the list get no view.
        if (i >= getCount()) {
            return null;
        }

		final ShelfViewHolder tag;

		// A new cell is inflated and scaled, and its child views are looked up once and kept in a
		// holder stored in the view's tag. A reused view takes its holder from the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.shelf_book, viewGroup, false);

			UIUtils.scaleViews(view);

			tag = new ShelfViewHolder();
			tag.downloadButton = view.findViewById(R.id.downloadButton);
			tag.unlockButton = view.findViewById(R.id.unlockButton);
			tag.freeLabel = view.findViewById(R.id.freeLabel);
            tag.newLabel = view.findViewById(R.id.newLabel);
			tag.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			tag.progressSpinner = view.findViewById(R.id.progressSpinner);
            tag.deleteLayout = view.findViewById(R.id.delete_overlay);
            tag.deleteButton = view.findViewById(R.id.deleteIcon);
			tag.bookImage = (ImageView) view.findViewById(R.id.bookImage);
			tag.bookGlass = (ImageView) view.findViewById(R.id.bookImageGlass);
			tag.mainCell = view.findViewById(R.id.mainCellLayout);

			view.setTag(tag);

			//Size the cell from the row height using the book cover proportions
			View frame = tag.mainCell;

			// Keeps the 85 to 126 cover proportion: a 252 px row gives a 170 px wide cell.
			int width = rowHeight * 85 / 126;
			frame.setLayoutParams(new LinearLayout.LayoutParams(width, rowHeight));
		} else {
			tag = (ShelfViewHolder) view.getTag();
		}
		tag.book = books.get(i);
        final View finalview = view;
		final View button = tag.downloadButton;
		button.setOnClickListener(this);
		button.setTag(Integer.valueOf(i));

		final ShelfBook book = tag.book;

		final View freeLabel = tag.freeLabel;
        final View newLabel = tag.newLabel;
		// Free books show only the free label; paid books show the new label while their read
		// count is 0.
		if (book.isFree()) {
			freeLabel.setVisibility(View.VISIBLE);
            newLabel.setVisibility(View.INVISIBLE);
		} else {
			freeLabel.setVisibility(View.INVISIBLE);

            if (book.getReadCount() == 0) {
                newLabel.setVisibility(View.VISIBLE);
            } else {
                newLabel.setVisibility(View.INVISIBLE);
            }
		}

		final ProgressBar progress = tag.progressBar;
		boolean isDownloading = BookDownloadManager.isProductDownloading(book.getIdentifier());

		//Register the progress receiver lazily
		if (progressReceiver == null) {
			registerProgressListener();
		}

		// While downloading, the bar shows the last known progress and is handed to the receiver
		// under the book identifier. Otherwise the bar is hidden and that identifier's entry is
		// removed.
		if (!isDownloading) {
			progress.setVisibility(View.INVISIBLE);
			progressReceiver.removeListener(book.getIdentifier());
		} else  {
			progress.setVisibility(View.VISIBLE);
			Integer progressVal = BookDownloadManager.getProductDownloadStatus(book.getIdentifier());
			// A download with no status yet keeps the bar's current value.
			if (progressVal != null) {
				progress.setProgress(progressVal.intValue());
			}
			progressReceiver.addListener(book.getIdentifier(), progress);
		}

		View spinner = tag.progressSpinner;
		if (!isDownloading) {
			spinner.setVisibility(View.INVISIBLE);
		} else  {
			spinner.setVisibility(View.VISIBLE);
		}

        // The delete button reads the book index from its tag when clicked, and the list is looked
        // up at that moment.
        tag.deleteButton.setTag(i);
        tag.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The preference is checked again at click time, so turning it off blocks deletion
                // even while the overlay shows.
                if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("allowBookDelete", true)) {

                    final ShelfBook book = books.get((int) v.getTag());

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
                    dialogBuilder.setTitle(String.format(ctx.getString(R.string.library_book_delete_title), book.getTitle()));
                    dialogBuilder.setMessage(R.string.library_book_delete_confirm);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Confirming deletes the book through the Librarian and reloads the
                            // list, which also clears any pending swaps.
                            Librarian.getLibrarian().deleteBook(book);
                            reloadBooks();
                        }
                    });

                    dialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialogBuilder.show();

                }
            }
        });

        View deleteLayout = tag.deleteLayout;
        if (deleteIconShowing) {
            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            deleteLayout.setVisibility(View.INVISIBLE);
        }


		boolean unlockShowing = false;

		button.setOnClickListener(this);
		button.setTag(Integer.valueOf(i));

		View unlock = tag.unlockButton;

		unlock.setVisibility(View.INVISIBLE);

		unlock.setOnClickListener(unlockListener);

		//Determine what to show
		final View.OnClickListener subscriptionNotValidatedListener = new SubscriptionNotValidListener(ctx, book.getIdentifier());

		// The download button is hidden for books that are installed or downloading, while in
		// delete mode, and for subscription books without a valid subscription.
		if (book.isInstalled() || isDownloading || deleteIconShowing
				|| ((book.isFromSubscription()) && !validSubscription) ) {
			button.setVisibility(View.GONE);
		} else {
			// A free book with no logged-in parent shows the unlock button in place of download.
			if (book.isFree() && ((UserManager.getUserManager().getLoggedInParent() == null))){
				//Free book without a logged in parent: show the unlock button instead of download
				unlock.setVisibility(View.VISIBLE);
				button.setVisibility(View.GONE);
				unlockShowing = true;
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}

		final ImageView image = tag.bookImage;
		image.setVisibility(View.VISIBLE);

		// Cover taps follow the same choice as the buttons: unlock when that button shows, the
		// subscription notice for locked subscription books, and otherwise this adapter's onClick.
		if (unlockShowing) {
			image.setOnClickListener(unlockListener);
		} else {
			if (book.isFromSubscription() && !validSubscription) {
				image.setOnClickListener(subscriptionNotValidatedListener);
			} else {
                image.setOnClickListener(this);
			}
		}

		// Long clicks on the cover go to onLongClick, and the index tag lets onClick find the
		// book.
		image.setOnLongClickListener(this);
		image.setTag(Integer.valueOf(i));

		BookFileManager fileMgr = book.getFiles();

		Bitmap shelfThumb = fileMgr.getShelfBitmap(ctx);
		// A stored shelf thumbnail is shown directly. Without one, the cover is cleared and the
		// spinner shows until a thumbnail arrives or fails.
		if (shelfThumb != null) {
			image.setImageBitmap(fileMgr.getShelfBitmap(ctx));
		} else {
			image.setImageBitmap(null);
			spinner.setVisibility(View.VISIBLE);

			class ThumbDownloader {
				/**
				 * Downloads the product's library thumbnail and saves it with the product's files.
				 * It then updates the cell through post, which runs the update on the image view's
				 * UI thread.
				 */
				public void download(final View baseView, final ImageView imageView, final Product prod) {
					ThumbnailDownloadManager.requestDownload(prod, prod.getLibraryThumbnailUrl(), new ThumbnailDownloadManager.ThumbnailStatusListener() {
						@Override
						public void onComplete(final Bitmap b) {

							prod.getFiles().saveLibraryThumbBitmap(b);

							imageView.post(new Runnable() {
								@Override
								public void run() {
									imageView.setImageBitmap(b);
									// The spinner also marks book downloads, so it is hidden only
									// when this product is not downloading.
									boolean isDownloading = BookDownloadManager.isProductDownloading(prod.getId());
									if (!isDownloading) {
										View progressSpinner = baseView.findViewById(R.id.progressSpinner);
										progressSpinner.setVisibility(View.INVISIBLE);
									}

									imageView.invalidate();
								}
							});

						}

						@Override
						public void onError(String message) {

							// On error, both the cover and the spinner are hidden, leaving an
							// empty cell.
							imageView.post(new Runnable() {
								@Override
								public void run() {
									imageView.setVisibility(View.INVISIBLE);
									View spinner = baseView.findViewById(R.id.progressSpinner);
									spinner.setVisibility(View.INVISIBLE);
								}
							});
						}
					});
				}
			}

			final ThumbDownloader downloader = new ThumbDownloader();

			Log.v(TAG, "Finding Store item " + book.getIdentifier());
			// The thumbnail URL comes from a stored store product if one exists; otherwise the
			// product is requested from the server by identifier.
			Product prod = Librarian.getLibrarian().findStoreProduct(book.getIdentifier());
			if (prod != null) {
				downloader.download(view, image, prod);
			} else {
				List<String> ids = new ArrayList<String>();
				ids.add(book.getIdentifier());

				final ProductRequest req = new ProductRequest(ctx, ids);
				//Fetch the product to get its thumbnail url
				req.executeAsync(new ApiListener() {
					@Override
					public void onSuccess(ServerResponse success) {
						// The request held one identifier, so the first product is used. A failed
						// request, or an answer with no product, leaves the blank cover and spinner
						// as they are.
						List<Product> products = ((ProductResponse) success).getProducts();
						Product p = products.isEmpty() ? null : products.get(0);
						if (p != null) {
							downloader.download(finalview, image, p);
						}
					}

					@Override
					public void onFailure(ServerResponse failure) {
					}
				});
			}
		}

		final ImageView glass = tag.bookGlass;
		glass.setTag(Integer.valueOf(i));

		UIUtils.setAlpha(glass, 0.5F);

		// The glass overlay is hidden and stops taking clicks only for installed books that are
		// usable, meaning not from a subscription or covered by a valid one. Other books get a
		// half-transparent overlay that routes taps like the cover and accepts long clicks.
		if (book.isInstalled() && (!book.isFromSubscription() || validSubscription)) {
			UIUtils.setAlpha(glass, 0.0F);
			glass.setVisibility(View.INVISIBLE);
			glass.setClickable(false);
		} else {
			glass.setClickable(true);
			UIUtils.setAlpha(glass, 0.5F);
			glass.setVisibility(View.VISIBLE);

			if (unlockShowing) {
				glass.setOnClickListener(unlockListener);
			} else {
				if (book.isFromSubscription() && !validSubscription) {
					glass.setOnClickListener(subscriptionNotValidatedListener);
				} else {
					glass.setOnClickListener(this);
				}
			}

			glass.setOnLongClickListener(this);
		}

		return view;
	}
}
