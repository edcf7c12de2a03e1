/*
 * Plays a frame-by-frame image animation on a page layer. The constructor reads timing and frame
 * asset names from JSON. prepareAction loads every frame bitmap into a new animation drawable.
 * startAction puts that drawable on the image view tagged with the target name and applies opacity
 * and scale from the background layer of the same name. startAction does nothing until
 * prepareAction has built the drawable, and destroyAction blocks later preparing until resetAction
 * is called.
 */
package com.evtetec.istorytime.book.data.actions;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.PageBackground;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecAnimationDrawable;
import com.evtetec.istorytime.utils.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayAnimationAction extends PageAction {
    private static final String TAG = "EvtetecPlayAnimationAction";
    String targetLayer;
    ImageView target;
    double duration;
    double delay;
    boolean loop;
    int repeat;
    EvtetecAnimationDrawable anim;
    ActionCompleteListener completeListener;
    PageBackground bkgdData;
    boolean isDestroyed = false;
    BookFileManager fileMgr;
    boolean isPreview;
    List<String> frames = new ArrayList<String>();

    public PlayAnimationAction(JSONObject json, BookFileManager fileMgr, boolean isPreview) {
        super(json);
        this.fileMgr = fileMgr;
        targetLayer = json.optString("target", "");
        duration = json.optDouble("duration", 1);
        delay = json.optDouble("delay", 0);
        loop = json.optBoolean("loop", false);
        // repeat is read as a number and truncated; a negative value means loop forever, so -1
        // gives repeat 0 with loop on.
        repeat = (int) json.optDouble("repeat", 0);
        if (repeat < 0) {
            repeat = 0;
            loop = true;
        }
        JSONArray framesJson = json.optJSONArray("frames");
        // A missing frames array leaves the list empty.
        for (int i = 0; framesJson != null && i < framesJson.length(); i++) {
            try {
                frames.add(framesJson.getString(i));
            } catch (JSONException e) {
                // Skip a frame that would be invalid.
            }
        }
        this.isPreview = isPreview;
    }

    @Override
    public synchronized void prepareAction() {
        if (isDestroyed) {
            Log.v(TAG, "PREPARE, is destroyed, returning");
        } else {
            // The drawable gets this action only for a blocking, non-looping animation; otherwise
            // it gets null.
            anim = new EvtetecAnimationDrawable((updateParentDuration && !loop) ? this : null);
            // The total duration is split evenly across frames, e.g. 2 s over 8 frames gives 250
            // ms each. Integer division drops any remainder. Without frames it ends at its start.
            int frameLength = ((int) (duration * 1000) / Math.max(frames.size(), 1));
            for (String frame : frames) {
                // All frame bitmaps are loaded here, before start.
                Bitmap b = fileMgr.getAssetImage(frame, isPreview);
                anim.addFrame(new BitmapDrawable(Settings.get().getApplicationContext().getResources(), b), frameLength);
            }
            anim.setOneShot(!loop);
            anim.setRepeat(repeat);
            // Delay is in seconds and rounded to milliseconds, so 0.25 gives 250.
            anim.setDelay((int) Math.round(delay * 1000));
        }
    }

    @Override
    public synchronized void destroyAction() {
        if (anim != null) {
            Log.d(TAG, "Destroying " + getTargetLayer());
            // If there is no target, we don't need anything back, so don't recycle
            Drawable currentFrame = anim.recycle(target == null ? false : true);
            if (target != null) {
                // The drawable handed back is left on the view in place of the animation.
                target.setImageDrawable(currentFrame);
            }
            if (bkgdData != null) {
                // Scale is set again after the drawable swap.
                UIUtils.setScale(target, bkgdData.getAnchorPoint(), bkgdData.getScale());
            }
            anim = null;
            // Blocks prepareAction until resetAction clears it.
            isDestroyed = true;
        }
    }

    @Override
    public void startAction(View curPageView, ActionCompleteListener listener, BookActivity.BookStateType bookStateType, PageLayers layers) {
        // Without a prepared drawable nothing is shown and the listener is never called.
        if (anim == null) {
            Log.v(TAG, "NO ANIM, returning");
            return;
        }
        bkgdData = null;
        if (layers.getBkgdLayers() != null) {
            for (PageBackground bkgd : layers.getBkgdLayers()) {
                // Names match ignoring case; the first matching background supplies opacity and
                // scale.
                if (bkgd.getName().equalsIgnoreCase(targetLayer)) {
                    bkgdData = bkgd;
                    break;
                }
            }
        }
        completeListener = listener;
        target = (ImageView) curPageView.findViewWithTag(targetLayer);
        if (target != null) {
            Drawable oldDraw = target.getDrawable();
            // The old bitmap is recycled before the animation replaces it; other drawable kinds
            // are left alone.
            if (oldDraw instanceof BitmapDrawable) {
                ((BitmapDrawable) target.getDrawable()).getBitmap().recycle();
            } else {
                Log.d(TAG, "Not recycling drawable: " + oldDraw);
            }
            if (bkgdData != null) {
                // Opacity from 0 to 1 becomes alpha from 0 to 255, so 0.5 gives 127.
                anim.setAlpha((int)(255 * bkgdData.getOpacity()));
            }
            target.setImageDrawable(anim);
        }

        if (bkgdData != null) {
            UIUtils.setScale(target, bkgdData.getAnchorPoint(), bkgdData.getScale());
        }
        Log.d(TAG, "Animation " + targetLayer + " is starting");
        anim.start();
        // A non-blocking animation reports right after starting.
        if (!updateParentDuration) {
            actionComplete();
        }
    }

    /**
     * Reports to the listener saved at start; before any start it only logs.
     */
    public void actionComplete() {
        if (completeListener != null) {
            completeListener.onActionCompleted(this);
        }
        Log.d(TAG, "Animation " + targetLayer + " is completed");
    }

    @Override
    public void pauseAction() {
        if (anim != null) {
            Log.d(TAG, "Animation " + targetLayer + " is pausing: " + isPlaying + " " + (anim != null));
            if (isPlaying()) {
                anim.pause();
            }
        }
    }

    @Override
    public void resumeAction() {
        if (anim != null) {
            Log.d(TAG, "Animation " + targetLayer + " is resuming: " + isPlaying + " " + isPlaying());
            // Resume is skipped when the drawable is still running.
            if (!isPlaying()) {
                anim.resume();
            }
        }
    }

    @Override
    public void resetAction() {
        // Lets a destroyed action be prepared and played again.
        if (isDestroyed) {
            isDestroyed = false;
        }
    }

    @Override
    public void stopAction() {
        if (anim != null) {
            Log.d(TAG, "Animation " + targetLayer + " is stopping");
            anim.stop();
        }
    }

    @Override
    public String getTargetLayer() {
        return targetLayer;
    }

    @Override
    public boolean isPlaying() {
        // Running state comes from the drawable, not the inherited field, so startAction need not
        // set it.
        return anim != null ? anim.isRunning() : false;
    }
}
