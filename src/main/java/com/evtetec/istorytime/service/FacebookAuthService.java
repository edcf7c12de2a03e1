/*
 * Signs a user in with the Facebook SDK and hands the caller a Parent built from the profile, plus
 * the Facebook id. The constructor initializes the SDK, creates a CallbackManager and registers
 * this object as the LoginManager callback. authenticateViaFacebook stores the listener and starts
 * a login that asks for the email permission. The host activity must forward its onActivityResult
 * here, because that is how the CallbackManager reaches onSuccess, onCancel or onError. On
 * success, an asynchronous Graph "me" request fetches id, name and email before the listener is
 * called.
 */
package com.evtetec.istorytime.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.database.model.Parent;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookAuthService implements FacebookCallback<LoginResult> {
    public final static String TAG="EvtetecFacebookAuthService";
    private Activity caller;

    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Set by authenticateViaFacebook and called without a null check by every login callback, so a
     * login has to be started through that method.
     */
    FacebookLoginCallback callback;

    public interface FacebookLoginCallback {
        void onFacebookLoggedIn(Parent parent, String facebookId);
        void onFacebookLoginError(boolean cancel, String error);
    }

    public FacebookAuthService(Activity callingActivity) {
        caller = callingActivity;
        FacebookSdk.sdkInitialize(caller.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Registered once per instance; results reach this object only through the callbackManager
        // that is fed by onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, this);
        shareDialog = new ShareDialog(caller);
    }

    public void authenticateViaFacebook(FacebookLoginCallback callback) {
        this.callback = callback;
        LoginManager.getInstance().logInWithReadPermissions(caller, Arrays.asList("email"));
    }

    public void onCancel() {
        callback.onFacebookLoginError(true, caller.getString(R.string.facebook_signin_cancelled));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
            new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    FacebookRequestError err = response.getError();
                    if (err == null) {
                        Parent p = new Parent();
                        // optString with an empty fallback turns a missing field, for example an
                        // email the user did not grant, into "" instead of throwing.
                        p.setEmail(object.optString("email", ""));
                        p.setName(object.optString("name", ""));
                        Log.v(TAG, "Got FB Login: Id: " + object.optString("id", "") + " Name: " + p.getName() + " Email: " + p.getEmail());
                        // The id goes to the listener as a separate argument because the Parent
                        // here carries only email and name.
                        callback.onFacebookLoggedIn(p, object.optString("id", ""));
                    } else {
                        callback.onFacebookLoginError(false, err.getErrorMessage());
                    }
                }
            }
        );
        Bundle parameters = new Bundle();
        // Restricts the Graph response to exactly the three keys the callback reads.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void showShareDialog(ShareLinkContent content) {
        shareDialog.show(content);
    }

    @Override
    public void onError(FacebookException exception) {
        callback.onFacebookLoginError(false, exception.getMessage());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, none of the login callbacks in this class would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }



}
