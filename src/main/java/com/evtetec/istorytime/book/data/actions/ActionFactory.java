/*
 * Builds the page action that matches the lowercased "type" field of its JSON description, and
 * passes each constructor only the inputs it uses.
 */
package com.evtetec.istorytime.book.data.actions;

import com.evtetec.istorytime.book.data.BookHeader;
import com.evtetec.istorytime.service.BookFileManager;

import org.json.JSONObject;

public class ActionFactory {
	public static PageAction createNewAction(JSONObject actionData, BookFileManager fileMgr, boolean isPreview, BookHeader header) {
		String actionType = actionData.optString("type", "Unknown").toLowerCase();		
		// Narration play is matched by substring and the other types exactly; a missing or unknown
		// type becomes a NullAction.
		return actionType.contains("play narration") ? new PlayNarration(actionData, fileMgr, isPreview, header) :
			actionType.equals("hide narration") ? new HideNarration(actionData) :
			actionType.equals("idle")	? new Idle(actionData) :
			actionType.equals("play animation frames") ? new PlayAnimationAction(actionData, fileMgr, isPreview) : new NullAction(actionData);
	}
}
