/*
 * Shows a narration text layer, with an optional fade-in, word highlighting and narration sound,
 * and reports completion when the part it waits on ends. startAction finds the page text of the
 * target layer and its tagged view, starts highlighting and the fade, and then plays audio through
 * a MediaPlayer. Whether audio end, highlight end, fade end or an immediate call does the
 * reporting depends on which of these are present and on the update-parent flag. Pause, resume and
 * stop act on whichever player and highlighter exist.
 */
package com.evtetec.istorytime.book.data.actions;

import android.animation.Animator;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.BookFont;
import com.evtetec.istorytime.book.data.BookHeader;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.book.data.PageText;
import com.evtetec.istorytime.book.data.WordHighlighter;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.ui.UIUtils;

import java.io.FileInputStream;

import org.json.JSONObject;

public class PlayNarration extends NarrationAction implements WordHighlighter.HighlightCompleteListener {
	public static final String TAG = "EvtetecPlayNarration";
	String audioFile;
	MediaPlayer narrationPlayer;
	WordHighlighter highlighter;
	/**
	 * True unless the book font's opacity is 0.95 or below; full opacity skips the fade-in.
	 */
	boolean isFullOpacity = true;
	boolean isPreview;
	BookFileManager fileMgr;
	ActionCompleteListener actionCompleteListener;

	public PlayNarration(JSONObject actionData, BookFileManager mgr, boolean isPreview, BookHeader header) {
		super(actionData);
		this.isPreview = isPreview;
		// optString gives an empty string when audio is absent, which counts as no audio below.
		audioFile = actionData.optString("audio");

		if (header != null) {
			BookFont f = header.getBookFont();
			if (f != null) {
				isFullOpacity = f.getOpacity() > 0.95 ? true : false;
			}
		}
		fileMgr = mgr;
	}

	@Override
	public void startAction(View curPageView, final ActionCompleteListener listener, BookActivity.BookStateType bookStateType, PageLayers layers) {
		PageText curText = null;
		// Kept for onHighlightComplete, which reports through it.
		actionCompleteListener = listener;
		if (layers.getTextLayers() != null) {
			for (PageText text : layers.getTextLayers()) {
				// There is no break, so when names repeat the last matching layer is used.
				if (text.getName().equals(getTargetLayer())) {
					curText = text;
				}
			}
		}
		View layerGroup = curPageView.findViewById(R.id.textLayers);
		// Audio is waited on only when a non-blank file is named and the mode is not
		// read-to-myself.
		final boolean waitAudioFinish = (audioFile != null && audioFile.trim().length() > 0 && bookStateType != BookActivity.BookStateType.READ_TO_MYSELF) ? true : false;
		if (targetLayer != null && layers.getTextLayers() != null) {
			Log.v("EvtetecFoo", "Displaying text: " + targetLayer + " wait audio?" + waitAudioFinish + " updateDuration? " + updateParentDuration);
			final TextView view = (TextView) layerGroup.findViewWithTag(targetLayer);
			// fade_speed seconds to milliseconds, so 0.5 gives 500.
			final long durationMillis = (long) (fadeSpeed * 1000);
			if (view != null) {
				if (bookStateType != BookActivity.BookStateType.READ_TO_MYSELF && curText != null && curText.getHighlightTimings() != null && curText.getHighlightTimings().size() > 0) {
					// The highlighter gets a callback only when it ends the action: there is no
					// audio to wait on and the action is blocking.
					highlighter = new WordHighlighter(curText, view, (waitAudioFinish || !updateParentDuration) ? null : PlayNarration.this);					
				}
				final boolean doWaitForHighlighting;
				if (highlighter != null) {
					highlighter.start();
					// Wait for highlighting completion only when there is no audio to wait for.
					doWaitForHighlighting = waitAudioFinish == false;					
				} else {
					doWaitForHighlighting = false;
				}
				Log.v("EvtetecFOo", "fade in dur =" + durationMillis);
				if (durationMillis > 0 && !isFullOpacity) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The view starts hidden and fades to full opacity.
						view.setAlpha(0f);
						final boolean highlightPending = doWaitForHighlighting;
						view.animate().alpha(1f).setDuration(durationMillis).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator arg0) {}

							@Override
							public void onAnimationRepeat(Animator arg0) {}

							@Override
							public void onAnimationEnd(Animator arg0) {
								// Fade end reports only when neither audio nor highlighting is
								// still pending.
								if (!waitAudioFinish  && !highlightPending && updateParentDuration) {
									isPlaying = false;
									listener.onActionCompleted(PlayNarration.this);
								}
							}
							@Override
							public void onAnimationCancel(Animator arg0) {}
						});
					} else {
						AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f) ;
						animation.setDuration(durationMillis);
						// Fill-after keeps the text visible once the fade ends.
						animation.setFillAfter(true);
						final boolean highlightPending = doWaitForHighlighting;
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation arg0) {}

							@Override
							public void onAnimationRepeat(Animation arg0) {}

							@Override
							public void onAnimationEnd(Animation arg0) {								
								if (!waitAudioFinish && !highlightPending && updateParentDuration) {
									isPlaying = false;
									listener.onActionCompleted(PlayNarration.this);
								}
							}
						});
						view.startAnimation(animation);
					}
				} else {
					Log.d("EvtetecFoo", "Setting alpha to 1.0");
					// Without a fade the text shows at once, and it reports now if nothing else is
					// pending.
					UIUtils.setAlpha(view, 1.0f);
					if (!waitAudioFinish && !doWaitForHighlighting) {
						isPlaying = false;
						if (updateParentDuration) {
							listener.onActionCompleted(this);
						}
					}
				}
			} else if (!waitAudioFinish && updateParentDuration) {
				// Without its text view only its sound, if any, is left to wait for.
				listener.onActionCompleted(this);
			}
		}
		Log.v("EvtetecFoo", "Starting Audio: " + audioFile);
		if (waitAudioFinish) {
			// don't play audio for read to my self mode
			narrationPlayer = new MediaPlayer();
			FileInputStream fis;
			try {
				fis = new FileInputStream(fileMgr.getAudioFile(audioFile, isPreview));
				narrationPlayer.setDataSource(fis.getFD());
				fis.close();
				// prepare runs synchronously, so playback begins only once the file is loaded.
				narrationPlayer.prepare();
				// Marked playing just before start so that pause and resume act on it.
				isPlaying = true;
				Log.d(TAG, "narration player started" + targetLayer);
				narrationPlayer.start();
				// On audio end the player is released and, for a blocking narration, completion is
				// reported.
				narrationPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						isPlaying = false;
						Log.d(TAG, "narration player completed and released" + targetLayer);
						narrationPlayer.release();
						narrationPlayer = null;
						if (updateParentDuration) {
							listener.onActionCompleted(PlayNarration.this);
						}
					}
				});
			} catch (Exception ioe) {
				ioe.printStackTrace();
				Log.v("EvtetecFoo", "Exception while playing audio");
				// A sound that cannot be played is let go, and the narration ends without it.
				narrationPlayer.release();
				narrationPlayer = null;
				if (updateParentDuration) {
					listener.onActionCompleted(this);
				}
			}
		}
		// A non-blocking narration reports now while its fade, highlighting and sound carry on.
		if (!updateParentDuration) {
			listener.onActionCompleted(this);
		}
	}

	@Override
	public void onHighlightComplete() {
		// Uses the listener stored by startAction.
		actionCompleteListener.onActionCompleted(PlayNarration.this);
	}

	@Override
	public void pauseAction() {
		Log.d(TAG, "pausing narration player " + targetLayer);
		// isPlaying stays true while paused, so a paused player is resumed below.
		if (narrationPlayer != null && isPlaying ) {
			narrationPlayer.pause();
		}
		if (highlighter != null) {
			highlighter.pause();
		}
	}

	@Override
	public void resumeAction() {
		Log.d(TAG, "resuming narration player " + targetLayer);
		if (narrationPlayer != null && isPlaying) {
			// start continues a paused player from where it stopped.
			narrationPlayer.start();
		}
		if (highlighter != null) {
			highlighter.resume();
		}
	}

	@Override
	public void stopAction() {
		Log.d(TAG, "Stopping narration player " + targetLayer);
		if (narrationPlayer != null) {
			// Stopping releases the player, so a stopped narration cannot resume its sound.
			narrationPlayer.stop();
			narrationPlayer.release();
			narrationPlayer = null;
		}
		if (highlighter != null) {
			highlighter.stop();
		}
		isPlaying = false;
	}
}
