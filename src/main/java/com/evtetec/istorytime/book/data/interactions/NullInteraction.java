/*
 * Inert interaction for unrecognised types: it passes no file manager to the base class, never
 * claims a touch, and ignores prepare, fire, destroy and reset.
 */
package com.evtetec.istorytime.book.data.interactions;

import android.view.MotionEvent;
import android.view.View;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.book.data.actions.ActionCompleteListener;

import org.json.JSONObject;

public class NullInteraction extends PageInteraction {

    public NullInteraction(JSONObject obj) {
        super(obj, null, false);
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Returning false reports the touch as not consumed, so the fire count never moves.
        return false;
    }

    @Override
    public void fireInteraction() {
        // do nothing
    }

    /**
     * Skipping the base preparation keeps the null file manager from ever being asked for an audio
     * file.
     */
    @Override
    public void prepareInteraction(View curPageView, ActionCompleteListener listener,
                BookActivity.BookStateType bookStateType, PageLayers layers) {
        // do nothing

    }

    @Override
    public void destroyInteraction() {
        // do nothing
    }

    @Override
    public void resetInteraction() {
        // do nothing
    }
}
