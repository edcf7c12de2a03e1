/*
 * Wraps a GoogleApiClient for Google+ sign-in and sharing, and reports the signed-in account as a
 * Parent plus a person id. init decides once whether the service is usable: the API level must be
 * high enough and Play Services must be present. Only then does it build the client and the
 * progress dialog, and later calls depend on that flag. signIn either connects or replays a stored
 * failure resolution. onConnectionFailed launches resolution activities under
 * REQUEST_CODE_RESOLVE_ERR, and the host must forward onActivityResult so the client reconnects
 * afterward. onConnected reads the account name and the person profile and passes them to the
 * listener.
 */
package com.evtetec.istorytime.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.database.model.Parent;

public class GooglePlusService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for resolution activities; onActivityResult claims only results that carry this
     * code.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * Created only by init, and only when the service is available.
     */
    GoogleApiClient mGoogleApiClient;

    private ProgressDialog mConnectionProgressDialog;
    private Activity parentActivity;
    /**
     * True while a resolution activity started by onConnectionFailed is open, so further failures
     * are ignored until onActivityResult clears it.
     */
    private boolean mIntentInProgress;
    /**
     * Set by signIn and cleared when a resolution comes back without RESULT_OK; while it is false,
     * failures show the error dialog instead of starting a resolution.
     */
    private boolean mSignInClicked;
    /**
     * The last failure that had a resolution; signIn replays it rather than reconnecting, and it
     * is cleared on connect or on a cancelled resolution.
     */
    private ConnectionResult mConnectionResult;

    public interface GoogleSignInListener {
        void onGooglePlusSignIn(Parent p, String id);
    }
    GoogleSignInListener signInListener = null;

    /**
     * Written only by init; every sign-in path checks it through isGooglePlusAvailable.
     */
    private boolean available = false;
    public final static String TAG="EvtetecGooglePlusService";


    public GooglePlusService(Activity parent) {
        parentActivity = parent;
        init();
    }

    public void init() {
        // We do all of this only if the phone is >= Gingerbread and if Google Play Services are available on it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity) == ConnectionResult.SUCCESS) {
                mGoogleApiClient = new GoogleApiClient.Builder(parentActivity)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN).build();
                mConnectionProgressDialog = new ProgressDialog(parentActivity);
                mConnectionProgressDialog.setMessage("Signing in...");
                available = true;
            } else {
                available = false;
            }
        } else {
            available = false;
        }
    }

    public void signIn(GoogleSignInListener signInListener) {
        this.signInListener = signInListener;
        if (isGooglePlusAvailable()) {
            // When the client is already connected, only the listener is replaced; onConnected
            // does not fire again until a later connect.
            if (!mGoogleApiClient.isConnected()) {
                mSignInClicked = true;
                // No stored failure means a fresh attempt: show progress and connect. Otherwise
                // reopen the resolution the user left earlier.
                if (mConnectionResult == null) {
                    mConnectionProgressDialog.show();
                    mGoogleApiClient.connect();
                } else {
                    try {
                        mConnectionResult.startResolutionForResult(parentActivity, REQUEST_CODE_RESOLVE_ERR);
                    } catch (IntentSender.SendIntentException e) {
                        // If the stored resolution intent cannot be sent, drop it and fall back to
                        // a plain connect.
                        mConnectionResult = null;
                        mGoogleApiClient.connect();
                    }
                }
            }
        } else {
            // Unsupported devices get an informational dialog, and no listener call is made.
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setTitle(parentActivity.getString(R.string.google_plus_not_supported_dialog_title));
            builder.setMessage(parentActivity.getString(R.string.google_plus_not_supported_dialog_message));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Shares text plus a link. Request code 0 differs from REQUEST_CODE_RESOLVE_ERR, so
     * onActivityResult returns false for this result.
     */
    public void post(String message, String resource) {
        Intent shareIntent = new PlusShare.Builder(parentActivity)
                .setType("text/plain")
                .setText(message)
                .setContentUrl(Uri.parse(resource))
                .getIntent();
        parentActivity.startActivityForResult(shareIntent, 0);
    }


    public boolean isGooglePlusAvailable() {
        return available;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.v(TAG, "connect failed");
        // While a resolution activity is already showing, further failures are ignored.
        if (!mIntentInProgress) {
            // A resolution is attempted only when the user asked to sign in and the failure offers
            // one; any other failure falls to the error dialog.
            if (mSignInClicked && result.hasResolution()) {
                Log.v(TAG, "Connection failed: has resolution");
                try {
                    result.startResolutionForResult(parentActivity, REQUEST_CODE_RESOLVE_ERR);
                    mIntentInProgress = true;
                } catch (IntentSender.SendIntentException e) {
                    mIntentInProgress = false;
                    mGoogleApiClient.connect();
                }
                // Stored even when sending the intent failed, so a later signIn can try this
                // resolution again.
                mConnectionResult = result;
            } else {
                Log.v(TAG, "RESULT = " + result.getErrorCode() + " " + result.toString());
                Log.v(TAG, "Connection failed: no resolution");
                if (mConnectionProgressDialog.isShowing() && (mConnectionProgressDialog != null
                        && mConnectionProgressDialog.isShowing())) {
                    mConnectionProgressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setTitle(parentActivity.getString(R.string.google_plus_connection_failed_dialog_title));
                builder.setMessage(parentActivity.getString(R.string.google_plus_connection_failed_dialog_message));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Returns true only for results with REQUEST_CODE_RESOLVE_ERR. A non-OK response clears the
     * stored failure and the click flag, so the next failure shows the dialog instead of reopening
     * the resolution. A reconnect follows in both cases.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.v(TAG, "Req: " + requestCode + " " + responseCode);
        if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
            if (responseCode != Activity.RESULT_OK) {
                mConnectionResult = null;
                mSignInClicked = false;
            }
            mIntentInProgress = false;
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.reconnect();
            }
            return true;
        } else {
            return false;
        }
    }

    public void disconnect() {
        // The null check lets this run even when init never created the client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension triggers an immediate reconnect, with no sign-in flag involved.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.v(TAG, "connected");
        // Clears the stored failure so a later signIn does not replay an outdated resolution.
        mConnectionResult = null;
        if (mConnectionProgressDialog != null) {
            if (mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog.dismiss();
            }
        }
        String name;
        String id;
        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);

        Person googlePerson = Plus.PeopleApi
                .getCurrentPerson(mGoogleApiClient);
        if (googlePerson != null && googlePerson.getName() != null) {
            Person.Name googleName = googlePerson.getName();
            // Prefers the formatted display name; otherwise it joins the given and family names
            // with one space.
            if (googleName.hasFormatted()) {
                name = googleName.getFormatted();
            } else {
                name = googleName.getGivenName() + " " + googleName.getFamilyName();
            }
            id = googlePerson.getId();
        } else {
            // Placeholder values used when the profile or its name is unavailable.
            name = "User";
            id = "UNKNOWN";
        }
        Log.v(TAG, accountName + " (" + accountName + ", " + name + ", " + id + ") is connected.");
        // A connection that arrives before any signIn call has no listener and is only logged.
        if (signInListener != null) {
            Parent p = new Parent();
            p.setEmail(accountName);
            p.setName(name);
            signInListener.onGooglePlusSignIn(p, id);
        }
    }

    public void onDisconnected() {
        Log.d(TAG, "disconnected from Google Plus");
    }


}
