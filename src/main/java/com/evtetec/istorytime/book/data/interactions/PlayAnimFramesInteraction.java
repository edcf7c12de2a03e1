/*
 * Plays a frame-by-frame bitmap animation in the page view tagged with the target name. The
 * constructor collects the target and the frame asset names. prepareInteraction loads each frame
 * bitmap into an EvtetecAnimationDrawable, splits the duration evenly among the frames and
 * remembers the page view. Firing swaps that drawable into the target ImageView and starts it.
 * Destroy recycles the animation and puts the drawable that recycle returns back into the view.
 * Firing before prepare finds no animation, so it only plays audio.
 */
package com.evtetec.istorytime.book.data.interactions;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.book.data.actions.ActionCompleteListener;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.ui.EvtetecAnimationDrawable;
import com.evtetec.istorytime.utils.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayAnimFramesInteraction extends PageInteraction {

    String target = "";
    List<String> frames = new ArrayList<String>();
    BookFileManager fileMgr;
    boolean isPreview;
    EvtetecAnimationDrawable animation;
    ImageView targetView = null;
    boolean isDestroyed;
    View curPageView;


    public PlayAnimFramesInteraction(JSONObject data, BookFileManager bookMgr, boolean isPreview) {
        super(data, bookMgr, isPreview);
        Log.d(TAG, "Data: " + data.toString());
        JSONObject params = data.optJSONObject("params");
        if(params != null) {
            this.target = params.optString("target", "");
            JSONArray framesJson = params.optJSONArray("frames");
            if(framesJson != null) {
                for(int i = 0; i < framesJson.length(); i++) {
                    // Entries that yield no string are skipped, so the frame order follows the
                    // array with the gaps closed.
                    String frame = framesJson.optString(i, null);
                    if(frame != null) {
                        frames.add(frame);
                    }
                }
            }
        }
        this.fileMgr = bookMgr;
        this.isPreview = isPreview;
    }

    @Override
    public void fireInteraction() {
        super.fireInteraction();

        Log.d(TAG, "Playing touch animation: "+target);
        if (animation != null) {
            if (target != null) {
                // The view is looked up again on every fire, and the cast expects the tagged view
                // to be an ImageView.
                targetView = (ImageView) curPageView.findViewWithTag(target);
                if (targetView != null) {
                    Drawable oldDraw = targetView.getDrawable();
                    if(oldDraw  instanceof BitmapDrawable) {
                        ((BitmapDrawable)targetView.getDrawable()).getBitmap().recycle();
                    } else {
                        Log.d(TAG, "Not recycling drawable: "+oldDraw);
                    }
                    targetView.setImageDrawable(animation);


                }
            }
            Log.d(TAG, "Animation " + target + " is starting");
            animation.start();
        }
    }

    @Override
    public void prepareInteraction(View curPageView, ActionCompleteListener listener,
                                   BookActivity.BookStateType bookStateType, PageLayers layers) {
        super.prepareInteraction(curPageView, listener, bookStateType, layers);
        if(frames.size() > 0) {
            EvtetecAnimationDrawable anim = new EvtetecAnimationDrawable(null);
            int frameDuration;
            // A missing duration arrives here as -1000, so 4 frames get 250 ms each.
            if(duration < 0) {
                // a negative duration is used by its magnitude
                frameDuration = -duration/frames.size();
            } else {
                // Integer division: 2000 ms over 3 frames gives 666 ms each, so the run can end a
                // few ms short.
                frameDuration = duration/frames.size();
            }
            // The page view is stored only when there are frames, because fire uses it only once
            // an animation exists.
            this.curPageView = curPageView;

            for(String frameName : frames) {

                Bitmap bitmap = fileMgr.getAssetImage(frameName, isPreview);
                anim.addFrame(new BitmapDrawable(Settings.get().getApplicationContext().getResources(),bitmap), frameDuration);
            }
            // A non-looping interaction plays the frames a single time.
            anim.setOneShot(!loop);

            anim.setDelay(0);
            animation = anim;
        }
    }

    public boolean isPlaying() {
        if(animation != null) {
            return animation.isRunning();
        }
        return false;
    }

    @Override
    public void resetInteraction() {
        // Reset clears the destroyed mark and the fire count so taps can fire again; it rewinds
        // only a running animation, and after destroy there is none until prepare runs again.
        if(isDestroyed) {
            isDestroyed = false;
        }
        fireCount = 0;
        if(isPlaying()) {
            animation.stop();
            animation.reset();
        }
    }

    @Override
    public void destroyInteraction() {
        super.destroyInteraction();
        if(animation != null) {
            Log.d(TAG, "Destroying " + target);

            // recycle is told whether a target view was found, and the drawable it returns
            // replaces the animation in that view.
            Drawable currentFrame = animation.recycle(targetView != null);

            if(targetView != null)
                targetView.setImageDrawable(currentFrame);

            // Resetting the count here lets the page be tapped again once a fresh prepare rebuilds
            // the animation.
            fireCount = 0;
            animation = null;
            isDestroyed = true;
        }

    }

    @Override
    public void pauseInteraction() {
        super.pauseInteraction();
        if(animation != null) {
            if(isPlaying()) {
                animation.pause();
            }
        }
    }

    @Override
    public void resumeInteraction() {
        super.resumeInteraction();
        if(animation != null) {
            // Resume is requested whenever the animation is not running, not only after a pause.
            if(!isPlaying()) {
                animation.resume();
            }
        }
    }
}
