/*
 * Shows a share screen that sends promotional text by email, SMS, Facebook, Google+, Twitter or
 * the clipboard. Each handler picks between an _amzn and a _goog string variant based on the
 * purchasing manager's isUsingAmazon() check. Email also attaches an image that
 * copyImageAttachment copies out of the app's resources on every click. The Google+ and Facebook
 * services are created in onCreate; onActivityResult passes results to Google+ first and to
 * Facebook only if Google+ declines, and onStop disconnects Google+.
 */
package com.evtetec.istorytime.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.service.FacebookAuthService;
import com.evtetec.istorytime.service.GooglePlusService;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SocialActivity extends EvtetecActivity {
	
	public static final String TAG = "EvtetecSocial";
	boolean newClick = true;
	GooglePlusService gpService;
	FacebookAuthService fbAuth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ZKApplication.isAmazonBranded()) {
			setContentView(R.layout.share_nogoogle);
		} else {
			setContentView(R.layout.share);
		}
		
		gpService = new GooglePlusService(this);
		fbAuth = new FacebookAuthService(this);
		
		Typeface textFont = UIUtils.getMainFont();
		TextView text = (TextView)findViewById(R.id.enjoyText);
		text.setTypeface(textFont);
		TextView text1 = (TextView)findViewById(R.id.letThemKnowText);
		text1.setTypeface(textFont);

		ImageButton emailButton = (ImageButton)findViewById(R.id.emailButton);
		emailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle email messages
				// rather than every app that accepts ACTION_SEND.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
				if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
					i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_email_body_amzn));
				} else {
					i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_email_body_goog));
				}
				// The image is copied out again on each click, so the file on disk is overwritten
				// each time the button is pressed.
				i.putExtra(Intent.EXTRA_STREAM, copyImageAttachment());
				
				try {
					startActivity(Intent.createChooser(i, getString(R.string.share_email_chooser)));
				} catch (ActivityNotFoundException e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SocialActivity.this);
				    builder.setTitle(getString(R.string.share_error));
				    builder.setMessage(getString(R.string.share_no_email_clients_installed));
				    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.cancel();
				        }
				    });
				    builder.show();
				}
			}
		});
		
		ImageButton messageButton = (ImageButton)findViewById(R.id.messageButton);
		messageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Outcomes: without telephony, the unavailable alert is shown. If no SMS app is
				// found, hasTelephony is cleared, so the unavailable alert is also shown. Any
				// other exception leaves hasTelephony true and shows the generic error.
				boolean success = false;
				//SMS can only be sent if the device supports telephony
				boolean hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
				if (hasTelephony) {
					try {
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
				    		sendIntent.putExtra("sms_body", getString(R.string.share_sms_text_amzn)); 
						} else {
				    		sendIntent.putExtra("sms_body", getString(R.string.share_sms_text_goog)); 
						}
				    	// An ACTION_VIEW intent typed vnd.android-dir/mms-sms opens the messaging
				    	// app, which reads the prefilled text from the sms_body extra.
				    	sendIntent.setType("vnd.android-dir/mms-sms");
				    	startActivity(sendIntent);
				    	success = true;
					} catch (ActivityNotFoundException e) {
						hasTelephony = false;
					} catch (Exception e) {}
				}
				if (!success) {
					if (hasTelephony) {
						UIUtils.showSafeAlert(SocialActivity.this, R.string.share_error, R.string.sms_generic_error,
								false);
					} else {
						UIUtils.showSafeAlert(SocialActivity.this, R.string.share_error,
								R.string.sms_unavailable_error, false);
					}
				}
			}
		});
		
		ImageButton facebookButton = (ImageButton)findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// canShow reports whether a link-share dialog can be displayed on this device; if
				// not, an alert is shown and nothing is posted.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					String urlString;
					if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
						urlString = getString(R.string.facebook_url_amzn);
					} else {
						urlString = getString(R.string.facebook_url_goog);
					}
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
	                .setContentTitle(getString(R.string.facebook_post_name))
	                .setContentDescription(getString(R.string.facebook_post))
	                .setContentUrl(Uri.parse(urlString))
	                .build();
					// The dialog goes through fbAuth; any activity result that Google+ does not
					// claim is forwarded to fbAuth by onActivityResult.
					fbAuth.showShareDialog(linkContent);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SocialActivity.this);
				    builder.setTitle(getString(R.string.facebook_share_not_supported_dialog_title));
				    builder.setMessage(getString(R.string.facebook_share_not_supported_dialog_message));
				    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.cancel();
				        }
				    });
				    builder.show();
				}
			}
		});
		
		ImageButton googlePlusButton = (ImageButton)findViewById(R.id.googlePlusButton);
		// The share_nogoogle layout is used under the first branding check, so this button may not
		// exist and findViewById can return null.
		if (googlePlusButton != null) {
			googlePlusButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String urlString;
					if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
						urlString = getString(R.string.google_plus_url_amzn);
					} else {
						urlString = getString(R.string.google_plus_url_goog);
					}
					// Any exception from post becomes the not-supported alert. If gpService is
					// null, the click does nothing.
					try {
						if (gpService != null) {
							gpService.post(getString(R.string.google_plus_post) + " " + urlString, 
									urlString);
						}
					} catch (Exception e) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SocialActivity.this);
					    builder.setTitle(getString(R.string.google_plus_not_supported_dialog_title));
					    builder.setMessage(getString(R.string.google_plus_not_supported_dialog_message));
					    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.cancel();
					        }
					    });
					    builder.show();
					}
				}
			});
		}
		
		ImageButton twitterButton = (ImageButton)findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					String post;
					if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
						post = getString(R.string.twitter_post_amzn);
					} else {
						post = getString(R.string.twitter_post_goog);
					}
					// The post is URL-encoded so spaces and symbols survive in the query string.
					// UTF-8 is a charset every Java runtime must support, so the empty catch is
					// not reached in practice.
					String tweetUrl = "https://twitter.com/intent/tweet?text="+URLEncoder.encode(post, "UTF-8");
					Uri uri = Uri.parse(tweetUrl);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (UnsupportedEncodingException e) {}
			}
		});
		
		ImageButton clipboardButton = (ImageButton)findViewById(R.id.clipboardButton);
		clipboardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String clipText;
				if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
					clipText = getString(R.string.clipboard_text_amzn);
				} else {
					clipText = getString(R.string.clipboard_text_goog);
				}
				// Below API 11, only the text-based android.text.ClipboardManager exists. From API
				// 11 on, the content version takes a labelled ClipData.
				if (Build.VERSION.SDK_INT < 11) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(clipText);
				} else {
					@SuppressWarnings("deprecation")
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(getString(R.string.evtetec_clip_label), clipText);
					clipboard.setPrimaryClip(clip);
				}
				
				// The success alert is shown once the clip is set; no result is checked first.
				AlertDialog.Builder builder = new AlertDialog.Builder(SocialActivity.this);
			    builder.setTitle(getString(R.string.alert_success));
			    builder.setMessage(getString(R.string.social_clipboard_message_success));
			    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.cancel();
			        }
			    });
			    builder.show();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		if (gpService != null) {
			if (!gpService.onActivityResult(requestCode, responseCode, intent)) {
				if (fbAuth != null) {
					fbAuth.onActivityResult(requestCode, responseCode, intent);
				}
			}
		} else if (fbAuth != null) {
			fbAuth.onActivityResult(requestCode, responseCode, intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (gpService != null) {
			gpService.disconnect();
		}
	}
	
	/**
	 * The file is tried in the public Downloads directory first, then in two fixed sdcard paths if
	 * the parent is not writable. The last path is used even if it is not writable either. Any
	 * exception is logged and the Uri is still returned, so the caller always gets a file Uri.
	 */
	private Uri copyImageAttachment() {
		File externalFile = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "freeapps.png");
		if (!externalFile.getParentFile().canWrite()) {
			externalFile = new File("/sdcard/Download/freeapps.png");
			if (!externalFile.getParentFile().canWrite()) {
				externalFile = new File("/mnt/sdcard/Download/freeapps.png");
			}
		}
		Log.v(TAG, "Copying file to " + externalFile.getAbsolutePath());
		// try-with-resources closes both streams whether or not the copy throws; flush runs before
		// close to push buffered bytes to the file.
		try (InputStream in = getResources().openRawResource(R.drawable.freeapps);
				OutputStream out = new FileOutputStream(externalFile)) {
			copyFile(in, out);
			out.flush();
			externalFile.setReadable(true, false);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return Uri.fromFile(externalFile);
	}
 
	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes read; for example,
	 * 2500 bytes go out as 1024, 1024 and 452. The caller owns and closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
}
