/*
 * Runs the launch splash: it plays a bundled video on a full-screen surface, then opens the
 * library screen. onCreate adds a SurfaceView and registers this class as its callback, and
 * surfaceCreated starts showVideo at candidate 0. An error or exception moves on to the next
 * LaunchVideos entry; when none is left, a static image shows and a delayed STOPSPLASH message is
 * posted. The video's completion listener posts STOPSPLASH at once, and splashHandler turns that
 * message into the move to the library. The mediaPlayer, surfaceCreated and aborting fields are
 * shared across these callbacks, and aborting marks the static-image path so that onStart can post
 * the wait again.
 */
package com.evtetec.istorytime.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.ui.UIUtils;

public class LaunchActivity extends Activity implements SurfaceHolder.Callback {

	public static final String TAG = "EvtetecLaunchActivity";

	public static String RES_PREFIX = "android.resource://";
	/**
	 * The message code handled by splashHandler; at the completion listener it is also passed as
	 * the delay, where its value of 0 means no wait.
	 */
	private static final int STOPSPLASH = 0;

	private MediaPlayer mediaPlayer;

	/**
	 * showVideo uses its index into values(), so order sets the fallback: HD (index 0) is tried
	 * first, then SD.
	 */
	private enum LaunchVideos {
		HD(R.raw.launch_video_9_16), SD(R.raw.launch_video_9_16_568);

		LaunchVideos(int resourceId) {
			this.resId = resourceId;
		}

		int resId;
	};

	SurfaceView surfaceView;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; showVideo builds no player while it
	 * is false and shows the static image instead.
	 */
	boolean surfaceCreated = false;
	/**
	 * Set only by showBackground, so it marks that the static-image wait, not a video, ends the
	 * splash.
	 */
	boolean aborting = false;

	/**
	 * Milliseconds that the static image stays before the library opens.
	 */
	private static final long SPLASHTIME = 2000;
	Resources resources;

	private SharedPreferences preferences;
	private SharedPreferences.Editor prefEditor;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated = true;
		// Go show the video here
		Log.v(TAG, "SurfaceCreated: " + holder.getSurfaceFrame().width() + ", " + holder.getSurfaceFrame().height());
		showVideo(0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.v(TAG, "SurfaceChanged: " + width + ", " + height);
		// Each size change is cached through UIUtils as the portrait screen size, for example 1080
		// by 1920.
		UIUtils.saveCachedPortraitScreenSize(new Point(width, height));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		Log.v(TAG, "SurfaceDestroyed");
		// The surface the player draws into is gone, so the player is stopped and freed with it.
		releaseMediaPlayer();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);

		setUI();
		setTypfaces();
		setOnClickListeners();

        ImageView mImageView = (ImageView)findViewById(R.id.staticBkgd);
        mImageView.setVisibility(View.GONE);
        // Cleared so a new instance starts on the video path.
        aborting = false;

		surfaceView = new SurfaceView(this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(surfaceView, params);
		// Playback waits for this callback, because MediaPlayer.setDisplay needs a live surface.
		surfaceView.getHolder().addCallback(this);
		// Needed for video on old Android versions; newer versions set it themselves.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		overridePendingTransition(android.R.anim.fade_in, 0);

		if (ZKApplication.isFuhuBranded()) {
		}

	}

	@Override
    protected void onStart() {
        super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// The static background's wait, dropped at stop, starts again; a video starts again with
		// its surface.
		if (aborting) {
			generateMessage(SPLASHTIME);
		}
    }

    @Override
	protected void onStop() {
		super.onStop();
		// Drops a pending move to the library so that a stopped splash does not open it from the
		// background.
		splashHandler.removeMessages(STOPSPLASH);

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		overridePendingTransition(android.R.anim.fade_in, 0);
	}

	private void setUI() {
		resources = getResources();
	}

	private void showBackground() {
		// Set before posting so that onStart knows to post the wait again after a stop.
		aborting = true;
		ImageView mImageView = (ImageView)findViewById(R.id.staticBkgd);
		mImageView.setVisibility(View.VISIBLE);
		if(surfaceView != null) {
			surfaceView.setVisibility(View.GONE);
		}
		generateMessage(SPLASHTIME);
	}

	private void showEndFrameBackground() {
		((RelativeLayout)findViewById(R.id.launch_layout)).setBackgroundResource(R.drawable.last_frame_9_16);
		if(surfaceView != null) {
			surfaceView.setVisibility(View.GONE);
		}
	}

	private void showVideo(final int videoResource) {
		// Any player from an earlier candidate is freed before the next one is built.
		releaseMediaPlayer();
		Log.v(TAG, "Show Video: " + videoResource + " " + aborting);

		try {
			// An index past the end, such as 2 with two entries, or a missing surface, ends the
			// video attempts.
			if (surfaceCreated && (videoResource < LaunchVideos.values().length)) {
				final LaunchVideos launchVideoResourceId = LaunchVideos.values()[videoResource];

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int i, int extra) {
						Log.v(TAG, "MP error: i: " + i + "  extra" + extra);
						// Returning true marks the error as handled, so the completion listener
						// does not fire for it; playback then moves on to the next candidate.
						releaseMediaPlayer();
						showVideo(videoResource + 1);
						return true;
					}
				});
				mediaPlayer.setDisplay(surfaceView.getHolder());
				mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(RES_PREFIX + getPackageName() + "/" + launchVideoResourceId.resId));
				// Synchronous; a bad or unplayable resource throws here and reaches the catch
				// block.
				mediaPlayer.prepare();
				// setVideoScalingMode exists only from API 16.
				if (Build.VERSION.SDK_INT >= 16) {
					mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);	
				}
			} else {
				showBackground();
				releaseMediaPlayer();
				return;
			}
			if (mediaPlayer != null) {
				mediaPlayer.setLooping(false);
				mediaPlayer.setOnCompletionListener(videoCompleteHandler);
				mediaPlayer.start();
			}
		} catch (Exception e) {
			Log.v(TAG, "MP Exception: " + e.getClass().getName() + " " + e.getMessage());
			// Each failure raises the index by one, so the recursion ends at showBackground once
			// the list runs out.
			showVideo(videoResource + 1);
		}
	}

	/**
	 * The field is nulled after release, so later calls do nothing.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Plays a 4:3 clip in a VideoView added to the launch layout and hands its completion to
	 * videoCompleteHandler; any exception is caught and ignored.
	 */
	private void showVideoOld() {
		try {
			final VideoView mVideoView = new VideoView(this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// this works only if the host view is a RelativeLayout
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			RelativeLayout thisLayout = (RelativeLayout) findViewById(R.id.launch_layout);

			thisLayout.addView(mVideoView, params);

			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// make the background transparent again
					mVideoView.setBackgroundColor(0x00000000);
					mVideoView.setOnCompletionListener(videoCompleteHandler);
				}
			});

			// Set a white background until the video is prepared
			mVideoView.setBackgroundColor(Color.WHITE);

			mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.launch_4_3));

			mVideoView.start();

		} catch (Exception e) {
		}
	}

	private void setTypfaces() {
	}

	private void setOnClickListeners() {
	}

	/**
	 * The handler delivers the message on its own thread after msec milliseconds.
	 */
	private void generateMessage(long msec) {
		Message splashMessage = new Message();
		splashMessage.what = STOPSPLASH;

		splashHandler.sendMessageDelayed(splashMessage, msec);
	}

	/**
	 * Handle Splash events and move to another activity
	 */
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Built in a field initializer, so the handler is tied to the thread that creates the
			// activity.
			switch (msg.what) {

			case STOPSPLASH:
				handleIntent(LibraryActivity.class);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * When the video gets done, send a message to start the next activity
	 */
	private MediaPlayer.OnCompletionListener videoCompleteHandler = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Send a message to stop and go to next
            surfaceView.setBackgroundResource(R.drawable.last_frame_9_16);
			// The last-frame drawable set just above keeps a picture on screen after the player is
			// freed.
			releaseMediaPlayer();
			generateMessage(STOPSPLASH);
		}
	};

	private void handleIntent(Class activity) {
		Intent intent = new Intent(getApplicationContext(), activity);
		// Tells the next screen to fade in.
		intent.putExtra("fadeIn", true);
		// The splash is done and closes: back from the next screen does not return to it. CLEAR_TOP
		// still closes the screens above a library left in the task, as a jump back here did.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// The splash closes right after the library is started.
		finish();
		// Turns off the default window animation for this switch.
		overridePendingTransition(0, 0);
		releaseMediaPlayer();
	}
}
