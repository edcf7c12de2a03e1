/*
 * Parses one book page from its JSON object into music, sprite sheet names, layers, and lists of
 * interactions and actions. The two factories build the interactions and actions, both getting the
 * shared file manager and the preview flag. Everything is built in the constructor, and the
 * getters hand out the stored objects and lists themselves. A null page object leaves the strings,
 * music and layers null and the three lists empty.
 */
package com.evtetec.istorytime.book.data;

import android.util.Log;

import com.evtetec.istorytime.book.data.actions.ActionFactory;
import com.evtetec.istorytime.book.data.actions.PageAction;
import com.evtetec.istorytime.book.data.interactions.InteractionFactory;
import com.evtetec.istorytime.book.data.interactions.PageInteraction;
import com.evtetec.istorytime.service.BookFileManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookPage {
	
	String name;
	String backgroundColor;
	PageMusic music;
	PageLayers layers;
	List<String> spriteSheets = new ArrayList<String>();
	List<PageInteraction> interactions = new ArrayList<PageInteraction>();
	List<PageAction> actions = new ArrayList<PageAction>();
	
	/**
	 * isPreview goes to both factories, while header is passed only to actions.
	 */
	public BookPage(JSONObject object, BookFileManager fileMgr, boolean isPreview, BookHeader header) {
		if (object != null) {
			name = object.optString("name");
			Log.v("EvtetecBookPage", "Parsing page " + name);
			backgroundColor = object.optString("background_color");
			music = new PageMusic(object.optJSONObject("music"));
			spriteSheets = new ArrayList<String>();
			// Sprite sheet names keep their JSON order, and a missing array leaves the list empty.
			JSONArray ssheets = object.optJSONArray("sprite_sheets");
			if (ssheets != null) {
				for (int i = 0; i < ssheets.length(); ++i) {
					spriteSheets.add(ssheets.optString(i));
				}
			}
			// PageLayers accepts a null array, so a page without layers still gets a PageLayers
			// whose two lists are null.
			layers = new PageLayers(object.optJSONArray("layers"));
			JSONArray intArray = object.optJSONArray("interactions");
			if (intArray != null) {
				for (int i = 0; i < intArray.length(); ++i) {
					JSONObject obj = intArray.optJSONObject(i);
					// Entries that are not JSON objects are skipped, so positions in this list can
					// differ from those in the JSON array.
					if (obj != null) {
						PageInteraction interact = InteractionFactory.createNewInteraction(obj, fileMgr, isPreview);
						interactions.add(interact);
					}
				}
			}
			JSONArray actionArray = object.optJSONArray("actions");
			if (actionArray != null) {
				for (int i = 0; i < actionArray.length(); ++i) {
					JSONObject obj = actionArray.optJSONObject(i);
					if (obj != null) {
						PageAction action = ActionFactory.createNewAction(obj, fileMgr, isPreview, header);
						actions.add(action);
					}
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public PageMusic getMusic() {
		return music;
	}

	public List<String> getSpriteSheets() {
		return spriteSheets;
	}
	
	public PageLayers getLayers() {
		return layers;
	}
	
	public List<PageAction> getActions() {
		return actions;
	}
	
	public List<PageInteraction> getInteractions() {
		return interactions;
	}

	/**
	 * Sums up the name, background color and music for logging and leaves out layers, interactions
	 * and actions.
	 */
	@Override
	public String toString() {
		StringBuilder retval = new StringBuilder(256);
		retval.append("[BookPage: ");
		retval.append(name);
		retval.append(" Bkgd: ").append(backgroundColor);
		retval.append(" ").append(music);
		return retval.toString();
	}
}
