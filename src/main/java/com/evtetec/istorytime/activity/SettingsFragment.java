/*
 * Drives the settings screen. It loads one of two preference XML files by branding and adjusts
 * summaries for the store and branding in use. In onResume it refreshes the subscription and
 * sign-in rows to match the current UserManager state and rewires their buttons. Taps on the other
 * rows land in onPreferenceTreeClick, which dispatches on the preference key. Most taps open an
 * activity: a web page, the platform market, an email chooser, or StoreActivity with a request
 * extra. The push-notification toggle stores its value and asks BookDownloadManager for a download
 * run whenever it changes.
 */
package com.evtetec.istorytime.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.ButtonPreference;
import com.evtetec.istorytime.ui.NewsletterDialog;
import com.evtetec.istorytime.utils.Settings;

/**
 * Suppresses lint's check for calls newer than the minimum API level across the whole class.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragment {

    public static final String TAG = "SettingsFragment";
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (ZKApplication.isFuhuCostcoBranded()) {
			// The safe variant lacks some rows, which is why several lookups below are skipped for
			// that branding.
			addPreferencesFromResource(R.xml.preferencessafe);
		}
		else {
			addPreferencesFromResource(R.xml.preferences);
		}

        // Only getPackageInfo can throw NameNotFoundException here, but the branding tweaks share
        // this try, so they are skipped too if it does.
        try {
        	if (!ZKApplication.isFuhuCostcoBranded()) {
	            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	            String version = pInfo.versionName;
	            int versionCode = pInfo.versionCode;
	
	            // The about row's summary reads as the versionName, a slash, then the integer
	            // versionCode.
	            getPreferenceScreen().findPreference("about_me").setSummary(version + " / " + versionCode);
        	}
			if (ZKApplication.isFuhuBranded()) {       		
            	getPreferenceScreen().findPreference("restorePurchases").setSummary(R.string.pref_restore_desc_fuhu);
				if (!ZKApplication.isFuhuCostcoBranded()) {
		    		// Branded builds other than the safe variant drop the store-lock row from the
		    		// account category.
		    		PreferenceCategory ac = (PreferenceCategory) getPreferenceScreen().findPreference("account_settings");
		    		Preference lockPref = ac.findPreference("storeLockEnabled");
		    		ac.removePreference(lockPref);
				}
			}
			else if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
				if (!ZKApplication.isFuhuCostcoBranded()) {
					getPreferenceScreen().findPreference("rate").setSummary(R.string.pref_rate_desc_amazon);				
				}
				getPreferenceScreen().findPreference("restorePurchases").setSummary(R.string.pref_restore_desc_amazon);				
			}
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Three states follow: an active subscription on the tablet branding gets a blank summary
        // and an invisible button; an active one elsewhere gets a cancel button; no subscription
        // gets a learn-more button.
        if (UserManager.getUserManager().hasValidSubscription()) {        
        	if (ZKApplication.isFuhuDreamtab()) {
                getPreferenceScreen().findPreference("subscription").setTitle(R.string.pref_subscription_active_desc);
                getPreferenceScreen().findPreference("subscription").setSummary("");
                ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonImageResource(R.drawable.invisible);        		
        	}
        	else {
            	getPreferenceScreen().findPreference("subscription").setTitle(R.string.pref_subscription_active);
                getPreferenceScreen().findPreference("subscription").setSummary(R.string.pref_subscription_active_desc);
                ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonImageResource(R.drawable.button_small_cancel);
        	}
        }
        else {
           ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonImageResource(R.drawable.button_small_learn_more);
        }

        ((ButtonPreference)getPreferenceScreen().findPreference("subscription")).setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscription state is checked again at click time, not taken from onResume; an
                // active subscription on the tablet branding opens nothing.
                if (UserManager.getUserManager().hasValidSubscription()) {
                	if (!ZKApplication.isFuhuDreamtab()) {
                        Intent i = new Intent(getActivity(), CancelSubscriptionActivity.class);
                        startActivity(i);
                	}
                }
                else {
                    Intent i = new Intent(getActivity(), SubscriptionActivity.class);
                    startActivity(i);                	
                }
            }
        });

        // The sign-in row turns into a sign-out row, with the logged-in email formatted into its
        // summary, whenever a parent is logged in.
        Parent p = UserManager.getUserManager().getLoggedInParent();
        if (p != null) {
        	getPreferenceScreen().findPreference("sign_in").setTitle(R.string.pref_signout);
        	String summary = String.format(getString(R.string.pref_signout_desc), p.getEmail());
            getPreferenceScreen().findPreference("sign_in").setSummary(summary);        	
            ((ButtonPreference)getPreferenceScreen().findPreference("sign_in")).setButtonImageResource(R.drawable.button_small_logout);
        }
        else {
            getPreferenceScreen().findPreference("sign_in").setTitle(R.string.pref_signin);
            getPreferenceScreen().findPreference("sign_in").setSummary(R.string.pref_signin_desc);
            ((ButtonPreference)getPreferenceScreen().findPreference("sign_in")).setButtonImageResource(R.drawable.button_small_signin);        	
        }

        ((ButtonPreference)getPreferenceScreen().findPreference("sign_in")).setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logged-in parent is read again when clicked, so the row acts on the current
                // state even if it changed since the last refresh.
                Parent p = UserManager.getUserManager().getLoggedInParent();
                if (p == null) {
	                Intent in = new Intent(getActivity(), LoginActivity.class);
	                startActivity(in);
                }
                else {
                    // Logout happens at once; the dialog only confirms it, and its OK button then
                    // opens the store.
                    UserManager.getUserManager().logoutParent();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(R.string.logout_title);
                    builder.setMessage(R.string.logout_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // return to store
                            Intent intent = new Intent(getActivity(), StoreActivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.show();          	
                }
            }
        });

        // The website retitle and the push toggle listener are skipped for the safe variant, whose
        // preference file is loaded in onCreate.
        if (!ZKApplication.isFuhuCostcoBranded()) {
	        if ((EvtetecPurchasingManager.getManager().isUsingAmazon() && !ZKApplication.isFuhuBranded())) {
	        	getPreferenceScreen().findPreference("website").setTitle(R.string.pref_website_apps);
	            getPreferenceScreen().findPreference("website").setSummary(R.string.pref_website_apps_desc);        	
	        }
        
	        // This listener runs before the preference stores the new value, so it stores it
	        // first for the download task's push sync to read. Returning true lets the preference save it.
	        getPreferenceScreen().findPreference("pushNotificationsEnabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference pref, Object val) {
	
					// The Boolean cast assumes the toggle hands over a Boolean value; null is
					// passed to requestDownload as the argument.
					Settings.get().putPrefsBoolean("pushNotificationsEnabled", (Boolean) val);
					BookDownloadManager.requestDownload(null);
					return true;
				}
			});
        }
    }

    @Override 
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Every preference that can be clicked needs a key, because the chain below calls equals
        // on it directly.
        final String prefKey = preference.getKey();

        Log.e(TAG, "Pref: " + prefKey + " clicked!");

        // The owner activity is set so the dialog is bound to the activity hosting this fragment.
        if (prefKey.equals("newsletter")) {
        	NewsletterDialog dialog = new NewsletterDialog(getActivity());
        	dialog.setOwnerActivity(this.getActivity());
        	dialog.show();
        }
        else if (prefKey.equals("about_me")) {
            Intent i = new Intent(getActivity(), WebActivity.class);
            // SINGLE_TOP reuses a WebActivity already at the top of the stack instead of stacking
            // a second one.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The about page loads a bundled raw resource, while the other web rows pass a "url"
            // extra.
            i.putExtra("extra_resource_id", R.raw.about_istorytime);
            startActivity(i);
        }
        else if (prefKey.equals("faq")) {
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("url", getActivity().getString(R.string.pref_faq_url));
            startActivity(i);            
        }
        else if (prefKey.equals("subscription")) {
            // handled by the button click listener
        }
        else if (prefKey.equals("rate")) {
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Amazon-store builds that are not branded open a web rating page built from the base
            // URL plus this package name.
            if (EvtetecPurchasingManager.getManager().isUsingAmazon() && !ZKApplication.isFuhuBranded()) {
            	i.putExtra("url", getString(R.string.pref_rate_url_amazon) + getActivity().getPackageName());
            	startActivity(i);
            }
            else {
                // Others try the market app first; if no activity can handle the market URI, the
                // web rating page with the package name appended opens instead.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    i.putExtra("url", getString(R.string.pref_rate_url) + getActivity().getPackageName());
                    startActivity(i);
                }
            }
        }
        else if (prefKey.equals("website")) {
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // The default URL is set first and then replaced with the app-listing URL in the
            // Amazon branch.
            i.putExtra("url", getActivity().getString(R.string.pref_website_url));
            if (EvtetecPurchasingManager.getManager().isUsingAmazon() && !ZKApplication.isFuhuBranded()) {
            	i.putExtra("url", getActivity().getString(R.string.pref_website_apps_url_amazon));
            	startActivity(i);
            }
            else if (!ZKApplication.isFuhuBranded()) {
				// Opens a publisher search in the market app, falling back to the web app listing
				// when no handler exists.
				Uri uri = Uri.parse("market://search?q=pub:evtetec+Inc.");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
				    startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					i.putExtra("url", getActivity().getString(R.string.pref_website_apps_url_google));
		            startActivity(i);
				}
            }
        }
        else if (prefKey.equals("privacy")) {
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("url", getActivity().getString(R.string.pref_privacy_url));
            startActivity(i);
        }
        else if (prefKey.equals("support")) {
            Intent email = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.pref_support_email)});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_support_email_subject));
            // The body is prefilled with text from InfoActivity.getSupportText.
            email.putExtra(Intent.EXTRA_TEXT, InfoActivity.getSupportText());

            try {
                // The chooser is started inside the try so that having no matching app shows the
                // error dialog instead.
                startActivity(Intent.createChooser(email, getString(R.string.share_email_chooser)));
            } catch (ActivityNotFoundException e) {
                // no email clients installed
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.share_error));
                builder.setMessage(getString(R.string.share_no_email_clients_installed));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        }
        else if (prefKey.equals("share")) {
            Intent i = new Intent(getActivity(), SocialActivity.class);
            startActivity(i);
        }
        else if (prefKey.equals("sign_in")) {
            // handled by the button click listener
        }
        else if (prefKey.equals("syncPurchases")) {
            Intent intent = new Intent(getActivity(), StoreActivity.class);
            // The three StoreActivity rows differ only in the extra they set: a sync flag, a
            // restore flag, or a product id string for a consume request.
            intent.putExtra("syncRequest", true);
            startActivity(intent);
        }
        else if (prefKey.equals("restorePurchases")) {
            Intent intent = new Intent(getActivity(), StoreActivity.class);
            intent.putExtra("restoreRequest", true);
            startActivity(intent);
        }
        else if (prefKey.equals("eatSmurfette")) {
            Intent intent = new Intent(getActivity(), StoreActivity.class);
            intent.putExtra("consumeRequest", "com.evtetec.sc.smurfette");
            startActivity(intent);
        }
        else if (prefKey.equals("changePassword")) {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(intent);
        }
        
        // The superclass result is always returned, so its default click handling still runs after
        // the custom action.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    protected boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no active network, giving false; a
        // connection still being set up counts as online.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
