package com.evtetec.istorytime.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.book.data.BookDataManager;

/*  We have a few different reference images to greatly help my sanity.   
 *  - REFERENCE_IMAGE_BACK_HEIGHT is the height the reference images were made at.  All other reference
 *  constants will be drawn off of scaling from this. 
 *  - REFERENCE_INNER_IMAGE_MAX_WIDTH and REFERENCE_INNER_IMAGE_MAX_HEIGHT are the maximum sizes for
 *  the thumbnail of the actual page inside the top part of the journal page graphic
 *  - REFERENCE_INNER_IMAGE_CENTER_POS_X and REFERENCE_INNER_IMAGE_CENTER_POS_Y are the center of
 *  where the thumbnail of the actual page will be shown
 *  - REFERENCE_THUMB_SIGN_WIDTH and REFERENCE_THUMB_SIGN_HEIGHT are the size of the graphic that`s used
 *  as part of the highlight for the cell
 *  - REFERENCE_THUMB_SIGN_POS_X and REFERENCE_THUMB_SIGN_POS_Y are the position of the cell highlight
 *  graphic based on the center/upper left
 *  - REFERENCE_TEXT_FONT_SIZE is the size of the font that will be displayed on the highlight
 *  - REFERENCE_TEXT_FONT_PADDING_BOTTOM is the padding below the font on the cell highlight
 */
public class PageJumpAdapter extends BaseAdapter implements ListAdapter{
    private static final String TAG = "EvtetecPageJumpAdapter";
    
    /**
     * Every cell measurement below is given at this reference height and width, then multiplied by
     * scaleFactor.
     */
    public static final int REFERENCE_IMAGE_BACK_HEIGHT = 278;
    public static final int REFERENCE_IMAGE_BACK_WIDTH = 378;
    public static final int REFERENCE_GALLERY_PADDING_LEFT = 50;
    public static final int REFERENCE_INNER_IMAGE_MAX_HEIGHT = 160;
    public static final int REFERENCE_INNER_IMAGE_MAX_WIDTH = 260;
    public static final int REFERENCE_INNER_IMAGE_CENTER_POS_X = 180;
    public static final int REFERENCE_INNER_IMAGE_CENTER_POS_Y = 130;
    public static final int REFERENCE_THUMB_SIGN_HEIGHT = 59;
    public static final int REFERENCE_THUMB_SIGN_WIDTH = 184;
    public static final int REFERENCE_THUMB_SIGN_POS_X = 88; 
    public static final int REFERENCE_THUMB_SIGN_POS_Y = 197;
    public static final int REFERENCE_TEXT_FONT_SIZE = 28;
    public static final int REFERENCE_TEXT_FONT_PADDING_BOTTOM = 11;
    
    /* Cell size and scaling, derived from the available height */
    int viewWidth; 
    int viewHeight;
    double scaleFactor;
    int totalPadding;
    
    BookDataManager bookMgr;
    boolean isPreview;
    Context ctx;
    LayoutInflater inflater;
    String pagePrefix;
    boolean backgroundLoadStarted = false;
    
    /**
     *  Cache each view once we've created it, there will probably not be enough views in recycle
     *  to just have to create a new one anyway, so we might as well hold onto each once we`ve created
     *  it.  Still do the check to see if any been loaded though
     */
    final View[] cachedViews;
    
    public PageJumpAdapter(Context ctx, BookDataManager bookMgr, boolean isPreview, int availableHeight, float density)
    {
        this.bookMgr = bookMgr;
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.isPreview = isPreview;
        viewHeight = availableHeight;
        // Example: availableHeight 556 gives scaleFactor 2.0, totalPadding 100 and viewWidth 756 +
        // 200 = 956.
        scaleFactor = ((double)availableHeight) / ((double)REFERENCE_IMAGE_BACK_HEIGHT);
        totalPadding = (int)(scaleFactor * REFERENCE_GALLERY_PADDING_LEFT);
        viewWidth = ((int)(REFERENCE_IMAGE_BACK_WIDTH * scaleFactor)) + totalPadding * 2;
        pagePrefix = ctx.getString(R.string.page_prefix);
        
        // Sized once from the page count at construction. getView indexes it by position, so
        // positions at or beyond this size throw.
        cachedViews = new View[bookMgr.getPageCount()];
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return bookMgr.getPageCount();
    }

    @Override
    public Object getItem(int position) {
        if(position < 0 || position >= bookMgr.getPageCount()) {
            return null;
        }
        
        return bookMgr.getPageList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     *  Destroy all of the cached views that we have, this is necessary when a new book is 
     *  loading on the adapter
     */
    public synchronized void destroyCache()
    {
        // This loops to the current page count while the array keeps the size it had at
        // construction.
        for(int i = 0; i < bookMgr.getPageCount(); i++)
        {
            View v = cachedViews[i];
            if(v == null)
            {
                continue;
            }
            
            // Ok, let's kill the bitmap used in this thing
            ImageView inner = (ImageView)v.findViewById(R.id.thumbImage);
            // The cast assumes the thumbnail ImageView always holds a BitmapDrawable.
            BitmapDrawable bd = (BitmapDrawable)inner.getDrawable();
            if(bd != null)
            {
                Bitmap bm = bd.getBitmap();
                if(bm != null)
                {
                    // The bitmap is recycled, so a destroyed cell must not be shown again. It is
                    // dropped from the cache so it gets rebuilt.
                    bm.recycle();
                }
            }
            inner.setImageBitmap(null);
            cachedViews[i] = null;
        }
    }
    
    public synchronized void startBackgroundLoading()
    {
        // The flag is never cleared, not even by destroyCache, so only one preload task runs per
        // adapter.
        if(!backgroundLoadStarted)
        {
            backgroundLoadStarted = true;
            LoadOtherPageTask lopt = new LoadOtherPageTask();
            lopt.execute(new Void[0]);            
        }
    }
    
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if(convertView != null)
        {
            view = convertView;
            return view;
        }
        
        // Otherwise, if the cache has something in it for us, return that
        if(cachedViews[position] != null)
        {
            view = cachedViews[position];
            return view;
        }
        
        // Fine, we didn't have it laying around, try the background thread loader
        // May as well kick it off if it wasn't working on anything already
        if(!backgroundLoadStarted)
        {
            startBackgroundLoading(); 
        }
        
        // Worst case, you end up here and just have to make the view
        // Inflate a new view
        view = inflater.inflate(R.layout.page_jump_cell, parent,false);
        
        // Layout params are set explicitly because the preload task inflates with a null parent,
        // and then the root's XML layout params are not applied.
        Gallery.LayoutParams glp = new Gallery.LayoutParams(this.viewWidth,this.viewHeight);
        view.setLayoutParams(glp);
        
        view.setMinimumWidth(this.viewWidth);
        view.setPadding(totalPadding, 0, totalPadding, 0);
        
        int inWidth = (int)(REFERENCE_INNER_IMAGE_MAX_WIDTH * this.scaleFactor);
        int inHeight = (int)(REFERENCE_INNER_IMAGE_MAX_HEIGHT * this.scaleFactor);
        
        /*
         * The inner image is positioned over the back image: For now, we`re going to place it relatively
         * manually to the parent.  As we push in our REFERENCE_INNER_IMAGE_CENTER_POS_X and 
         * REFERENCE_INNER_IMAGE_CENTER_POS_Y.  However, there needs to be a little more math involved seeing
         * as those give the center of where it would be placed instead of the top left corner.
         */
        ImageView inner = (ImageView)view.findViewById(R.id.thumbImage);
        Bitmap inBitmap = bookMgr.getPageThumbnail(position, inWidth, inHeight, this.isPreview);
        inner.setImageBitmap(inBitmap);
    
        // Make up our layout parameters to use with (relative layout for right now)
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
              (int)(REFERENCE_INNER_IMAGE_MAX_WIDTH * scaleFactor),
              (int)(REFERENCE_INNER_IMAGE_MAX_HEIGHT * scaleFactor));
        // Set the left margin to the proper value
        int leftMargin = (int)(REFERENCE_INNER_IMAGE_CENTER_POS_X * this.scaleFactor) - (inWidth / 2);
        int topMargin = (int)(REFERENCE_INNER_IMAGE_CENTER_POS_Y * this.scaleFactor) - (inHeight / 2);
        
        rlp.setMargins(leftMargin, topMargin, 0, 0);
        
        // Now set this as the new layout params
        inner.setLayoutParams(rlp);
    
        /*
         *  Now on to the page sign graphic we`ll build up our relative offsets for just now
         */
        ImageView outer = (ImageView)view.findViewById(R.id.pageSign);
        rlp = new RelativeLayout.LayoutParams(
              (int)(REFERENCE_THUMB_SIGN_WIDTH * scaleFactor),
              (int)(REFERENCE_THUMB_SIGN_HEIGHT * scaleFactor));
        
        // The sign is placed by its top-left corner, so no centring is applied. At scale 2.0 it
        // lands at 176, 394.
        leftMargin = (int)(REFERENCE_THUMB_SIGN_POS_X * this.scaleFactor);
        topMargin = (int)(REFERENCE_THUMB_SIGN_POS_Y * this.scaleFactor);
        rlp.setMargins(leftMargin, topMargin, 0, 0);
        outer.setLayoutParams(rlp);
    
        /*
         * Finally on to the text :)  Not much to do, we just got to set the size and padding and wham bam
         */
        TextView tv = (TextView)view.findViewById(R.id.pageText);
        tv.setTypeface(UIUtils.getMainFont());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(REFERENCE_TEXT_FONT_SIZE * scaleFactor));
        
        // Set the text in the inner field to the page number
        tv.setText(pagePrefix + " " + ((position + 1)));
        
        // The "bottom" padding value is applied to the top as well as the bottom.
        tv.setPadding(0, (int)(REFERENCE_TEXT_FONT_PADDING_BOTTOM * scaleFactor), 0, (int)(REFERENCE_TEXT_FONT_PADDING_BOTTOM * scaleFactor));
        
        // The view goes into the cache only once it is fully configured, so a cache hit always
        // returns a finished cell.
        cachedViews[position] = view;
        
        return view;
    }

    @Override
    public int getItemViewType(int arg0) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    /**
     *  Background task that creates the views ahead of time so they`re ready in memory.  
     *  -- this will process in initial order. 
     */
    private class LoadOtherPageTask extends AsyncTask<Void, Void, Void>
    {
        public LoadOtherPageTask()
        {
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Each call takes the adapter lock while it builds that page's thumbnail, so a UI
            // getView waits for it. Pages already cached return immediately.
            for(int i = 0; i < bookMgr.getPageCount(); i++)
            {
                // Yeah, this seems a little backwards, but really all we`re doing is just
                // loading the view, and getView handles loading it into the list
                getView(i, null, null);
            }
            return null;
        }
    }
}
