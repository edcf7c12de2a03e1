/*
 * Singleton that connects the device's parent-account service to the app's user login and
 * registration. getParentAccount is the only path into the account library. It obtains the service
 * manager, requests an account manager with a listener whose callbacks do nothing, and returns the
 * parent account, or null when nobody is logged in. hasNabiAccount, nabiSignIn and autoRegister
 * build on it and pass email and id to UserManager. showSignUp and onActivityResult work as a
 * pair: the first covers the window in black and launches the Ask Mom activity, and the second
 * removes the cover, then either marks the store unlocked or restarts a target activity.
 */
package com.evtetec.istorytime.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.landarix.nabi.NabiException;
import com.landarix.nabi.NotYetLoggedInException;
import com.landarix.nabi.model.Child;
import com.landarix.nabi.model.Keys;
import com.landarix.nabi.model.ParentAccount;
import com.landarix.nabi.service.ServiceManager;
import com.landarix.nabi.service.ServiceManagerFactory;
import com.landarix.nabi.service.ServiceManagerNotFoundException;
import com.landarix.nabi.service.account.AccountManager;
import com.landarix.nabi.service.account.AccountManagerListener;
import com.landarix.nabi.service.account.response.AddChildResponse;
import com.landarix.nabi.service.account.response.DeleteChildResponse;
import com.landarix.nabi.service.account.response.ForgotPasswordResponse;
import com.landarix.nabi.service.account.response.GetChildrenListResponse;
import com.landarix.nabi.service.account.response.ParentAccountUpdateResponse;
import com.landarix.nabi.service.account.response.UpdateChildResponse;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.utils.Settings;

public class NabiAccountManager {
    /**
     * Created eagerly; the private constructor keeps getManager as the only source.
     */
    private static NabiAccountManager _manager = new NabiAccountManager();
    /**
     * Request code that onActivityResult matches to identify the Ask Mom result.
     */
    public final static int ASK_MOM_CODE = 66969;
    public final static String TAG="EvtetecNabiAccountManager";

    /**
     * Set by showSignUp and used directly by onActivityResult, so showSignUp must run before a
     * result is forwarded.
     */
    private FrameLayout rootView;
    private ImageView blackCover = null;

    /**
     * Activity to restart when Ask Mom does not return OK; it defaults to LibraryActivity when
     * null.
     */
    private Class gotoClass;

    private NabiAccountManager() { }



    public static NabiAccountManager getManager() {
        return _manager;
    }

    /**
     * Throws only when no service manager exists; a user who is not logged in gives false.
     */
    public boolean hasNabiAccount() throws NabiException {
        return getParentAccount() != null;
    }

    public void nabiSignIn() throws NabiException {
        ParentAccount account = getParentAccount();
        // Needs both an account and an email. The email is lowercased before login, and the id is
        // passed unchanged.
        if (account != null && account.getEmail() != null) {
            UserManager.getUserManager().loginNabiUser(Settings.get().getApplicationContext(), account.getEmail().toLowerCase(), account.getId());
        } else {
            throw new NabiException("Not logged in or no Email");
        }
    }

    public void showSignUp(Activity ctx, Class gotoClass) {
        // The window's content FrameLayout; the cover is added last, so it draws over the existing
        // views.
        rootView = (FrameLayout)ctx.getWindow().getDecorView().findViewById(android.R.id.content);
        blackCover = new ImageView(ctx);
        this.gotoClass = gotoClass;
        // Cover the screen in black while the Ask Mom dialog is shown
        blackCover.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        blackCover.setBackgroundColor(Color.BLACK);
        blackCover.setImageBitmap(null);
        Log.v(TAG, "Adding black view");
        rootView.addView(blackCover);

        try {
            Log.v(TAG, "starting askmom");
            Intent i = new Intent("fuhu.action.nabiui.ASKMOM");
            i.putExtra("style", "MomSignDialog");
            ctx.startActivityForResult(i, ASK_MOM_CODE);
        } catch (ActivityNotFoundException e) {
            Log.v(TAG, "askmom not found");
            rootView.removeView(blackCover);
        }
    }

    public void onActivityResult(Activity root, int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "removing black view");
        // Removed before requestCode is checked, so any result forwarded here removes the cover.
        rootView.removeView(blackCover);

        if (requestCode == ASK_MOM_CODE) {
            // Any result other than RESULT_OK, for example a cancel, restarts gotoClass with
            // CLEAR_TOP. RESULT_OK stores the unlocked flag instead.
            if (resultCode != Activity.RESULT_OK) {
                Log.v(TAG, "reload library");
                if (gotoClass == null) {
                    gotoClass = LibraryActivity.class;
                }
                Intent intent = new Intent(Settings.get().getApplicationContext(), gotoClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                root.startActivity(intent);
            } else {
                // unlocked app.
                Settings.get().putPrefsBoolean("storeUnlocked", true);
            }
        }
    }

    /**
     * Returns true only when the account has an id and an email and registerNewUser has been
     * called. It returns false for missing data or a NabiException. The name joins first and last
     * name with a space, and the Parent gets a UUID before registration.
     */
    public boolean autoRegister(Context ctx, Class gotoClass) {
        boolean retval = false;
        try {
            Parent p;
            ParentAccount account = getParentAccount();
            if (account != null && account.getId() != null && account.getEmail() != null) {
                p = new Parent();
                p.setEmail(account.getEmail());
                p.setName(account.getFirstName() + " " + account.getLastName());
                p.generateUuid();
                UserManager.getUserManager().registerNewUser(ctx, p, account.getId(), true, gotoClass);
                retval = true;
            }
        } catch (NabiException e) {
            retval = false;
        }
        return retval;
    }

    private ParentAccount getParentAccount() throws NabiException {
        ParentAccount account = null;
        try {
            Context ctx = Settings.get().getApplicationContext();
            ServiceManager sm = ServiceManagerFactory.getServiceManager(ctx);
            // The null first argument and the listener with no behaviour show that only the
            // synchronous getParentAccount call below is used.
            AccountManager am = sm.getAccountManager(null, new AccountManagerListener() {
                @Override
                public void onSessionExpired() {

                }

                @Override
                public void onUserLoggedIn(Keys keys) {

                }

                @Override
                public void onUserLoggedOut() {

                }

                @Override
                public void onParentAccountUpdated(ParentAccount parentAccount) {

                }

                @Override
                public void onVerifyTokenUpdated(String s) {

                }

                @Override
                public void onUserManagerAPIVersionUpdate(String s) {

                }

                @Override
                public void onParentAccountUpdateResponse(ParentAccountUpdateResponse parentAccountUpdateResponse) {

                }

                @Override
                public void onAddChildResponse(AddChildResponse addChildResponse) {

                }

                @Override
                public void onChildHasBeenAdded(Child child) {

                }

                @Override
                public void onUpdateChildResponse(UpdateChildResponse updateChildResponse) {

                }

                @Override
                public void onChildHasBeenUpdated(Child child) {

                }

                @Override
                public void onDeleteChildResponse(DeleteChildResponse deleteChildResponse) {

                }

                @Override
                public void onChildHasBeenDeleted(String s) {

                }

                @Override
                public void onGetChildrenListResponse(GetChildrenListResponse getChildrenListResponse) {

                }

                @Override
                public void onForgotPasswordResponse(ForgotPasswordResponse forgotPasswordResponse) {

                }

                @Override
                public void onInternalError(Throwable throwable) {

                }
            });
            account = am.getParentAccount();

        } catch (ServiceManagerNotFoundException e) {
            // A missing service manager becomes a NabiException for callers.
            throw new NabiException("No Service Manager Found");
        } catch (NotYetLoggedInException e) {
            // no account, i guess.
        }
        return account;
    }
}
