/*
 * Builds the detail page for one store book and wires its buttons to ownership, price and
 * subscription state. onCreate finds the product from the "identifier" extra and shows its cached
 * detail image or downloads it. A pre-draw listener splits the long description between the space
 * beside the image and an overflow box, shrinking the text until it fits. The pink button becomes
 * Read, Unlock, Download, Buy or an unavailable notice, and the green one Preview. Most actions
 * first send a visitor with no logged-in parent to sign-up, and an accepted promo code opens the
 * store with its products.
 */
package com.evtetec.istorytime.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.PromoCodeRequest;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.response.PromoCodeResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.ThumbnailDownloadManager;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.UnlockButtonClickListener;
import com.evtetec.istorytime.utils.Settings;

import java.util.ArrayList;

public class BookInfoActivity extends BigZebraActivity {

    /**
     * Set once in onCreate and read by every click listener below. The identifier must name a
     * known store product, because the log call right after the lookup dereferences it.
     */
    Product book;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Every view looked up below is used without a null check, so either layout must contain
        // all those ids.
        if (ZKApplication.isFuhuCostcoBranded()) {
            setContentView(R.layout.book_info_no_tapjoy);
        } else {
            setContentView(R.layout.book_info);
        }

        Intent intent = getIntent();
        String bookIdentifier = intent.getStringExtra("identifier");

        // The coin price is used only when the branded check passes and the parents-store
        // preference is unset or false; this flag changes only the Buy label.
        boolean useNabiCoins = false;
        if (ZKApplication.isFuhuBranded() && !Settings.get().getPrefs().getBoolean("NabiParentsStoreActive", false)) {
            useNabiCoins = true;
        }

        book = Librarian.getLibrarian().findStoreProduct(bookIdentifier);
        Log.v("EvtetecBookInfo", book.toString() + " " + book.isAvailableInStore() + " " + book.getLocalizedPrice());

        final ImageView detailImage = (ImageView) findViewById(R.id.infoDetailImage);
        View imageContainer = findViewById(R.id.imageContainer);
        // The image area is a third of the screen width with a 1.4 height ratio; a width of 1080
        // gives 360 by 504. imageHeightOld rounds the width first, so it can fall a pixel short of
        // the container height: width 1001 gives 466 here and 467 below. The text fitting uses
        // imageHeightOld.
        int imageWidth = displayMetrics.widthPixels / 3;
        final int imageHeightOld = imageWidth * 140 / 100;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels / 3, displayMetrics.widthPixels * 140 / 300);
        // The right margin is 10dp converted to pixels through the display density.
        params.setMargins(0, 0, (int) (10 * displayMetrics.density), 0);
        imageContainer.setLayoutParams(params);

        // The image stays hidden until a bitmap exists; the branch below shows it at once from the
        // cache or after the download.
        detailImage.setVisibility(View.GONE);

        Typeface mainFont = UIUtils.getMainFont();

        Typeface descFont = UIUtils.getMainFont();

        // On a cache miss the spinner shows while the thumbnail downloads. The callbacks post
        // their view changes to the image view so they run on the UI thread, whatever thread calls
        // them. The downloaded bitmap is saved first, so the next visit takes the cached path.
        Bitmap cachedBitmap = book.getFiles().getDetailBitmap();
        if (cachedBitmap == null) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            ThumbnailDownloadManager.requestDownload(book, book.getDetailThumbnailUrl(), new ThumbnailDownloadManager.ThumbnailStatusListener() {
                @Override
                public void onComplete(final Bitmap b) {
                    book.getFiles().saveDetailThumbBitmap(b);
                    detailImage.post(new Runnable() {
                        @Override
                        public void run() {
                            detailImage.setImageBitmap(b);
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                            detailImage.setVisibility(View.VISIBLE);
                            detailImage.invalidate();
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    // On failure the spinner is removed and the image stays hidden, so the
                    // container is left empty.
                    detailImage.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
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


        TextView header = (TextView) findViewById(R.id.headerText);
        header.setTypeface(mainFont);

        final TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(book.getTitle());
        title.setTypeface(mainFont);
        UIUtils.scaleTextView(title, UIUtils.getViewScaleFactor());

        final TextView subtitle = (TextView) findViewById(R.id.subTitleText);
        subtitle.setText(book.getSubtitle());
        subtitle.setTypeface(mainFont);
        UIUtils.scaleTextView(subtitle, UIUtils.getViewScaleFactor());

        final ImageView divider = (ImageView) findViewById(R.id.divider);

        final TextView longDesc = (TextView) findViewById(R.id.longDescription);
        longDesc.setText(book.getLongDescription());
        longDesc.setTypeface(descFont);
        UIUtils.scaleTextView(longDesc, UIUtils.getViewScaleFactor());

        Log.v("EvtetecActivity", "Image height: " + imageHeightOld + "  ImageHeightNew =" + displayMetrics.widthPixels * 140 / 300);
        Log.v("EvtetecActivity", "LongDesc size:" + longDesc.getTextSize() + " Title size: " + title.getTextSize());

        // The description takes the title's pixel size, replacing what the scale step gave it. The
        // overflow text gets the same size, and the pre-draw pass shrinks both from there.
        longDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize());

        final TextView overflowText = (TextView) findViewById(R.id.overflowText);
        overflowText.setTypeface(descFont);
        overflowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize());
        // The overflow starts empty, and whether it holds text decides which branch the pre-draw
        // pass takes.
        overflowText.setText("");

        // Splits the description between the area beside the image and the overflow text below,
        // shrinking the font until the overflow fits the frame.
        ViewTreeObserver vto = longDesc.getViewTreeObserver();
        // Returning false cancels the current draw, so the framework lays the views out again and
        // calls this listener with the new text or size. This repeats until the last branch
        // removes the listener and returns true. Each pass does one thing: it moves surplus lines
        // to the overflow, pads the description with blank lines, or checks the overflow against
        // the frame.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                ViewTreeObserver obs = longDesc.getViewTreeObserver();
                Log.v("EvtetecActivity", "renderedHeight=" + title.getLayout().getHeight()+"top = "+title.getTop()+" ST: "+subtitle.getLayout().getHeight()+" "+divider.getHeight());
                    int textHeight = longDesc.getTop();
                    // The frame height is a fixed fraction of the screen height, a little under
                    // half; a 1920 px tall screen gives 897.
                    int frameHeight = (int)(displayMetrics.heightPixels*0.46742957746478875);
                    Log.v("EvtetecActivity", "Frame height = "+frameHeight + " textHeightNew = "+ textHeight);
                    // This is read again on every pass, so each shrink step takes 2 px off the
                    // size left by the previous step.
                    final float initSize = longDesc.getTextSize();
                    Log.v("EvtetecActivity", "init size = "+initSize);
                    float fontSpacing = longDesc.getPaint().getFontSpacing();
                    // Lines of description that fit beside the image, allowing 15dp of slack below
                    // it, plus one. Example: width 1080 gives an image 504px high; at density 2, a
                    // top of 200 and font spacing 40, (504 + 30 - 200) / 40 = 8, so 9 lines. A top
                    // further down gives none, and the whole description goes below the image.
                    int maxLines = Math.max(0, (int) (((imageHeightOld+15*displayMetrics.density) - textHeight) / fontSpacing)+1);

                    Log.v("EvtetecActivity", "MAXLINES=" + maxLines + " " + longDesc.getLineCount());
                    // When more lines exist than fit beside the image, the text is cut at the end
                    // offset of the last fitting line and the rest goes, trimmed, to the overflow.
                    // With maxLines 9 the cut falls at the end of the ninth line. The offset comes
                    // from the current layout but is applied to the full description text.
                    if (maxLines < longDesc.getLineCount() && longDesc.length() > 0) {
                        int breakIndex = longDesc.getLayout().getLineEnd(maxLines - 1);
                        String stuffToFit = book.getLongDescription().substring(0, breakIndex);
                        longDesc.setText(book.getLongDescription().substring(0, breakIndex).trim());
                        overflowText.setText(book.getLongDescription().substring(breakIndex).trim());
                    }
                    else if (maxLines > longDesc.getLineCount() && overflowText.getText().length() > 0) {
                        int crsToAdd = maxLines - longDesc.getLineCount();
                        for (int j = 0; j < crsToAdd; j++) {
                            longDesc.setText(longDesc.getText()+"\n");
                        }
                    }
                    else {
                        Log.v("EvtetecActivity", "LD Top=" + longDesc.getTop() + " Height=" + longDesc.getHeight()+" FRAME="+frameHeight);
                        // The room left in the frame below the description, less 13dp, is counted
                        // in whole lines. A frame of 897, a top of 200, a height of 360, density 2
                        // and spacing 40 give 897 - 560 - 26 = 311 px, which allows 7 lines.
                        int overflowFreeTextSize = (int) (frameHeight-(longDesc.getTop()+longDesc.getHeight())-13*displayMetrics.density);
                        int maxOverflowLines = (int) (overflowFreeTextSize / fontSpacing);
                        Log.v("EvtetecActivity", "MAXOVERFLOWLINES=" + overflowFreeTextSize +" "+fontSpacing+" "+ maxOverflowLines + " " + overflowText.getLineCount());
                        // If the overflow needs more lines than that, both views shrink by 2 px.
                        // The full description is restored and the overflow cleared, so the next
                        // pass splits again from scratch at the new size.
                        if (overflowText.getLayout().getLineCount() > maxOverflowLines) {
                            longDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, initSize-2);
                            overflowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, initSize-2);
                            longDesc.setText(book.getLongDescription());
                            overflowText.setText("");
                        }
                        else {
                            Log.v("EvtetecActivity", "Final size: "+initSize);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                obs.removeOnPreDrawListener(this);
                            } else {
                                obs.removeOnPreDrawListener(this);
                            }
                            // Once everything fits, the listener is removed and this draw goes
                            // ahead, so later redraws keep the final text and size.
                            return true;
                        }
                    }
                // Every other outcome cancels this draw, so the changed text or size is measured
                // before anything is shown.
                return false;
            }
        });

        final RelativeLayout greenButtonFrame = (RelativeLayout) findViewById(R.id.greenButtonFrame);
        RelativeLayout pinkButtonFrame = (RelativeLayout) findViewById(R.id.pinkButtonFrame);
        final RelativeLayout yellowButtonFrame = (RelativeLayout) findViewById(R.id.yellow_button_frame);
        RelativeLayout blueButtonFrame = (RelativeLayout) findViewById(R.id.blueButtonFrame);

        Point screen = UIUtils.getScreenSize(this);
        // Button text scales linearly from 48 px on a 1080 px wide screen; a 720 px width gives
        // 32.
        int textSize = (int) ((double) screen.x / 1080 * 48);
        int largeTextSize = (int) ((double) screen.x / 1080 * 60);

        // Each ownership branch below sets its own pink listener, so this placeholder is always
        // replaced.
        pinkButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.showNotImplementedDialog(BookInfoActivity.this);
            }
        });


        blueButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in parent the user goes to sign-up. Otherwise the alternative
                // unlock screen opens with the same identifier extra.
                if (UserManager.getUserManager().getLoggedInParent() == null) {
                    Intent flowIntent = new Intent(BookInfoActivity.this, ForceSignUpActivity.class);
                    startActivity(flowIntent);

                } else {

                    Intent i = new Intent(BookInfoActivity.this, BookInfoTapJoyActivity.class);
                    i.putExtra("identifier", book.getId());
                    startActivity(i);
                }
            }
        });

        yellowButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(BookInfoActivity.this, SubscriptionActivity.class);
                startActivity(i);
            }
        });

        // This placeholder stays only on paths that make the green frame invisible; invisible
        // views take no clicks.
        greenButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              UIUtils.showNotImplementedDialog(BookInfoActivity.this);
            }
        });

        // An active subscription hides the promo code area and the subscription button; a book
        // that does not allow subscriptions hides the button too.
        if (UserManager.getUserManager().hasValidSubscription()) {
            View promoOutside = findViewById(R.id.promoCodeOuter);
            promoOutside.setVisibility(View.GONE);
            yellowButtonFrame.setVisibility(View.GONE);
        }

        if (!book.isAllowsSubscription()) {
            yellowButtonFrame.setVisibility(View.GONE);
        }

        TextView greenButtonText = (TextView) findViewById(R.id.greenButtonText);
        greenButtonText.setTypeface(mainFont);
        greenButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        final TextView promoText = (TextView) findViewById(R.id.promoCodeText);
        promoText.setTypeface(UIUtils.getMainFont());
        promoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        TextView blueButtonText = (TextView) findViewById(R.id.blueButtonText);

        blueButtonText.setTypeface(UIUtils.getMainFont());
        blueButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        final EditText promoEdit = (EditText) findViewById(R.id.promoCodeEdit);
        promoEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        final LinearLayout promoLayout = (LinearLayout) findViewById(R.id.promoCodeLayout);
        ImageButton promoSubmit = (ImageButton) findViewById(R.id.promo_code_submit);
        promoSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getUserManager().getLoggedInParent() == null) {
                    Intent flowIntent = new Intent(BookInfoActivity.this, ForceSignUpActivity.class);
                    startActivity(flowIntent);
                    return;
                }

                // An empty or all-space code shows an alert and sends no request.
                String promoCode = promoEdit.getText().toString().trim();
                if (promoCode.length() == 0) {
                    UIUtils.showSafeAlert(BookInfoActivity.this,
                            R.string.promo_code_missing,
                            "", false);
                    return;
                }

                PromoCodeRequest pcRequest = new PromoCodeRequest(
                        BookInfoActivity.this,
                        promoCode,
                        UserManager.getUserManager().getLoggedInParent(),book.getId());

                // The request runs asynchronously, so this handler returns at once and the outcome
                // arrives in the listener.
                pcRequest.executeAsync(new ApiListener() {
                    @Override
                    public void onSuccess(ServerResponse success) {
                        // The product ids are copied into a mutable list so the wildcard entry can
                        // be replaced.
                        ArrayList<String> bookIds = new ArrayList<String>(
                                ((PromoCodeResponse) success).getApplicableProductIds());
                        // Only a lone "*" is replaced with this book's id; a "*" among other ids
                        // passes through unchanged.
                        if (bookIds.size() == 1 && bookIds.get(0).equals("*")) {
                            // "*" means the code applies to this book
                            bookIds.clear();
                            bookIds.add(book.getId());
                        }

                        Intent buyBookIntent = new Intent(BookInfoActivity.this,
                                StoreActivity.class);
                        // The store gets the list under purchaseFromPromoRequest, while the Buy
                        // button sends a single id under purchaseRequest.
                        buyBookIntent.putStringArrayListExtra("purchaseFromPromoRequest", bookIds);
                        startActivity(buyBookIntent);
                    }

                    @Override
                    public void onFailure(ServerResponse failure) {
                        UIUtils.showSafeAlert(BookInfoActivity.this,
                                R.string.api_error_dialog_title,
                                failure.getMessage(), false);
                    }
                });
            }
        });
        promoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getUserManager().getLoggedInParent() == null) {
                    Intent flowIntent = new Intent(BookInfoActivity.this, ForceSignUpActivity.class);
                    startActivity(flowIntent);
                    return;
                }

                // Tapping the prompt swaps it for the input row and fades the row in over 500 ms;
                // fillAfter keeps the row fully opaque when the animation ends.
                promoText.setVisibility(View.GONE);
                promoLayout.setVisibility(View.VISIBLE);
                AlphaAnimation animation =
                        new AlphaAnimation(0f, 1f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                promoLayout.startAnimation(animation);
            }
        });

        TextView pinkButtonText = (TextView) findViewById(R.id.pinkButtonText);
        pinkButtonText.setTypeface(mainFont);
        pinkButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // This is null when the book is not on the shelf. Together with the subscription state, it
        // picks one of the three branches below.
        final ShelfBook ownedBook = Librarian.getLibrarian().findBookOnShelf(bookIdentifier);

        // owned and installed: can be read
        if (ownedBook != null && !ownedBook.isPreview() && ownedBook.isInstalled() && (!ownedBook.isFromSubscription() || UserManager.getUserManager().hasValidSubscription())) {
            greenButtonFrame.setVisibility(View.INVISIBLE);

            String buttonText = getString(R.string.book_info_read);
            pinkButtonText.setText(buttonText);

            pinkButtonFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read passes a drawable for the launcher's back button, while the preview
                    // path below passes a string.
                    Intent i = new Intent(BookInfoActivity.this, BookLaunchActivity.class);
                    i.putExtra("identifier", book.getId());
                    i.putExtra("back_button_image", R.drawable.back_info);
                    startActivity(i);
                }
            });
        } else if ((ownedBook != null && !ownedBook.isInstalled()) || book.isFree() || (UserManager.getUserManager().hasValidSubscription() && book.isAllowsSubscription())) {
            greenButtonFrame.setVisibility(View.INVISIBLE);
            // A free book with no logged-in parent shows Unlock, handled by the shared unlock
            // listener instead of the sign-up redirect.
            if (book.isFree() && UserManager.getUserManager().getLoggedInParent() == null) {
                String buttonText = getString(R.string.book_info_unlock);
                pinkButtonText.setText(buttonText);

                pinkButtonFrame.setOnClickListener(new UnlockButtonClickListener(BookInfoActivity.this));

            } else {
                String buttonText = getString(R.string.book_info_download);
                pinkButtonText.setText(buttonText);

                pinkButtonFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UserManager.getUserManager().getLoggedInParent() == null) {
                            Intent flowIntent = new Intent(BookInfoActivity.this, ForceSignUpActivity.class);
                            startActivity(flowIntent);
                        } else {

                            // A book not yet on the shelf is added first. It is marked as from the
                            // subscription when it is not free and the subscription grants it, so
                            // the read check above will later require a valid subscription. The
                            // entry is then looked up again from the librarian for the download.
                            if (ownedBook == null && (book.isFree() || (UserManager.getUserManager().hasValidSubscription() && book.isAllowsSubscription()))) {
                                ShelfBook addBook = new ShelfBook(book, false);
                                if (!book.isFree() && UserManager.getUserManager().hasValidSubscription() && book.isAllowsSubscription()) {
                                    addBook.setFromSubscription(true);
                                }
                                Librarian.getLibrarian().addNewBook(addBook);
                                BookDownloadManager.requestDownload(Librarian.getLibrarian().
                                        findBookOnShelf(addBook.getIdentifier()));
                            } else {
                                // Reached when the page opened with an existing shelf entry, which
                                // is downloaded as it is.
                                BookDownloadManager.requestDownload(ownedBook);
                            }
                            // The page closes after the download is queued.
                            finish();
                        }
                    }
                });
            }
        } else {
            // With a preview available, an installed preview opens directly. Otherwise a preview
            // shelf entry is added, its download is queued and the page closes. Without a preview,
            // the green frame is hidden.
            if (book.isPreviewAvailable()) {
                String buttonText = getString(R.string.book_info_preview);
                greenButtonText.setText(buttonText);

                greenButtonFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UserManager.getUserManager().getLoggedInParent() == null) {
                            Intent flowIntent = new Intent(BookInfoActivity.this, ForceSignUpActivity.class);
                            startActivity(flowIntent);
                        } else {
                            if (book.isPreviewInstalled()) {
                                Intent i = new Intent(BookInfoActivity.this, BookLaunchActivity.class);
                                i.putExtra("identifier", book.getId());
                                i.putExtra("back_button_text", getResources().getString(R.string.back_button_info));
                                startActivity(i);
                            } else {
                                Librarian lib = Librarian.getLibrarian();
                                ShelfBook addBook = new ShelfBook(book, true);
                                lib.addNewBook(addBook);

                                BookDownloadManager.requestDownload(lib.findBookOnShelf(addBook.getIdentifier()));

                                finish();
                            }
                        }

                    }
                });
            } else {
                greenButtonFrame.setVisibility(View.INVISIBLE);
            }

            if (book.isAvailableInStore()) {
                // The price goes on a second line, either in coins or in local currency depending
                // on useNabiCoins.
                String buttonText = getString(R.string.book_info_buy) + "\n";
                if (useNabiCoins) {
                    buttonText = buttonText + book.getLocalizedFuhuCoinPrice();
                } else {
                    buttonText = buttonText + book.getLocalizedPrice();
                }
                pinkButtonText.setText(buttonText);

                pinkButtonFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UserManager.getUserManager().getLoggedInParent() == null) {
                            Intent flowIntent = new Intent(BookInfoActivity.this, ForceSignUpActivity.class);
                            startActivity(flowIntent);
                        } else {
                            Intent buyBookIntent = new Intent(BookInfoActivity.this, StoreActivity.class);
                            // CLEAR_TOP reuses a store already in the task's back stack, finishing
                            // the activities above it, and the purchaseRequest extra names this
                            // book.
                            buyBookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            buyBookIntent.putExtra("purchaseRequest", book.getId());
                            startActivity(buyBookIntent);
                        }
                    }
                });
            } else {
                String buttonText = getString(R.string.buy_book_na);
                pinkButtonText.setText(buttonText);

                pinkButtonFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (UserManager.getUserManager().getLoggedInParent() == null) {
                            Intent flowIntent = new Intent(BookInfoActivity.this, ForceSignUpActivity.class);
                            startActivity(flowIntent);
                        } else {


                            // The message depends first on whether the build is debuggable, then
                            // on the purchasing manager's store check. In debuggable builds, OK
                            // still opens the store purchase just as Buy does.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookInfoActivity.this);

                            builder.setTitle(R.string.book_unavailable_title);
                            if (ZKApplication.isDebuggable()) {
                                builder.setMessage(R.string.book_unavailable_debug_message);
                            }
                            else if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
                                builder.setMessage(R.string.book_unavailable_message_amazon);
                            }
                            else {
                                builder.setMessage(R.string.book_unavailable_message);
                            }
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    if (ZKApplication.isDebuggable()) {
                                        Intent buyBookIntent = new Intent(BookInfoActivity.this, StoreActivity.class);
                                        buyBookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        buyBookIntent.putExtra("purchaseRequest", book.getId());
                                        startActivity(buyBookIntent);
                                    }
                                }
                            });

                            builder.show();
                        }
                    }
                });
            }

        }
    }

}
