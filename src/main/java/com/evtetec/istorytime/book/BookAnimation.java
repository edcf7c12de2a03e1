/*
 * Drives one on-page animation: frames named from imageScheme are loaded as scaled bitmaps into an
 * AnimationDrawable on the firstImage view, placed by page coordinates times pageScale.
 * getStaticImage must run first to create firstImage, since loading, stepping and clearing all use
 * that view. Step-through animations show the next frame on each startAnimation call. Others play
 * the drawable once, and a Handler callback after the summed frame durations replays it until
 * loopCount plays are done, then shows the last frame. Animations marked wasAlreadyFound load no
 * frames and do not play.
 */
package com.evtetec.istorytime.book;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evtetec.istorytime.ui.ResourceScalingHelper;
import com.evtetec.istorytime.utils.StringUtils;

public class BookAnimation {

	public Point coordinates;
	public Point size;
	public boolean noAutoSound;

	public boolean wasAlreadyFound;
	public boolean isSpecialObject;
	public String imageScheme;
	public String soundName;
	public String UID;
	public int soundEffect = -1;
	public int soundID = -1;
	public AnimationType type;
	public boolean isStepThrough;
	public int frameCount;
	public int loopCount;
	public int executionTime;
	public float duration;
	public ImageView firstImage;
	/**
	 * Null until loadAnimations runs, and null again after clearAnimationDrawable.
	 */
	public AnimationDrawable animationDrawable;

	private final String logTag = "BookAnimation";
	private Handler animHandler;
	/**
	 * Set true by start and set false only when an end callback fires.
	 */
	private boolean isPlayIng;
	private boolean isLoaded;
	private int loopIndex;
	/**
	 * Step-through index; it starts at 1 and wraps back to 1.
	 */
	private int animStepIndex = 1;
	private PointF pageScale;
	private String firstImageName;

	public void debugPrint() {
		Log.d("PListParser", "--------- Book Animation -----------");
		Log.d("PListParser", "imageScheme: " + imageScheme);
		Log.d("PListParser", "type: " + type.toString());
		Log.d("PListParser", "isTepThrough: " + isStepThrough);
		Log.d("PListParser", "isSpecialObject: " + isSpecialObject);
	}

	public enum AnimationType {
		TOUCH_ANIMATION, VIEW_ONLY_ANIMATION
	}

	/**
	 * This scale is used only by the lazy load in startAnimation. loadAnimations and
	 * getStaticImage take their own scale argument.
	 */
	public BookAnimation(PointF _pageScale) {
		pageScale = _pageScale;
	}

	/**
	 * The width's rounding error is added to the scaled height before rounding, and the x
	 * coordinate's error to the scaled y. For example, size (100, 50) at scale 1.005: 100.5 rounds
	 * to 101 (error 0.5), and 50.25 + 0.5 rounds to 51. The left margin is coordX truncated toward
	 * zero.
	 */
	private RelativeLayout.LayoutParams animPosAndSize(Point size, Point coordinates,
			PointF pageScale) {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(10, 10);
		float tempX = ((float) size.x) * pageScale.x;
		float roundedX = Math.round(tempX);
		float roundAmount = roundedX - tempX;
		float roundedY = Math.round(((float) size.y) * pageScale.y + roundAmount);
		lp.height = (int) (roundedY);
		lp.width = (int) (roundedX);

		float coordX = ((float) coordinates.x) * pageScale.x;
		float tempCoordX = (float) Math.round(coordX);
		float roundAmountCoord = tempCoordX - coordX;
		float roundedCoordY = Math.round(((float) coordinates.y) * pageScale.y + roundAmountCoord);
		lp.setMargins((int) (coordX), (int) roundedCoordY, 0, 0);

		return lp;
	}

	/**
	 * Builds frames 0 to frameCount-1 from StringUtils.buildFileName(index, imageScheme). Each
	 * frame shows for duration × 100 ms, so duration 0.5 gives 50 ms. An existing drawable is kept
	 * and the frames are added to it.
	 */
	public void loadAnimations(ImageView iv, PointF pageScale) {
		if (!wasAlreadyFound) {
			Log.d(logTag, "Loading animation: " + imageScheme + " with " + frameCount + " frames");
			Context c = iv.getContext();
			int i;
			int id;
			if (animationDrawable == null) {
				animationDrawable = new AnimationDrawable();
			}
			for (i = 0; i < frameCount; i++) {
				id = c.getResources().getIdentifier(StringUtils.buildFileName(i, imageScheme),
						"drawable", "com.evtetec.istorytime");
				BitmapDrawable bd = new BitmapDrawable(
						ResourceScalingHelper.getScaledBitmapResource(c, pageScale, id,
								ResourceScalingHelper.ScaleType.FIT_SYMMETRIC));
				iv.setLayoutParams(animPosAndSize(size, coordinates, pageScale));
				animationDrawable.addFrame(bd, (int) (duration * 100f));
			}

			// The drawable runs once; repeats come from the Handler callback in onAnimationFinish.
			animationDrawable.setOneShot(true);
			iv.setBackgroundDrawable(animationDrawable);
			isLoaded = true;
		}
	}

	/**
	 * Reuses firstImage or creates a view. A special object not yet found shows the image set by
	 * setFirstImageName; anything else shows frame 0 of the scheme. The view is tagged with this
	 * animation and stored as firstImage.
	 */
	public ImageView getStaticImage(Context c, PointF pageScale) {

		ImageView i;
		if (firstImage == null) {
			i = new ImageView(c);
		} else {
			i = firstImage;
		}
		// get appropriate resource id
		int id;

		if (isSpecialObject && !wasAlreadyFound) {
			id = c.getResources().getIdentifier(firstImageName, "drawable", "com.evtetec.istorytime");
		} else {
			id = c.getResources().getIdentifier(StringUtils.buildFileName(0, imageScheme),
					"drawable", "com.evtetec.istorytime");
		}
		i.setBackgroundDrawable(new BitmapDrawable(ResourceScalingHelper.getScaledBitmapResource(c,
				pageScale, id, ResourceScalingHelper.ScaleType.FIT_SYMMETRIC)));

		i.setLayoutParams(animPosAndSize(size, coordinates, pageScale));
		firstImage = i;
		i.setTag(this);
		return i;
	}

	/**
	 * Strips the extension, so "cat.png" becomes "cat". A name with no dot, or whose only dot
	 * comes first, leaves firstImageName unchanged.
	 */
	public void setFirstImageName(String imageName) {
		int pos = imageName.lastIndexOf('.');
		if (pos > 0) {
			firstImageName = imageName.substring(0, pos);
		}
	}

	/**
	 * Frames load lazily on first use or after a clear. When a non-step animation is already
	 * playing, the pending end callback is removed before restarting, so one play never gets two
	 * end events.
	 */
	public void startAnimation() {
		if (!isLoaded) {
			loadAnimations(firstImage, pageScale);
		}

		if (isStepThrough) {
			// As in start, a found object does not play (loadAnimations loads no frames for it).
			if (!wasAlreadyFound)
				stepAnimation();
		} else {
			if (isPlayIng) {
				Log.d(logTag, "already playing, no reload");
				animHandler.removeCallbacks(animationEnded);
				Log.d(logTag,
						imageScheme + " - looping animation: " + loopIndex + " from " + loopCount);
				// Hides and stops the drawable before start runs it again.
				animationDrawable.setVisible(false, true);
				start();
			} else {
				Log.d(logTag, "load and start animation " + imageScheme);
				start();
			}
		}
	}

	/**
	 * Shows frame animStepIndex, then advances, wrapping to 1 after frameCount-1. With 4 frames
	 * the order is 1, 2, 3, 1. Frame 0 is never stepped to, and at least two frames are needed.
	 */
	private void stepAnimation() {
		firstImage.setBackgroundDrawable(animationDrawable.getFrame(animStepIndex));

		if (animStepIndex < (frameCount - 1)) {
			animStepIndex++;
		} else {
			animStepIndex = 1;
		}
	}

	/**
	 * Each call creates a Handler on the calling thread's looper and posts animationEnded after
	 * getTotalDuration ms. For example, 10 frames at duration 0.5 give 500 ms.
	 */
	private void start() {
		if (animationDrawable != null && !wasAlreadyFound) {
			isPlayIng = true;
			animationDrawable.start();
			animHandler = new Handler();
			animHandler.postDelayed(animationEnded, getTotalDuration());
		}
	}

	/**
	 * Needs an earlier start, since animHandler is only assigned there.
	 */
	public void stopAnimation() {
		animHandler.removeCallbacks(animationEnded);
		clearAnimationDrawable();
	}

	/**
	 * Drops the drawable and sets frame frameCount-1 as the background. The next startAnimation
	 * then reloads every frame, and loopIndex restarts at zero.
	 */
	public void clearAnimationDrawable() {
		isLoaded = false;
		Context c = firstImage.getContext();
		// Reset the animation drawable and set the last image
		int lastImageResId = c.getResources().getIdentifier(
				StringUtils.buildFileName(frameCount - 1, imageScheme), "drawable",
				"com.evtetec.istorytime");

		firstImage.setImageDrawable(null);
		firstImage.setBackgroundDrawable(null);
		firstImage.clearAnimation();
		animationDrawable = null;
		firstImage.setBackgroundResource(lastImageResId);
		loopIndex = 0;
	}

	/**
	 * Needs a loaded drawable, because it sums that drawable's per-frame durations.
	 */
	public int getTotalDuration() {
		int duration = 0;
		for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
			duration += animationDrawable.getDuration(i);
		}
		return duration;
	}

	private final Runnable animationEnded = new Runnable() {

		@Override
		public void run() {

			onAnimationFinish();
		}
	};

	/**
	 * Each end callback counts one play. With loopCount 3, callbacks one and two restart the
	 * drawable and the third clears it. A loopCount of 0 or 1 clears after the first play. Once
	 * the drawable is cleared, a late callback does nothing.
	 */
	private void onAnimationFinish() {
		if (animationDrawable != null) {
			isPlayIng = false;
			loopIndex++;
			if (loopIndex < loopCount) {
				Log.d(logTag,
						imageScheme + " - looping animation: " + loopIndex + " from " + loopCount);
				animationDrawable.setVisible(false, true);
				start();
			} else {
				clearAnimationDrawable();
			}
		}
	}

}
