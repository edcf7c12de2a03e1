/*
 * Gates the store behind a four-digit entry. onCreate wires ten digit buttons and styles the
 * texts, then calls clearEntry, which empties the entry, draws a fresh random code and shows it as
 * words. Each press goes through processButton into updateDisplay, which redraws the entered
 * digits and, once the fourth slot is filled, checks whether the entry read as a birth year gives
 * an age from 14 to 114. A pass writes the unlock flags to the default shared preferences and
 * finishes the activity; a miss schedules clearEntry half a second later.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ui.UIUtils;

import java.util.Calendar;
import java.util.Random;

public class StoreLockActivity extends EvtetecActivity {

	private static String TAG = "EvtetecStoreLock";
	
	private static String BUTTON_VIEW_PREFIX = "lock_button";
	private static String BUTTON_IMG_RED_PREFIX = "parent_lock_r";
	private static String BUTTON_IMG_GREEN_PREFIX = "parent_lock_g";
	private static String STRING_LOCK_PREFIX = "lock_";
	
	private static int CODE_LENGTH = 4;
	
	/**
	 * Digits of the shown code, each 0 to 9; every clearEntry draws them again.
	 */
	private int[] unlockCode = new int[CODE_LENGTH];
	/**
	 * Entered digits in press order; -1 marks an empty slot, so the first -1 is where the next
	 * press goes.
	 */
	private int[] userEntry = new int[CODE_LENGTH];
	
	private String entryDisplay;
	
	/**
	 * Toggled by the checkbox; when true on a passing entry, the lock is also switched off in
	 * preferences.
	 */
	boolean dontAskAgain = false;
	
	/**
	 * Runs the delayed clearEntry after a failed entry.
	 */
	private Handler clearHandler = new Handler();
	private boolean waitForBooks = false;
	private Object waitObject = new Object();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(R.layout.lock_dialog);
		
		View rootView = findViewById( R.id.rootLayout );
		rootView.setOnClickListener(backListener);
		
		getWindow().setGravity(Gravity.CENTER);
		
		// Each digit button's minimum height is a fifth of the decor view's width as read at this
		// point.
		int windowWidth = getWindow().getDecorView().getWidth();
		int imgButtonWidth = windowWidth / 5;
		
		//setup the 10 buttons
		for(int i = 0; i < 10; i++)
		{
			// Binds lock_button0 to lock_button9; each press enters its own digit.
			setupImageButton(i,imgButtonWidth);
		}
		
		Typeface tf = UIUtils.getMainFont();
		
		ImageButton backButton = (ImageButton) findViewById(R.id.lock_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	
				// CLEAR_TOP returns to an existing LibraryActivity in the task, closing this
				// screen and anything above it instead of stacking a new copy.
				Intent i = new Intent(StoreLockActivity.this, LibraryActivity.class); 
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		
		ImageView dontAskCheck = (ImageView) findViewById(R.id.dontAskCheck);
		dontAskCheck.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				if(dontAskAgain) {
					dontAskAgain = false;
					((ImageView) v).setImageResource(R.drawable.checkmark_blank);
				} else {
					dontAskAgain = true;
					((ImageView) v).setImageResource(R.drawable.checkmark);
				}	
			}	
		});
		
		// Every creation starts unchecked, so the choice is not carried over from an earlier
		// showing.
		dontAskAgain = false;
		dontAskCheck.setImageResource(R.drawable.checkmark_blank);
		
		
		TextView zebraText = (TextView) findViewById(R.id.lock_big_zebra);
		zebraText.setTypeface(tf);
		UIUtils.scaleTextView(zebraText, UIUtils.getViewScaleFactor());
		
		TextView dontAskText = (TextView) findViewById(R.id.dontAskText);
		dontAskText.setTypeface(tf);
		UIUtils.scaleTextView(dontAskText, UIUtils.getViewScaleFactor());
		
		TextView pleaseEnterText = (TextView) findViewById(R.id.lock_please_enter);
		pleaseEnterText.setTypeface(tf);
		UIUtils.scaleTextView(pleaseEnterText, UIUtils.getViewScaleFactor());
		
		TextView matchText = (TextView) findViewById(R.id.match_text);
		matchText.setTypeface(tf);
		UIUtils.scaleTextView(matchText, UIUtils.getViewScaleFactor());
		
		TextView editText = (TextView) findViewById(R.id.edit_text);
		editText.setTypeface(tf);
		UIUtils.scaleTextView(editText, UIUtils.getViewScaleFactor());
		
		// Must run after the views are found, because it writes the code words and the empty entry
		// into match_text and edit_text.
		clearEntry();
	}
	
	private void setupImageButton(final int buttonNumber, int imgButtonWidth) {
		
		// Resolves the id by name in the fixed package; if the layout has no lock_buttonN,
		// getIdentifier returns 0 and the lookup below finds no view.
		int viewId = getResources().getIdentifier(BUTTON_VIEW_PREFIX + Integer.toString( buttonNumber), "id", "com.evtetec.istorytime" );
		Log.v(TAG, this.getPackageName() + " " + BUTTON_VIEW_PREFIX + Integer.toString( buttonNumber) + " " + viewId );
		View buttonView = findViewById( viewId );
		buttonView.setMinimumHeight(imgButtonWidth);
		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The final buttonNumber captured here is the digit this button enters.
				processButton(buttonNumber);	
			}		
		});
	}
	
	/*
	 * Clear the user's entry and show a newly generated random code
	 */
	private void clearEntry() {
	
		entryDisplay = "";
		
		// Seeded from the clock, so each clear normally gives a different code.
		Random r = new Random(System.currentTimeMillis());
		StringBuilder b = new StringBuilder(32);
		
		//clear string and generate new random code
		for(int i=0; i < CODE_LENGTH; i++) {
			// Resets every slot to the empty marker, so the next press lands in slot 0.
			userEntry[i] = -1;
			
			unlockCode[i] = r.nextInt(10);
			//separator between the code words
			if(i != 0) {
				b.append(", ");
			}
			
			// Each digit d is shown as the string resource lock_d; a code 3,0,7,7 shows the
			// lock_3, lock_0, lock_7 and lock_7 strings joined by ", ".
			b.append( getString(getResources().getIdentifier(STRING_LOCK_PREFIX + Integer.toString(unlockCode[i]), "string", "com.evtetec.istorytime")));
			
		}

		TextView textView = (TextView) findViewById(R.id.match_text);
		textView.setText(b.toString());
		textView.setTextColor( this.getResources().getColor(R.color.evtetec_green));
		textView.invalidate();
		
		// Redraws the now empty entry; with every slot at -1 no check can run.
		updateDisplay();
	}
	
	private void processButton(int buttonNumber) {
		Log.d(TAG, "Lock Button Pressed: " + buttonNumber);
		// Fills the first empty slot; when all four are full the press changes nothing and only
		// the redraw below runs.
		for(int i=0; i < CODE_LENGTH; i++ ) {
			if( userEntry[i] == -1 ) {
				userEntry[i] = buttonNumber;
				break;
			}
		}
		updateDisplay();
	}
	
	private void updateDisplay() {
		StringBuilder b = new StringBuilder(3);
		for(int i=0; i < CODE_LENGTH; i++) {
			if(userEntry[i] != -1) {
				b.append( Integer.toString(userEntry[i]));
				// Slots fill strictly in order, so a filled last slot means all four digits are in
				// and the check runs.
				if(i == CODE_LENGTH-1) {
					
					if(checkCode()) {
				        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				        Editor edit = prefs.edit();
				        // A pass always sets storeUnlocked; the lock itself is only disabled when
				        // the checkbox was ticked. commit writes synchronously before finish
				        // closes the screen.
				        edit.putBoolean("storeUnlocked", true);
				        if(dontAskAgain) {
				        	edit.putBoolean("storeLockEnabled", false);
				        }
				        edit.commit();
						finish();
						
					} else {
						// A miss keeps the four digits on screen for 500 ms, then clearEntry
						// empties them and draws a new code.
						clearHandler.postDelayed( new Runnable() {
							public void run() {
								clearEntry();
							}
						}, 500 );
					}
				}
			}
		}
		EditText textView = (EditText) findViewById(R.id.edit_text);
		textView.setText(b.toString());
		textView.setTextColor( this.getResources().getColor(R.color.evtetec_pink));
		textView.setSelected(true);
		textView.invalidate();
	}
	
	//the entered digits are a birth year; unlock for ages between 14 and 114
	private boolean checkCode() {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		// Reads the four digits as one decimal number: digits a, b, c, d give 1000a + 100b + 10c +
		// d.
		int userYear = userEntry[0] * 1000 + userEntry[1] * 100 + userEntry[2] * 10 + userEntry[3];
		int yearDiff = currentYear - userYear;
		// Passes when the difference is 14 to 114 inclusive: an entry 13 below the current year
		// fails, 14 below passes, and any year after the current one gives a negative difference
		// and fails.
		return (yearDiff > 13 && yearDiff < 115);
	}
	
	//check against the random code
	private boolean checkCodeOld() {
		for(int i=0; i < CODE_LENGTH; i++ ) {
			if(userEntry[i] != unlockCode[i]) {
				return false;
			}
		}
		return true;
	}
	
	private class StateToggleListener implements OnClickListener {
		
		int index;
		
		public StateToggleListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			
		}
	}
}
