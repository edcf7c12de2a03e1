/*
 * Shows the sign-in screen and turns each way of signing in into a call to UserManager.loginUser
 * with the activity, an email and a second credential: the typed password, the Google Plus id or
 * the Facebook id. onCreate picks one of three layouts by branding, so the Facebook, Google, "or"
 * and forgot-password views may be absent and are null-checked, while the email, password, sign-in
 * and register views are used without checks. Every button and text size is derived from one
 * height computed from the screen height. Results of started activities go first to the Google
 * Plus service and reach the Facebook service only when Google does not handle them, and onStop
 * disconnects the Google service.
 */
package com.evtetec.istorytime.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.evtetec.istorytime.ui.UIUtils;

/**
 * The Class LoginActivity.
 */
public class LoginActivity extends EvtetecActivity {

	/** The Constant TAG. */
	public static final String TAG = "EvtetecLoginActivity";
	
	/**
	 * Both services are created in onCreate and then used by the button listeners,
	 * onActivityResult and onStop.
	 */
	GooglePlusService gpService;
	FacebookAuthService fbAuth;
	private EditText passwordEdit;
	private EditText emailEdit;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The three layouts differ in which social views they contain, which is why the Facebook,
        // Google and "or" lookups below are checked for null.
        if (ZKApplication.isAmazonBranded()) {
            setContentView(R.layout.signin_nogoogle);
        } else if (ZKApplication.isFuhuCostcoBranded()) {
            setContentView(R.layout.signin_nosocial);
        } else {
            setContentView(R.layout.signin);
        }

		
		gpService = new GooglePlusService(this);
		fbAuth = new FacebookAuthService(this);
		
		// Scales the reference height of 115 on a 1136 pixel screen to this screen, truncated to
		// an int; a 1920 pixel tall screen gives 1920 * 115 / 1136 = 194.36, so 194.
		int buttonHeight = (int)(displayMetrics.heightPixels * 115.0 / 1136.0);

		final ImageButton fbButton = (ImageButton)findViewById(R.id.facebookButton);
		if (fbButton != null) {
			UIUtils.scaleImageButtonByHeight(fbButton, buttonHeight);
			fbButton.setClickable(true);
			fbButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					// A new callback is built on every tap; its onFacebookLoggedIn performs the
					// app login once Facebook returns a user.
					fbAuth.authenticateViaFacebook(new FacebookLoginCallback(fbAuth, LoginActivity.this));
				}
			});
		}
		
		final ImageButton googleButton = (ImageButton)findViewById(R.id.googleButton);
		if (googleButton != null) {
			googleButton.setClickable(true);
			UIUtils.scaleImageButtonByHeight(googleButton, buttonHeight);
			googleButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					if (gpService != null) {
						gpService.signIn(new GooglePlusService.GoogleSignInListener(){

							@Override
							public void onGooglePlusSignIn(final Parent parent, final String gpId) {
                                Log.v(TAG, "Logged in via Google Plus: " + parent.getEmail() + " id: " + gpId);
								// The Google id goes where the email form passes the password.
								UserManager.getUserManager().loginUser(LoginActivity.this, parent.getEmail(), gpId);
							}});
					}
				}
			});
		}
		
		Typeface textFont = UIUtils.getMainFont();
		Typeface editFont = UIUtils.getMainFont();
		// Integer division: a 194 pixel button gives 64 pixel text, and the forgot-password link
		// below gets 64 * 2 / 3 = 42.
		int textSize = buttonHeight / 3;
		
		// Set Email
		emailEdit = (EditText) findViewById(R.id.editEmail);
		emailEdit.setTypeface(editFont);
		emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Next moves focus from the email field to the password field on the soft keyboard.
		emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// Set PWD
		passwordEdit = (EditText) findViewById(R.id.editPassword);
		passwordEdit.setTypeface(editFont);
		passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		Log.d(TAG, "button height login: " + buttonHeight);
		
		final TextView orText = (TextView) findViewById(R.id.or);
		if (orText != null) {
			orText.setTypeface(textFont);
			orText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		final TextView forgot = (TextView) findViewById(R.id.forgotPassword);
		if (forgot != null) {
			forgot.setTypeface(textFont);
			forgot.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize*2/3);
			forgot.setClickable(true);
			forgot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					final Intent forgotPass = new Intent(LoginActivity.this,
							ForgotPasswordActivity.class);
					LoginActivity.this.startActivity(forgotPass);
				}
			});
		}
		
		final ImageButton signInButton = (ImageButton)findViewById(R.id.signInButton);
		UIUtils.scaleImageButtonByHeight(signInButton, buttonHeight);
		signInButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final String email = emailEdit.getText().toString();
                		final String password = passwordEdit.getText().toString();
                		// The email is lowercased and trimmed before login, while the password is
                		// sent exactly as typed.
                		UserManager.getUserManager().loginUser(LoginActivity.this, email.toLowerCase().trim(),
                				password);
					}
				});
		final ImageButton registerButton = (ImageButton)findViewById(R.id.registerButton);
		// The register button is half the height of the others, 97 pixels when buttonHeight is
		// 194.
		UIUtils.scaleImageButtonByHeight(registerButton, buttonHeight/2);
		registerButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final Intent registerIntent = new Intent(
								LoginActivity.this, RegisterActivity.class);
						LoginActivity.this.startActivity(registerIntent);
					}
				});
	}

    /**
     * gpService.onActivityResult reports whether it consumed the result; only results it did not
     * consume are forwarded to Facebook, and the else branch sends everything to Facebook when
     * there is no Google service.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
		// The Google Plus connection is dropped every time the activity leaves the screen.
		if (gpService != null) {
			gpService.disconnect();
		}
	}

    /**
     * Being a static nested class, it holds no implicit reference to a LoginActivity and works
     * through the ctx it is given. After the default Facebook handling it logs in with the
     * Facebook email and id.
     */
    public static class FacebookLoginCallback extends FacebookDefaultLoginCallback {
        public FacebookLoginCallback(final FacebookAuthService fbAuth, final Activity ctx) {
            super(fbAuth, ctx);
        }
        @Override
        public void onFacebookLoggedIn(final Parent parent, final String fbId) {
            super.onFacebookLoggedIn(parent, fbId);
            Log.v(TAG, "Logged in via Facebook: " + parent.getEmail() + " id: " + fbId);
            // Null, empty and whitespace-only emails all lead to the alert instead of a login; a
            // non-blank email is passed on without trimming.
            if (parent.getEmail() != null && parent.getEmail().trim().length() != 0) {
                UserManager.getUserManager().loginUser(ctx, parent.getEmail(), fbId);
            } else {
                UIUtils.showSafeAlert(ctx,R.string.facebook_error,R.string.facebook_no_email_message,false);
            }
        }
    }
}
