/*
 * Keeps one shared record of the signed-in parent and the current subscription in a local SQLite
 * database reached through ZKDatabaseHelper, and runs the login, registration and story-code
 * dialogs. initUserManager must run before getUserManager returns anything; the constructor
 * reloads a stored Parent row so an earlier sign-in survives a restart. The async request
 * listeners call setLoggedInParent, which stores the row, clears the "neverLoggedIn" preference
 * and requests a book download, then either show the story-code dialog or start an activity.
 * Subscription checks read the stored record, delete it once expired, and ask the purchasing
 * manager to recheck when the in-memory validation is more than a day old.
 */
package com.evtetec.istorytime.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.landarix.nabi.NabiException;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.activity.LoginActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.CreateUserRequest;
import com.evtetec.istorytime.api.LoginRequest;
import com.evtetec.istorytime.api.PromoCodeRequest;
import com.evtetec.istorytime.api.response.CreateUserResponse;
import com.evtetec.istorytime.api.response.LoginResponse;
import com.evtetec.istorytime.api.response.PromoCodeResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.ZKDatabaseHelper;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.Subscription;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecDialog;
import com.evtetec.istorytime.utils.Settings;

import java.util.ArrayList;

public class UserManager {
	private static final String TAG = "EvtetecUserManager";

	private static final String PARENT_TABLE = "Parent";
	private static final String NAME = "name";
	private static final String UUID = "uuid";
	private static final String EMAIL = "email";
	
	/**
	 * One day in milliseconds (1000*60*60*24 = 86,400,000); a validation older than this no longer
	 * counts in isSubscriptionValidated.
	 */
	private static final long SUBSCRIPTION_VALID_TIME = 1000l*60*60*24;
	
	private Context ctx;
	private Parent loggedInParent;
	private boolean subscriptionValidated = false;
	/**
	 * Starts at -1 while subscriptionValidated is false, so the huge elapsed time it gives is
	 * never the only thing deciding the check.
	 */
	long validationTime = -1;
	private ZKDatabaseHelper dbHelper;

	/**
	 * Singleton slot, filled by the first initUserManager call.
	 */
	private static UserManager _userManager = null;

	/**
	 * Get static instance of UserManager.
	 * WARNING: this can return null if initUserManager has not been called
	 */
	public static synchronized UserManager getUserManager() {
		return _userManager;
	}
	
	/**
	 * Initializes the static instance of UserManager.
	 */
	public static synchronized void initUserManager(Context ctx) {
		// Only the first call builds the instance; the context passed to any later call is
		// ignored.
		if(_userManager == null) {
			_userManager = new UserManager(ctx);
		}
	}
	
	/**
	 * Private, so the instance can only come from initUserManager; it loads any stored parent so
	 * getLoggedInParent is set straight after a restart.
	 */
	private UserManager(Context ctx) {
		this.ctx = ctx;

		try {
			dbHelper = new ZKDatabaseHelper(ctx);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Reads every Parent row with no ordering, and the first row returned becomes the
			// logged-in parent.
			Cursor c = db.query(PARENT_TABLE, null, null, null, null, null,
					null, null);
			// Get last downloaded user info
			if (c.getCount() > 0) {
				c.moveToFirst();
				loggedInParent = new Parent(c);
			}
			c.close();
			db.close();
		} catch(Exception e) {
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * 
	 * @return returns the currently logged in Parent. If no parent is logged in it returns null
	 */
	public Parent getLoggedInParent() {
		return loggedInParent;
	}
	
	/**
	 * Answers from the stored record alone; the recheck is only started here, and its outcome does
	 * not change this return value.
	 */
	public boolean hasValidSubscription() {
		// Check local sub record
		boolean hasDbSubscription = hasCurrentSubscriptionInDb();
		
		// Sub record exists but has not been validated in the last day, recheck it now
		if(hasDbSubscription && !isSubscriptionValidated()) {		
			EvtetecPurchasingManager.getManager().reCheckSubscription();
		}
		return hasDbSubscription;
	}
	
	public boolean hasCurrentSubscriptionInDb() {
		boolean hasValid = false;
		Subscription sub = getCurrentSubscription();
		if(sub != null) {
			// Expiration is compared in seconds, so milliseconds are divided by 1000: at 1,000,500
			// ms, now is 1,000, and a record expiring at 999 is deleted while one expiring at
			// 1,000 still counts as valid.
			long now = System.currentTimeMillis()/1000l;
			if( now > sub.getExpirationDate() ) {
				// Subscription has expired
				deleteSubscription(sub);
			} else {
				Log.v(TAG, "HAS VALID IN DB");				
				hasValid = true;
			}
		}
		return hasValid;
	}
	
	public boolean isSubscriptionValidated() {
		long validationElapsedMs = System.currentTimeMillis() - validationTime;
		Log.v(TAG, "IS SUBSCRIPTION VALID: " + subscriptionValidated +
				" elap: " + validationElapsedMs +
				" validTime:" + SUBSCRIPTION_VALID_TIME);
		// Both conditions are needed: validated 23 hours ago gives 82,800,000 < 86,400,000 and
		// passes, 25 hours ago gives 90,000,000 and fails, and with the flag never set it always
		// fails.
		return subscriptionValidated && 
				(validationElapsedMs < SUBSCRIPTION_VALID_TIME);
	}
	
	/**
	 * Flag and timestamp are set together so the one-day window is measured from this call.
	 */
	public void setSubscriptionValidated() {
		Log.v(TAG, "SETTING SUBSCRIPTION VALID: " + System.currentTimeMillis());
		subscriptionValidated = true;
		validationTime = System.currentTimeMillis();
	}
	
	/**
	 * Inserts when nothing is stored and replaces the record when its identifier differs; a record
	 * with the same identifier is left as it is. getCurrentSubscription closes the helper before
	 * the writable database is opened here.
	 */
	public void updateSubscription(Subscription newSub) {
		Subscription savedSub = getCurrentSubscription();
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if(savedSub == null) {
				newSub.insertSubscriptionInDb(db);	
			} else if(!savedSub.getIdentifier().equals(newSub.getIdentifier())) {
				savedSub.deleteSubscriptionInDb(db);
				newSub.insertSubscriptionInDb(db);
			}				
		} catch(Exception e) {
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Removes all subscription rows, unlike the overload below that removes only the one given.
	 */
	public void deleteSubscription() {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Subscription.deleteAllSubscriptionsInDb(db);			
		} catch(Exception e) {
		} finally {
			dbHelper.close();
		}
	}

	public void deleteSubscription(Subscription sub) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			sub.deleteSubscriptionInDb(db);			
		} catch(Exception e) {
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Returns null when loading throws; otherwise whatever loadSubscription returns.
	 */
	public Subscription getCurrentSubscription() {
		Subscription dbSub = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			dbSub = Subscription.loadSubscription(db);			
		} catch(Exception e) {
		} finally {
			dbHelper.close();
		}
		return dbSub;
	}
	
	/**
	 * The in-memory field is set before the database work, so it stays set even if the insert
	 * fails. Older Parent rows are not removed here; logoutParent deletes them all.
	 */
	public void setLoggedInParent(Parent parent) {
		loggedInParent = parent;
		
		try {
			// add to db
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(NAME, parent.getName());
			values.put(UUID, parent.getUuid());
			values.put(EMAIL, parent.getEmail());
			db.insert(PARENT_TABLE, null, values);
			Log.v(TAG, "User logged in: " + parent.getEmail());
			
			// commit writes the preference before the download request below is made.
			SharedPreferences.Editor edit = Settings.get().getPrefs().edit();
			edit.putBoolean("neverLoggedIn", false);
			edit.commit();
			
			// Call the download request
			BookDownloadManager.requestDownload(null);
		} catch(Exception e) {
			Log.v(TAG, "Error inserting to DB");
		} finally {
			dbHelper.close();
		}
	}
	
	public void logoutParent() {	
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Deletes every Parent row, so the constructor finds no one on the next start.
			db.execSQL("DELETE FROM " + PARENT_TABLE);
			Log.v(TAG, "User logged out");			
		} catch(Exception e) {
			Log.v(TAG, "Error deleting parent from DB");
		} finally {
			dbHelper.close();
		}
		// Cleared even when the delete fails, so the session ends in memory regardless.
		loggedInParent = null;
	}
	
	/**
	 * Builds the Parent in memory only: null name or email becomes "", others are trimmed, and a
	 * uuid is made; nothing is stored until registration succeeds.
	 */
	public Parent createNewUser(String name, String email) {
		Parent parent = new Parent();
		parent.setName(name!=null ? name.trim() : "");
		parent.setEmail(email!=null ? email.trim() : "");
		parent.generateUuid();
		return parent;
	}
	
	/**
	 * A null name or password skips the emptiness check, so login callers pass null for name; only
	 * an empty string fails it, and a name of spaces passes. Each failing case shows its own
	 * dialog and returns false.
	 */
	public boolean validateForm(Context ctx, String name, String email, String password) {
		boolean valid = false;
		
		try {
			if ((name != null && name.length() == 0) || (password != null && password.length() == 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        	builder.setTitle(ctx.getString(R.string.form_more_info_title));
	        	builder.setMessage(ctx.getString(R.string.form_more_info_message));
	        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			dialog.cancel();
	        		}
	        	});
	        	builder.show();
			} else if (email == null || email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				if(email == null) {
					Log.v(TAG, "Validate failed because of no email");				
				} else {
					Log.v(TAG, "Validate failed: [" + email + "]");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        	builder.setTitle(ctx.getString(R.string.form_invalid_email_title));
	        	builder.setMessage(ctx.getString(R.string.form_invalid_email_message));
	        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			dialog.cancel();
	        		}
	        	});
	        	builder.show();
			} else {
				valid = true;
			}

		} catch(Exception e) {
		} 
		
		return valid;
	}
	
	public void loginUser(final Activity ctx, final String email, final String password) {
		Log.v(TAG, "Logging in with " + email);
		// Name is passed as null, so only password emptiness and the email format are checked.
		if(validateForm(ctx, null, email, password)) {
			
			// Same request as loginNabiUser except the last flag is false.
			LoginRequest loginReq = new LoginRequest(ctx, email, password,false);
			loginReq.executeAsync(new ApiListener() {
				@Override
				public void onSuccess(ServerResponse success) {
					LoginResponse response = (LoginResponse)success;
					Parent parent = response.getParent();
					setLoggedInParent(parent);
					// After a normal login the user is offered a story code.
					showStoryCodeDialog(ctx);
				}
				@Override
				public void onFailure(ServerResponse failure) {
					// Show error messages
					Log.v(TAG, "Login error for [" + email + "] - " + failure.getMessage());
					UIUtils.showSafeAlert(ctx, 
							R.string.api_error_dialog_title, 
							(failure != null && failure.getMessage() != null) ? failure.getMessage() : ctx.getString(R.string.generic_unknown_error), 
							false);
				}
			});
		}
	}
		
	/**
	 * Same login as loginUser but with the last flag true: success only stores the parent, with no
	 * dialog, and failure shows nothing.
	 */
	public void loginNabiUser(final Context ctx, final String email, final String password) {
		
		Log.v(TAG, "Logging in with " + email);
		
		if(validateForm(ctx, null, email, password)) {
			LoginRequest loginReq = new LoginRequest(ctx, email, password,true);
			loginReq.executeAsync(new ApiListener() {
				@Override
				public void onSuccess(ServerResponse success) {
					LoginResponse response = (LoginResponse)success;
					Parent parent = response.getParent();
					setLoggedInParent(parent);

				}
				@Override
				public void onFailure(ServerResponse failure) {
					// Failures are ignored here
				}
			});
		}
	}

	/**
	 * Both public overloads start the retry counter at 0; this one lets the caller choose the
	 * password mode and the destination.
	 */
	public void registerNewUser(final Context ctx, Parent parent, String password, boolean nabiPassword, Class gotoClass) { 
		registerNewUser(ctx, parent, password, nabiPassword, 0, gotoClass);
	}

	public void registerNewUser(final Context ctx, Parent parent, String password) {
		registerNewUser(ctx, parent, password,false, 0, null);		
	}
	
	/**
	 * Validates name, email and password, then creates the account remotely; on success the
	 * returned parent is stored and the flow continues by password mode.
	 */
	private void registerNewUser(final Context ctx, final Parent parent, final String password, final boolean nabiPassword, final int tries, final Class gotoClass) {
		Log.v(TAG, "Attempting to register user: " + parent.getEmail() + "(" + parent.getUuid() + ") tries: " + tries);
		
		if(validateForm(ctx, parent.getName(), parent.getEmail(), password)) {
			CreateUserRequest registerReq = new CreateUserRequest(ctx, parent, password, nabiPassword);
			registerReq.executeAsync(new ApiListener() {
				@Override
				public void onSuccess(ServerResponse success) {
					CreateUserResponse response = (CreateUserResponse)success;
					UserManager.getUserManager().setLoggedInParent(response.getParent());
					
					// If using the password dialog prompt return directly to the correct homescreen
					// Otherwise allow the use of a story code on this dialog
					if (nabiPassword) {
						// With no destination given, the user goes to LibraryActivity.
						Class destination = gotoClass;
						if(destination == null) destination = LibraryActivity.class;
						Intent intent = new Intent(ctx, destination);
						ctx.startActivity(intent);
					} else {
						showStoryCodeDialog(ctx);
					}
				}
				@Override
				public void onFailure(ServerResponse failure) {
					Log.v(TAG, "Login error for [" + parent.getEmail() + "] - " + failure.getMessage());
					// An "Error creating user with email address" failure gets a fresh uuid and a
					// retry while tries < 3: tries 0, 1 and 2 retry, so at most four requests are
					// sent.
					if (failure.getMessage().startsWith("Error creating user with email address") && tries < 3) {
						parent.generateUuidNew();
						registerNewUser(ctx, parent, password, nabiPassword, tries+1, gotoClass);
					} else if (failure.getMessage().startsWith("Email address") && failure.getMessage().contains("already exists.")) {
						// Nabi: sign in with the existing account and continue
						if (nabiPassword) {
							// Sign-in errors are ignored, and the user is sent to the destination
							// either way.
							try {
								NabiAccountManager.getManager().nabiSignIn();
							} catch (NabiException e) {}
							Class destination = gotoClass;
							if(destination == null) destination = LibraryActivity.class;
							Intent intent = new Intent(ctx, destination);
							ctx.startActivity(intent);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							// Puts the email into the account-exists message; OK then opens
							// LoginActivity.
							String message = String.format(ctx.getString(R.string.signup_dialog_account_exists), parent.getEmail());
				        	builder.setMessage(message);
				        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				        		public void onClick(DialogInterface dialog, int which) {
				        			dialog.cancel();
				        			Intent intent = new Intent(ctx, LoginActivity.class);
				        			ctx.startActivity(intent);
				        		}
				        	});
				        	builder.show();						
						}
					} else {					
						// Any other failure shows the server message, or the generic text when it
						// is missing.
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			        	builder.setTitle(ctx.getString(R.string.api_error_dialog_title));
			        	builder.setMessage((failure != null && failure.getMessage() != null) ? failure.getMessage() : ctx.getString(R.string.generic_unknown_error));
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
	}
	
	/**
	 * Tapping the background, or Continue with an empty code, dismisses the dialog and returns to
	 * StoreActivity with CLEAR_TOP; a non-empty code is redeemed for the logged-in parent.
	 */
	public void showStoryCodeDialog(final Context ctx) {
		final EvtetecDialog dialog = new EvtetecDialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_story_code);
		
		// register background click to continue anywhere but the message box
        View root = (View) dialog.findViewById(R.id.rootLayout);
        // Views are scaled once, before the listeners are attached.
        UIUtils.scaleViews(root);
        root.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dialog.dismiss();
        		Intent backToStore = new Intent(ctx, StoreActivity.class);
        		backToStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(backToStore);
        	}
        });
        
		TextView headerText = (TextView)dialog.findViewById(R.id.headerText);
		headerText.setTypeface(UIUtils.getMainFont());
		TextView bodyText = (TextView)dialog.findViewById(R.id.bodyText);
		bodyText.setTypeface(UIUtils.getMainFont());
		final EditText promoCode = (EditText)dialog.findViewById(R.id.storyCodeText);
		promoCode.setTypeface(UIUtils.getMainFont());
		final ImageButton dialogButton = (ImageButton)dialog.findViewById(R.id.continueButton);
		
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Use a story redemption code
            String storyCode = promoCode.getText().toString().trim();
            if(storyCode != null && storyCode.length() > 0) {
	            PromoCodeRequest pcRequest = new PromoCodeRequest(ctx, storyCode, 
	            		UserManager.getUserManager().getLoggedInParent(), null);
	            pcRequest.executeAsync(new ApiListener() {
	
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ServerResponse success) {
						PromoCodeResponse pcResponse = (PromoCodeResponse)success;
						ArrayList<String> bookIds = 
								new ArrayList<String>(pcResponse.getApplicableProductIds());
						
						// A list holding only "*" is treated as not usable here: an alert shows,
						// the field is cleared and the dialog stays open. Any other list is passed
						// to StoreActivity under "purchaseFromPromoRequest".
						if(bookIds.size() == 1 && bookIds.get(0).equals("*") ) {
							UIUtils.showSafeAlert(ctx, R.string.api_error_dialog_title, R.string.story_code_invalid_context);
							promoCode.setText("");
						} else {
							dialog.dismiss();
							Intent buyBookIntent = new Intent(ctx, StoreActivity.class);
							buyBookIntent.putStringArrayListExtra("purchaseFromPromoRequest", bookIds);					
							ctx.startActivity(buyBookIntent);
						}
					}
	
					@Override
					public void onFailure(ServerResponse failure) {
						// On failure the server message is shown and the field cleared, leaving
						// the dialog open for another try.
						UIUtils.showSafeAlert(ctx, R.string.api_error_dialog_title, failure.getMessage());
						promoCode.setText("");
					} 
	            });
            } else {
            	dialog.dismiss();
        		Intent backToStore = new Intent(ctx, StoreActivity.class);
        		backToStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(backToStore);
            }
            
            }
		});
        dialog.show();	
	}
}
