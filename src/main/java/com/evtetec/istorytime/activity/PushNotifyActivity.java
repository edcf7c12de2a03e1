/*
 * Shows a push-notification dialog built from the Parse payload carried by the launching intent.
 * onResume parses the "com.parse.Data" JSON, shows a default title and message, and reads an id
 * from its "evtetec" object; with an id it fetches the notification from the server and fills in
 * the title, message, an optional image and two buttons, and without one, or on a server error, it
 * shows an alert leading to the store. The dialog background is a bitmap scaled to the dialog
 * layout once layout has given it a size, and imageWidth, set in those layout callbacks, sizes the
 * downloaded image. onNewIntent stores the new intent so the next onResume reads the newer
 * payload.
 */
package com.evtetec.istorytime.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.PushNotificationRequest;
import com.evtetec.istorytime.api.model.PushNotification;
import com.evtetec.istorytime.api.response.PushNotificationResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.ui.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifyActivity extends EvtetecActivity {
	
    private static final String TAG = "EvtetecPushNotifyActivity";
    
    /**
     * imageView is looked up only after a successful server response, before any download starts;
     * imageWidth stays 0 until a layout callback runs and is read by onPostExecute.
     */
    ImageView imageView;
    int imageWidth = 0;
    
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records in Parse analytics that the app was opened from this notification intent.
		ParseAnalytics.trackAppOpened(getIntent());
		setContentView(R.layout.push);
		final View root = findViewById(R.id.rootLayout);
		UIUtils.scaleViews(root);
	}
	@Override
	protected void onResume() {
		super.onResume();
        Log.v(TAG, "Entering PushNotifyActivity");
        
		JSONObject jsonData = new JSONObject();
		// When the payload is not valid JSON the empty object remains, so no id is found and the
		// error alert path below runs.
		try { 
			jsonData = new JSONObject(getIntent().getExtras().getString("com.parse.Data"));
		} catch (final JSONException e) {
			/* ignore */
		}
        
        Log.v(TAG, jsonData.toString());
		final TextView pushMsg = (TextView) findViewById(R.id.push_message);
		pushMsg.setTypeface(UIUtils.getMainFont());
		pushMsg.setText(getString(R.string.push_istorytime));
		
		final TextView pushTitle = (TextView) findViewById(R.id.headerText);
		pushTitle.setTypeface(UIUtils.getMainFont());
		pushTitle.setText(getString(R.string.push_default_message));
		
		// -1 means no id. Any id of 0 or more from the payload's "evtetec" object is looked up.
		long pushId = -1;
		final JSONObject evtetecJson = jsonData.optJSONObject("evtetec");
		if (evtetecJson != null) {
			// A missing "id" gives -1, which leads to the error alert.
			pushId = evtetecJson.optLong("id", -1);
		}

        Log.v(TAG, "Lookup up id: " + pushId);

        final LinearLayout view = (LinearLayout) findViewById(R.id.dialogLayout);
        final ViewTreeObserver vto = view.getViewTreeObserver();
        // Waits for the first layout pass so the dialog has a real width and height to scale the
        // background to; the listener removes itself after one run, so each onResume decodes and
        // scales the bitmap once here.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = view.getHeight();
                int width = view.getWidth();
                
                // The image takes a third of the dialog width, e.g. 200 pixels in a 600 pixel
                // dialog.
                imageWidth = width/3;
          	
                final Bitmap bmpOrg = BitmapFactory.decodeResource(getResources(),
                        R.drawable.dialog_background_large);
                final BitmapDrawable dr = new BitmapDrawable(Bitmap.createScaledBitmap(bmpOrg, width,
                        height, true));
                final int ver = Build.VERSION.SDK_INT;
                // setBackground and removeOnGlobalLayoutListener exist only from API 16, so older
                // devices use the earlier setBackgroundDrawable and removeGlobalOnLayoutListener.
                if (ver < 16) {
                	view.setBackgroundDrawable(dr);
                } else {
                	view.setBackground(dr);
                }
                final ViewTreeObserver obs = view.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });	

        // Try to look up push info from server
        if (pushId > -1) {
        	final PushNotificationRequest pushRequest = new PushNotificationRequest(this, pushId);
        	pushRequest.executeAsync(new ApiListener() {
				@Override
				public void onSuccess(final ServerResponse response) {
					// The listener receives a generic ServerResponse, cast here to the
					// push-notification response type.
					final PushNotification pushData = ((PushNotificationResponse)response).getPushNotification();
	                Log.v(TAG, "Got notification: " + pushData.getMessage() + " " + pushData.getImageUrlIpad() + " " + pushData.getLink());
					pushTitle.setText(pushData.getTitle());
					pushMsg.setText(pushData.getMessage());

			        imageView = (ImageView) findViewById(R.id.infoDetailImage);
			        
					String imageUrl = pushData.getImageUrlIpad();
					// The download only starts for a non-empty URL; otherwise the image view's
					// visibility is left as the layout set it.
					if (imageUrl != null && imageUrl.length() > 0) {
						ImageUrlDownloader downloader = new ImageUrlDownloader();
						downloader.execute(imageUrl);
					}
					final Button notButton = (Button) findViewById(R.id.button_not_now);
					notButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							final Intent i = new Intent(PushNotifyActivity.this, LibraryActivity.class);
							startActivity(i);
						}
					});
					final Button linkButton = (Button) findViewById(R.id.button_learn_more);
					linkButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							// Internal links open the store with the link as the "bookInfoRequest"
							// extra, clearing activities above an existing StoreActivity; other
							// links are handed to any app that can view the URL.
							if (pushData.isInternal()) {
                                Log.v(TAG, "Opening store to link: " + pushData.getLink());
								final Intent intent = new Intent(PushNotifyActivity.this,
										StoreActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("bookInfoRequest", pushData.getLink());
								startActivity(intent);
							} else {
								final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushData.getLink()));
	                        	startActivity(browserIntent);                         
							}
						}
					});
			        // Registered after the response arrives, so it runs on a later layout pass; it
			        // reapplies the background and sets imageWidth to half the dialog width, 300
			        // pixels in a 600 pixel dialog instead of 200. The image gets whichever width
			        // is set when onPostExecute runs.
			        final LinearLayout view = (LinearLayout) findViewById(R.id.dialogLayout);
			        final ViewTreeObserver vto = view.getViewTreeObserver();
			        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			            @Override
			            public void onGlobalLayout() {
			                int height = view.getHeight();
			                int width = view.getWidth();
			                
			                imageWidth = width/2;
			          	
			                final Bitmap bmpOrg = BitmapFactory.decodeResource(getResources(),
			                        R.drawable.dialog_background_large);
			                final BitmapDrawable dr = new BitmapDrawable(Bitmap.createScaledBitmap(bmpOrg, width,
			                        height, true));
			                final int ver = Build.VERSION.SDK_INT;
			                if (ver < 16) {
			                	view.setBackgroundDrawable(dr);
			                } else {
			                	view.setBackground(dr);
			                }
			                final ViewTreeObserver obs = view.getViewTreeObserver();
			                if (Build.VERSION.SDK_INT >= 16) {
			                    obs.removeOnGlobalLayoutListener(this);
			                } else {
			                    obs.removeGlobalOnLayoutListener(this);
			                }
			            }
			        });	
				}
				
				@Override
				public void onFailure(final ServerResponse errorResponse) {
                    Log.v(TAG, "API error: " + errorResponse.getMessage());
					// On a server error the alert's button sends the user to the store.
					UIUtils.showSafeAlert(PushNotifyActivity.this, 
							R.string.push_error_title,
							R.string.push_error_message, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialogInterface, final int i) {
									final Intent intent = new Intent(PushNotifyActivity.this,
											StoreActivity.class);
									startActivity(intent);
								}
							});
				}
        	});
        } else {        	
			// Without a usable id no request is made and the same alert leading to the store is
			// shown.
			UIUtils.showSafeAlert(PushNotifyActivity.this, 
					R.string.push_error_title,
					R.string.push_error_message, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int i) {
							final Intent intent = new Intent(PushNotifyActivity.this,
									StoreActivity.class);
							startActivity(intent);
						}
					});

        }
	}
	@Override
	protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // onResume follows onNewIntent, so replacing the stored intent makes onResume parse the
        // new notification's payload.
        setIntent(intent);
	}
	@Override
	protected boolean activityBypassesLaunchScreen() {
		return true;
	}
	/**
	 * Downloads on a background thread and shows the result on the main thread. With several URLs
	 * each is downloaded in turn and only the last bitmap is kept; a failed download yields null,
	 * which onPostExecute still sets before making the view visible.
	 */
	private class ImageUrlDownloader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(final String... params) {
	        int count = params.length;
	        Bitmap result = null;
	        for (int i = 0; i < count; i++) {
	        	result = downloadImage(params[i]);
	        }
	        return result;
		}
		
	    @Override
	    protected void onPostExecute(final Bitmap result) {
            imageView.setImageBitmap(result);
            
            final ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Only the width is changed; the height stays as set in the layout.
            params.width = imageWidth;
            imageView.setLayoutParams(params);

            imageView.setVisibility(View.VISIBLE);
	    }

	    private Bitmap downloadImage(final String imageUrl) {
	        Bitmap bitmap = null;

			BitmapFactory.Options bmOptions;
			bmOptions = new BitmapFactory.Options();
			// A sample size of 1 decodes the image at full resolution.
			bmOptions.inSampleSize = 1;
	        InputStream is;
			try {
				is = new URL(imageUrl).openStream();
		        bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
		        is.close();
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
	        
	        return bitmap;
	    }
	}
}
