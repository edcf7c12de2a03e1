/*
 * Shows a store book's detail screen, where the book can be bought with Tapjoy points. onCreate
 * looks up the product from the "identifier" extra, shows the detail thumbnail from cache or a
 * download, styles the text, and wires the buy and earn-points buttons. After the first layout it
 * splits the long description between longDesc and overflowText. The points line is refreshed in
 * onResume and through the TapjoyNotifier callbacks, which are registered with TapJoyService in
 * onCreate and cleared in onDestroy.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.service.TapJoyService;
import com.evtetec.istorytime.service.ThumbnailDownloadManager;
import com.evtetec.istorytime.ui.AutoResizeTextView;
import com.evtetec.istorytime.ui.UIUtils;

public class BookInfoTapJoyActivity extends BigZebraActivity implements
		TapjoyNotifier {
	/**
	 * Store product for the "identifier" extra; the buy button, the points text and the layout
	 * listener all read it after onCreate returns.
	 */
	Product book;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_info_tapjoy);

		Intent intent = getIntent();
		String bookIdentifier = intent.getStringExtra("identifier");
		book = Librarian.getLibrarian().findStoreProduct(bookIdentifier);

		TextView header = (TextView) findViewById(R.id.headerText);
		Typeface mainFont = UIUtils.getMainFont();
		header.setTypeface(mainFont);

		// Pull detail thumbnail image
		final View imageContainer = findViewById(R.id.imageContainer);
		int imageWidth = displayMetrics.widthPixels / 3;
		int scaledImageWidth = imageWidth * 140 / 100;
		// The container is a third of the screen width wide and 1.4 times that tall; on a 1080 px
		// wide screen that is 360 by 504 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				displayMetrics.widthPixels / 3, displayMetrics.widthPixels
						* 140 / 300);
		// 10 dp right margin, converted to pixels with the screen density.
		params.setMargins(0, 0, (int) (10 * displayMetrics.density), 0);
		imageContainer.setLayoutParams(params);

		final ImageView detailImage = (ImageView) findViewById(R.id.infoDetailImage);
		// The image stays hidden until a bitmap exists: right away on a cache hit, or after a
		// download completes.
		detailImage.setVisibility(View.GONE);
		Bitmap cachedBitmap = book.getFiles().getDetailBitmap();
		// On a cache miss the progress bar shows while the thumbnail downloads; a successful
		// result is saved to the book's files so later screens find it cached.
		if (cachedBitmap == null) {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			ThumbnailDownloadManager.requestDownload(book,
					book.getDetailThumbnailUrl(),
					new ThumbnailDownloadManager.ThumbnailStatusListener() {
						@Override
						public void onComplete(final Bitmap bitmap) {
							book.getFiles().saveDetailThumbBitmap(bitmap);
							// View changes are posted through detailImage so they run on the UI
							// thread, whatever thread calls the listener.
							detailImage.post(new Runnable() {
								@Override
								public void run() {
									detailImage.setImageBitmap(bitmap);
									findViewById(R.id.progressBar)
											.setVisibility(View.GONE);
									detailImage.setVisibility(View.VISIBLE);
									detailImage.invalidate();
								}
							});
						}

						@Override
						public void onError(String message) {
							// On error the spinner is removed and the image stays hidden, leaving
							// the space blank.
							detailImage.post(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progressBar)
											.setVisibility(View.GONE);
									detailImage.setVisibility(View.GONE);
								}
							});
						}
					});
		} else {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			detailImage.setVisibility(View.VISIBLE);
			detailImage.setImageBitmap(cachedBitmap);
		}

		// Button text is scaled against a 1280 px screen height; a 1920 px tall screen gives 1.5,
		// so 20 px text becomes 30 px.
		float scaleFactor = UIUtils.getScreenSize(this).y / 1280.0f;

		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(book.getTitle());
		title.setTypeface(mainFont);
		UIUtils.scaleTextView(title, UIUtils.getViewScaleFactor());

		TextView subtitle = (TextView) findViewById(R.id.subTitleText);
		subtitle.setText(book.getSubtitle());
		subtitle.setTypeface(mainFont);
		UIUtils.scaleTextView(subtitle, UIUtils.getViewScaleFactor());

		final AutoResizeTextView longDesc = (AutoResizeTextView) findViewById(R.id.longDescription);
		longDesc.setTypeface(mainFont);
		// The description's limit is the subtitle's size, already scaled above, minus one pixel.
		longDesc.setMaxTextSize(subtitle.getTextSize() - 1.0f);
		longDesc.setText(book.getLongDescription());
		UIUtils.scaleTextView(longDesc, UIUtils.getViewScaleFactor());

		TextView blueText = (TextView) findViewById(R.id.blueButtonText);
		blueText.setTypeface(UIUtils.getMainFont());
		blueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				blueText.getTextSize() * scaleFactor);

		RelativeLayout blueButton = (RelativeLayout) findViewById(R.id.blue_button_frame);
		blueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Too few points gives an alert naming the currency. Otherwise StoreActivity gets
				// the book id under "TapjoyPurchaseRequest", and CLEAR_TOP closes the activities
				// above an existing StoreActivity, this one included.
				if (TapJoyService.getInstance().getCurrentPoints() < book
						.getTapjoyPoints()) {
					String errorMsg = String.format(
							getString(R.string.tapjoy_not_enough_points),
							TapJoyService.getInstance().getCurrencyName());
					UIUtils.showSafeAlert(BookInfoTapJoyActivity.this,
							R.string.api_error_dialog_title, errorMsg, false);
				} else {
					Intent buyBookIntent = new Intent(
							BookInfoTapJoyActivity.this, StoreActivity.class);
					buyBookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					buyBookIntent.putExtra(
							"TapjoyPurchaseRequest",
							book.getId());
					startActivity(buyBookIntent);
				}
			}
		});

		// Fonts and scaling are applied once, then the last known points are shown at once.
		initTapjoyText();
		updateTapjoyText(TapJoyService.getInstance().getCurrentPoints(),
				TapJoyService.getInstance().getCurrencyName());
		// From here the service can call getUpdatePoints and getUpdatePointsFailed on this
		// activity.
		TapJoyService.getInstance().setOtherNotifier(this);

		RelativeLayout yellowButton = (RelativeLayout) findViewById(R.id.yellow_button_frame);
		yellowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		});

		TextView yellowText = (TextView) findViewById(R.id.yellowButtonText);
		yellowText.setTypeface(UIUtils.getMainFont());
		yellowText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				yellowText.getTextSize() * scaleFactor);

		final TextView overflowText = (TextView) findViewById(R.id.overflowText);
		overflowText.setTypeface(mainFont);

		// Fitting the description needs measured lines, so the split waits for the first global
		// layout.
		ViewTreeObserver vto = longDesc.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				ViewTreeObserver obs = longDesc.getViewTreeObserver();
				// The listener is removed first, so the relayout caused by setText below does not
				// run the split again.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
				Rect bound = new Rect();
				// The height of the visible part of longDesc is the space the lines must fit in.
				longDesc.getGlobalVisibleRect(bound);
				int maxHeight = bound.height();
				int maxLineOk = -1;

				// With no text layout yet there is nothing to measure; the listener is already
				// removed, so the split is not tried again.
				if (longDesc.getLayout() == null)
					return;

				// Lines are checked top down until one ends below maxHeight; with a height of 300
				// and line bottoms of 100, 200, 300 and 400, maxLineOk ends at 2. It stays -1 if
				// even the first line does not fit.
				for (int i = 0; i < longDesc.getLayout().getLineCount(); i++) {
					Rect lineBounds = new Rect();
					longDesc.getLayout().getLineBounds(i, lineBounds);
					if (lineBounds.bottom > maxHeight) {
						break;
					}
					maxLineOk = i;
					Log.d("EvtetecActivity", "LINE: " + i + " end: "
							+ lineBounds.toString());
				}

				Log.d("EvtetecActivity", maxLineOk + " - "
						+ longDesc.getLineCount());
				// The break is the character offset where the last fitting line ends, or 0 when
				// none fit. The head stays in longDesc and the trimmed rest moves to overflowText.
				if (maxLineOk < longDesc.getLayout().getLineCount() - 1) {
					// We have more lines than can fit.
					int breakIndex;
					if (maxLineOk == -1) {
						breakIndex = 0;
					} else {
						breakIndex = longDesc.getLayout()
								.getLineEnd(maxLineOk);
					}
					longDesc.setText(book.getLongDescription().substring(0,
							breakIndex));
					overflowText.setText(book.getLongDescription()
							.substring(breakIndex).trim());
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the cached count at once, then asks for a fresh one, which arrives through
		// getUpdatePoints.
		updateTapjoyText(TapJoyService.getInstance().getCurrentPoints(),
				TapJoyService.getInstance().getCurrencyName());
		TapJoyService.getInstance().refreshPoints();
	}

	@Override
	protected void onDestroy() {
		// The service holds the screen registered in onCreate until it is let go here.
		TapJoyService.getInstance().setOtherNotifier(null);
		super.onDestroy();
	}

	/**
	 * Notifier callback; the values are passed to the UI thread before any view is touched.
	 */
	public void getUpdatePoints(final String currency, final int points) {
		runOnUiThread(new Runnable() {
			public void run() {
				updateTapjoyText(points, currency);
			}
		});
	}

	/**
	 * A null currency makes updateTapjoyText show the unavailable state instead of a count.
	 */
	public void getUpdatePointsFailed(String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				updateTapjoyText(0, null);
			}
		});
	}

	private void initTapjoyText() {
		TextView userPointsText = (TextView) findViewById(R.id.tapjoyUserPointsText);
		TextView tapjoyYouHave = (TextView) findViewById(R.id.tapjoy_you_have);
		TextView bookPriceText = (TextView) findViewById(R.id.tapjoyCostText);

		bookPriceText.setTypeface(UIUtils.getMainFont());
		UIUtils.scaleTextView(bookPriceText, UIUtils.getViewScaleFactor());
		tapjoyYouHave.setTypeface(UIUtils.getMainFont());
		UIUtils.scaleTextView(tapjoyYouHave, UIUtils.getViewScaleFactor());
		userPointsText.setTypeface(UIUtils.getMainFont());
		UIUtils.scaleTextView(userPointsText, UIUtils.getViewScaleFactor());
	}

	/**
	 * With a null currency the price reads as unavailable and both points fields are blanked.
	 * Otherwise the price reads like "50 coins" and the user's own count is shown beside it.
	 */
	private void updateTapjoyText(int points, String currency) {
		TextView userPointsText = (TextView) findViewById(R.id.tapjoyUserPointsText);
		TextView tapjoyYouHave = (TextView) findViewById(R.id.tapjoy_you_have);
		TextView bookPriceText = (TextView) findViewById(R.id.tapjoyCostText);

		if (currency == null) {
			bookPriceText.setText(getString(R.string.tapjoy_unavailable));
			userPointsText.setText("");
			tapjoyYouHave.setText("");
		} else {
			bookPriceText.setText(book.getTapjoyPoints() + " " + currency);
			tapjoyYouHave.setText(getString(R.string.tapjoy_currency_you_have));
			userPointsText.setText(points + " " + currency);
		}
	}

}
