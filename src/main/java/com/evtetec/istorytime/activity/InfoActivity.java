/*
 * Builds the app's settings and info screen and routes each tapped row to a login, subscription,
 * store, web, share or email screen. On API levels below 11 it inflates a preference XML,
 * registers itself as the click listener for each keyed row and adjusts summaries for the branding
 * checks. On newer levels it hands the whole screen to SettingsFragment, and the per-row setup in
 * onCreate and onResume is skipped. onResume redraws the sign-in and subscription rows and their
 * buttons from UserManager state, since those can change while other activities are open, and may
 * send the user to a lock screen. onPause stores the pause time in the default SharedPreferences,
 * and getSupportText assembles a device and app diagnostics block for support emails.
 */
package com.evtetec.istorytime.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.ButtonPreference;
import com.evtetec.istorytime.ui.NewsletterDialog;
import com.evtetec.istorytime.utils.Settings;

import java.io.File;

/**
 * Every keyed row registered in onCreate reports taps to onPreferenceClick below, which picks the
 * action by comparing the preference key.
 */
public class InfoActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	public static int apiLvl = Build.VERSION.SDK_INT;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// API 11 is the dividing line: below it the screen is built here from XML, and at 11 or
		// above only SettingsFragment is shown.
		if(Build.VERSION.SDK_INT < 11)
		{
			// Load the preferences from an XML resource
	        if (ZKApplication.isFuhuCostcoBranded())
	        {
	        	// The isFuhuCostcoBranded layout uses its own XML, and the keys looked up in the
	        	// block further down are only touched outside that branding.
	        	addPreferencesFromResource(R.xml.preferencessafe);
	        }
	        else
	        {
	        	addPreferencesFromResource(R.xml.preferences);
	        }

	        // findPreference returns null for a key missing from the loaded XML, so these five
	        // keys must exist in both XML resources or the chained call throws
	        // NullPointerException.
	        getPreferenceScreen().findPreference("sign_in").setOnPreferenceClickListener(this);
	        getPreferenceScreen().findPreference("syncPurchases").setOnPreferenceClickListener(this);
	        getPreferenceScreen().findPreference("restorePurchases").setOnPreferenceClickListener(this);
			getPreferenceScreen().findPreference("changePassword").setOnPreferenceClickListener(this);
	        getPreferenceScreen().findPreference("subscription").setOnPreferenceClickListener(this);
	        
	        if( !ZKApplication.isFuhuCostcoBranded() )
            {
		        getPreferenceScreen().findPreference("about_me").setOnPreferenceClickListener(this);
		        getPreferenceScreen().findPreference("newsletter").setOnPreferenceClickListener(this);
		        getPreferenceScreen().findPreference("share").setOnPreferenceClickListener(this);
		        getPreferenceScreen().findPreference("faq").setOnPreferenceClickListener(this);
		        getPreferenceScreen().findPreference("rate").setOnPreferenceClickListener(this);
		        getPreferenceScreen().findPreference("website").setOnPreferenceClickListener(this);
		        getPreferenceScreen().findPreference("privacy").setOnPreferenceClickListener(this);
		        getPreferenceScreen().findPreference("support").setOnPreferenceClickListener(this);
		        
		        // With versionName "2.1" and versionCode 34 the about row summary becomes "2.1 /
		        // 34"; if the package lookup fails, the exception is swallowed and the XML summary
		        // stays.
		        try {
			        PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			        String version = pInfo.versionName;
			        int versionCode = pInfo.versionCode;
			
		        	getPreferenceScreen().findPreference("about_me").setSummary(version + " / " + versionCode);
		    
		        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
		        }
            }
	        
	        // isFuhuBranded is tested first, so the isUsingAmazon summaries below apply only when
	        // that branding is off.
	        if (ZKApplication.isFuhuBranded())
	        {
	        	getPreferenceScreen().findPreference("restorePurchases").setSummary(R.string.pref_restore_desc_fuhu);
	        	
	        	if (!ZKApplication.isFuhuCostcoBranded())
	        	{
		        	// The cast assumes account_settings is a PreferenceCategory, and
		        	// storeLockEnabled must be a direct child of it for removePreference to find
		        	// it.
		        	PreferenceCategory category = (PreferenceCategory)getPreferenceScreen().findPreference("account_settings");
	            	category.removePreference(category.findPreference("storeLockEnabled"));
	        	}
	        }
	        else if (EvtetecPurchasingManager.getManager().isUsingAmazon())
	        {
	        	getPreferenceScreen().findPreference("restorePurchases").setSummary(R.string.pref_restore_desc_amazon);
	        	getPreferenceScreen().findPreference("rate").setSummary(R.string.pref_rate_desc_amazon);
	        }
	        
		}
		else
		{
			// Replacing android.R.id.content makes the fragment fill the activity, so none of the
			// row wiring above runs on these devices.
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
    }

	@Override
	protected void onStart() {
		// The analytics session opened after super.onStart is closed by onEndSession in onStop, so
		// each visible period of the screen is one session.
		super.onStart();

		// start Flurry Agent
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// stop Flurry Agent
		FlurryAgent.onEndSession(this);
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
		// Rows are refreshed on every resume because LoginActivity, SubscriptionActivity and
		// CancelSubscriptionActivity, all launched from here, can change the sign-in and
		// subscription state.
		if(Build.VERSION.SDK_INT < 11)
		{
	        // Three cases: an active subscription with isFuhuDreamtab hides the button and empties
	        // the summary; any other active subscription shows a cancel button; no subscription
	        // shows a learn-more button and keeps the XML title and summary.
	        if (UserManager.getUserManager().hasValidSubscription())
	        {
	        	if (ZKApplication.isFuhuDreamtab())
	        	{
		        	getPreferenceScreen().findPreference("subscription").setTitle(R.string.pref_subscription_active_desc);
		        	getPreferenceScreen().findPreference("subscription").setSummary("");
		        	
		            ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonImageResource(R.drawable.invisible);
	        	}
	        	else
	        	{
		        	getPreferenceScreen().findPreference("subscription").setTitle(R.string.pref_subscription_active);
		            getPreferenceScreen().findPreference("subscription").setSummary(R.string.pref_subscription_active_desc);
		            
		            ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonImageResource(R.drawable.button_small_cancel);
	        	}
	        }
	        else
	        {
		            ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonImageResource(R.drawable.button_small_learn_more);
	        }
	        
	        ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                // Subscription state is read again at tap time rather than taken from when the
	                // row was drawn; an active subscription with isFuhuDreamtab makes the tap do
	                // nothing.
	                if (UserManager.getUserManager().hasValidSubscription())
	                {
	                	// Dreamtab users cannot cancel a subscription from here
	            		if (!ZKApplication.isFuhuDreamtab())
	            		{
		            		Intent i = new Intent(InfoActivity.this, CancelSubscriptionActivity.class);
		            		startActivity(i);
	            		}
	                }
	                else
	                {
	                	Intent i = new Intent(InfoActivity.this, SubscriptionActivity.class);
	                	startActivity(i);
	                }
	            }
	        });
	        
	        // No logged-in parent keeps the XML title and shows a sign-in button; otherwise the
	        // row becomes sign-out with the parent's email in its summary.
	        Parent p = UserManager.getUserManager().getLoggedInParent();
	        if (p != null)
	        {
	        	getPreferenceScreen().findPreference("sign_in").setTitle(R.string.pref_signout);
	        	
	        	// pref_signout_desc serves as the format string, so it must contain one
	        	// placeholder that takes the email.
	        	String summary = String.format(getString(R.string.pref_signout_desc),p.getEmail());
	        	getPreferenceScreen().findPreference("sign_in").setSummary(summary);
	        	
				((ButtonPreference)getPreferenceScreen().findPreference("sign_in")).setButtonImageResource(R.drawable.button_small_logout);
	        } else {
	        	((ButtonPreference)getPreferenceScreen().findPreference("sign_in")).setButtonImageResource(R.drawable.button_small_signin);
	        }
	        ((ButtonPreference)getPreferenceScreen().findPreference("sign_in")).setButtonClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	// Login state is checked at tap time, because the row may have been drawn
	            	// before a login or logout elsewhere.
	            	Parent p = UserManager.getUserManager().getLoggedInParent();
	                if (p == null)
	                {
	                	// if no one is logged in, take them to the login activity
	                	Intent intent = new Intent(InfoActivity.this, LoginActivity.class);
						startActivity(intent);
	                }
	                else
	                {
	                	// if someone is logged in, logout
	                	UserManager.getUserManager().logoutParent();
	                	
	                	// The logout has already run when this dialog appears; OK closes it and
	                	// opens StoreActivity, while dismissing it any other way leaves the user
	                	// here, signed out.
	                	AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
						builder.setTitle(R.string.logout_title);
						builder.setMessage(R.string.logout_message);
						
		                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		                {
			                public void onClick(DialogInterface dialogInterface, int i)
			                {
			                	dialogInterface.cancel();
			            		Intent intent = new Intent(InfoActivity.this, StoreActivity.class);
			                	startActivity(intent);
			                }
		                });
		                
		                builder.show();
	                	
	                }
	            }
	        });
	        
	        // Check to see if we need to lock this screen
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        // An unset storeLockEnabled counts as enabled and an unset storeUnlocked as locked, so
	        // on a fresh install every resume opens StoreLockActivity until the unlock flag is
	        // written.
	        if (prefs.getBoolean("storeLockEnabled", true))
	        {
				if (!prefs.getBoolean("storeUnlocked", false))
				{
					Intent openLockActivity = new Intent(getApplicationContext(), StoreLockActivity.class);
					startActivity(openLockActivity);
				}
	        }
	        
	        if(!ZKApplication.isFuhuCostcoBranded())
	        {	        
		        // This condition matches the one onPreferenceClick uses for the website row, so
		        // the retitled row and the page it opens agree.
		        if (EvtetecPurchasingManager.getManager().isUsingAmazon() && !ZKApplication.isFuhuBranded())
		        {
		        	getPreferenceScreen().findPreference("website").setTitle(R.string.pref_website_apps);
		        	getPreferenceScreen().findPreference("website").setSummary(R.string.pref_website_apps_desc);
		        }
		        
		        // Returning true lets the toggled value be saved, and each toggle also calls
		        // BookDownloadManager.requestDownload with a null argument.
		        getPreferenceScreen().findPreference("pushNotificationsEnabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
	        {
	        	@Override
	        	public boolean onPreferenceChange(Preference preference, Object newValue)
	        	{
	        		Settings.get().getPrefs().getBoolean("pushNotificationsEnabled", false);
					BookDownloadManager.requestDownload(null);
	        		
	        		return true;
	        	}
	        });
	        }
		} // < Version 11
    }
    
    @Override
    protected void onPause() {
		// The pause time is written on each pause, including when this screen opens another
		// activity.
		super.onPause();
		
		// reset the activity pause timer
		this.resetActivityTimer();
	}
	
	/**
	 * Stores System.currentTimeMillis under lastActivityPause; commit writes synchronously, so the
	 * value is on disk before onPause returns.
	 */
	protected void resetActivityTimer() {
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        
		// Set our last activity paused time to be right now
        prefsEditor.putLong("lastActivityPause", System.currentTimeMillis());
		
		// persist the pause time
        prefsEditor.commit();
	}

	/**
	 * Returns true for every key, including keys not matched below, so each tap counts as handled.
	 */
	@Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (preference.getKey().equals("newsletter"))
        {
            NewsletterDialog dialog = new NewsletterDialog(this);
            // setOwnerActivity ties the dialog to this activity so it can reach its owner through
            // getOwnerActivity.
            dialog.setOwnerActivity(this);
            dialog.show();
        }
        else if (preference.getKey().equals("about_me"))
        {
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            // FLAG_ACTIVITY_SINGLE_TOP reuses a WebActivity already on top of the stack instead of
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The about page is passed as a raw resource id, while the other web rows pass a "url"
            // extra.
            intent.putExtra("extra_resource_id", R.raw.about_istorytime);
            startActivity(intent);
        }
        else if (preference.getKey().equals("share"))
        {
            Intent intent = new Intent(this, SocialActivity.class);
            startActivity(intent);
        }
        else if (preference.getKey().equals("subscription"))
        {
            // A row tap goes to the cancel screen when a subscription is active and to the
            // subscription screen otherwise.
            if (UserManager.getUserManager().hasValidSubscription())
            {
            	Intent i = new Intent(getApplicationContext(), CancelSubscriptionActivity.class);
                startActivity(i);
            }
            else
            {
                Intent i = new Intent(getApplicationContext(), SubscriptionActivity.class);
                startActivity(i);
            }
        }
        else if (preference.getKey().equals("faq"))
        {
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("url", getString(R.string.pref_faq_url));
            startActivity(intent);
        }
        else if (preference.getKey().equals("rate"))
        {
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // When isUsingAmazon is set and isFuhuBranded is not, the rating page is
            // pref_rate_url_amazon with this app's package name appended, shown in WebActivity.
            if (EvtetecPurchasingManager.getManager().isUsingAmazon() && !ZKApplication.isFuhuBranded()) 
            {
                intent.putExtra("url", getString(R.string.pref_rate_url_amazon) + getPackageName());
                startActivity(intent);
            }
            else
            {
                // A market URI needs an installed store app to handle it; if none exists,
                // startActivity throws ActivityNotFoundException and the catch opens pref_rate_url
                // plus the package name in WebActivity.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e)
                {
                    Intent intent2 = new Intent(getApplicationContext(), WebActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.putExtra("url", getString(R.string.pref_rate_url)+getPackageName());
                    startActivity(intent2);
                }
            }
        }
        else if (preference.getKey().equals("website"))
        {
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            intent.putExtra("url", getString(R.string.pref_website_url));
            // The default url set just above is replaced by the apps page when this condition
            // holds.
            if (EvtetecPurchasingManager.getManager().isUsingAmazon() && !ZKApplication.isFuhuBranded()) 
            {
            	intent.putExtra("url", getString(R.string.pref_website_apps_url_amazon));
                startActivity(intent);
            }
            else if (!ZKApplication.isFuhuBranded())
            {	
            	// Outside both branding conditions, the store app is asked for a publisher search,
            	// falling back to pref_website_apps_url_google when no app handles market URIs.
            	Uri uri = Uri.parse("market://search?q=pub:evtetec+Inc.");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e)
                {
                    Intent intent2 = new Intent(getApplicationContext(), WebActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.putExtra("url", getString(R.string.pref_website_apps_url_google));
                    startActivity(intent2);
                }
            }
        }
        else if (preference.getKey().equals("support"))
        {
            // The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL must be a
            // String array even for a single recipient.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.pref_support_email) });
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_support_email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getSupportText());
            try
            {
			    // If no app can take the send intent, ActivityNotFoundException is caught and an
			    // OK-only error dialog explains that no email client is installed.
			    startActivity(Intent.createChooser(intent, getString(R.string.share_email_chooser)));
            }
            catch (ActivityNotFoundException e)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.share_error));
                builder.setMessage(getString(R.string.share_no_email_clients_installed));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        }
        else if (preference.getKey().equals("privacy"))
        {
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("url", getString(R.string.pref_privacy_url));
            startActivity(intent);
        }
        else if (preference.getKey().equals("sign_in"))
        {
        	// Same behaviour as the sign-in button listener set in onResume: log in when signed
        	// out, otherwise log out and offer StoreActivity.
        	Parent p = UserManager.getUserManager().getLoggedInParent();
            if (p == null)
            {
            	// if no one is logged in, take them to the login activity
            	Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
            }
            else
            {
            	// if someone is logged in, logout
            	UserManager.getUserManager().logoutParent();
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.logout_title);
				builder.setMessage(R.string.logout_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
	                public void onClick(DialogInterface dialogInterface, int i)
	                {
	                	dialogInterface.cancel();
	            		Intent intent = new Intent(InfoActivity.this, StoreActivity.class);
	                	startActivity(intent);
	                }
                });
                builder.show();
            }
        }
        else if (preference.getKey().equals("syncPurchases"))
        {
            // StoreActivity receives a boolean syncRequest extra; the restore row below sends
            // restoreRequest the same way.
            Intent intent = new Intent(this, StoreActivity.class);
            intent.putExtra("syncRequest", true);
            startActivity(intent);
        }
        else if (preference.getKey().equals("restorePurchases"))
        {
        	Intent intent = new Intent(this, StoreActivity.class);
            intent.putExtra("restoreRequest", true);
            startActivity(intent);
        }
        else if (preference.getKey().equals("eatSmurfette"))
        {
        	// Unlike the boolean flags above, consumeRequest carries a product id string for
        	// StoreActivity.
        	Intent intent = new Intent(this, StoreActivity.class);
            intent.putExtra("consumeRequest", "com.evtetec.sc.smurfette");
            startActivity(intent);
        }
		else if (preference.getKey().equals("changePassword"))
		{
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			startActivity(intent);
		}
        return true;
    }
	
	/**
	 * Returns false when there is no active network, where getActiveNetworkInfo gives null, and
	 * true while that network is connected or still connecting.
	 */
	protected boolean isOnline() {
		ConnectivityManager cm = 
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * 1024 × 1024 = 1,048,576 bytes; the integer divisions below drop any remainder, so 1,572,864
	 * bytes shows as 1 MB.
	 */
	private static final long BYTES_PER_MB = 1024 * 1024;
	
	/**
	 * Static so it can be called without this activity; the app context comes from Settings
	 * instead. The six leading newlines leave empty lines above the "--" separator in the email
	 * body, e.g. "Android: 4.4", "Device: maker model", "App Version: 2.1 / 34", then disk lines.
	 */
	public static String getSupportText() {
		StringBuilder builder = new StringBuilder(128);
		builder.append("\n\n\n\n\n\n--\n");
		builder.append("Android: "); builder.append(Build.VERSION.RELEASE);
		builder.append("\nDevice: "); builder.append(Build.MANUFACTURER); builder.append(" "); builder.append(Build.MODEL);
		builder.append("\nApp Version: ");
		
		try {
			Context c = Settings.get().getApplicationContext();
		    PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		    String version = pInfo.versionName;
		    int versionCode = pInfo.versionCode;
		    builder.append(version + " / " + versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// On a failed package lookup, the "App Version: " label is left with no value and the
			// disk lines follow it.
			e.printStackTrace();
		}
		
		// Disk figures describe the data partition returned by Environment.getDataDirectory, not
		// external storage.
		File path = Environment.getDataDirectory();
		StatFs hdStat = new StatFs(path.getPath());
		// getTotalBytes and getAvailableBytes exist from API 18, so only those devices report
		// total space as well as free space.
		if (Build.VERSION.SDK_INT >= 18) {
			final long hdMBTotal = hdStat.getTotalBytes()/BYTES_PER_MB;
			builder.append("\nTotal Disk Space: "); builder.append(Long.toString(hdMBTotal)+" MB");
			final long hdMBAvailable = hdStat.getAvailableBytes()/BYTES_PER_MB;
			builder.append("\nFree Disk Space: "); builder.append(Long.toString(hdMBAvailable)+" MB");
		} else {
			// The cast to long comes before the multiply, so 2,000,000 blocks × 4096 bytes =
			// 8,192,000,000 does not overflow int, and dividing gives 7812 MB.
			final long hdMBAvailable = (long)hdStat.getAvailableBlocks()*hdStat.getBlockSize()/BYTES_PER_MB;
			builder.append("\nFree Disk Space: "); builder.append(Long.toString(hdMBAvailable)+" MB");
		}
		return builder.toString();
	}
}
