/*
 * Parses a push notification JSON object into its display fields and uses ServerResponse's
 * inherited message field as a status. With a null object the fields stay unset and the status
 * reads "Push Notification not found".
 */
package com.evtetec.istorytime.api.model;

import com.evtetec.istorytime.api.response.ServerResponse;

import org.json.JSONObject;

public class PushNotification extends ServerResponse {
    String id;
    String title;
    String pushMessage;
    String imageUrlIpad;
    String imageUrlIphone;
    String link;
    boolean isInternal;
    boolean test;
    String alert;

    String appId;

    public PushNotification(JSONObject jso) {
        super(jso);

        if (jso != null) {
            this.id = jso.optString("id", "");
            this.title = jso.optString("title", "");
            this.pushMessage = jso.optString("message", "");
            this.imageUrlIpad = jso.optString("image_url_ipad", "");
            this.imageUrlIphone = jso.optString("image_url_iphone", "");
            this.link = jso.optString("link", "");
            // Both flags default to true and become false only for the exact string "0", so
            // "false" or "no" still read as true.
            this.isInternal = !jso.optString("is_internal", "1").equals("0");
            this.test = !jso.optString("test", "1").equals("0");
            this.alert = jso.optString("alert", "");
            this.appId = jso.optString("application_id", "");

            // This status goes into the inherited message field. getMessage below returns the push
            // text instead, so this status cannot be read through getMessage.
            message = "success";
        }
        else {
            message = "Push Notification not found";
        }
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    @Override
    public String getMessage() { return pushMessage; }
    public String getImageUrlIphone() { return imageUrlIphone; }
    public String getImageUrlIpad() { return imageUrlIpad; }
    public String getLink() { return link; }
    public boolean isInternal() { return isInternal; }
    public String getAlert() { return alert; }
    public boolean isTest() { return test; }
    public String getAppId() { return appId; }
}
