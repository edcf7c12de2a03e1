/*
 * Base behaviour for a tappable page element. The constructor reads a name, an optional audio
 * file, timing params and per-resolution touch rectangles, keeping the device's best one scaled to
 * the screen. A touch inside that rectangle fires until the fire limit is reached.
 * prepareInteraction loads the sound and fire starts it; pause, resume, stop and destroy drive the
 * same MediaPlayer, and subclasses call these through super so that audio and visuals move
 * together.
 */
package com.evtetec.istorytime.book.data.interactions;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.BookDataManager;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.book.data.actions.ActionCompleteListener;
import com.evtetec.istorytime.book.data.utils.JsonContentHandler;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecResolution;
import com.evtetec.istorytime.utils.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class PageInteraction {
    public static final String TAG = "EvtetecPageInteraction";
    String name;
    Map<EvtetecResolution, String> strTouchAreas = new HashMap<EvtetecResolution, String>();
    Map<EvtetecResolution, Rect>   rectAreas     = new HashMap<EvtetecResolution, Rect>();
    Rect touchArea;
    int duration;
    boolean loop;
    /**
     * Number of times this interaction has fired; the subclasses' resetInteraction puts it back to
     * 0.
     */
    int fireCount = 0;
    /**
     * Fire limit: 1 when params omit fire_count, but 0 when the entry has no params at all, so
     * taps are then consumed without ever firing.
     */
    int maxFireCount;
    BookFileManager bookMgr;
    String audio;
    boolean isPreview;
    MediaPlayer audioPlayer = null;
    /**
     * True only between a pause that caught the sound playing and the next resume, stop or
     * destroy.
     */
    boolean audioPaused;

    public PageInteraction(JSONObject obj, BookFileManager bookMgr, boolean isPreview) {
        this.bookMgr = bookMgr;
        this.isPreview = isPreview;
        name = obj.optString("name");
        audio = obj.optString("audio");
        JSONObject params = obj.optJSONObject("params");
        if(params != null) {
            // Seconds in JSON become milliseconds: 2.5 gives 2500, and a missing value gives
            // -1000, which the subclasses use by its magnitude.
            duration = (int)(1000 * JsonContentHandler.safeOptDouble(params, "duration", -1.0));
            loop     =    params.optBoolean("loop");
            maxFireCount =  JsonContentHandler.safeOptInt(params, "fire_count", 1);
        }
        for (EvtetecResolution resolution : EvtetecResolution.values()) {
            String touchStr = obj.optString(resolution.getTouchString());
            if(touchStr!=null) {
                strTouchAreas.put(resolution, touchStr);
                rectAreas.put(resolution, BookDataManager.getRectCoordinates(touchStr));
                // Only the rectangle for the device's best resolution becomes the live touchArea,
                // converted to local screen coordinates; the other resolutions are kept unscaled.
                if(resolution.equals(UIUtils.getBestEvtetecResolution(Settings.get().getApplicationContext()))) {
                    //scale and store
                    touchArea = UIUtils.convertPlistRectToLocal(Settings.get().getApplicationContext(), rectAreas.get(resolution), UIUtils.getScreenSize(Settings.get().getApplicationContext()));
                }
            }
        }
    }

    public boolean handleTouchEvent(MotionEvent event) {
        Log.d(TAG, "got touch event ["+event.getX()+", "+event.getY()+"] in touchArea: "+touchArea.toString() +" Fire/Max="+this.fireCount+"/"+this.maxFireCount);
        // Coordinates are truncated to whole pixels, and a hit is reported as consumed even after
        // the fire limit has stopped further firing.
        if(touchArea.contains((int)event.getX(), (int) event.getY())) {
            if(this.fireCount < this.maxFireCount) {
                this.fireCount++;
                fireInteraction();
            }
            return true;
        }
        return false;
    }

    /**
     * The sound is prepared here so that fireInteraction can start it at once. If the file is
     * missing, unreadable or cannot be prepared, audioPlayer stays null and firing is silent.
     */
    public void prepareInteraction(View curPageView, ActionCompleteListener listener, BookActivity.BookStateType bookStateType, PageLayers layers) {
        if(audio != null && audio.length() > 0) {
            File audioFile = bookMgr.getAudioFile(audio, isPreview);
            try {
                if (audioFile.canRead()) {
                    audioPlayer = new MediaPlayer();
                    FileInputStream fis = new FileInputStream(audioFile);
                    audioPlayer.setDataSource(fis.getFD());
                    fis.close();
                    // Looping follows the params loop flag, so a looping sound keeps playing until
                    // it is paused, stopped or destroyed.
                    audioPlayer.setLooping(loop);
                    audioPlayer.prepare();
                }
            } catch(IOException exc) {
                Log.d(TAG,"Exception" + exc.getMessage());
                audioPlayer.release();
                audioPlayer = null;
            }
        }
    }

    public abstract void resetInteraction();
    /**
     * Releases the player, so only a new prepareInteraction gives the interaction sound again.
     */
    public void destroyInteraction() {
        audioPaused = false;
        if(audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }
    public void pauseInteraction() {
        if(audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            audioPaused = true;
        }

    }
    /**
     * Only a sound that pause caught playing starts again; an untapped or stopped one stays
     * silent.
     */
    public void resumeInteraction() {
        if(audioPlayer != null && audioPaused) {
            audioPaused = false;
            audioPlayer.start();
        }

    }
    public void stopInteraction() {
        // Unlike destroy, this keeps the player rather than releasing it, and it clears the paused
        // flag so a later resume does not restart the sound.
        audioPaused = false;
        if(audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    public void fireInteraction() {
        Log.d(TAG,"FIRED");
        if(audioPlayer != null) {
            try {
                Log.d(TAG,"STARTING");
                // Exceptions from start are logged and swallowed, so the subclasses' visual part,
                // which runs after super.fireInteraction(), still runs when the sound fails.
                audioPlayer.start();
            } catch(Exception exc) {
                Log.d(TAG,exc.getClass().getName() + ":=" + exc.getMessage());
            }

        }
    }
}
