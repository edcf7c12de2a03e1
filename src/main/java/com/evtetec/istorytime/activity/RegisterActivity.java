/*
 * Builds the sign-up screen and sends a new account to UserManager by one of up to three routes:
 * the email form, Facebook or Google Plus. onCreate picks a layout by branding and sizes the
 * controls from screen height. It also wires each button. Form sign-up is gated by an agreement
 * toggle held in agreeChecked. The two social routes go through the nested callback classes, which
 * finish the same registerNewUser call. onActivityResult hands sign-in results back to whichever
 * service started them, and onStop disconnects the Google service.
 */
package com.evtetec.istorytime.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.FacebookAuthService;
import com.evtetec.istorytime.service.FacebookDefaultLoginCallback;
import com.evtetec.istorytime.service.GooglePlusService;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.SpannableLinkClicker;
import com.evtetec.istorytime.ui.UIUtils;

public class RegisterActivity extends EvtetecActivity {

    public static final String TAG = "EvtetecRegisterActivity";
    public static final String SIGN_IN_FACEBOOK = "signInFacebook";

    private FacebookAuthService fbAuth = null;
    private GooglePlusService gpService;
    /**
     * Starts true, so the agreement box begins checked and the form can be submitted until the
     * user unchecks it; the register button reads this flag on every click.
     */
    private boolean agreeChecked = true;

    private EditText nameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both services are created before any button is wired, so the click listeners and
        // onActivityResult find them ready.
        gpService = new GooglePlusService(this);
        fbAuth = new FacebookAuthService(this);

        // Amazon-branded builds get a layout without the Google button, and the other branded case
        // gets one with no social buttons, so the matching findViewById calls below can return
        // null.
        if (ZKApplication.isAmazonBranded()) {
    		setContentView(R.layout.register_nogoogle);        	
        }
        else if (ZKApplication.isFuhuCostcoBranded()) {
    		setContentView(R.layout.register_nosocial);
        }
        else {
        	setContentView(R.layout.register);
        }

        // Button height scales from the inherited displayMetrics as a share of a 1136-pixel-tall
        // reference screen: a 1920-pixel screen gives 1920 * 115 / 1136 = 194.37, truncated to
        // 194.
        int buttonHeight = (int)(displayMetrics.heightPixels * 115.0 / 1136.0);
        // Integer division gives a quarter of the button height, e.g. 194 / 4 = 48 pixels, applied
        // as raw pixels (COMPLEX_UNIT_PX) to the edits and labels.
        int textSize = buttonHeight / 4;

    	Log.d(TAG, "button height register: " + buttonHeight);
        // facebook button
        ImageButton facebookBtn = (ImageButton) findViewById(R.id.facebookButton);
        // Null when the chosen layout leaves out the Facebook button; the Google button below is
        // guarded the same way.
        if (facebookBtn != null) {
            UIUtils.scaleImageButtonByHeight(facebookBtn, buttonHeight);
            facebookBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh callback per click carries this activity, so the result registers
                    // the user from this screen.
                    fbAuth.authenticateViaFacebook(new FacebookRegisterCallback(fbAuth, RegisterActivity.this));
                }
            });
        }

        // google plus sign in button
        ImageButton googleBtn = (ImageButton) findViewById(R.id.googleButton);
        if (googleBtn != null) {
            UIUtils.scaleImageButtonByHeight(googleBtn, buttonHeight);
            googleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gpService != null) {
                        gpService.signIn(new GooglePlusRegisterCallback(RegisterActivity.this));
                    }
                }
            });
        }

        emailEdit = (EditText) findViewById(R.id.emailEdit);
        Typeface fontTextView = UIUtils.getMainFont();
        Typeface fontEditText = UIUtils.getMainFont();

        emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        emailEdit.setTypeface(fontEditText);

        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        passwordEdit.setTypeface(fontEditText);
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        // Together with the IME options set just below, the keyboard moves name to email to
        // password, and shows Done on the password field.
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        nameEdit.setTypeface(fontEditText);
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        TextView orText = (TextView) findViewById(R.id.or);
        if (orText != null) {
            orText.setTypeface(fontTextView);
            orText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        TextView registerInfoText = (TextView) findViewById(R.id.registerInfo);
        if (registerInfoText != null) {
            registerInfoText.setTypeface(fontTextView);
            registerInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // Unlike the social buttons, the privacy text, agree toggle and register button are used
        // without null checks, so every layout variant must contain them.
        TextView privacyText = (TextView) findViewById(R.id.privacy);

        privacyText.setLinksClickable(true);
    	UIUtils.scaleTextView(privacyText, UIUtils.getViewScaleFactor());

        // LinkMovementMethod is what lets the links set by setTextViewHTML respond to taps rather
        // than render as plain text.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableLinkClicker.setTextViewHTML(privacyText, getString(R.string.privacy_agree), this);

        ImageButton agreeCheck = (ImageButton)findViewById(R.id.agreeCheckButton);
        UIUtils.scaleViews(agreeCheck);
        agreeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and swaps the image so the grey drawable means unchecked and the
                // purple one means checked.
                if (agreeChecked) {
                    agreeChecked = false;
                    ImageButton imgBtn = (ImageButton) view;
                    imgBtn.setImageResource(R.drawable.register_check_grey);
                } else {
                    agreeChecked = true;
                    ImageButton imgBtn = (ImageButton) view;
                    imgBtn.setImageResource(R.drawable.register_check_purple);
                }
            }
        }); 

        ImageButton registerBtn = (ImageButton)findViewById(R.id.registerButton);
        UIUtils.scaleImageButtonByHeight(registerBtn, buttonHeight);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With the box unchecked only an explanatory dialog is shown; nothing is sent to
                // UserManager.
                if (!agreeChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                    builder.setTitle(getString(R.string.privacy_dialog_title));
                    builder.setMessage(getString(R.string.privacy_dialog_message));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                } else {
                    EditText nameEdit = (EditText) findViewById(R.id.nameEdit);
                    String name = nameEdit.getText().toString();
                    EditText emailEdit = (EditText) findViewById(R.id.emailEdit);
                    String email = emailEdit.getText().toString();
                    EditText passwordEdit = (EditText) findViewById(R.id.passwordEdit);
                    String password = passwordEdit.getText().toString();

                    // The name is trimmed, and the email is lowercased and then trimmed, so input
                    // differing only in case or surrounding spaces yields the same address; the
                    // password is passed exactly as typed.
                    Parent pa = UserManager.getUserManager().createNewUser(name.trim(), email.toLowerCase().trim());
                    UserManager.getUserManager().registerNewUser(RegisterActivity.this, pa, password);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google service gets the result first; only if its onActivityResult returns false is
        // the same result forwarded to the Facebook service.
        if (gpService != null) {
            if (!gpService.onActivityResult(requestCode, resultCode, data)) {
                if (fbAuth != null) {
                    fbAuth.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else {
            if (fbAuth != null) {
                fbAuth.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnects Google sign-in whenever the screen stops; a later Google click goes through
        // signIn again.
        if (gpService != null) {
            gpService.disconnect();
        }
    }

    /**
     * Finishes a Google Plus sign-in by registering the returned parent against the stored
     * activity.
     */
    public static class GooglePlusRegisterCallback implements GooglePlusService.GoogleSignInListener {

        Activity ctx = null;

        public GooglePlusRegisterCallback(Activity ctx) {
            this.ctx = ctx;
        }

        @Override
        public void onGooglePlusSignIn(Parent parent, String gpId) {
            Log.v(TAG, "Logged in via Google Plus: " + parent.getEmail() + " id: " + gpId);
            // A UUID is generated before registration, as in the Facebook path; the email form
            // instead receives its Parent from createNewUser.
            parent.generateUuid();
            // The Google id takes the argument slot that the email form fills with the typed
            // password.
            UserManager.getUserManager().registerNewUser(ctx, parent, gpId);
        }
    }

    public static class FacebookRegisterCallback extends FacebookDefaultLoginCallback {

        public FacebookRegisterCallback(FacebookAuthService fbAuth, Activity ctx) {
            super(fbAuth, ctx);
        }

        @Override
        public void onFacebookLoggedIn(Parent parent, String fbId) {
            // The default login handling runs first, before this class logs the result and checks
            // the email.
            super.onFacebookLoggedIn(parent, fbId);

            Log.v(TAG, "Logged in via Facebook: " + parent.getEmail() + " id: " + fbId);

            // Registration needs an email: a null or all-whitespace email shows the Facebook error
            // alert instead and registers nothing.
            if (parent.getEmail() != null && parent.getEmail().trim().length() != 0) {
                parent.generateUuid();
                UserManager.getUserManager().registerNewUser(ctx, parent, fbId);
            } else {
                UIUtils.showSafeAlert(ctx, R.string.facebook_error, R.string.facebook_no_email_message, false);
            }
        }
    }
}
