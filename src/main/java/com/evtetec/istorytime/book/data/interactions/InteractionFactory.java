/*
 * Builds the page interaction that a JSON entry describes, choosing the subclass from its
 * lower-cased "type" field.
 */
package com.evtetec.istorytime.book.data.interactions;

import com.evtetec.istorytime.service.BookFileManager;

import org.json.JSONObject;

public class InteractionFactory {
    public static PageInteraction createNewInteraction(JSONObject interactionObject, BookFileManager bookMgr, boolean isPreview) {
        String type = interactionObject.optString("type", "Unknown").toLowerCase();
        // A type merely containing the frames phrase qualifies, while "play animation" must match
        // exactly; anything else, including a missing type, gets the inert NullInteraction.
        return type.contains("play animation frames") ? new PlayAnimFramesInteraction(interactionObject, bookMgr, isPreview) :
                type.equals("play animation")         ? new PlayAnimationInteraction(interactionObject, bookMgr, isPreview) :
                                                            new NullInteraction(interactionObject);

    }

}
