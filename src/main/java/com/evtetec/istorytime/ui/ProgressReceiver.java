package com.evtetec.istorytime.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Broadcast receiver that routes progress updates to ProgressBars registered under an identifier
 * string; each broadcast names its target in the identifier extra.
 */
public class ProgressReceiver extends BroadcastReceiver {
    Map<String, ProgressBar> progressBarMap = new HashMap<String, ProgressBar>();
    
    public void addListener(String identifier, ProgressBar progressBar) {
        // Adding again with the same identifier replaces the earlier bar.
        progressBarMap.put(identifier, progressBar);
    }
    
    public void removeListener(String identifier) {
        progressBarMap.remove(identifier);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String ident = intent.getStringExtra("identifier");
        ProgressBar view = progressBarMap.get(ident);
        if(view != null) {
            // Unregistered identifiers are ignored, and a missing progress extra sets the progress
            // to 2.
            view.setProgress(intent.getIntExtra("progress", 2));
        }
    }
}
