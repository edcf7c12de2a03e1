/*
 * Tests the share screen SocialActivity. Each button hands the app's link to one channel: a mail
 * chooser, an SMS intent, the Facebook share dialog, a Google+ post started for a result, a tweet
 * link or the clipboard. The test reads back the intent, shared content or clip each one produced.
 * The second test turns on activity checking and does not declare telephony, so the mail and
 * message buttons explain with alerts instead.
 */
package com.evtetec.istorytime.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.SocialActivity;

public class SocialTest extends SettingsAppTest {

	private SocialActivity open() {
		return Robolectric.buildActivity(SocialActivity.class).setup().get();
	}

	@Test
	public void eachButtonSharesTheAppsLink() throws Exception {
		// The public Downloads directory is created before the screen opens, for the mail share's
		// image attachment that is read back below from its stream URI.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		// Declaring telephony makes the message button start an SMS intent rather than the
		// unavailable alert the second test expects.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		SocialActivity social = open();

		social.findViewById(R.id.emailButton).performClick();
		// The mail button starts a chooser, and the actual mail intent travels inside it as
		// EXTRA_INTENT.
		Intent mail = shadowOf(social).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		File image = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Only the first four bytes are read: 0x89 followed by PNG is the PNG file signature,
		// which shows the attachment is a PNG image.
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(image)) {
			in.read(head);
		}
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);

		social.findViewById(R.id.messageButton).performClick();
		assertEquals(app.getString(R.string.share_sms_text_goog), shadowOf(social).getNextStartedActivity().getStringExtra("sms_body"));

		social.findViewById(R.id.facebookButton).performClick();
		// getLastShared gives the content the Facebook button passed to the share dialog.
		ShareLinkContent fb = (ShareLinkContent) ShareDialog.getLastShared();
		assertEquals(app.getString(R.string.facebook_url_goog), fb.getContentUrl().toString());

		social.findViewById(R.id.googlePlusButton).performClick();
		// The post text and its URL are joined by one space, and the intent is found among
		// activities started for a result.
		assertEquals(app.getString(R.string.google_plus_post) + " " + app.getString(R.string.google_plus_url_goog),
				shadowOf(social).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));

		social.findViewById(R.id.twitterButton).performClick();
		// The tweet goes out as a VIEW URI whose text query parameter holds the post.
		Uri tweet = shadowOf(social).getNextStartedActivity().getData();
		assertEquals(app.getString(R.string.twitter_post_goog), tweet.getQueryParameter("text"));

		social.findViewById(R.id.clipboardButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(app.getString(R.string.clipboard_text_goog), clipboard.getPrimaryClip().getItemAt(0).getText());
		// After copying the text to the primary clip, the screen confirms with an alert.
		assertEquals(app.getString(R.string.social_clipboard_message_success), shadowOf(shownAlert()).getMessage());
	}

	@Test
	public void withoutAMailAppOrTelephonyItSaysWhy() {
		// With activity checking on, nothing resolves the mail intent, and telephony is never
		// declared here.
		shadowOf(app).checkActivities(true);
		SocialActivity social = open();

		social.findViewById(R.id.emailButton).performClick();
		assertEquals(app.getString(R.string.share_no_email_clients_installed), shadowOf(shownAlert()).getMessage());
		// Dismissed so the next check can only pass on an alert raised by the message button.
		shownAlert().dismiss();

		social.findViewById(R.id.messageButton).performClick();
		assertEquals(app.getString(R.string.sms_unavailable_error), shadowOf(shownAlert()).getMessage());
	}
}
