/*
 * Builds a query-string URL for one push notification by appending the URL-encoded bundle id and
 * the notification id to the push-notifications endpoint. The constructor sets no postData. The
 * reply becomes a PushNotificationResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.PushNotificationResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PushNotificationRequest extends AbstractRequest {

  private static final String TAG = "EvtetecPushNotificationRequest";

  public PushNotificationRequest(Context c, long notification_id) {
    ctx = c;

    StringBuilder url = new StringBuilder(128);
    url.append(ctx.getString(R.string.library_webservice_push_notifications));
    url.append("?app_id=");
    try {
      // The bundle id is URL-encoded so that characters such as spaces or ampersands cannot break
      // the query string.
      url.append(URLEncoder.encode(ctx.getString(R.string.evtetec_bundle_id), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      url.append(ctx.getString(R.string.evtetec_bundle_id, "UTF-8"));
    }
    url.append("&notification_id=");
    // The long is appended in decimal; for example, 42 gives "&notification_id=42".
    url.append(notification_id);
    setUrl(url.toString());
  } 
  
  @Override
  public PushNotificationResponse getResponse() {
    return new PushNotificationResponse(getJsonResult());
  }
  
}
