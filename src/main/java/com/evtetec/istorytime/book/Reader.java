/*
 * Keeps playback status and the current page and block in a shared ReaderState and schedules
 * reading steps on a static Handler bound to the looper of the thread that initialises the class.
 * Each posted task calls setNextEvent again only while the state is PLAYING. Pause and stop end
 * that chain by changing the state and removing the pending callback, and resume posts it again.
 * When the MediaPlayer finishes, onCompletion marks the state STOPPED, releases the player and
 * calls the page listener, which setPageReadListener must have set beforehand.
 */
package com.evtetec.istorytime.book;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.evtetec.istorytime.book.data.BookDataManager;

public class Reader implements MediaPlayer.OnCompletionListener {
	public ReaderState readerState = new ReaderState();
	private PageReadListener pageReadListener;
	private Context context;
	private BookDataManager pageMgr;
	private final String logTag = "Reader";
	/**
	 * Player position in milliseconds at which the pending event is due; each block step advances
	 * it by 500, and resume measures the remaining wait against it.
	 */
	private int nextEventTime;
	/**
	 * The last runnable posted to the handler, kept so pause and stop can cancel it and resume can
	 * post it again.
	 */
	private Runnable nextEvent;
	
	// Similar to an event loop
	private static final Handler handler = new Handler(); 
	private Runnable readChunkTask = new Runnable(){
		@Override
		public void run() {
			if(readerState.state == ReaderState.ReaderStates.PLAYING)
				setNextEvent();
		}
	};
	private Runnable readBlockTask = new Runnable(){
		@Override
		public void run() {
			if(readerState.state == ReaderState.ReaderStates.PLAYING)
				setNextEvent();
		}
	};
	
	public Reader(Context context, BookDataManager pageMgr) { 
		this.pageMgr = pageMgr;
		this.context = context;
	}
	
	private void setNextEvent() {
		int diff = 0;
		if(this.player != null)
			diff = this.player.getCurrentPosition() - nextEventTime;
		if(hasMoreChunks()) {
			nextEvent = readChunkTask;
			handler.postDelayed(nextEvent, 0 - diff);
			nextEventTime += 0;
			Log.d(logTag, "setNextEvent nextEventTime: " + nextEventTime + " readChunkTask");
		} else if(hasMoreBlocks()) {
			readerState.block++;
			nextEvent = readBlockTask;
			// The delay is shortened by how far the audio has run past the scheduled time:
			// nextEventTime 2000 and position 2120 give diff 120, so the block task fires after
			// 380 ms and nextEventTime becomes 2500.
			handler.postDelayed(nextEvent, 500 - diff);
			nextEventTime += 500;
			Log.d(logTag, "setNextEvent nextEventTime: " + nextEventTime + " readBlockTask");
		}
	}
	
    public void start() {
    	Log.d("Reader", "start()");
        readerState.state = ReaderState.ReaderStates.PLAYING;
        readerState.block = 0;

  		if (this.player != null) {
  			player.stop();
  			player.release();
  		}
    }

    public void pause() {
    	readerState.state = ReaderState.ReaderStates.PAUSED;
        handler.removeCallbacks(nextEvent);
        if (this.player != null) {
        	this.player.pause();
        }
    }
    
    public void resume() {
    	readerState.state = ReaderState.ReaderStates.PLAYING;
        if (this.player != null) {
        	this.player.start();
        	// Remaining wait until the saved event: nextEventTime 2500 with the player at 2300
        	// posts it again after 200 ms.
        	int diff = nextEventTime - this.player.getCurrentPosition();
        	handler.postDelayed(nextEvent, diff);
        }
    }

    public void stop() {
    	readerState.state = ReaderState.ReaderStates.STOPPED;
        handler.removeCallbacks(nextEvent);
        if(this.player != null) {
        	this.player.stop();
        	this.player.release();
        	this.player = null;
        }
    }
    
    private MediaPlayer player = null;
    
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    	readerState.state =  ReaderState.ReaderStates.STOPPED;
    	mediaPlayer.release();
    	player = null;
    	pageReadListener.onPageRead();
    }
    
    public void setPageReadListener(PageReadListener listener) {
    	pageReadListener = listener;
    }
    
    /**
     * True only strictly between the first and last page; with 5 pages that is pages 1 to 3.
     */
    public boolean isInPageBounds() {
    	return this.readerState.page > 0 && this.readerState.page < pageMgr.getPageCount() -1;
    }
    
    public boolean isOnLastPage() {
    	return this.readerState.page == this.pageMgr.getPageCount()-1;
    }
    
    public boolean isOnFirstPage() {
    	return this.readerState.page == 0;
    }
    
    public boolean isOnPageBeforeLast() {
    	return this.pageMgr.getPageCount() > 2 && this.readerState.page == this.pageMgr.getPageCount()-2;
    }
    
    public boolean hasMoreBlocks() {
    	return false;
    }
    
    public boolean hasMoreChunks() {
    	return false;
    }
    
}
