/*
 * Plays one book page at a time. setPage loads the page from the book data, records where its
 * HideNarration actions split it into narration blocks, and resets it. On a new page it also
 * prepares the page's actions and interactions on a background thread. startReading waits for that
 * preparation, then starts the actions one after another. The reader passes itself as the
 * completion listener, so each completion starts the next action, and outside READ_TO_MYSELF it
 * plays the page's background music. readerState is shared with the prepare thread and is also its
 * lock and wait/notify monitor.
 */
package com.evtetec.istorytime.book;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;
import com.evtetec.istorytime.book.data.BookDataManager;
import com.evtetec.istorytime.book.data.BookPage;
import com.evtetec.istorytime.book.data.PageMusic;
import com.evtetec.istorytime.book.data.actions.ActionCompleteListener;
import com.evtetec.istorytime.book.data.actions.HideNarration;
import com.evtetec.istorytime.book.data.actions.PageAction;
import com.evtetec.istorytime.book.data.interactions.PageInteraction;
import com.evtetec.istorytime.service.BookFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PageReader implements ActionCompleteListener {

    private static final String TAG = "EvtetecPageReader";

    Window bookWindow;
    BookDataManager bookMgr;
    BookStateType bookStateType;
    PageReadListener pageReadListener;
    BookFileManager fileMgr;
    boolean isPreview;

    /**
     * Holds the page index, narration block, action index and play state, and is also the object
     * the prepare thread synchronizes and notifies on.
     */
    ReaderState readerState = new ReaderState();

    /**
     * Indices into the current page's action list of each HideNarration action, in ascending
     * order; n entries split the page into n + 1 narration blocks, and block k (k ≥ 1) starts at
     * entry k - 1.
     */
    List<Integer> narrationBreaks = new ArrayList<Integer>();

    /**
     * Null when no music has been started or after the player was released.
     */
    MediaPlayer backgroundPlayer;

    View pageView;
    BookPage currentPage;
    // The latest page's prepare thread; only its end ends PREPARING.
    Thread prepareThread;

    public PageReader(Window bookWindow, BookDataManager bookMgr, BookStateType type,
            PageReadListener pageReadListener, BookFileManager fileMgr, boolean isPreview) {
        super();
        this.bookMgr = bookMgr;
        this.bookWindow = bookWindow;
        bookStateType = type;
        this.pageReadListener = pageReadListener;
        this.fileMgr = fileMgr;
        this.isPreview = isPreview;
    }

    public void setPage(int newPage, View pageView) {
        Log.v(TAG, "Setting page" + newPage);

        // Any other state (such as PLAYING, PAUSED or COMPLETE) is stopped before the page is
        // swapped; a preparing reader is left alone, as stopReading would skip it anyway.
        if (readerState.state != ReaderStates.PREPARING
                && readerState.state != ReaderStates.UNINITIALIZED
                && readerState.state != ReaderStates.STOPPED)
            stopReading();

        // Compared before readerState.page is overwritten; reloading the same page only resets it
        // and skips preparation unless the reader is uninitialized, as after cleanup.
        boolean pageChanged = (newPage != readerState.page);
        Log.d(TAG, "Page changed? " + pageChanged + " - NP" + newPage + " " + readerState.page);

        this.pageView = pageView;
        readerState.page = newPage;
        currentPage = bookMgr.getPageList().get(newPage);
        narrationBreaks.clear();
        Set<Integer> layerNames = new HashSet<Integer>();
        Log.v(TAG, "Hunting for breaks");
        // Example: actions [narrate, animate, HideNarration, sound, HideNarration] give breaks [2,
        // 4] and three blocks.
        for (int i = 0; i < currentPage.getActions().size(); i++) {
            PageAction action = currentPage.getActions().get(i);
            if (action instanceof HideNarration) {
                narrationBreaks.add(i);
            }
        }
        // resetPage runs before the state becomes PREPARING so that it can still set STOPPED; it
        // leaves PREPARING untouched.
        resetPage();

        if (pageChanged || readerState.state == ReaderStates.UNINITIALIZED) {
            // we only need to prepare on a page load
            synchronized (readerState) {
                readerState.state = ReaderStates.PREPARING;
                prepareThread = new PagePrepareAsyncTask(currentPage);
                prepareThread.start();
            }
        }
    }

    /**
     * Keeps its own page reference, so a later setPage that replaces currentPage does not change
     * which page this thread prepares.
     */
    private class PagePrepareAsyncTask extends Thread {
        BookPage currentPage;

        public PagePrepareAsyncTask(BookPage page) {
            currentPage = page;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "Starting background task: " + readerState.state.name());
                if (currentPage != null) {
                    for (int i = 0; i < currentPage.getActions().size(); i++) {
                        currentPage.getActions().get(i).prepareAction();
                    }
                    if (pageView != null) {
                        for (int i = 0; i < currentPage.getInteractions().size(); i++) {
                            currentPage.getInteractions().get(i)
                                    .prepareInteraction(pageView, null, null, currentPage.getLayers());
                        }
                    }
                }
                Log.d(TAG, "Finished background task: " + readerState.state.name());
            } finally {
                // The finally block runs even when a prepare call throws, so threads in
                // waitUntilPrepared are still woken.
                synchronized (readerState) {
                    if (prepareThread == this)
                        readerState.state = ReaderState.ReaderStates.STOPPED;
                    readerState.notifyAll();
                }
            }
        }
    }

    /**
     * The 500 ms timeout makes the loop recheck the state even if a notify is missed.
     */
    public void waitUntilPrepared() throws InterruptedException {
        synchronized (readerState) {
            while (readerState.state == ReaderStates.PREPARING) {
                Log.d(TAG, "Waiting until done prepared");
                readerState.wait(500);
            }
        }

    }

    /**
     * Ignored while preparing; |= gives every interaction the event rather than stopping at the
     * first that handles it, and the result is true if any handled it.
     */
    public boolean handleTouchEvent(MotionEvent e) {
        boolean handled = false;
        if (readerState.state != ReaderStates.PREPARING) {
            for (PageInteraction interaction : currentPage.getInteractions()) {
                handled |= interaction.handleTouchEvent(e);
            }
        }

        return handled;
    }

    /**
     * Returns the current page to its start: music released, actions and interactions reset, block
     * and action indices zeroed. Needs currentPage to be set.
     */
    public void resetPage() {
        if (readerState.state == ReaderStates.PLAYING)
            stopAllActions();

        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }

        for (int i = 0; i < currentPage.getInteractions().size(); i++) {
            currentPage.getInteractions().get(i).resetInteraction();
        }

        for (int i = 0; i < currentPage.getActions().size(); i++) {
            currentPage.getActions().get(i).resetAction();
        }

        readerState.block = 0;
        readerState.action = 0;

        // UNINITIALIZED and PREPARING are kept so that setPage can still decide on, or not
        // disturb, preparation.
        if (readerState.state != ReaderStates.UNINITIALIZED
                && readerState.state != ReaderStates.PREPARING)
            readerState.state = ReaderStates.STOPPED;
    }

    public void startReading() {
        Log.v(TAG, "StartRead: " + readerState.state.name());

        // A call while already PLAYING does nothing.
        if (currentPage != null && readerState.state != ReaderStates.PLAYING) {
            try {
                // If interrupted while waiting, reading does not start.
                waitUntilPrepared();
            } catch (InterruptedException e) {
                return;
            }
            Log.v(TAG, "Prepared: " + readerState.state.name());
            if (bookStateType != BookStateType.READ_TO_MYSELF)
                bookWindow.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

            // On a PAUSED reader, the current action is started and everything is then paused
            // again below, leaving the state PAUSED.
            boolean pauseAction = readerState.state == ReaderStates.PAUSED;
            readerState.state = ReaderStates.PLAYING;

            // startCurrentAction may switch the state to COMPLETE or, at a narration break, to
            // PAUSED; music starts only if it is still PLAYING.
            startCurrentAction();

            if (bookStateType != BookStateType.READ_TO_MYSELF
                    && readerState.state == ReaderStates.PLAYING) {

                startBackgroundMusic(currentPage.getMusic());
            }
            if (pauseAction) {
                pauseReading();
            }
        }
    }

    public void pauseReading() {
        Log.d(TAG, "PAUSING...");
        if (bookStateType != BookStateType.READ_TO_MYSELF)
            bookWindow.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        ReaderState.ReaderStates oldState = readerState.state;
        readerState.state = ReaderStates.PAUSED;
        // Actions are paused only if they could be running; pausing a STOPPED reader still sets
        // PAUSED and pauses any music.
        if (oldState == ReaderStates.PLAYING || oldState == ReaderStates.COMPLETE)
            pauseActions();

        Log.d(TAG, "PAUSING BKGD..");
        if (backgroundPlayer != null) {
            backgroundPlayer.pause();
        }
    }

    public void resumeReading() {

        ReaderState.ReaderStates oldState = readerState.state;

        // Only a PAUSED reader resumes; the state becomes PLAYING after actions and music are
        // resumed.
        if (oldState == ReaderStates.PAUSED) {
            if (bookStateType != BookStateType.READ_TO_MYSELF)
                bookWindow.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

            resumeActions();
            Log.d(TAG, "Resuming bkgd" + (backgroundPlayer != null));
            if (backgroundPlayer != null) {
                backgroundPlayer.start();
            }

            readerState.state = ReaderStates.PLAYING;
        }

    }

    public void stopReading() {
        ReaderState.ReaderStates oldState = readerState.state;

        // Background music is not touched here; resetPage and cleanup release it.
        if (oldState != ReaderStates.PREPARING && oldState != ReaderStates.STOPPED) {
            if (bookStateType != BookStateType.READ_TO_MYSELF)
                bookWindow.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

            readerState.state = ReaderStates.STOPPED;
            stopAllActions();
        }
    }

    public void cleanup() {
        stopReading();

        // stopReading skips a PREPARING reader, so the prepare thread is waited out before actions
        // and interactions are destroyed and reset.
        if (readerState.state == ReaderStates.PREPARING) {
            try {
                waitUntilPrepared();
            } catch (InterruptedException e) {
            }
        }
        if (currentPage != null) {
            for (int i = 0; i < currentPage.getActions().size(); i++) {
                currentPage.getActions().get(i).destroyAction();
            }
            for (int i = 0; i < currentPage.getInteractions().size(); i++) {
                currentPage.getInteractions().get(i).destroyInteraction();
            }
        }
        if (currentPage != null) {
            for (int i = 0; i < currentPage.getActions().size(); i++) {
                currentPage.getActions().get(i).resetAction();
            }
            for (int i = 0; i < currentPage.getInteractions().size(); i++) {
                currentPage.getInteractions().get(i).resetInteraction();
            }
        }
        Log.d(TAG, "Killing bkgd player...");
        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
        // UNINITIALIZED makes the next setPage prepare the page again even if the page index is
        // unchanged.
        readerState.state = ReaderStates.UNINITIALIZED;
    }

    @Override
    public void onActionCompleted(PageAction action) {

        // The index advances even when not PLAYING, so a later startReading begins at the next
        // action; the chain continues on its own only while PLAYING.
        readerState.action++;
        Log.v(TAG, "ActionComplete: " + action.getTargetLayer() + " Block = " + readerState.block);
        if (readerState.state == ReaderStates.PLAYING)
            startCurrentAction();
    }

    /**
     * Counts the breaks at or before the given action index, which is that action's block. With
     * breaks [2, 5]: action 1 gives 0, action 2 gives 1, action 5 gives 2.
     */
    private int getActionBlock(int action) {
        int block = 0;
        for (int i = 0; i < narrationBreaks.size(); i++) {
            Log.v(TAG, "Block is" + block + " for action " + action + "+ " + narrationBreaks.get(i));
            if (action < narrationBreaks.get(i)) {
                break;
            }
            block++;
        }
        Log.v(TAG, "Getting current block " + block + " for action " + action);
        return block;
    }

    /**
     * Moves back one block and sets the action index to the break that opens it, or 0 for block 0.
     * With breaks [2, 5] and block 2, the block becomes 1 and the action 2. At block 0 it stays
     * and returns false.
     */
    public boolean decrementNarrationBlock() {
        boolean success = false;

        Log.v(TAG, "Decrementing block - " + readerState.block + "/" + narrationBreaks.size());

        readerState.block--;
        if (readerState.block < 0) {
            readerState.block = 0;
        } else {
            int action = 0;
            if (readerState.block > 0) {
                Integer actionNum = narrationBreaks.get(readerState.block - 1);
                if (actionNum != null)
                    action = actionNum;
                else
                    action = 0;
            }
            readerState.action = action;
            success = true;
        }

        return success;
    }

    public boolean incrementNarrationBlock() {

        boolean success = false;
        Log.v(TAG, "Incrementing block - " + readerState.block + "/" + narrationBreaks.size());

        // Succeeds only while a later block exists. The action index then moves to the break that
        // opens it, narrationBreaks[block - 1]. At the last block it stays put and returns false.
        readerState.block++;
        // Example with breaks [2, 5]: block 1 becomes 2, 2 ≤ 2, so the action index becomes 5.
        // From block 2 it would reach 3, fail this test and fall back to 2.
        if (readerState.block <= narrationBreaks.size()) {
            int action = 0;
            Integer actionNum = narrationBreaks.get(readerState.block - 1);
            if (actionNum != null)
                action = actionNum;
            else
                action = 0;

            readerState.action = action;
            success = true;
        } else {
            readerState.block--;
        }

        return success;
    }

    /**
     * A page with no HideNarration actions has one block.
     */
    public int getNumBlocks() {
        return narrationBreaks.size() + 1;
    }

    public int getCurrentBlock() {
        return readerState.block;
    }

    /**
     * Creates, prepares and starts a player only when none exists; an existing, paused player is
     * just restarted.
     */
    private void startBackgroundMusic(PageMusic music) {
        if (backgroundPlayer == null && music != null && music.getFile() != null) {
            File audioFile = fileMgr.getAudioFile(music.getFile(), isPreview);
            try {
                if (audioFile.canRead()) {
                    backgroundPlayer = new MediaPlayer();
                    FileInputStream fis = new FileInputStream(audioFile);
                    // MediaPlayer takes its own reference to the descriptor, so the stream can be
                    // closed right after setDataSource.
                    backgroundPlayer.setDataSource(fis.getFD());
                    fis.close();
                    backgroundPlayer.setLooping(music.isLooping());
                    // prepare() is synchronous and blocks the calling thread until the file is
                    // ready.
                    backgroundPlayer.prepare();
                    backgroundPlayer.start();
                    // Fires only when non-looping playback ends; the player is released and nulled
                    // so the next call builds a new one.
                    backgroundPlayer.setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            backgroundPlayer.release();
                            backgroundPlayer = null;
                        }
                    });
                }
            } catch (IOException e) {
                // If opening or preparing the file fails, the half-built player is released and no
                // music plays.
                backgroundPlayer.release();
                backgroundPlayer = null;
            }
        } else if (backgroundPlayer != null) {
            backgroundPlayer.start();
        }
    }

    /**
     * True when the index points at a HideNarration action.
     */
    private boolean isBlockEnd(int action) {
        return narrationBreaks.contains(action);
    }

    private void startCurrentAction() {

        // Past the last action the page is finished: the state becomes COMPLETE and the listener
        // is told.
        if (readerState.action >= currentPage.getActions().size()) {
            Log.v(TAG, "Page complete!");

            boolean pausedMusic = readerState.state == ReaderStates.PAUSED;

            readerState.state = ReaderStates.COMPLETE;

            if (!pausedMusic)
                pageReadListener.onPageRead();

            if (bookStateType != BookStateType.READ_TO_MYSELF)
                bookWindow.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            Log.v(TAG, "We are supposed to be in block: " + readerState.block
                            + " but we think we're in block "
                            + getActionBlock(readerState.action)
                            + " for action "
                            + readerState.action + " is block end? "
                            + isBlockEnd(readerState.action));
            // In READ_TO_MYSELF mode reading halts on a break whose block is beyond the current
            // one, leaving the action index on it until incrementNarrationBlock raises the block.
            // With breaks [2, 5] and block 0, reaching action 2 gives block 1 > 0, so the reader
            // pauses.
            if (isBlockEnd(readerState.action) && bookStateType == BookStateType.READ_TO_MYSELF
                    && getActionBlock(readerState.action) > readerState.block) {
                Log.v(TAG, "pausing because is Narration and book is : " + bookStateType.name() +
                        " and block is " + readerState.block + " and next action is block " +
                        getActionBlock(readerState.action));
                readerState.state = ReaderStates.PAUSED;
            } else {
                PageAction currentAction = currentPage.getActions().get(readerState.action);
                Log.v(TAG, "Starting action" + currentAction.getClass().getName());
                // Passing this as listener makes the action's completion re-enter
                // onActionCompleted, which starts the next action.
                currentAction.startAction(pageView, this, bookStateType, currentPage.getLayers());
            }
        }
    }

    /**
     * Every action and interaction is paused, not only the current one.
     */
    private void pauseActions() {
        // try to pause for whatever they are.
        for (PageAction action : currentPage.getActions()) {
            action.pauseAction();
        }
        for (PageInteraction action : currentPage.getInteractions()) {
            action.pauseInteraction();
        }

    }

    private void resumeActions() {
        // For a finished page the listener is told again instead of resuming anything.
        if (readerState.state == ReaderStates.COMPLETE)
            pageReadListener.onPageRead();
        else {
            for (PageAction action : currentPage.getActions()) {
                action.resumeAction();
            }
            for (PageInteraction action : currentPage.getInteractions()) {
                action.resumeInteraction();
            }
        }
    }

    private void stopAllActions() {
        if (currentPage != null) {
            for (int i = 0; i < currentPage.getActions().size(); i++) {
                currentPage.getActions().get(i).stopAction();
            }
            for (int i = 0; i < currentPage.getInteractions().size(); i++) {
                currentPage.getInteractions().get(i).stopInteraction();
            }
        }
    }

    /**
     * Returns the live state object, so callers see later changes.
     */
    public ReaderState getReaderState() {
        return readerState;
    }
}
