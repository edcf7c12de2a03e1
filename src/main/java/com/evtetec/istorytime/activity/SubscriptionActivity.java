/*
 * Shows up to three subscription offers, each a tappable frame with a duration, a price and an
 * optional sale banner. onCreate binds and rescales the views, then either shows a priced page
 * already held by Librarian or fetches the page, saves it, asks EvtetecPurchasingManager for store
 * prices of its identifiers and shows the page read back from Librarian. setupPageData fills the
 * frames from the first three items, hides unavailable ones, rebalances the spacer weights through
 * adjustSpacers and swaps each frame's listener from the not-ready alert to buttonListener.
 * buttonListener sends a user without a logged-in parent to sign-up, and otherwise opens
 * StoreActivity with the tapped item's identifier.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.SubscriptionsPageRequest;
import com.evtetec.istorytime.api.model.SubscriptionItem;
import com.evtetec.istorytime.api.model.SubscriptionPage;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.api.response.SubscriptionPageResponse;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.utils.Settings;
import com.evtetec.istorytime.utils.iab.IabResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionActivity extends BigZebraActivity {

	TextView topText, middleText, bottomText;
	RelativeLayout topButton, middleButton, bottomButton;
	TextView topButtonText, middleButtonText, bottomButtonText;
	
	//These are the text fields to decorate the PEEL images
	TextView topSaleTop, topSaleBottom;
	TextView middleSaleTop, middleSaleBottom;
	TextView bottomSaleTop, bottomSaleBottom;
	
	//These are the image views referencing the "peeling" part
	ImageView salePeelTop, salePeelMiddle, salePeelBottom;
	
	/**
	 * Screen height divided by 1280 px; every scaled text size is multiplied by it.
	 */
	float scaleFactor;
	
	Map<String,SubscriptionItem> subscriptionsForIdentifier = new HashMap<String, SubscriptionItem>();
	
	/**
	 * Attached to all three frames until setupPageData gets through all three items, so an early
	 * tap shows an alert instead of starting a purchase.
	 */
	View.OnClickListener initialListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			UIUtils.showSafeAlert(SubscriptionActivity.this, R.string.api_error_dialog_title, R.string.subscriptions_not_initialized, false);
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription);
		
		topText = (TextView) findViewById(R.id.textViewTop);
		middleText = (TextView) findViewById(R.id.textViewMiddle);
		bottomText = (TextView) findViewById(R.id.textViewBottom);
		
		topButtonText = (TextView)findViewById(R.id.topButtonText);
		middleButtonText = (TextView)findViewById(R.id.middleButtonText);
		bottomButtonText = (TextView)findViewById(R.id.bottomButtonText);
		
		topButton = (RelativeLayout) findViewById(R.id.top_button_frame);
		middleButton = (RelativeLayout) findViewById(R.id.middle_button_frame);
		bottomButton = (RelativeLayout) findViewById(R.id.bottom_button_frame);
		
		salePeelTop = (ImageView) topButton.findViewById(R.id.sale_peel);
		topSaleTop = (TextView) topButton.findViewById(R.id.topSale);
		topSaleBottom = (TextView) topButton.findViewById(R.id.bottomSale);
		
		salePeelMiddle = (ImageView) middleButton.findViewById(R.id.sale_peel);
		middleSaleTop = (TextView) middleButton.findViewById(R.id.topSale);
		middleSaleBottom = (TextView) middleButton.findViewById(R.id.bottomSale);
		
		salePeelBottom = (ImageView) bottomButton.findViewById(R.id.sale_peel);
		bottomSaleTop = (TextView) bottomButton.findViewById(R.id.topSale);
		bottomSaleBottom = (TextView) bottomButton.findViewById(R.id.bottomSale);

		
		Point screenSize = UIUtils.getScreenSize (this);
		float targetHeight = screenSize.y; 
		// For example an 800 px tall screen gives 0.625, so a 32 px text becomes 20 px.
		scaleFactor =  targetHeight / 1280f;

		// Each call also empties the text and sets the main font, so nothing shows until
		// setupPageData fills it.
		scaleText(topText);
		scaleText(middleText);
		scaleText(bottomText);
		scaleText(topButtonText);
		scaleText(middleButtonText);
		scaleText(bottomButtonText);
		
		scaleText(topSaleTop);
		scaleText(topSaleBottom);
		scaleText(middleSaleTop);
		scaleText(middleSaleBottom);
		scaleText(bottomSaleTop);
		scaleText(bottomSaleBottom);
		
		topButton.setOnClickListener(initialListener);
		middleButton.setOnClickListener(initialListener	);
		bottomButton.setOnClickListener(initialListener	);
		
		
		// A cached page that the store has priced skips the network and is shown as is. One read
		// back from the saved cache has no prices, so it is fetched and priced again.
		SubscriptionPage page = Librarian.getLibrarian().getSubscriptionPage();
		
		if (page != null && !page.getSubscriptions().isEmpty() && page.getSubscriptions().get(0).getLocalizedPrice() != null)
		{
			setupPageData(page);
		}
		else
		{
			SubscriptionsPageRequest subPageRequest = new SubscriptionsPageRequest( SubscriptionActivity.this );
			subPageRequest.executeAsync( new ApiListener() {

				@Override
				public void onSuccess(ServerResponse success) {
					SubscriptionPageResponse pageResponse = (SubscriptionPageResponse)success;
					SubscriptionPage page = pageResponse.getPage();
					// Stored before prices are requested; the price callback reads the page back
					// from Librarian rather than using this local.
					Librarian.getLibrarian().saveSubscriptionPage(page);
					
					List<String> subSkus = new ArrayList<String>();
					for (SubscriptionItem items : page.getSubscriptions())
					{
						subSkus.add (items.getIdentifier());
					}
					// An empty list goes first and the subscription identifiers second.
					EvtetecPurchasingManager.getManager().requestStorePrices( new ArrayList<String>(), subSkus, new EvtetecPurchasingManager.OnStorePricesLoadedListener() {
						
						@Override
						public void onPricesLoaded(IabResult result) {
							// Runs whatever the IabResult says and shows the page Librarian holds
							// at that moment.
							setupPageData(Librarian.getLibrarian().getSubscriptionPage());
						}
					});
				}

				@Override
				public void onFailure(ServerResponse failure) {
					// The server's failure message is shown; the frames keep the not-ready
					// listener.
					UIUtils.showSafeAlert(SubscriptionActivity.this, R.string.api_error_dialog_title, failure.getMessage(), true);
				}
			});
		}
	}
	
	private void scaleText(TextView text)
	{
		// Multiplies the current pixel size, so a second call on the same view would scale it
		// again.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scaleFactor);
		text.setTypeface(UIUtils.getMainFont());
		text.setText("");
	}
	
	public void setupPageData (SubscriptionPage page)
	{
		// Set before the try, so these texts show even when the item list is too short.
		topText.setText (page.getTopText());
		middleText.setText (page.getMiddleText());
		bottomText.setText (page.getBottomText());
		
		//Now for the buttons
		List<SubscriptionItem>subscriptions = page.getSubscriptions();
		try
		{
			// Fewer than three items throws here and skips everything below; items past the third
			// are ignored.
			SubscriptionItem topItem = subscriptions.get(0);
			SubscriptionItem middleItem = subscriptions.get(1);
			SubscriptionItem bottomItem = subscriptions.get(2);
			
			Log.d ("EvtetecActivity", "TOP ITEM: "+topItem.getTopText()+" "+topItem.isAvailableInStore());
			Log.d ("EvtetecActivity", "MIDDLE ITEM: "+middleItem.getTopText()+" "+middleItem.isAvailableInStore());
			Log.d ("EvtetecActivity", "BOTTOM ITEM: "+bottomItem.getTopText()+" "+bottomItem.isAvailableInStore());
			
			// Coin prices are used only when ZKApplication's branding check passes and the stored
			// flag read here is false; otherwise the localized store price is shown.
			boolean useNabiCoins = false;
			if (ZKApplication.isFuhuBranded())
			{
				SharedPreferences sharedPrefs = Settings.get().getPrefs();			
				useNabiCoins = !sharedPrefs.getBoolean("NabiParentsStoreActive", false);				
			}
			
			// Weights are set from the same three availability flags that decide below which
			// frames are hidden.
			adjustSpacers (topItem.isAvailableInStore(), middleItem.isAvailableInStore(), bottomItem.isAvailableInStore());
			
			if (topItem.isAvailableInStore())
			{	
				String price;
				if (useNabiCoins)
				{
				 	price = topItem.getLocalizedFuhuCoinPrice();
				}
				else
				{
					price = topItem.getLocalizedPrice();
				}
				
				topButtonText.setText (topItem.getDurationText() + " " + price);
				if (topItem.isOnSale())
				{
					topSaleTop.setText(topItem.getTopText());
					topSaleBottom.setText(topItem.getBottomText());
					salePeelTop.setVisibility(View.VISIBLE);
				}
				else
				{
					salePeelTop.setVisibility(View.GONE);
				}
				
				topButton.setVisibility (View.VISIBLE);
				// The tag carries the item identifier that buttonListener passes on to
				// StoreActivity.
				topButton.setTag (topItem.getIdentifier());
			}
			else
			{
				topButton.setVisibility (View.GONE);
			}
			
			if (middleItem.isAvailableInStore())
			{
				middleButton.setVisibility (View.VISIBLE);
				String price;
				if (useNabiCoins)
				{
				 	price = middleItem.getLocalizedFuhuCoinPrice();
				}
				else
				{
					price = middleItem.getLocalizedPrice();
				}
				
				middleButtonText.setText (middleItem.getDurationText() + " " + price);
				if (middleItem.isOnSale())
				{
					middleSaleTop.setText(middleItem.getTopText());
					middleSaleBottom.setText(middleItem.getBottomText());
					salePeelMiddle.setVisibility(View.VISIBLE);
				}
				else
				{
					salePeelMiddle.setVisibility(View.GONE);
				}
				middleButton.setTag (middleItem.getIdentifier());
			}
			else
			{
				middleButton.setVisibility (View.GONE);
			}
			
			if (bottomItem.isAvailableInStore())
			{
				String price;
				if (useNabiCoins)
				{
				 	price = bottomItem.getLocalizedFuhuCoinPrice();
				}
				else
				{
					price = bottomItem.getLocalizedPrice();
				}
				
				bottomButtonText.setText (bottomItem.getDurationText() + " " + price);
				if (bottomItem.isOnSale())
				{
					bottomSaleTop.setText(bottomItem.getTopText());
					bottomSaleBottom.setText(bottomItem.getBottomText());
					salePeelBottom.setVisibility(View.VISIBLE);
				}
				else
				{
					salePeelBottom.setVisibility(View.GONE);
				}
				bottomButton.setTag (bottomItem.getIdentifier());
			}
			else
			{
				bottomButton.setVisibility (View.GONE);
			}
			
			//Listeners
			topButton.setOnClickListener(buttonListener);
			middleButton.setOnClickListener(buttonListener);
			bottomButton.setOnClickListener(buttonListener);
			
		}
		catch (Exception ex)
		{
			//The item list was not formatted properly; the buttons keep their initial listener.
		}
	}
	
	private void adjustSpacers (boolean topEnabled, boolean middleEnabled, boolean bottomEnabled)
	{
		// Each hidden frame frees 120 points of weight and removes one of the four spacers; the
		// freed points are shared among the remaining spacers using integer division.
		int pointsToDistribute = 0;
		int spacers = 4;
		if (!topEnabled)
		{
			pointsToDistribute += 120;
			spacers--;
		}
		if (!middleEnabled)
		{
			pointsToDistribute += 120;
			spacers--;
		}
		if (!bottomEnabled)
		{
			pointsToDistribute += 120;
			spacers--;
		}
		// With two or three spacers left, an extra 26 or 13 points are shared as well.
		if (spacers == 2)
		{
			pointsToDistribute += 26;
		}
		if (spacers == 3)
		{
			pointsToDistribute += 13;
		}
		
		TextView errorView = (TextView)findViewById (R.id.no_subscriptions);
		ImageView errorDivider = (ImageView)findViewById (R.id.errorDivider);
		View spacer1 = findViewById (R.id.spacer1);
		View spacer2 = findViewById (R.id.spacer2);
		View spacer3 = findViewById (R.id.spacer3);
		View spacer4 = findViewById (R.id.spacer4);
		
		// One spacer left means all three offers are hidden, so the empty-state message and
		// divider replace the spacing.
		if (spacers == 1)
		{
			errorView.setTypeface(UIUtils.getMainFont());
			errorView.setVisibility(View.VISIBLE);
			errorDivider.setVisibility(View.VISIBLE);
			setViewWeight (spacer1, 0);
			setViewWeight (spacer2, 0);
			setViewWeight (spacer3, 0);
			setViewWeight (spacer4, 0); 
		}
		else
		{
			errorView.setVisibility(View.GONE);
			errorDivider.setVisibility(View.GONE);
			// spacer1 takes the remainder of the shares plus 10. With only the middle frame
			// hidden: points 120+13 = 133, share 133/3 = 44, spacer1 = 133+10-2*44 = 55, spacer2 =
			// 44+13 = 57, spacer3 = 0, spacer4 = 44. With all three shown: spacer1 = 10, spacer2 =
			// spacer3 = 13, spacer4 = 0.
			setViewWeight (spacer1, pointsToDistribute + 10 - ((spacers - 1) * (pointsToDistribute / spacers)));
			if (topEnabled && spacers > 2)
			{
				setViewWeight (spacer2, (pointsToDistribute / spacers) + 13);
			}
			else
			{
				setViewWeight (spacer2, 0);
			}
			if (middleEnabled && bottomEnabled)
			{
				setViewWeight (spacer3, (pointsToDistribute / spacers) + 13);
			}
			else
			{
				setViewWeight (spacer3, 0);
			}
			setViewWeight (spacer4, pointsToDistribute / spacers); 
		}
	}
	
	private void setViewWeight (View view, int weight)
	{
		// The view must sit in a LinearLayout or this cast throws; setting the params back makes
		// the new weight take effect.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		params.weight = weight;
		view.setLayoutParams(params);
	}
	
	View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View buttonView) {
			
				// Without a logged-in parent the user goes to sign-up and no purchase starts.
				if (UserManager.getUserManager().getLoggedInParent() == null)
				{
					//Send to sign up activity
					if (UserManager.getUserManager().getLoggedInParent() == null)
					{
						Intent forceSignUp = new Intent (SubscriptionActivity.this, ForceSignUpActivity.class);
						startActivity (forceSignUp);
					}
				}
				else
				{
					//User is logged in, send him to the content store
					Intent i = new Intent(SubscriptionActivity.this, StoreActivity.class);
					// The tag set in setupPageData names the subscription that StoreActivity is
					// asked to purchase.
					i.putExtra("purchaseSubscriptionRequest", (String)buttonView.getTag());
					startActivity(i);
				}
		}
	};

}
