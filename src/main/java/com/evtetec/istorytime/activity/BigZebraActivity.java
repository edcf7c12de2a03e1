/*
 * Gates the store screens behind a parental lock kept in default preferences. On resume it opens
 * the lock screen unless the lock is off or already passed; when the ask-mom request returns, it
 * records the unlock or sends the user back to the library.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evtetec.istorytime.utils.Settings;

public class BigZebraActivity extends EvtetecActivity {
    private static final int ASK_MOM_CODE = 66969;
    private FrameLayout rootView;
    private ImageView blackCover = null;

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped while another screen is being launched; the flag is set before the lock screen
        // starts, so resumes while it stays set do not open it twice.
        if (!isLaunchingNewActivity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean checkStoreLock = true;

            // With neither key stored, the defaults make the lock enabled and not yet passed, so
            // the lock screen opens.
            if (checkStoreLock && prefs.getBoolean("storeLockEnabled", true) &&
                    !prefs.getBoolean("storeUnlocked", false)) {

                isLaunchingNewActivity=true;
                Log.v("EvtetecActivity", "starting store lock");
                Intent openLockActivity = new Intent(getApplicationContext(), StoreLockActivity.class);
                startActivity(openLockActivity);

            }

        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("EvtetecActivity", "removing black view");
        if (rootView != null) {
            rootView.removeView(blackCover);
        }
        if (requestCode == ASK_MOM_CODE) {
            // Any result other than OK, including a cancel, returns to the library; CLEAR_TOP
            // finishes the activities above an existing library instance.
            if (resultCode != RESULT_OK) {
                Log.v("EvtetecActivity", "going back to library");
                Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
            else {
                Settings.get().putPrefsBoolean("storeUnlocked", true);
            }
        }
    }
}
