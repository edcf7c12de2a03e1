/*
 * Runs the book store screen. It shows a loading overlay while the store catalogue loads, then
 * fills a list from the librarian's store and featured products. Requests arriving in intents are
 * recorded as fields by processIntent and carried out in onResume, which resets each one so it
 * fires once. These cover buying, subscribing, promo codes, Tapjoy, consuming, restoring, syncing,
 * login notices and book info. Purchase, restore and consume outcomes come back through the
 * listener interfaces this class implements and end in dialogs or thank-you screens, and
 * successful purchases are recorded in Settings. Branded builds swap the tab bar and switch
 * between a parents' and a kids' store mode kept in a stored preference.
 */
package com.evtetec.istorytime.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.RecordTapJoyPurchaseRequest;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.model.PurchaseMethod;
import com.evtetec.istorytime.api.response.ProductResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.database.model.Subscription;
import com.evtetec.istorytime.service.TapJoyService;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.SpannableLinkClicker;
import com.evtetec.istorytime.ui.StoreListingAdapter;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.utils.Settings;
import com.evtetec.istorytime.utils.iab.IabHelper;
import com.evtetec.istorytime.utils.iab.IabResult;
import com.evtetec.istorytime.utils.iab.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StoreActivity extends BigZebraActivity implements ApiListener, EvtetecPurchasingManager.OnPurchaseCompleteListener, EvtetecPurchasingManager.OnQueryPurchasesCompleteListener, IabHelper.OnConsumeFinishedListener {

	private static final String TAG = "EvtetecStoreActivity";
	
	/**
	 * Each public key below names an intent extra read by processIntent. The private field beside
	 * it holds that request until onResume acts on it and resets it, so a request set from
	 * onCreate or onNewIntent runs on the next resume.
	 */
	public final static String REQUEST_PURCHASE_INTENT = "purchaseRequest";
	private String pendingPurchase = null;
	public final static String REQUEST_SUBSCRIPTION_PURCHASE_INTENT = "purchaseSubscriptionRequest";
	private String pendingSubscriptionPurchase = null;
	public static final String CONSUME_PURCHASE_INTENT = "consumeRequest";
	private String consumePurchase = null;
	public static final String RESTORE_PURCHASE_INTENT = "restoreRequest";
	public static final String REQUEST_TAPJOY_PURCHASE_INTENT = "TapjoyPurchaseRequest";
	private String pendingTapjoyPurchase = null;
	public final static String REQUEST_PROMO_PURCHASE_INTENT = "purchaseFromPromoRequest";
	/**
	 * Holds several promo product ids at once, unlike the single-id requests, so one intent can
	 * grant more than one book.
	 */
	private List<String> pendingPromoPurchase = null;
	public static final String SYNC_PURCHASE_INTENT = "syncRequest";
	/**
	 * The restore, sync and login flags are set from boolean extras and set back to false in
	 * onResume after use.
	 */
	boolean restorePurchasesOnResume = false;
	public static final String LOGIN_COMPLETE = "loginComplete";
	boolean loginComplete = false;
	boolean syncPurchasesOnResume = false;
	public static final String BOOK_INFO_INTENT = "bookInfoRequest";
	/**
	 * Book id whose info screen should open. It is served in onResume if the store list is already
	 * loaded, otherwise at the end of onSuccess once the adapter exists.
	 */
	private String bookInfoRequest = null;
	
	/**
	 * Both stay null until onSuccess builds the listing, which is why most callers check list or
	 * adapter for null first.
	 */
	ListView list;
	StoreListingAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.store);
		
		// Zero for both animation resources suppresses the transition animation when the store
		// screen opens.
		overridePendingTransition(0,0);
		
		ImageView storeButton = (ImageView) findViewById(R.id.storeButton);
		ImageView myBooksButton = (ImageView) findViewById(R.id.myBooksButton);
		final ImageView kidsButton = (ImageView) findViewById(R.id.kidsStoreButton);
		
		// Branded builds show a second tab bar and rebind myBooksButton and storeButton to its
		// views. kidsButton always comes from the same id and is null when the layout lacks it.
		if(ZKApplication.isFuhuBranded()) {
			
			findViewById(R.id.evtetec_tab_buttons).setVisibility(View.GONE);
			findViewById(R.id.fuhu_tab_buttons).setVisibility(View.VISIBLE);
			
			myBooksButton = (ImageView) findViewById(R.id.fuhuMyBooksButton);
			storeButton = (ImageView) findViewById(R.id.parentsStoreButton);
			
			// The bar height is screenY scaled by 97/1136, so screenY 1920 gives 163 after the int
			// cast. Each button is then sized from that height with its own width-to-97 ratio.
			int barHeight = (int) (97.0 * screenY / 1136.0);
			UIUtils.scaleImageButtonByHeight(storeButton, barHeight, 150, 97);
			if(kidsButton != null) {
				UIUtils.scaleImageButtonByHeight(kidsButton, barHeight, 132, 97);
			}
			UIUtils.scaleImageButtonByHeight(myBooksButton, barHeight, 132, 97);
			
		} else {
			
			findViewById(R.id.evtetec_tab_buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.fuhu_tab_buttons).setVisibility(View.GONE);
			
		}
		
		// Final so the layout listener below can reach whichever store button is active for this
		// branding.
		final ImageView activeStoreButton = storeButton;
		
		TextView loading = (TextView) findViewById(R.id.storeLoadingText);
		loading.setTypeface(UIUtils.getMainFont());
		
		TextView loadingError = (TextView) findViewById(R.id.storeLoadingErrorText);
		loadingError.setTypeface(UIUtils.getMainFont());
		
		TextView tryAgainButtonText = (TextView) findViewById(R.id.storeLoadingTryAgainText);
		tryAgainButtonText.setTypeface(UIUtils.getMainFont());
		
		TextView privacyText = (TextView) findViewById(R.id.store_privacy);
		privacyText.setLinksClickable(true);
		UIUtils.scaleTextView(privacyText, UIUtils.getViewScaleFactor());
		// LinkMovementMethod makes link spans in this text respond to taps.
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableLinkClicker.setTextViewHTML(privacyText, getString(R.string.library_privacy_link), StoreActivity.this);
		
		Log.v(TAG, "About to load store");
		// Shows the loading overlay unless the store is already loaded for this activity.
		loadStore();
		
		// The header bar
		final ViewTreeObserver vto = activeStoreButton.getViewTreeObserver();
		
		// Returns to the library. FLAG_ACTIVITY_CLEAR_TOP reuses a LibraryActivity already in the
		// back stack and closes the activities above it, instead of stacking a new copy.
		myBooksButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			
				Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(intent);
			}
			
		});
		
		Intent intent = getIntent();
		// Read here and again by processIntent, whose last branch reads the same extra.
		bookInfoRequest = intent.getStringExtra(BOOK_INFO_INTENT);
		Log.v(TAG, "GOT BIR " + bookInfoRequest);
		
		ImageView infoView = (ImageView) findViewById(R.id.infoView);
		UIUtils.scaleViews(infoView);
		infoView.setClickable(true);
		infoView.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View view) {    
		            	
		    	Intent i = new Intent(getApplicationContext(), InfoActivity.class);
				startActivity(i);
		    	
		    }

		});

		shareButton = (ImageButton) findViewById(R.id.topBarShare);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoreActivity.this, SocialActivity.class);
				startActivity(intent);
				
			}
			
		});
		
		signInButton = (ImageButton) findViewById(R.id.topBarSignIn);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoreActivity.this, LoginActivity.class);
				startActivity(intent);
				
			}
			
		});
		
		ImageView lock = (ImageView) findViewById(R.id.lock_icon);
		UIUtils.scaleViews(lock);
		// Runs after layout, when the store button's on-screen rectangle is known, and places the
		// lock icon over that button. It then removes itself, so it acts on the first layout pass
		// only.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {             
			
			@Override             
			public void onGlobalLayout() {                 
				
				Rect r = new Rect();                 
				// getGlobalVisibleRect returns false when the button is not on screen. The lock is
				// then left as it is, but the listener is still removed.
				if (activeStoreButton.getGlobalVisibleRect(r)) {
					ImageView lock = (ImageView) findViewById(R.id.lock_icon);

					// storeLockEnabled defaults to true, so the lock shows unless that preference
					// was stored as false.
					if(Settings.get().getPrefs().getBoolean("storeLockEnabled", true)) {
						int origWidth = 132;
						if(ZKApplication.isFuhuBranded()) {
							origWidth = 150;
						}
						int width = lock.getWidth();
						// The button's width is recovered from its drawn height and its
						// width-to-97 ratio. For a height of 97 this gives 132, or 150 when
						// branded.
						int buttonWidth = (int) (r.height()*origWidth/97.0);
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lock.getLayoutParams();
						// For a lock 75 pixels wide the offset is 42. The left margin is then
						// r.right - buttonWidth - 33 and the bottom margin is r.height() - 42, so
						// the lock starts 33 pixels before the computed button start.
						int offset = width*42/75;
						mlp.setMargins(r.right-buttonWidth-(width-offset),0,0,r.height()-offset);
						lock.setLayoutParams(mlp);
						lock.setVisibility(View.VISIBLE);
					} else {
						lock.setVisibility(View.GONE);
					}
				}                 
				ViewTreeObserver obs = activeStoreButton.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists only from API level 16 (JELLY_BEAN), so
				// older devices need the deprecated name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    obs.removeOnGlobalLayoutListener(this);
				} else {
				    obs.removeGlobalOnLayoutListener(this);
				}
				             
			}         
			
		}); 
		
		// Applied last, so the branded tab mode and any pending request are set before the first
		// onResume.
		processIntent(getIntent());
		
	}
	
	// Instance variables for a dynamic loading message.
    long loadingStart;
    Handler loadingHandler = new Handler();
    int loadingDots = 0;
    
    /**
     * Shows the loading overlay with an animated message and a 6-second timeout, or hides the
     * overlay when checkStoreLoaded reports this activity's store as loaded. The activity passes
     * itself to checkStoreLoaded as the ApiListener, and onSuccess and onFailure below end the
     * loading state.
     */
    private void loadStore() {
    	
    	// If the store hasn't been loaded for this activity, make it loading...
    	if(!Librarian.getLibrarian().checkStoreLoaded(StoreActivity.class.getName(), this)) {
		
    		View overlay = findViewById(R.id.store_loading_overlay);
	        TextView loading = (TextView) findViewById(R.id.storeLoadingText);
	        loading.setVisibility(View.VISIBLE);
	        TextView loadingError = (TextView) findViewById(R.id.storeLoadingErrorText);
	        loadingError.setVisibility(View.GONE);
	        
	        // loadingStart is reset on every call, so a retry from Try Again gets a fresh 6
	        // seconds.
	        loadingStart = System.currentTimeMillis();
	        // Updates the dots at once and then every 750 ms. The first run after more than 6000
	        // ms calls onFailure(null) and does not reschedule itself, which ends the animation.
	        Runnable loadingDotsRunnable = new Runnable() {
	
				@Override
				public void run() {
					
					setLoadingText();
					// If this has been running 6 seconds, take the failed approach instead...
					if(System.currentTimeMillis()-loadingStart > 6000) {

						onFailure(null);
						
					} else {
						loadingHandler.postDelayed(this, 750);
					}
					
				}
				
			};
			
			loadingHandler.post(loadingDotsRunnable);
	        
	        View tryAgainButton = findViewById(R.id.storeLoadingTryAgainButton);
	        // Hidden until onFailure reveals it. Pressing it reruns loadStore, which repeats the
	        // loaded check and restarts the animation.
	        tryAgainButton.setVisibility(View.GONE);
	        tryAgainButton.setClickable(true);
	        tryAgainButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
				
					loadStore();
					
				}
	        	
	        });
	
	        overlay.setVisibility(View.VISIBLE);
    	
    	// ... otherwise hide it.
    	} else {
    	
    		View overlay = findViewById(R.id.store_loading_overlay);
    		overlay.setVisibility(View.GONE);

    	}
    }
    
    /**
     * Appends loadingDots + 1 dots to the loading string, then advances the counter modulo 3.
     * Successive calls therefore show 1, 2, 3, 1, … dots.
     */
    private void setLoadingText() {
    	
    	TextView loading = (TextView) findViewById(R.id.storeLoadingText);
    	int dots = loadingDots + 1;
    	StringBuilder builder = new StringBuilder();
    	builder.append(getString(R.string.store_loading));
    	for(int i=0; i<dots; i++) {
    		builder.append('.');
    	}
        loading.setText(builder.toString());
        loadingDots = (loadingDots + 1) % 3;
    	
    }
	
	// Google Play in-app billing consume item callback.
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
	
		// Reports the consume result in a dialog, and the failure text includes the billing
		// helper's message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(result.isSuccess()) {
			builder.setTitle("Success");
		    builder.setMessage("Smurfette sucessfully eaten!");
		} else {
			builder.setTitle("Error");
		    builder.setMessage("Smurfette could not be eaten: " + result.getMessage());
		}
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialogInterface, int i)
	    	{
	    		dialogInterface.cancel();
	    	}    					
	    });
	    builder.show();
		
	}
	
	
	/**
	 * Handles several granted books at once. skus and receipt are parallel lists, so receipt needs
	 * at least as many entries as skus, and each pair is recorded with the same method. It expects
	 * list to be set already, which happens in onSuccess.
	 */
	public void onMultiplePurchaseComplete(List<String> skus, List<String> receipt, PurchaseMethod method) {

		Log.v(TAG, "multiple purchase flow complete: ");
		
		list.invalidateViews();

		for(int i=0; i<skus.size(); i++) {
			
			Settings.get().recordPurchase(skus.get(i), receipt.get(i), method);
			
		}
		
		// Unlike onPurchaseComplete, this always opens ThankYouPurchaseActivity, whether or not a
		// parent is logged in.
		Intent openThankYouActivity = new Intent(getApplicationContext(), ThankYouPurchaseActivity.class);
		openThankYouActivity.putExtra("isMultiple", true);
		startActivity(openThankYouActivity);
		
	}
	
	@Override
	public void onPurchaseComplete(IabResult result, boolean isSubscription, String sku, String receipt, PurchaseMethod method) {
		
		Log.v(TAG, "purchase flow complete: " + isSubscription);
		
		// Besides the billing manager, onResume calls this directly with a constructed
		// IabResult(0, "") for debug, promo and Tapjoy grants.
		if(result.isSuccess()) {
			
			// Redraws the rows so the bought book's state shows. list must already exist.
			list.invalidateViews();

			Settings.get().recordPurchase(sku, receipt, method);
			
			// Without a logged-in parent, the sign-up thank-you screen opens instead of the plain
			// purchase one. Both receive isSubscription.
			Parent parent = UserManager.getUserManager().getLoggedInParent();
			if(parent == null) {
			
				Intent openThankYouActivity = new Intent(getApplicationContext(), ThankYouSignUpActivity.class);
				openThankYouActivity.putExtra("isSubscription", isSubscription);
				startActivity(openThankYouActivity);
				
			} else {
				
				Intent openThankYouActivity = new Intent(getApplicationContext(), ThankYouPurchaseActivity.class);
				openThankYouActivity.putExtra("isSubscription", isSubscription);
				startActivity(openThankYouActivity);
				
			}
            
		} else {
			
			Log.v(TAG, "Error purchasing item: " + result.getMessage());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.api_error_dialog_title);
	        
	        // A few known messages about purchasing.
	        switch(result.getResponse()) {
	    		// Billing unavailable
	    		case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
	    			builder.setMessage(R.string.purchase_error_billing_unavailable);
	    			break;
	    		// Item unavailable
	    		case 4:
    				// The item-missing messages are format strings filled with the sku, with
    				// separate wording for subscriptions.
    				if(isSubscription) {
    					builder.setMessage(String.format(getString(R.string.purchase_error_item_missing_sub), sku));
    				} else {
    					builder.setMessage(String.format(getString(R.string.purchase_error_item_missing), sku));
    				}
	    			break;
	    		// User canceled
	    		case 1:
	    			builder.setMessage(R.string.purchase_error_user_canceled);
	    			break;
	    		// Item already owned
	    		case 7:
    				if(isSubscription) {
    					builder.setMessage(R.string.purchase_error_item_already_owned_sub);
    				} else {
    					builder.setMessage(R.string.purchase_error_item_already_owned);
    				}
	    			break;
	    		// Unknown error.
	    		default:
	    			builder.setMessage(getString(R.string.purchase_error_message_extra));
	    			break;
	        	
	        }
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialogInterface, int i)
	        	{
	        		dialogInterface.cancel();
	        	}    					
	        });
	        builder.show();
			
			
		}
		
	}
	
	@Override
	public void onQueryPurchasesComplete(IabResult result, List<Product> p, Subscription sub) {
		
		// Result of the restore flow started in onResume. list may still be null if the store has
		// not finished loading, hence the check.
		if(result.isSuccess()) {
			
			if(list != null) list.invalidateViews();

			int restoredBookCount = p.size();
			Log.v(TAG, restoredBookCount + " purchases restored");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.api_purchases_restored_dialog_title);
	        
	        // More than one restored book uses a format string with the count, so 3 gives the
	        // plural text with 3. Exactly one and zero each get a fixed text.
	        if(restoredBookCount > 1) {
	        	builder.setMessage(String.format(getString(R.string.restore_purchases_success), restoredBookCount));
	        } else if(restoredBookCount == 1) {
	        	builder.setMessage(R.string.restore_purchases_success_single);
	        } else {
	        	builder.setMessage(R.string.restore_purchases_none_found);
	        }
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialogInterface, int i)
	        	{
	        		dialogInterface.cancel();
	        	}    					
	        });
	        builder.show();
			
		} else {
			
			Log.v(TAG, "Error restoring purchases: " + result.getMessage());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.api_error_dialog_title);
        	builder.setMessage(R.string.restore_purchases_error_message);
	        
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialogInterface, int i)
	        	{
	        		dialogInterface.cancel();
	        	}    					
	        });
	        builder.show();
			
		}
        
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Android calls onResume after onNewIntent, so requests recorded here are carried out in
		// that resume.
		processIntent(intent);
	}
	
	/**
	 * Receives the download-complete broadcast registered in onResume and redraws the list. When
	 * the success extra is false or missing it shows an alert built from the errorMsg extra, which
	 * defaults to the unknown-error string.
	 */
	public class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			intent.getStringExtra("identifier");

			if(list != null) {
				list.invalidateViews();
			}

			boolean success = intent.getBooleanExtra("success", false);
			if(!success) {
				UIUtils.showSafeAlert(StoreActivity.this, R.string.library_error_downloading_book, intent.getIntExtra("errorMsg", R.string.download_unknown_error), false);
			}
			
		}
		
	}
	
	/**
	 * Registered in onResume and unregistered in onPause. The field is set to null there, so a
	 * later onPause does not unregister twice.
	 */
	DownloadReceiver downloadReceiver = null;

	ImageButton shareButton;
	ImageButton signInButton;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Opening the options menu starts InfoActivity instead. Returning false keeps the menu
		// itself from being shown.
		Intent i = new Intent(getApplicationContext(), InfoActivity.class);
		startActivity(i);		

		return false;
	}
	
	/**
	 * Records at most one request per intent. Extras are tested in a fixed order (purchase,
	 * subscription, promo, Tapjoy, consume, restore, sync, login, book info) and the first one
	 * present wins. Branded builds also set the tab mode here.
	 */
	private void processIntent(Intent intent) {

		// Some very useful logging.
		if(intent.getExtras() != null) {
			for(String intentKey : intent.getExtras().keySet()) {
				Object keyVal = intent.getExtras().get(intentKey);
				String logString = "<null>";
				if(keyVal != null) {
					logString = keyVal.toString();
				}
				Log.v(TAG, "NEW INTENT: " + intentKey + " " + logString);
			}
		}
		
		if(ZKApplication.isFuhuBranded()) {
			 
			ImageView storeButton = (ImageView) findViewById(R.id.parentsStoreButton);
			ImageView kidsButton = (ImageView) findViewById(R.id.kidsStoreButton);
			
			// The parents' store mode applies when the layout has no kids button or
			// NabiParentsStoreActive is true, otherwise the kids' store mode. onSuccess reads the
			// same preference, so a newly built adapter gets the same coin setting.
			if(kidsButton == null || Settings.get().getPrefs().getBoolean("NabiParentsStoreActive", false)) {
				
				if(adapter != null) {
					adapter.setUseNabiCoins(false);
				}
				
				storeButton.setImageResource(R.drawable.parents_store_press);
				
				if(kidsButton != null) {
					kidsButton.setImageResource(R.drawable.kids_store);
					kidsButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
						
							// Each tab stores the target mode and restarts this activity with
							// FLAG_ACTIVITY_CLEAR_TOP. The store is rebuilt, and processIntent
							// then sees the new preference.
							Settings.get().putPrefsBoolean("NabiParentsStoreActive", false);
							Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
				        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        	startActivity(intent);
				        	
						}
						
					});
				}
				
				findViewById(R.id.infoView).setVisibility(View.VISIBLE);
				findViewById(R.id.signInShareButtons).setVisibility(View.VISIBLE);
				
			} else {
				
				if(adapter != null) {
					adapter.setUseNabiCoins(true);
				}
				
				// Entering the kids' store sets storeUnlocked to false every time.
				Settings.get().putPrefsBoolean("storeUnlocked", false);
				
				kidsButton.setImageResource(R.drawable.kids_store_press);
				storeButton.setImageResource(R.drawable.parents_store);
				storeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					
						Settings.get().putPrefsBoolean("NabiParentsStoreActive", true);
						Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
			        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	startActivity(intent);
			        	
					}
					
				});
				
				// The info and sign-in/share buttons are hidden in the kids' store and shown in
				// the parents' store.
				findViewById(R.id.infoView).setVisibility(View.GONE);
				findViewById(R.id.signInShareButtons).setVisibility(View.GONE);
				
			}
			
		}

		// Only the matching field is set. Fields from earlier intents are not cleared, so a
		// request not yet carried out can still run on the next resume.
		String purchaseRequest = intent.getStringExtra(REQUEST_PURCHASE_INTENT);
		if(purchaseRequest != null) {
			
			Log.v(TAG, "onNewIntent called :" + purchaseRequest);
			pendingPurchase = purchaseRequest;
			
		} else {
			
			String subscriptionRequest = intent.getStringExtra(REQUEST_SUBSCRIPTION_PURCHASE_INTENT);
			if(subscriptionRequest != null) {
			
			pendingSubscriptionPurchase = subscriptionRequest;
			
			} else {
				
				ArrayList<String> promoPurchase = intent.getStringArrayListExtra(REQUEST_PROMO_PURCHASE_INTENT);
				if(promoPurchase != null) {
					
					pendingPromoPurchase = promoPurchase;
					
				} else {
					
					String tapjoyPurchaseRequest = intent.getStringExtra(REQUEST_TAPJOY_PURCHASE_INTENT);
					if(tapjoyPurchaseRequest != null) {
						
						pendingTapjoyPurchase = tapjoyPurchaseRequest;
						
					} else {
						
						String consumeRequest = intent.getStringExtra(CONSUME_PURCHASE_INTENT);
						if(consumeRequest != null) {
							
							consumePurchase = consumeRequest;
							
						} else {
						
							boolean doRestore = intent.getBooleanExtra(RESTORE_PURCHASE_INTENT, false);
							if(doRestore) {
								
								restorePurchasesOnResume = true;
								
							} else {
								
								boolean doSync = intent.getBooleanExtra(SYNC_PURCHASE_INTENT, false);
								if(doSync) {
									
									syncPurchasesOnResume = true;
									
								} else {
									
									boolean loginSync = intent.getBooleanExtra(LOGIN_COMPLETE, false);
									if(loginSync) {
										
										loginComplete = true;

									} else {
										// Reached only when no other request is present. It sets
										// bookInfoRequest to null when the extra is absent,
										// dropping an earlier value.
										bookInfoRequest = intent.getStringExtra(BOOK_INFO_INTENT);
										Log.v(TAG, "GOT BIR " + bookInfoRequest);
									}
									
								}
							}
						}
					}
				}
			}
		}
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		Log.v(TAG, "onResume");
		
		TapJoyService.getInstance().refreshPoints();
		
		Parent p = UserManager.getUserManager().getLoggedInParent();
		// Checked on every resume, so the sign-in button disappears after a parent logs in
		// elsewhere.
		if(p != null) {
			signInButton.setVisibility(View.GONE);
		} else {
			signInButton.setVisibility(View.VISIBLE);
		}
		
		if(ZKApplication.isFuhuCostcoBranded()) {
			
			shareButton.setVisibility(View.GONE);
			
		}
		
		// A fresh receiver on each resume, paired with the unregister in onPause.
		downloadReceiver = new DownloadReceiver();
		this.registerReceiver(downloadReceiver, new IntentFilter("com.evtetec.istorytime.downloadComplete"));

		if(list != null) {
			list.invalidateViews();
		}
		
		if(!isLaunchingNewActivity()) {
		
			// Set from a LOGIN_COMPLETE extra. The success alert is shown once, then the flag is
			// reset.
			if(loginComplete) {
				
				UIUtils.showSafeAlert(StoreActivity.this, R.string.alert_success, R.string.login_message, false);
				loginComplete = false;
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(pendingPurchase != null) {
				
				// Branded purchases use a separate flow. Its boolean is true in the kids' store,
				// meaning NabiParentsStoreActive is false.
				if(ZKApplication.isFuhuBranded()) {
					
					EvtetecPurchasingManager.getManager().launchFuhuPurchaseFlow(this, pendingPurchase, !Settings.get().getPrefs().getBoolean("NabiParentsStoreActive", false), StoreActivity.this);
					pendingPurchase = null;
					
				} else {
				
					// Debuggable builds skip billing. The product is granted locally, and a
					// success with a random receipt and DEBUG_BYPASS goes to onPurchaseComplete.
					if(ZKApplication.isDebuggable()) {
		
						Librarian lib = Librarian.getLibrarian();
						Product prod = lib.findStoreProduct(pendingPurchase);
						if(prod != null) {
							lib.completeBookPurchase(prod);
						}
						pendingPurchase = null;
						onPurchaseComplete(new IabResult(0, ""), false, prod.getId(), generateReceipt(), PurchaseMethod.DEBUG_BYPASS);
						
					} else {
						
						EvtetecPurchasingManager.getManager().launchPurchaseFlow(StoreActivity.this, pendingPurchase, StoreActivity.this);
						pendingPurchase = null;
						
					}
					
				}
			}

			// Subscriptions follow the same branded or unbranded split but have no debug bypass.
			if(pendingSubscriptionPurchase != null) {

				if(ZKApplication.isFuhuBranded()) {
					
					EvtetecPurchasingManager.getManager().launchFuhuSubscriptionPurchaseFlow(this, pendingSubscriptionPurchase, !Settings.get().getPrefs().getBoolean("NabiParentsStoreActive", false), StoreActivity.this);

				} else {
					
					EvtetecPurchasingManager.getManager().launchSubscriptionPurchaseFlow(StoreActivity.this, pendingSubscriptionPurchase, StoreActivity.this);
				}
				pendingSubscriptionPurchase = null;
				
				
			}
			

			if(pendingPromoPurchase != null) {
	
				// The ids are copied and the field cleared before granting, so the same request is
				// not granted again on a later resume. Ids not found in the store are skipped.
				List<String> promoIds = new ArrayList<String>(pendingPromoPurchase);
				pendingPromoPurchase = null;
				
				int booksDownloading = 0;
				List<String> foundIds = new ArrayList<String>();
				List<String> receipts = new ArrayList<String>();
				for(String promoId : promoIds) {

					Product promoPurchase = Librarian.getLibrarian().findStoreProduct(promoId);

					if(promoPurchase != null) {
					
						booksDownloading++;
						Librarian.getLibrarian().completeBookPurchase(promoPurchase);
						foundIds.add(promoPurchase.getId());
						receipts.add(generateReceipt());
					
					}
				}
					
					// One found book takes the single thank-you path, with a newly generated
					// receipt. Several go to onMultiplePurchaseComplete with their receipts: ids
					// [a, b, c] with only a and c found give booksDownloading 2 and the multiple
					// path. None found shows an error alert.
					if(booksDownloading == 1) {
						
						onPurchaseComplete(new IabResult(0, ""), false, foundIds.get(0), StoreActivity.generateReceipt(), PurchaseMethod.PROMO_CODE);
						
					} else if(booksDownloading > 1) {
						
						onMultiplePurchaseComplete(foundIds, receipts, PurchaseMethod.PROMO_CODE);
						
					}
	
				if(booksDownloading == 0) {
					
						UIUtils.showSafeAlert(StoreActivity.this, R.string.api_error_dialog_title, R.string.tapjoy_product_not_found, false);
					
				}
				
			}
			
			if(pendingTapjoyPurchase != null) {
				
				Log.d(TAG, "Tapjoy about to buy");
				
				// UI work in this listener is posted with runOnUiThread, so its callbacks need not
				// arrive on the main thread.
				TapJoyService.getInstance().buyBook(pendingTapjoyPurchase, new TapJoyService.TapjoyPurchaseListener() {

					@Override
					public void onTapjoyPurchaseSuccess(final Product p) {
						
						Log.d(TAG, "Tapjoy purchased");
						
						// The server record is sent asynchronously and its outcome is only logged.
						// The book is granted locally straight away either way.
						RecordTapJoyPurchaseRequest tapjoyRecord = new RecordTapJoyPurchaseRequest(StoreActivity.this, p, UserManager.getUserManager().getLoggedInParent());
						tapjoyRecord.executeAsync(new ApiListener() {

							@Override
							public void onSuccess(ServerResponse success) {
								Log.v(TAG, "Tapjoy purchase recorded");
							}

							@Override
							public void onFailure(
									ServerResponse failure) {
								Log.v(TAG, "Tapjoy purchase failed to record: " + p.getId());
							}
							
						});
						
						Librarian.getLibrarian().completeBookPurchase(p);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								onPurchaseComplete(new IabResult(0, ""), false, p.getId(), StoreActivity.generateReceipt(), PurchaseMethod.TAPJOY);
								
							}
							
						});
						
					}

					@Override
					public void onTapjoyPurchaseFailed(final String error) {
						
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								UIUtils.showSafeAlert(StoreActivity.this, R.string.tapjoy_error, error, false);
							}
							
						});
						
					}
					
				});
				
				// Cleared right after the buy starts, not when it finishes, so a later resume does
				// not start a second buy.
				pendingTapjoyPurchase = null;
				
			}

			if(consumePurchase != null) {
				
				// The consume result arrives in onConsumeFinished.
				EvtetecPurchasingManager.getManager().launchConsumeFlow(StoreActivity.this, consumePurchase, this);
				consumePurchase = null;
				
			}
			
			UserManager mgr = UserManager.getUserManager();
			
			if(restorePurchasesOnResume) {
				
				// Restore results arrive in onQueryPurchasesComplete.
				EvtetecPurchasingManager.getManager().launchRestoreFlow(this);
				restorePurchasesOnResume = false;
				
			}
			
			if(syncPurchasesOnResume) {
				
				// Sync is keyed by the logged-in parent's uuid. Without a parent a dialog explains
				// this and nothing is sent.
				final Parent parent = mgr.getLoggedInParent();
				
				syncPurchasesOnResume = false;
				
				if(parent == null) {
				
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.api_error_dialog_title);
					builder.setMessage(R.string.sync_purchase_not_logged_in_message);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialogInterface, int i) {
					        dialogInterface.cancel();
					    }    					
					});
					builder.show();
					
				} else {
					
					EvtetecPurchasingManager.getManager().syncPurchases(this, parent.getUuid(), new ApiListener() {

						@Override
						public void onSuccess(ServerResponse success) {
							
				        	// The success response is cast to ProductResponse, so syncPurchases
				        	// has to deliver that type.
				        	ProductResponse response = (ProductResponse) success;

				            Librarian  lib = Librarian.getLibrarian();
				        	
				        	int restoredBookCount = 0;
				        	
				            for(Product ownedProduct : response.getProducts()) {
				            	
				            	// Products missing a thumbnail, plist or asset URL are skipped and
				            	// not counted.
				            	if(ownedProduct.getStoreThumbnailUrl() != null && ownedProduct.getPlistUrl() != null && ownedProduct.getAssetUrl() != null) {
				            		
					            	ShelfBook ownedBook = Librarian.getLibrarian().findBookOnShelf(ownedProduct.getId());
					            	// A product not on the shelf is added as a non-preview book
					            	// and counted. A full copy already on the shelf is left alone
					            	// and not counted.
					            	if(ownedBook == null) {
					            		
					            		ShelfBook newBook = new ShelfBook(ownedProduct, false);
					            		lib.addNewBook(newBook);
					            		list.invalidateViews();
					            		restoredBookCount++;
					            		
					            	} else {
					            		
					            		// A preview copy is upgraded in place: preview and
					            		// installed set to false and read count reset to 0, then
					            		// saved with updateBook and counted.
					            		if(ownedBook.isPreview()) {
					            			
					            			ownedBook.setPreview(false);
					            			ownedBook.setInstalled(false);
					            			ownedBook.setReadCount(0);
					            			
					            			lib.updateBook(ownedBook);
					            			list.invalidateViews();
					            			restoredBookCount++;
					            			
					            		}
					            		
					            	}
				            		
					            }
				            	
				            }
							
				            Log.v(TAG, restoredBookCount + " purchases synced");
				            
				            AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
				            builder.setTitle(R.string.api_purchases_synced_dialog_title);
				            
				            // Same count-based wording as the restore dialog, so 2 synced books
				            // give the formatted plural message.
				            if(restoredBookCount > 1) {
				            	builder.setMessage(String.format(getString(R.string.sync_purchases_success), restoredBookCount));
				            } else if(restoredBookCount == 1) {
				            	builder.setMessage(R.string.sync_purchases_success_single);
				            } else {
				            	builder.setMessage(R.string.sync_purchases_none_found);
				            }
				            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialogInterface, int i)
				            	{
				            		dialogInterface.cancel();
				            	}    					
				            });
				            builder.show();
				            
							
						}

						@Override
						public void onFailure(ServerResponse failure) {
							Log.v(TAG, "Error syncing purchases: " + failure.getMessage());
							
							AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
					        builder.setTitle(R.string.api_error_dialog_title);
				        	builder.setMessage(R.string.sync_purchases_error_message);
					        
					        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialogInterface, int i)
					        	{
					        		dialogInterface.cancel();
					        	}    					
					        });
					        builder.show();
						}
						
					});
					
				}
				
			}
			
			// The book info screen opens here only if the store list is loaded. Otherwise
			// onSuccess opens it later, and the sign-up or ad branch runs on this resume instead.
			if(bookInfoRequest != null && Librarian.getLibrarian().getBooksInStore() != null) {

				Intent intentInfo = new Intent(this, BookInfoActivity.class);
				intentInfo.putExtra("identifier", bookInfoRequest);
				startActivity(intentInfo);
				bookInfoRequest = null;
				
			} else {
				
				// shouldShowSignUp defaults to true, so a logged-out user gets SignUpActivity on
				// each qualifying resume until that preference is stored as false.
				if(mgr.getLoggedInParent() == null && prefs.getBoolean("shouldShowSignUp", true)) {

				Intent runSignUp = new Intent(getApplicationContext(), SignUpActivity.class);
					startActivity(runSignUp);

				} else {
					
					Settings.get().putPrefsBoolean("shouldShowFullscreenAd", false);
					if(prefs.getBoolean("shouldShowFullscreenAd", true)) {
						
						Log.v(TAG, "About to get TapJoy fullscreen ad...");
						
				        // Either outcome sets shouldShowFullscreenAd to false. A received ad is
				        // shown, and a failed request falls back to the offers screen.
				        TapjoyFullScreenAdNotifier notifier = new TapjoyFullScreenAdNotifier() {

				            //Called when the full screen ad response has been returned
				            public void getFullScreenAdResponse() {
				            	
				    			Log.v(TAG, "About to display TapJoy fullscreen ad...");

				    			Settings.get().putPrefsBoolean("shouldShowFullscreenAd", false);
				    			TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
				            	
				            }

				            //Called when the full screen ad response fails
				            public void getFullScreenAdResponseFailed(int error) {
				            	
				    			Log.v(TAG, "Failed to get TapJoy Fullscreen Ad");
				    			
				    			Settings.get().putPrefsBoolean("shouldShowFullscreenAd", false);
				    			TapjoyConnect.getTapjoyConnectInstance().showOffers();
				            	
				        	}
				        	
				        };

				        TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(notifier);
				        	
					}						

				}
				
			}
		}	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(adapter != null) {
			
			// Releases the adapter's progress listener while the screen is paused.
			adapter.deregisterProgressListener();
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing provider held under this activity's class name.
		EvtetecPurchasingManager.getManager().destroyBillingProvider(StoreActivity.class.getName());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		resetActivityTimer();
		// Billing results go to the purchasing manager first. Only results it does not handle
		// reach the superclass.
		if (!EvtetecPurchasingManager.getManager().handleActivityResult(requestCode, resultCode, data)) {
		    super.onActivityResult(requestCode, resultCode, data);
		}
		else {
		    Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		
	}

	/**
	 * Store catalogue loaded: the dot animation and timeout are stopped and the overlay hidden
	 * before anything else. A null store list then shows an error and builds no adapter.
	 */
	@Override
	public void onSuccess(ServerResponse success) {
		
		List<Product> allBooks = Librarian.getLibrarian().getBooksInStore();
		List<Product> allFeatured = Librarian.getLibrarian().getFeaturedBooksInStore();
		
		// Remove the loading message.
		View loadingOverlay = findViewById(R.id.store_loading_overlay);
		// removeCallbacksAndMessages(null) drops every pending runnable on this handler, so the
		// timeout cannot call onFailure after success.
		loadingHandler.removeCallbacksAndMessages(null);
        loadingOverlay.setVisibility(View.GONE);

		
		if(allBooks == null) {
			UIUtils.showSafeAlert(StoreActivity.this, R.string.api_error_dialog_title, R.string.store_no_books_error, false);
			return;
		}
		
		List<Product> books = new ArrayList<Product>();
		List<Product> featured = new ArrayList<Product>();
		
		for(Product book : allBooks) {
			// Debuggable builds list every product. Otherwise a product stays if it is available
			// in the store or free. The featured list is filtered the same way.
			if(ZKApplication.isDebuggable() || book.isAvailableInStore() || book.isFree()) {
				books.add(book);
			}
		}
		
		for(Product book : allFeatured) {
			if(ZKApplication.isDebuggable() || book.isAvailableInStore() || book.isFree()) {
				featured.add(book);
			}
		}
		
		list = (ListView) findViewById(R.id.storeListView);

		boolean useNabiCoins = false;
		// Coins are used only in branded builds with the kids' store active, matching the mode
		// processIntent sets.
		if(ZKApplication.isFuhuBranded() && !Settings.get().getPrefs().getBoolean("NabiParentsStoreActive", false)) {
		
			useNabiCoins = true;
			
		}
		
		Log.v(TAG, "About to init listing adapter: " + useNabiCoins);
		
		adapter = new StoreListingAdapter(StoreActivity.this, books, featured, list, 105, useNabiCoins);
		list.setAdapter(adapter);

		// Opens a book info request that onResume held back because the store was not yet loaded.
		if(bookInfoRequest != null) {

			Intent intentInfo = new Intent(this, BookInfoActivity.class);
			intentInfo.putExtra("identifier", bookInfoRequest);
			startActivity(intentInfo);
			bookInfoRequest = null;
			
		}
		
	}

	@Override
	public void onFailure(ServerResponse failure) {
		
        // Called with null by the loading timeout as well as on failed loads. It swaps the loading
        // text for the error text and shows Try Again.
        TextView loading = (TextView) findViewById(R.id.storeLoadingText);
        loading.setVisibility(View.GONE);
        TextView loadingErrorText = (TextView) findViewById(R.id.storeLoadingErrorText);
        loadingErrorText.setVisibility(View.VISIBLE);
        
        View tryAgainButton = findViewById(R.id.storeLoadingTryAgainButton);
        tryAgainButton.setVisibility(View.VISIBLE);

        if(failure != null && failure.getMessage() != null && failure.getMessage().length() != 0) {
        	
        	loadingErrorText.setText(getString(R.string.store_loading_failed));
        	
        } else {
        	
        	loadingErrorText.setText(R.string.store_loading_failed);
        	
        }

	}
	
	
	public static void createInternetDownDialog(Activity activity) {

		// Unlike the other alerts in this file, this one passes true as showSafeAlert's last
		// argument.
		UIUtils.showSafeAlert(activity, R.string.alert_internet_required, R.string.alert_internet_required_desc, true);
        
	}

	/**
	 * Seeded from the clock when the class loads and shared by every generated receipt.
	 */
	private static Random receiptRandom = new Random(System.currentTimeMillis());
	private static char[] receiptChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	
	/**
	 * Builds a 16-character string from the 62 letters and digits above, each picked with
	 * nextInt(62). Index 0 gives 'a', 26 gives '0' and 36 gives 'A'. It serves as the receipt for
	 * debug, promo and Tapjoy grants.
	 */
	public static String generateReceipt() {
		
		StringBuilder b = new StringBuilder(16);
		
		for(int i=0; i<16; i++) {
			
			int random = receiptRandom.nextInt(receiptChars.length);
			b.append(receiptChars[random]);
			
		}
		
		return b.toString();
		
	}

}
