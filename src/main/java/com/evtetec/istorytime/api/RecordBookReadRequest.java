/*
 * Sends a caller-built JSON object of book-read data to the record-book-read endpoint and parses
 * the reply into a BookReadResponse, returned as its ServerResponse supertype.
 */
package com.evtetec.istorytime.api;

import android.content.Context;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.BookReadResponse;
import com.evtetec.istorytime.api.response.ServerResponse;

import org.json.JSONObject;

public class RecordBookReadRequest extends AbstractRequest {

    private static final String TAG = "EvtetecRecordBookReadRequest";

    public RecordBookReadRequest(Context c, JSONObject bookCache) {

        ctx = c;
        
        setUrl(ctx.getString(R.string.library_webservice_record_book_read));
        
        // The caller's JSONObject is used by reference, not copied, and none of the keys are
        // checked here.
        postData = bookCache;
    }

    @Override
    public ServerResponse getResponse() {
        return new BookReadResponse(getJsonResult());
    }
}
