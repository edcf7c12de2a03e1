package com.evtetec.istorytime.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.book.PageReadListener;
import com.evtetec.istorytime.book.PageReader;
import com.evtetec.istorytime.book.ReaderState;
import com.evtetec.istorytime.book.data.BookDataManager;
import com.evtetec.istorytime.book.data.PageBackground;
import com.evtetec.istorytime.book.data.PageText;
import com.evtetec.istorytime.book.data.utils.PListParser;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.ImageScaler;
import com.evtetec.istorytime.ui.PageJumpAdapter;
import com.evtetec.istorytime.ui.ResourceScalingHelper;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.utils.Settings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

public class BookActivity extends EvtetecActivity implements Animation.AnimationListener,
        PageReadListener {
    public final static String EXTRA_LAST_PAGE = ".LAST_PAGE";
    private final static String TAG = "EvtetecBookActivity";
    BookFileManager bookFileMgr;

    String bookId;
    View topNavBar;
    View bottomBar;
    View bottomButton;
    View playButton;
    View buttonLayer;
    View glassLayer, previewDialogLayer;
    ImageButton closeButton;

    PageJumpAdapter pageJumpAdapter;
    Gallery pageJumpGallery;

    // NavBar buttons
    //
    // Previous / next page and Menu are part of the buttonLayer, so they'll
    // fade out
    // together
    private ImageButton menuButton;

    // Swipe listener
    private GestureDetector gestureDetector;

    // ViewFlipper for animating page transitions
    private ViewFlipper viewFlipper;

    // Track view flipper page indexs
    private int currentFlipperIndex;
    private int nextFlipperIndex;

    private PageReader pageReader;

    private View topNavigation = null;
    private ImageButton btnPlay = null;

    // In AutoPlay & ReadToMe mode, the user is not able to navigate pages, the
    // only
    // interaction they may have is to bring up the TOC. This field keeps track
    // of
    // whether the TOC is visible
    private boolean tocIsVisible = false;
    boolean isPreview;
    private boolean endOfPreviewIsVisible = false;

    // Handler for delayed events
    Handler handler = new Handler();

    // Animation objects for animating the view flipper
    private Animation inAnimLeft;
    private Animation outAnimLeft;
    private Animation inAnimRight;
    private Animation outAnimRight;

    // Animation objects for fading in and out
    private Animation fadeInPreview;
    private Animation fadeOutPreview;
    private Animation fadeIn;
    private Animation fadeOut;
    private Animation halfFadeIn;
    private Animation halfFadeOut;
    private Animation fadeInButtons;
    private Animation fadeOutButtons;
    private Animation pullUpIn;
    private Animation pullUpOut;
    private Animation pullUpSmallIn;
    private Animation pullUpSmallOut;
    private Animation dropDownIn;
    private Animation dropDownOut;

    private BookStateType bookType;

    // Screen size
    private Point readerSize;

    private BookDataManager bookMgr;

    // iPad works as the "Base" with 1024x768 resolution, this variable will
    // store the scaling
    // from iPad to the current resolution. This will allow us to calculate
    // new positions based on the values in the plist
    private PointF ipadScaling;

    // Current page that we're reading
    private int currentPage;

    // Set to true anytime we're changing pages, turned off when
    // we're done
    private boolean changingPages = true;

    // Fonts
    private Typeface readerFont;

    public enum BookStateType {
        AUTO_PLAY, READ_TO_ME, READ_TO_MYSELF
    }

    ;

    public enum PageMoveType {
        FORWARD, BACKWARD, JUMP
    }

    ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fuhu/Costco-branded builds use a separate layout.
        if (ZKApplication.isFuhuCostcoBranded()) {
            setContentView(R.layout.book_notapjoy);
        } else {
            setContentView(R.layout.book);
        }

        // Figure out the geometry and scaling parameters
        readerSize = UIUtils.getBookScreenSize(this);
        // Plist positions and sizes are written for a 1024x768 base. ipadScaling.y feeds the font
        // size and line height of every text layer.
        ipadScaling = ResourceScalingHelper.getScaling(1024, 768, readerSize.x, readerSize.y);

        // The view flipper handles animation and swipes between pages
        initViewFlipper();

        // Setup the animations for left / right paging
        initViewFlipperAnimations();

        // Setup animations for hiding / showing the nav bar
        initPaginationAnimations();

        // Setup up / next / menu buttons
        initNavButtons();

        // This handles swipe events to move between pages
        gestureDetector = new GestureDetector(getBaseContext(), new ViewFlipperGestureListener());

        // processNewIntent() uses viewFlipper and the navigation views, so it must run after the
        // init* calls above.
        processNewIntent(savedInstanceState);

    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replace the stored intent so processNewIntent() reads the new book. The null bundle
        // makes it ignore saved state. The open book's reader and thumbnails are let go first.
        if (pageReader != null)
            pageReader.cleanup();
        if (pageJumpAdapter != null)
            pageJumpAdapter.destroyCache();
        setIntent(intent);

        processNewIntent(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Get rid of any pending events
        handler.removeCallbacksAndMessages(null);

        // The position is saved only when the activity is really closing. A pause for
        // backgrounding keeps it in memory only.
        if (this.isFinishing() && pageReader != null) {

            // Save last read page spot
            SharedPreferences settings = getSharedPreferences(bookId, 0);
            SharedPreferences.Editor editor = settings.edit();
            Log.v(TAG, "Saving read state: " + currentPage);
            // One saved position per mode. A completed book clears its key, so the next resume
            // starts at page 0. These keys must match the ones read in processNewIntent().
            switch (bookType) {
                case READ_TO_MYSELF:
                    if (isBookComplete())
                        editor.remove("LAST_READTOMYSELF");
                    else
                        editor.putInt("LAST_READTOMYSELF", currentPage);
                    break;
                case READ_TO_ME:
                    if (isBookComplete())
                        editor.remove("LAST_READTOME");
                    else
                        editor.putInt("LAST_READTOME", currentPage);
                    break;
                case AUTO_PLAY:
                    if (isBookComplete())
                        editor.remove("LAST_AUTOPLAY");
                    else
                        editor.putInt("LAST_AUTOPLAY", currentPage);
                    break;
                default:
                    Log.d(TAG, "Oh wtf not saving");
            }
            editor.commit();

        }

        // Reset the page while we're out of focus
        if (pageReader != null) {
            // Redraw the visible pane and reset the reader while out of focus. changingPages
            // blocks swipes until onWindowFocusChanged() restarts reading.
            updateViewFlipper(currentFlipperIndex, currentPage);
            pageReader.resetPage();
            changingPages = true;
            if (!tocIsVisible)
                toggleTopNavigation(false);
        }
    }

    @Override
    protected void onStop() {
        // Narration is paused only if it is playing, so other reader states are left alone.
        if (pageReader != null && pageReader.getReaderState().state == ReaderState.ReaderStates.PLAYING)
            pageReader.pauseReading();
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        if (pageReader != null)
            pageReader.cleanup();

        if (pageJumpAdapter != null)
            pageJumpAdapter.destroyCache();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disable showing the menu
        toggleTopNavigation(false);
        // Returning false stops the options menu from showing. The menu key toggles the TOC
        // instead.
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(bookId + EXTRA_LAST_PAGE, currentPage);
    }

    /**
     * On any parse failure a dialog finishes the activity and bookMgr stays null.
     * processNewIntent() then shows its own unavailable alert as well.
     */
    private void initBook() {
        try {
            initParser();
        } catch (FileNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.api_error_dialog_title);
            builder.setMessage(R.string.book_file_not_found);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    BookActivity.this.finish();
                }
            });
            builder.show();
            return;
        } catch (Exception e) {
            e.printStackTrace();

            Log.v(TAG, "Got Exception: " + e.getClass().getName() + " " + e.getMessage());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.api_error_dialog_title);
            builder.setMessage(R.string.book_parse_exception);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    BookActivity.this.finish();
                }
            });
            builder.show();
            return;
        }

        pageJumpGallery = (Gallery) findViewById(R.id.listView);

        // Initializes the list view and page jump interface
        pageJumpAdapter = new PageJumpAdapter(this, bookMgr, isPreview,
                (int) (screenY * 0.21875), density);
        pageJumpAdapter.startBackgroundLoading();
        pageJumpGallery.setAdapter(pageJumpAdapter);

        pageJumpGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap on a thumbnail selects it and closes the TOC, jumping to it.
                if (tocIsVisible) {
                    pageJumpGallery.setSelection(position);
                    toggleTopNavigation(true);
                }
            }

        });

        ImageButton backButton = (ImageButton) findViewById(R.id.topBarHomeButton);
        // A book-specific home icon replaces the layout default only when one exists.
        Bitmap icon = bookFileMgr.getHomeButtonBitmap();
        if (icon != null)
            backButton.setImageBitmap(icon);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                finish();
            }
        });

        // pageReader stays null for a book with zero pages. Lifecycle methods null-check it for
        // that reason.
        if (bookMgr != null) {
            if (bookMgr.getPageCount() > 0) {
                pageReader = new PageReader(getWindow(), bookMgr, bookType, this, bookFileMgr,
                        isPreview);
            }
            Log.d(TAG, "initBook() bookType: " + bookType);
        }
    }

    /**
     * Setup the navigation buttons *
     */

    private void initNavButtons() {

        // Previous page button
        ImageButton previousButton = (ImageButton) findViewById(R.id.prevPageButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decrementPage();
            }
        });

        // Next page button
        ImageButton nextButton = (ImageButton) findViewById(R.id.nextPageButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                incrementPage();
            }
        });

        // Navigation menu
        closeButton = (ImageButton) findViewById(R.id.foldCloseButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the end-of-preview dialog open, the close button dismisses it instead of
                // toggling the TOC.
                if (isPreview && endOfPreviewIsVisible) {
                    // Hide the dialog if the user is in end of preview mode
                    togglePreviewDialog();
                } else {
                    toggleTopNavigation(false);
                }
            }
        });

        ImageButton playHeaderButtonOne = (ImageButton) findViewById(R.id.playButton);

        playHeaderButtonOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The play button closes the TOC and applies the gallery selection.
                toggleTopNavigation(true);
            }
        });

        ImageButton backToRoot = (ImageButton) findViewById(R.id.backBooksButton);
        backToRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pageReader.cleanup();
                // A preview returns to the store, a full book to the library.
                if (isPreview) {
                    Intent i = new Intent(BookActivity.this, StoreActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(BookActivity.this, LibraryActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Shows / hides the page navigation UI elements
     *
     * @param show when true, slides the buttons down and displays the text.
     */
    protected void showTopNavigation(boolean show) {
        if (show) {
            pageReader.pauseReading();
            closeButton.setImageResource(R.drawable.fold_close);

            buttonLayer.startAnimation(fadeOutButtons);

            topNavBar.startAnimation(dropDownIn);

            bottomBar.startAnimation(pullUpSmallIn);
            bottomButton.startAnimation(pullUpIn);
            glassLayer.startAnimation(halfFadeIn);
            playButton.startAnimation(fadeIn);

        } else {
            closeButton.setImageResource(R.drawable.fold_close_blank);

            topNavBar.startAnimation(dropDownOut);
            bottomBar.startAnimation(pullUpSmallOut);
            bottomButton.startAnimation(pullUpOut);
            playButton.startAnimation(fadeOut);
            glassLayer.startAnimation(halfFadeOut);
            buttonLayer.startAnimation(fadeInButtons);
        }
    }

    protected void showPreviewDialog(boolean show) {
        if (show) {
            pageReader.pauseReading();
            closeButton.setImageResource(R.drawable.fold_close);

            buttonLayer.startAnimation(fadeOutButtons);

            glassLayer.startAnimation(halfFadeIn);

            // Fade the dialog in
            previewDialogLayer.startAnimation(fadeInPreview);

        } else {
            closeButton.setImageResource(R.drawable.fold_close_blank);

            glassLayer.startAnimation(halfFadeOut);

            // Fade the dialog out
            previewDialogLayer.startAnimation(fadeOutPreview);

            buttonLayer.startAnimation(fadeInButtons);

        }
    }

    protected void toggleTopNavigation(boolean setPage) {
        if (tocIsVisible) {
            showTopNavigation(false);
            tocIsVisible = false;
            // The TOC closes without moving unless the caller asks to apply the selection and the
            // selection differs from the current page.
            if (setPage && (currentPage != pageJumpGallery.getSelectedItemPosition()))
                jumpToPage(pageJumpGallery.getSelectedItemPosition());

        } else {
            // The gallery is synced to the current page before it is shown, so closing without a
            // choice does not jump.
            pageJumpGallery.setSelection(currentPage);
            showTopNavigation(true);
            tocIsVisible = true;
        }
        return;
    }

    protected void togglePreviewDialog() {
        if (endOfPreviewIsVisible) {
            showPreviewDialog(false);
            endOfPreviewIsVisible = false;
        } else {
            showPreviewDialog(true);
            endOfPreviewIsVisible = true;
        }
        return;
    }

    /**
     * Parses the plist file using the PListParser class *
     */
    private void initParser() throws Exception {

        PListParser plistParser = new PListParser();
        Log.v(TAG, "Opening plist file: " + bookFileMgr.getBookPlistFile(isPreview));
        JSONObject plistObj;
        try (BufferedInputStream plistIn = new BufferedInputStream(new FileInputStream(
                bookFileMgr.getBookPlistFile(isPreview)))) {
            plistObj = plistParser.parsePlist(plistIn);
        }
        bookMgr = new BookDataManager(this, plistObj, bookFileMgr, isPreview);

    }

    /**
     * Initializes the view flipper that is used for animating two panes of
     * elements that make up a page The actual creation of the View instance is
     * deferred until later We do 2 because moving from page to page involves
     * sliding between two panes. We update one pane while showing the other and
     * then every time we move we end up swapping the 2 of them *
     */

    private void initViewFlipper() {

        currentFlipperIndex = 0;
        nextFlipperIndex = 1;

        viewFlipper = (ViewFlipper) findViewById(R.id.pager);

        // We create both of the views used to hold the background & text layers
        // from the page definition XML file
        View currentView = getLayoutInflater().inflate(R.layout.page, null);

        View nextView = getLayoutInflater().inflate(R.layout.page, null);

        viewFlipper.addView(currentView);
        viewFlipper.addView(nextView);

        // Swipes and taps are only handled while the TOC is hidden
        viewFlipper.setOnTouchListener(new View.OnTouchListener() {

            // Returning true claims the whole gesture stream so the detector sees complete flings.
            // With the TOC open, false lets the touches through to the overlay.
            public boolean onTouch(View v, MotionEvent event) {
                if (!tocIsVisible) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Loads up the animation objects that animate the page transitions for left
     * / right swipes
     */

    private void initViewFlipperAnimations() {
        outAnimLeft = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_out);
        inAnimLeft = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_in);
        // Only the two slide in-animations report to this activity, so onAnimationEnd() runs once
        // per slide, not once for each pane.
        inAnimLeft.setAnimationListener(this);

        outAnimRight = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_out);
        inAnimRight = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_in);
        inAnimRight.setAnimationListener(this);
    }

    /**
     * Loads up the animations used for bringing up the page navigation and table
     * of contents
     */

    private void initPaginationAnimations() {

        // Get references to the views that slide in/out
        topNavBar = findViewById(R.id.top_bar_layout);
        bottomBar = findViewById(R.id.bottom_bar_layout);

        bottomButton = findViewById(R.id.backBooksLayout);
        playButton = findViewById(R.id.playButtonLayout);
        buttonLayer = findViewById(R.id.prevNextButtonLayout);
        glassLayer = findViewById(R.id.glassLayout);

        previewDialogLayer = findViewById(R.id.end_of_preview_layout);
        previewDialogLayer.setVisibility(View.INVISIBLE);

        // Keep the frame invisible for now
        glassLayer.setVisibility(View.INVISIBLE);
        bottomButton.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        topNavBar.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        buttonLayer.setVisibility(View.VISIBLE);

        // Preview dialog fading in
        fadeInPreview = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
        // "In" animations make their view visible when they start, and "out" animations hide it
        // when they end. That keeps the view on screen for the whole animation.
        fadeInPreview.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                previewDialogLayer.setVisibility(View.VISIBLE);
            }

        });

        fadeOutPreview = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
        fadeOutPreview.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                previewDialogLayer.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        // The animation that causes the top bar to "slide" into view
        dropDownIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.drop_down_in);
        dropDownIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                topNavBar.setVisibility(View.VISIBLE);
            }

        });

        halfFadeIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in_half);
        halfFadeIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                glassLayer.setVisibility(View.VISIBLE);
            }

        });

        halfFadeOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out_half);
        halfFadeOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                glassLayer.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        // The animation that causes the bottom bar to "slide" into view
        pullUpSmallIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.pull_up_in_small);
        pullUpSmallIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                bottomBar.setVisibility(View.VISIBLE);
            }

        });

        pullUpIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.pull_up_in);
        pullUpIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                bottomButton.setVisibility(View.VISIBLE);
            }

        });

        fadeIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                playButton.setVisibility(View.VISIBLE);
            }

        });

        // The animation that causes the top bar to "slide" out of view
        dropDownOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.drop_down_out);
        dropDownOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                // Out-animations set GONE, while initPaginationAnimations starts the views
                // INVISIBLE. Both keep them from taking touches.
                topNavBar.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        // The animation that causes the bottom bar to "slide" out of view
        pullUpSmallOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.pull_up_out_small);
        pullUpSmallOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                bottomBar.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        // The animation that causes the bottom button to "slide" out of view
        pullUpOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.pull_up_out);
        pullUpOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                bottomButton.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        fadeOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                playButton.setVisibility(View.GONE);
                if (changingPages) {
                    // This listener does double duty. fadeOut is also the out-animation of the
                    // view flipper for a JUMP move. In that case changingPages is already true, so
                    // the end of the crossfade loads the new page into the reader and starts
                    // narration. When it only hides the TOC, changingPages is false and narration
                    // resumes where it paused.
                    pageReader.setPage(currentPage, viewFlipper.getCurrentView());
                    onPageChanged();
                } else {
                    // Turn autoplay back on
                    pageReader.resumeReading();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        // Transition effect for the nav buttons
        fadeOutButtons = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
        fadeOutButtons.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                buttonLayer.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        // The animation that causes the bottom buttons to fade in
        fadeInButtons = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
        fadeInButtons.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                buttonLayer.setVisibility(View.VISIBLE);
            }

        });

    }

    protected void processNewIntent(Bundle savedInstanceState) {
        Log.d(TAG, "processNewIntent");

        Intent intent = getIntent();

        bookId = intent.getStringExtra("identifier");
        // The book type arrives as an enum ordinal and defaults to AUTO_PLAY. An int outside 0..2
        // throws ArrayIndexOutOfBoundsException.
        bookType = BookStateType.values()[intent
                .getIntExtra(getString(R.string.book_type), BookStateType.AUTO_PLAY.ordinal())];
        isPreview = intent.getBooleanExtra("isPreview", false);

        // Get FileManager for the book
        ShelfBook book = Librarian.getLibrarian().findBookOnShelf(bookId);
        // The shelf entry's preview flag overrides the intent extra. Each non-preview open is
        // recorded and bumps the read count, including reopening through onNewIntent().
        if (book.isPreview()) {
            isPreview = true;
        } else {
            Settings.get().recordBookRead(book);
            book.setReadCount(book.getReadCount() + 1);
            Librarian.getLibrarian().updateBook(book);
        }
        bookFileMgr = book.getFiles();

        if ((bookFileMgr != null) && bookFileMgr.hasCompleteAssets(isPreview)) {
            // The file manager has all the assets for this book
            boolean resume = intent.getBooleanExtra(getString(R.string.resume_book), false);

            Log.d(TAG, "processNewIntent resume:" + resume);
            // Keep the screen on in auto play mode
            if (bookType == BookStateType.AUTO_PLAY)
                viewFlipper.setKeepScreenOn(true);
            else
                viewFlipper.setKeepScreenOn(false);

            initBook();

            // initBook() creates pageReader only when the book has pages. This check keeps the
            // code below from using a null reader.
            if ((bookMgr == null) || (bookMgr.getPageCount() == 0)) {
                UIUtils.showSafeAlert(this, R.string.book_unavailable_title,
                        R.string.book_error_message, true);
                return;
            }

            // Where to start?
            if (savedInstanceState != null) {
                // Restore the page after the activity was recreated
                Log.d(TAG, "Activity got restarted");
                // Precedence of the start page: saved instance state first, then the per-mode
                // resume preference, then the intent extra. The key has the form bookId +
                // ".LAST_PAGE".
                currentPage = savedInstanceState.getInt(bookId + EXTRA_LAST_PAGE);
            } else if (resume && (bookId != null)) {
                SharedPreferences settings = this.getSharedPreferences(bookId, 0);
                switch (bookType) {
                    case READ_TO_ME:
                        currentPage = settings.getInt("LAST_READTOME", 0);
                        break;
                    case READ_TO_MYSELF:
                        currentPage = settings.getInt("LAST_READTOMYSELF", 0);
                        break;
                    case AUTO_PLAY:
                        currentPage = settings.getInt("LAST_AUTOPLAY", 0);
                        break;
                }
            } else
                currentPage = intent.getIntExtra(bookId + EXTRA_LAST_PAGE, 0);

            // Saved pages out of range start the book over
            if ((currentPage < 0) || (currentPage >= bookMgr.getPageCount()))
                currentPage = 0;

            pageReader.setPage(currentPage, viewFlipper.getCurrentView());

            ImageButton backBooksButton = (ImageButton) findViewById(R.id.backBooksButton);
            if (isPreview) {
                backBooksButton.setImageResource(R.drawable.button_back_to_store);
            } else {
                backBooksButton.setImageResource(R.drawable.button_back_to_books);
            }

            if (isPreview) {
                // Setup the end of preview dialog
                ImageView previewBkgd = (ImageView) findViewById(R.id.endOfPreviewBkgd);
                // The end-of-preview art is scaled to 90% of the reader height. For a height of
                // 768, screenHeight is 691; with a 600 px tall original, scaleFactor is about
                // 1.152.
                int screenHeight = (int) (UIUtils.getBookScreenSize(this).y * .9);
                Bitmap orignalBkgd = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.end_of_preview_bkgd_2);
                int originalHeight = orignalBkgd.getHeight();
                float scaleFactor = (float) screenHeight / (float) originalHeight;
                Bitmap newBackground = ImageScaler.scaleBitmap(orignalBkgd, scaleFactor, true);
                previewBkgd.setImageBitmap(newBackground);

                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) previewBkgd
                        .getLayoutParams();

                imageLayoutParams.width = newBackground.getWidth();
                imageLayoutParams.height = newBackground.getHeight();
                Log.d(TAG, "newPackground: " + newBackground.getWidth() + " "
                        + newBackground.getHeight() + " " + screenHeight);
                previewBkgd.setLayoutParams(imageLayoutParams);

                // BLUE
                TextView blueText = (TextView) findViewById(R.id.blueButtonText);
                blueText.setTypeface(UIUtils.getMainFont());
                Log.d(TAG, "BLUE: " + blueText.getTextSize() + " Scale" + scaleFactor);
                // Button text grows by the same factor as the background so it stays inside the
                // scaled art.
                blueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, blueText.getTextSize()
                        * scaleFactor);

                ImageButton blueButton = (ImageButton) findViewById(R.id.blueButton);

                blueButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent i = new Intent(BookActivity.this, BookInfoTapJoyActivity.class);
                        i.putExtra("identifier", bookId);
                        BookActivity.this.startActivity(i);
                    }

                });
                View yellowButton = findViewById(R.id.yellow_button_frame);
                yellowButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent i = new Intent(BookActivity.this, SubscriptionActivity.class);
                        BookActivity.this.startActivity(i);
                    }
                });

                Product product = Librarian.getLibrarian().findStoreProduct(bookId);
                View yellowOuter = findViewById(R.id.yellow_button_frame);
                // The subscription button is hidden for products that do not allow subscriptions.
                // It is still scaled, which does no harm while it is gone.
                if (!product.isAllowsSubscription())
                    yellowOuter.setVisibility(View.GONE);

                UIUtils.scaleViews(yellowOuter);

                // Set the thumbnail for the end of the preview
                ImageView previewImage = (ImageView) previewDialogLayer
                        .findViewById(R.id.preview_image);
                previewImage.setImageBitmap(bookFileMgr.getEndPreviewThumbnail());

                // Buy button
                View buyButton = previewDialogLayer.findViewById(R.id.pinkButton);
                TextView buyText = (TextView) findViewById(R.id.pinkButtonText);
                Log.d(TAG, "PINK: " + buyText.getTextSize() + " Scale" + scaleFactor);

                String buttonText = getString(R.string.book_info_buy) + "\n";
                boolean useNabiCoins = false;
                // Fuhu-branded builds show a coin price unless the parents' store flag is set.
                if (ZKApplication.isFuhuBranded() && !Settings.get().getPrefs()
                        .getBoolean("NabiParentsStoreActive", false))
                    useNabiCoins = true;

                if (!useNabiCoins)
                    buttonText += product.getLocalizedPrice();
                buyText.setText(buttonText);

                buyText.setTypeface(UIUtils.getMainFont());
                buyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buyText.getTextSize() * scaleFactor);

                // The text set above is always replaced here, in both branches.
                if (product.isAvailableInStore()) {
                    buttonText = getString(R.string.book_info_buy) + " ";
                    if (useNabiCoins)
                        buttonText += product.getLocalizedFuhuCoinPrice();
                    else
                        buttonText += product.getLocalizedPrice();
                    buyText.setText(buttonText);

                    buyButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent buyBookIntent = new Intent(BookActivity.this,
                                    StoreActivity.class);

                            // CLEAR_TOP finishes the activities above an existing StoreActivity in
                            // the task, this one included.
                            buyBookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            buyBookIntent.putExtra("purchaseRequest", bookId);
                            startActivity(buyBookIntent);
                        }
                    });
                } else {
                    buttonText = getString(R.string.buy_book_na);
                    buyText.setText(buttonText);

                    buyButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookActivity.this);
                            builder.setTitle(R.string.book_unavailable_title);

                            // Stores differ in wording, so the Amazon purchasing path gets its own
                            // message.
                            if (EvtetecPurchasingManager.getManager().isUsingAmazon())
                                builder.setMessage(R.string.book_unavailable_message_amazon);
                            else
                                builder.setMessage(R.string.book_unavailable_message);

                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.show();
                        }
                    });

                }

                // NO THANKS
                ImageButton noThanks = (ImageButton) findViewById(R.id.preview_browse_store);
                UIUtils.scaleViews(noThanks);

                noThanks.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The reader is cleaned up before leaving for the store.
                        pageReader.cleanup();
                        Intent i = new Intent(BookActivity.this, StoreActivity.class);
                        BookActivity.this.startActivity(i);
                    }

                });
            }

        } else {
            // Show an alert and close the book
            UIUtils.showSafeAlert(this, R.string.book_unavailable_title, R.string.book_error_message,
                    true);
        }
    }

    public void onAnimationStart(Animation animation) {
    }

    /**
     * This is reached only from inAnimLeft/inAnimRight. Jumps start narration through fadeOut's
     * listener instead.
     */
    public void onAnimationEnd(Animation animation) {
        // The page swipe animation has finished, start reading the new page
        // after a short pause
        onPageChanged();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (pageReader != null) {
            if (hasFocus) {
                // It's possible that the TOC was displayed when the last
                // onPause() got
                // called. We'll just reset the view flipper state to reflect the currentPage
                updateCurrentViewFlipper();

                // Don't start reading right away if the table of contents is
                // visible
                if (!tocIsVisible) {
                    // Setup the activity to read the current page after a short
                    // pause
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            pageReader.setPage(currentPage, viewFlipper.getCurrentView());
                            onPageChanged();
                        }
                    }, 1000L);

                }
            } else {
                // Clean up the reader until we get focus again
                pageReader.cleanup();
            }
        }
    }

    private void showNextEvent(PageMoveType moveType) {

        // Update the current index view and then kick off the move
        if (moveType == PageMoveType.FORWARD) {
            updateNextViewFlipperAndMove(moveType);
        } else {
            updateNextViewFlipperAndMove(moveType);
        }
    }

    private void updateCurrentViewFlipper() {
        updateViewFlipper(currentFlipperIndex, currentPage);
    }

    /**
     * Complete means past the last page, or on the last page with the reader in COMPLETE state.
     * For a 10-page book that is page 9 with state COMPLETE. Without a reader it is never
     * complete.
     */
    private boolean isBookComplete() {
        if (pageReader != null)
            return (currentPage >= bookMgr.getPageCount())
                    || ((currentPage == (bookMgr.getPageCount() - 1))
                    && pageReader.getReaderState().state == ReaderState.ReaderStates.COMPLETE);
        else
            return false;
    }

    private void updateViewFlipper(int viewIndex, int pageNum) {

        // Each pane from R.layout.page must keep the background group as child 0 and the text
        // group as child 1. The code here and the JUMP blanking both depend on that order.
        ViewGroup flipView = (ViewGroup) viewFlipper.getChildAt(viewIndex);

        // Backgrounds go on first ViewGroup
        ViewGroup backgroundLayerGroup = (ViewGroup) flipView.getChildAt(0);
        ViewGroup textLayerGroup = (ViewGroup) flipView.getChildAt(1);

        // Add all of the background graphics associated with this page
        List<PageBackground> bkgdLayers = bookMgr.getPageBackgroundLayers(pageNum);

        // The old pane's bitmaps are recycled before new ones are loaded. After this they can no
        // longer be drawn anywhere.
        removeAndRecycleBackground(backgroundLayerGroup);

        if (bkgdLayers != null) {
            for (PageBackground bkgd : bkgdLayers) {
                ImageView layer = new ImageView(this);
                // ImageView does not automatically scale bitmap images, we have
                // to calculate the
                // bitmap size and set the gravity based on the resolution

                // Load it
                Bitmap bitmap = bookFileMgr.getAssetImage(bkgd.getImage(), isPreview);
                if (bitmap != null) {
                    layer.setImageBitmap(bitmap);
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                            AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);
                    Point marginUpperLeft = UIUtils.calculateOffset(new Point(bitmap.getWidth(),
                                    bitmap.getHeight()), bkgd.getAnchorPoint(),
                            UIUtils.convertPlistPointToLocal(this,
                                    bkgd.getPositionPoint(
                                            UIUtils.getBestEvtetecResolution(this), new Point(0, 0)),
                                    readerSize), readerSize, bookMgr.getLayoutAnchor()

                    );
                    Log.d(TAG, "Drawing background: " + bkgd.getName() + " at "
                            + marginUpperLeft.toString());
                    Log.d(TAG, "Input params are: "
                            + bkgd.getPositionPoint(UIUtils.getBestEvtetecResolution(this),
                            new Point(0, 0)) + " Anchor: " + bkgd.getAnchorPoint() + "  BMSize="
                            + bitmap.getWidth() + ", " + bitmap.getHeight());
                    params.x = marginUpperLeft.x;
                    params.y = marginUpperLeft.y;

                    layer.setLayoutParams(params);
                    Log.v(TAG, "Setting tag on image view: " + bkgd.getName());
                    layer.setTag(bkgd.getName());

                    backgroundLayerGroup.addView(layer);
                    // Set the scale and the opacity. Must be done after
                    // the view is added
                    float scale = bkgd.getScale();
                    UIUtils.setScale(layer, bkgd.getAnchorPoint(), scale);
                    UIUtils.setAlpha(layer, bkgd.getOpacity());
                } else {
                    // getAssetImage() returns null
                    Log.v(TAG, "Background image could not be found for " + bkgd.getImage());
                }
            }
        } else
            Log.v(TAG, "Background image not found for page " + pageNum);

        // Add all of the text graphics associated with this page
        textLayerGroup.removeAllViews();
        List<PageText> textLayers = bookMgr.getPageTextLayers(pageNum);
        if (textLayers != null) {
            for (PageText text : textLayers) {
                TextView textView = new TextView(this);
                // The font is fetched again for every text layer and stored in readerFont.
                readerFont = bookMgr.getFont(getAssets());
                textView.setTypeface(readerFont);
                textView.setTextColor(bookMgr.getFontColor(text));
                textView.setHighlightColor(bookMgr.getFontHighlightColor(text));
                // The highlight colour is copied onto the PageText as well as the view.
                text.setHighlightColor(bookMgr.getFontHighlightColor(text));
                int fontSize = bookMgr.getFontSize(text, ipadScaling.y);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                int lineHeight = bookMgr.getTextLineHeight(text, ipadScaling.y);

                Log.v(TAG, "Line height" + lineHeight + " Font: " + fontSize);
                // Line spacing is natural height * multiplier + extra. With a multiplier of 0,
                // every line is exactly lineHeight pixels, whatever the font's own metrics.
                textView.setLineSpacing(lineHeight, 0.0f);
                Spanned pageText = Html.fromHtml(text.getText());

                // Grab the anchor point and target position
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                        AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                        AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);

                // Set width/height from the text container, if there is one
                Point textContainer = bookMgr.getTextContainer(text,
                        UIUtils.getBestEvtetecResolution(this));
                int width;
                int height;
                if (textContainer == null) {
                    // Get the size that the text will take up
                    textView.setText(pageText.toString() + "\n");
                    textView.measure(0, 0);
                    width = textView.getMeasuredWidth();
                    height = textView.getMeasuredHeight();
                    Log.v(TAG, "TEXT WIDTH=" + width + " HEIGHT=" + height);
                } else {
                    textView.setText(pageText);

                    // Convert the container Point into a local Point
                    Point relContainerPoint = UIUtils.convertPlistPointToLocal(this, textContainer,
                            readerSize);
                    width = relContainerPoint.x;
                    height = relContainerPoint.y;
                    // A container gives a fixed pixel box. The params are replaced so that box
                    // size is used instead of WRAP_CONTENT.
                    params = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
                    Log.v(TAG, "TEXT CONTAINER WIDTH=" + width + " HEIGHT=" + height);
                }

                // Get the position, in plist coordinates, and then convert to
                // our target's resolution
                Point textPos = bookMgr
                        .getTextPosition(text, UIUtils.getBestEvtetecResolution(this));
                Point relPoint = UIUtils.convertPlistPointToLocal(this, textPos, readerSize);

                Point marginUpperLeft = UIUtils.calculateOffset(new Point(width, height),
                        bookMgr.getTextAnchor(text), relPoint, readerSize, bookMgr.getLayoutAnchor());

                params.x = marginUpperLeft.x;
                params.y = marginUpperLeft.y;

                // Layout within the text view match what we specify in the
                // plist
                textView.setLayoutParams(params);
                textView.setGravity(bookMgr.getGravityAlign(text));
                Log.d(TAG, "Setting opacity to " + (float) bookMgr.getFontOpacity(text));
                UIUtils.setAlpha(textView, (float) bookMgr.getFontOpacity(text));

                Log.v(TAG, "Setting Text Tag: " + text.getName());
                textView.setTag(text.getName());
                textLayerGroup.addView(textView);
            }
        }

    }

    private void removeAndRecycleBackground(ViewGroup backgroundGroup) {

        for (int i = 0; i < backgroundGroup.getChildCount(); i++) {
            View child = backgroundGroup.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable drawable = ((ImageView) child).getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null)
                        bitmap.recycle();
                    ((ImageView) child).setImageDrawable(null);
                }
            }
        }
        backgroundGroup.removeAllViews();

    }

    private void updateNextViewFlipperAndMove(PageMoveType moveType) {

        // Update the next view with what will be the current or previous page
        // depending on the type
        // of move. We do this while the user is looking at the current page so
        // they don't see text
        // being placed everywhere
        updateViewFlipper(nextFlipperIndex, currentPage);

        // If we're not doing a slide animation, we are going to do a crossfade
        // and it requires that
        // the currently visible view should be a white screen (without nav
        // button or page flipper elements)
        if (moveType == PageMoveType.JUMP) {

            // A JUMP crossfades rather than slides. The visible pane is emptied and painted white,
            // so the fade runs from a blank page.
            ViewGroup flipView = (ViewGroup) viewFlipper.getChildAt(currentFlipperIndex);
            ViewGroup backgroundLayerGroup = (ViewGroup) flipView.getChildAt(0);
            ViewGroup textLayerGroup = (ViewGroup) flipView.getChildAt(1);

            textLayerGroup.removeAllViews();
            removeAndRecycleBackground(backgroundLayerGroup);
            flipView.setBackgroundColor(getResources().getColor(R.color.white));
        }
        // We can start the animation / move now. We don't start the narration
        // until the pages are moved
        showNextPage(moveType);

    }

    public void showNextPage(PageMoveType moveType) {

        // Indiciate that we're moving pages
        changingPages = true;

        // Drop any pending events
        handler.removeCallbacksAndMessages(null);

        // Set the animation that's going to be used
        if (moveType == PageMoveType.FORWARD) {
            viewFlipper.setOutAnimation(outAnimLeft);
            viewFlipper.setInAnimation(inAnimLeft);
        } else if (moveType == PageMoveType.BACKWARD) {
            viewFlipper.setOutAnimation(outAnimRight);
            viewFlipper.setInAnimation(inAnimRight);
        } else {
            // A jump reuses the TOC's fadeOut/fadeIn objects, so their listeners also run here.
            // fadeOut's end handler is what starts narration after a jump, because fadeIn has no
            // onPageChanged() of its own.
            viewFlipper.setOutAnimation(fadeOut);
            viewFlipper.setInAnimation(fadeIn);
        }

        // Initiate the animation
        viewFlipper.showNext();

        // This will set up the page after the animation finishes
        pageReader.setPage(currentPage, viewFlipper.getCurrentView());

        // Keep track of which view flipper is active.
        int tmpIndex = currentFlipperIndex;
        // Swap the indices so currentFlipperIndex always names the visible pane. Every later
        // updateViewFlipper call relies on this.
        currentFlipperIndex = nextFlipperIndex;
        nextFlipperIndex = tmpIndex;

    }

    private void incrementPage() {
        // Immediately stop narration
        pageReader.stopReading();

        // If we're in Read To Myself and we're looking at narration blocks, always increment
        // the block reading
        if (bookType == BookStateType.READ_TO_MYSELF && pageReader.getNumBlocks() > 1
                && (pageReader.getCurrentBlock() < (pageReader.getNumBlocks() - 1))) {
            updateViewFlipper(currentFlipperIndex, currentPage);
            pageReader.incrementNarrationBlock();
            pageReader.startReading();
        } else {
            Log.v(TAG, "Incrementing current page: " + currentPage + "/" + (bookMgr.getPageCount() - 1));
            // On the last page the page number never passes getPageCount() - 1. A preview shows
            // the end-of-preview dialog; a full book opens the TOC.
            if (currentPage < (bookMgr.getPageCount() - 1)) {
                currentPage++;

                // This will reset back to the beginning block and set its
                // background for the next reading
                pageReader.cleanup();
                showNextEvent(PageMoveType.FORWARD);
            } else {
                // Already on the last page. For preview, show the
                // preview menu, otherwise show top navigation
                if (isPreview)
                    togglePreviewDialog();
                else
                    toggleTopNavigation(false);
            }
        }
    }

    private void decrementPage() {
        pageReader.stopReading();
        // If we're in Read To Myself and we're looking at narration blocks, always decrement
        // the block reading
        if (bookType == BookStateType.READ_TO_MYSELF && (pageReader.getCurrentBlock() > 0)) {
            updateViewFlipper(currentFlipperIndex, currentPage);
            pageReader.decrementNarrationBlock();
            pageReader.startReading();
        } else if (currentPage > 0) {
            pageReader.cleanup();
            currentPage--;
            showNextEvent(PageMoveType.BACKWARD);
        } else if (currentPage == 0) {
            // Reset the read so that the book starts over
            updateViewFlipper(currentFlipperIndex, currentPage);
            pageReader.resetPage();
            Log.v(TAG, "Swipe right but reset read");
            pageReader.startReading();
        }
    }

    private void jumpToPage(int page) {

        // Immediately stop narration
        pageReader.cleanup();
        // Set before the move so fadeOut's end handler treats the crossfade as a page change.
        changingPages = true;
        currentPage = page;

        // Update the next view flipper with the new page and move to it
        updateNextViewFlipperAndMove(PageMoveType.JUMP);

    }

    private void onPageChanged() {
        handler.postDelayed(new Runnable() {
            public void run() {
                // Swipes are ignored while changingPages is true. They are accepted again only
                // here, 500 ms after a page change settles.
                changingPages = false;
                pageReader.startReading();
            }
        }, 500L);
    }

    /**
     * We implement the PageReadListener interface and receive an event every time a page gets read
     */

    public void onPageRead() {
        Log.v(TAG, "Page Read outside " + bookType.name() + " curPage" + currentPage + " "
                + bookMgr.getPageCount());
        // Only AUTO_PLAY turns pages on its own. On the last page nothing happens, so the reader
        // stays there.
        if ((bookType == BookStateType.AUTO_PLAY) && (currentPage < (bookMgr.getPageCount() - 1))) {
            currentPage++;
            showNextEvent(PageMoveType.FORWARD);
        }
    }

    /**
     * SimpleOnGestureListener implementation for handling user swipes between pages
     */
    private class ViewFlipperGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Horizontal travel under 50 pixels is consumed but does not count as a swipe.
         */
        private static final float MIN_SWIPE_DIST = 50;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(TAG, "Got on Fling" + velocityX);
            if (Math.abs(e1.getX() - e2.getX()) < MIN_SWIPE_DIST)
                return true;

            // Avoid swipe events when paging is happening.
            Log.v(TAG, "swipe detected " + velocityX + " " + changingPages);
            if (!changingPages)
                if (velocityX < 0.0f)
                    incrementPage();
                else
                    decrementPage();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "Got on Tap up");
            // Taps go to the reader, and its result decides whether the tap is consumed.
            if (pageReader != null)
                return pageReader.handleTouchEvent(e);
            else
                return false;
        }

    }

}
