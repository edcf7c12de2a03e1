/*
 * Shows the launch screen for a book on the shelf: a rounded cover, a back arrow, the title, an
 * optional education-corner button and three reading-mode buttons. Each mode button writes its
 * mode into the shared startBookIntent. It then starts BookActivity, or first shows a resume
 * dialog when that mode has a saved nonzero value in the book's own SharedPreferences.
 * createAlertDialog must run before any button is tapped, because it builds both startBookIntent
 * and alert. Each onResume clears storeUnlocked for full books and adds a pre-draw listener. When
 * the book has no saved home-button bitmap, that listener builds one by pasting a scaled screen
 * capture into the thumb_home background.
 */
package com.evtetec.istorytime.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.ui.RoundedImageView;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.utils.Settings;

public class BookLaunchActivity extends EvtetecActivity
{
    /**
     * One resume dialog shared by all three mode buttons, built once in createAlertDialog.
     */
    private AlertDialog alert;
    /**
     * Reused for every launch: each tap overwrites the book_type extra, and the dialog sets
     * resume_book. Extras stay on the intent from one tap to the next.
     */
    private Intent startBookIntent;
    /**
     * Shelf entry for the "identifier" extra; the layout listener, the button handlers and
     * onResume all read it.
     */
    ShelfBook book = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_launch);

        String bookId = getIntent().getStringExtra("identifier");
        Librarian librarian = Librarian.getLibrarian();
        book = librarian.findBookOnShelf(bookId);

        final ImageView coverback = (ImageView) findViewById(R.id.coverback);
        // The cover's padding and corner radius depend on the measured width of coverback, so they
        // are set after layout.
        coverback.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // For an 800 px wide backdrop the padding is 70 px and the radius is 40 px.
                int width = coverback.getWidth();
                int padding = (int) (width * 35.0 / 400.0); //calculate padding, now 35 px on 400px
                int cornerRadius = (int) (width * 20.0 / 400.0); //corner radius, 20px on 400px

                //Display cover image
                RoundedImageView coverView = (RoundedImageView) findViewById(R.id.launchCoverImage);
                coverView.setImageBitmap(book.getFiles().getDetailBitmap());
                coverView.setPadding(padding, padding, padding, padding);
                coverView.setCornerRadius(cornerRadius);
                // Removed after the first pass so the cover is set up only once.
                final ViewTreeObserver obs = coverback.getViewTreeObserver();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    obs.removeOnGlobalLayoutListener(this);
                }
                else
                {
                    obs.removeGlobalOnLayoutListener(this); // only for deep compatibility
                }
            }
        });

        // The caller can pick the back-arrow image through "back_button_image"; arrow_back is the
        // default.
        final int resourceId = getIntent().getIntExtra("back_button_image", R.drawable.arrow_back);

        //Display UI text selections
        TextView titleView = (TextView) findViewById(R.id.launchTitleText);
        ImageView backArrow = (ImageView) findViewById(R.id.backArrow);

        {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPurgeable = true;
            bitmapOptions.inInputShareable = UIUtils.getBitmapInputShareable();
            Bitmap origImage = BitmapFactory.decodeResource(getResources(), resourceId, bitmapOptions);
            // The arrow is scaled to 7% of the screen height, with its aspect ratio kept. With
            // screenY 1280 and a 128 px tall image the ratio is 0.7, giving about 89 px.
            double scaleRatio = 0.07 * screenY / origImage.getHeight();
            Bitmap backArrowBitmap = Bitmap.createScaledBitmap(origImage, (int)(origImage.getWidth() * scaleRatio), (int)(origImage.getHeight() * scaleRatio), true);
            // Only the scaled copy is kept; the full-size decode is recycled.
            origImage.recycle();
            backArrow.setImageBitmap(backArrowBitmap);
            backArrow.setOnClickListener(backListener);
        }

        ImageView education = (ImageView) findViewById(R.id.education_corner_button);
        education.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v)  {
                Intent educationIntent = new Intent(getApplicationContext(), EducationCornerActivity.class);
                educationIntent.putExtra("identifier", book.getIdentifier());
                startActivity(educationIntent);
            }
        });

        // The store catalogue entry with the same identifier decides whether the education-corner
        // button shows: it shows only when that entry has a URL.
        Product product = Librarian.getLibrarian().findStoreProduct(book.getIdentifier());
        if (product.getEducationCornerUrl() != null)
            education.setVisibility(View.VISIBLE);
        else
            education.setVisibility(View.GONE);

        // Default UI settings
        Typeface textFont = UIUtils.getMainFont();
        titleView.setTypeface(textFont);
        // Preview books show a fixed preview label instead of the title.
        if(!book.isPreview())
            titleView.setText(book.getTitle());
        else
        	titleView.setText(R.string.book_launch_preview); 
        // Title size in pixels is 6% of the screen height, for example 76 px at 1280.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.06 * screenY));

        //Alert dialog for book resume function
        createAlertDialog();

        //Display launch buttons
        ImageButton autoplay = (ImageButton) findViewById(R.id.launchAutoplayButton);
        autoplay.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View view)
                                        {
                                            SharedPreferences settings = getSharedPreferences(book.getIdentifier(), 0);
                                            // The mode is sent as the enum's ordinal, so
                                            // reordering BookStateType changes what BookActivity
                                            // receives.
                                            startBookIntent.putExtra(getString(R.string.book_type), BookActivity.BookStateType.AUTO_PLAY.ordinal());

                                            // A nonzero LAST_AUTOPLAY in this book's preferences
                                            // opens the resume dialog; zero or missing starts the
                                            // book at once.
                                            if(settings.getInt("LAST_AUTOPLAY", 0) != 0)
                                            {
                                                alert.show();
                                            }
                                            else
                                            {
                                                startActivity(startBookIntent);
                                            }
                                        }
                                    }
        );
        ImageButton readtome = (ImageButton) findViewById(R.id.launchReadToMeButton);
        readtome.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View view)
                                        {
                                            SharedPreferences settings = getSharedPreferences(book.getIdentifier(), 0);
                                            startBookIntent.putExtra(getString(R.string.book_type), BookActivity.BookStateType.READ_TO_ME.ordinal());

                                            // Same flow as autoplay, keyed on LAST_READTOME.
                                            if(settings.getInt("LAST_READTOME", 0) != 0)
                                            {
                                                alert.show();
                                            }
                                            else
                                            {
                                                startActivity(startBookIntent);
                                            }
                                        }
                                    }
        );
        ImageButton readtomyself = (ImageButton) findViewById(R.id.launchReadToMyselfButton);
        readtomyself.setOnClickListener(new View.OnClickListener()
                                        {
                                            public void onClick(View view)
                                            {
                                                SharedPreferences settings = getSharedPreferences(book.getIdentifier(), 0);
                                                startBookIntent.putExtra(getString(R.string.book_type), BookActivity.BookStateType.READ_TO_MYSELF.ordinal());

                                                // Same flow, keyed on LAST_READTOMYSELF.
                                                if(settings.getInt("LAST_READTOMYSELF", 0) != 0)
                                                {
                                                    alert.show();
                                                }
                                                else
                                                {
                                                    startActivity(startBookIntent);
                                                }
                                            }
                                        }
        );
    }

    /**
     * Builds the launch intent with the book's identifier and the resume dialog; both dialog
     * buttons start the book, setting resume_book to true or false.
     */
    private void createAlertDialog()
    {
        startBookIntent = new Intent(getApplicationContext(), BookActivity.class);
        startBookIntent.putExtra("identifier", book.getIdentifier());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must choose yes or no.
        builder.setMessage(R.string.alert_message).setCancelable(false)
                .setPositiveButton(R.string.alert_yes,  new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        startBookIntent.putExtra(getString(R.string.resume_book), true);
                        startActivity(startBookIntent);
                    }
                })
                .setNegativeButton(R.string.alert_no,  new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        startBookIntent.putExtra(getString(R.string.resume_book), false);
                        startActivity(startBookIntent);
                    }
                });
        alert = builder.create();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //Hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final View viewToCapture = findViewById(R.id.root_layout);
        ViewTreeObserver vto = viewToCapture.getViewTreeObserver();

        // Opening a full, non-preview book resets the storeUnlocked setting to false; commit
        // writes it synchronously.
        if(!book.isPreview())
        {
        	SharedPreferences.Editor prefs = Settings.get().getPrefs().edit();
        	prefs.putBoolean("storeUnlocked", false);
        	prefs.commit();
        }
        
        // The pre-draw work runs only while the book has no home-button bitmap, so later frames
        // skip it.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            public boolean onPreDraw()
            {
                if(book.getFiles().getHomeButtonBitmap() == null)
                {
                    // A bundled home-button asset is preferred; if there is none, the root
                    // layout's drawing cache is captured.
                    Bitmap cache = book.getFiles().getHomeButtonBitmapAsset(book.isPreview());

                    final View viewToCapture = findViewById(R.id.root_layout);
                    Bitmap bitmap;
                    int normHeight = 180, maxWidth = 240;
                    Bitmap background;
                    if(cache == null)
                    {
                        viewToCapture.buildDrawingCache();
                        cache = viewToCapture.getDrawingCache();
                    }

                    //Decode thumb home background
                    if(Build.VERSION.SDK_INT < 11)
                    {
                        background = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_home);
                        if (!background.isMutable())
                            background = UIUtils.convertToMutable(background);
                    }
                    else
                    {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inMutable = true;
                        background = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_home, bmOptions);
                    }
                    
                    int normWidth;
                    if(cache != null)
                    {
                        // The capture is scaled to 180 px high with its aspect ratio kept; a
                        // 1280x800 capture gives 1.6 * 180 = 288 px wide.
                        normWidth = (int) ((float)cache.getWidth() / (float)cache.getHeight() * normHeight);
                        bitmap = Bitmap.createScaledBitmap(cache, normWidth, normHeight, true);
                    }
                    else
                    {
                        // With no drawing cache, the root view is drawn into a bitmap of the book
                        // screen size and scaled the same way.
                        Point screenSize = UIUtils.getBookScreenSize(BookLaunchActivity.this);
                        int width = screenSize.x;
                        int height = screenSize.y;
                        normWidth = (int) ((float)width / (float)height * normHeight);
                        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);
                        viewToCapture.draw(c);
                        bitmap = Bitmap.createScaledBitmap(b, normWidth, normHeight, true);
                        b.recycle();
                    }

                    // Width is capped at 240 after scaling, so a 288 px wide image has only its
                    // left 240 columns copied.
                    if(normWidth > maxWidth) normWidth = maxWidth;

                    //Overlay normalized image
                    int[] pixels = new int[normWidth * 140];
                    bitmap.getPixels(pixels, 0, normWidth, 0, 40, normWidth, 140);
                    background.setPixels(pixels, 0, normWidth, 55, 55, normWidth, 140);
                    // After this save, the null check above skips the work on later pre-draws.
                    book.getFiles().saveHomeButtonBitmap(background);

                    // Releases the root layout's drawing cache once the thumbnail has been stored.
                    if(viewToCapture != null && cache != null)
                        viewToCapture.destroyDrawingCache();
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });
    }
}
