/*
 * Fades a narration text layer out and reports to the listener when done. The layer is found by
 * its tag inside the page's text-layer group. The fade runs as a property animation on newer
 * platforms and as a view animation on older ones. An action marked not to update the parent
 * duration reports at once at start instead of at fade end. It has nothing to pause, resume or
 * stop.
 */
package com.evtetec.istorytime.book.data.actions;

import android.animation.Animator;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.ui.UIUtils;

import org.json.JSONObject;

public class HideNarration extends NarrationAction {
	
	public HideNarration(JSONObject actionData) {
		super(actionData);
	}
			
	@Override
	public void startAction(View curPageView, final ActionCompleteListener listener, BookActivity.BookStateType bookStateType, PageLayers layers) {
		View layerGroup = curPageView.findViewById(R.id.textLayers);
        isPlaying = false;
        if (targetLayer != null) {			
			final TextView view = (TextView) layerGroup.findViewWithTag(targetLayer);
			// fade_speed is in seconds, so 0.5 gives 500 ms; zero or less skips the animation.
			final long durationMillis = (long) (fadeSpeed * 1000);
			if (view != null) {
				if (durationMillis > 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Alpha is reset to full first so the fade always starts from visible.
						view.setAlpha(1.0f);
						view.animate().alpha(0.0f).setDuration(durationMillis).setListener(new Animator.AnimatorListener() {							
							@Override
							public void onAnimationStart(Animator arg0) {}							
							@Override
							public void onAnimationRepeat(Animator arg0) { }							
							@Override
							public void onAnimationEnd(Animator arg0) {
								if (updateParentDuration) {
									listener.onActionCompleted(HideNarration.this);
								}
							}
							@Override
							public void onAnimationCancel(Animator arg0) {}
						});
					} else {
						AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f) ;
						animation.setDuration(durationMillis);
						// Without fill-after the view would snap back to visible when the
						// animation ends.
						animation.setFillAfter(true);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation arg0) {

							}

							@Override
							public void onAnimationRepeat(Animation arg0) {
								
							}

							@Override
							public void onAnimationEnd(Animation arg0) {
								// The view is also taken out of layout here, which the newer path
								// does not do.
								view.setVisibility(View.GONE);
								if (updateParentDuration) {
									listener.onActionCompleted(HideNarration.this);
								}
							}
						});
						view.startAnimation(animation);				
					}
				} else {					
					UIUtils.setAlpha(view, 0.0f);
					if (updateParentDuration) {
						listener.onActionCompleted(this);
					}
				}				
			} else if (updateParentDuration) {
				// Without its text view there is nothing to fade, so it reports at once.
				listener.onActionCompleted(this);
			}
		}
        // A non-blocking hide reports right away, while any fade keeps running.
        if (!updateParentDuration) {
        	listener.onActionCompleted(this);
        }
    }

	@Override
	public void pauseAction() {}

	@Override
	public void stopAction() {}

	@Override
	public void resumeAction() {}
}
