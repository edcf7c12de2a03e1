/*
 * Builds the request for one page of changed books. postData gets the paging bounds, a "0"
 * featured flag, fixed mp3 and png formats, the best resolution string from UIUtils, the platform,
 * a trimmed OS version, the app version code and a timestamp in seconds. Every key is read from a
 * string resource. The reply is parsed into an AllProductsResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.AllProductsResponse;
import com.evtetec.istorytime.ui.UIUtils;

import org.json.JSONObject;

/**
 * AbstractRequest to get a paginated list of changed Evtetec books
 * 
 */
public class ChangedProductsRequest extends AbstractRequest {

    public ChangedProductsRequest(Context c, int page_start, int page_max) {

        ctx = c;
        postData = new JSONObject();

        // This is resolved before the try, so an exception thrown by UIUtils leaves the
        // constructor instead of being printed.
        String evtetecResolution = UIUtils.getBestEvtetecResolution(c).getApiString();

        try {
            // Paging bounds are sent as decimal strings; for example, 20 and 10 become "20" and
            // "10".
            postData.put(ctx.getString(R.string.library_webservice_paging_start),
                            Integer.toString(page_start));

            postData.put(ctx.getString(R.string.library_webservice_paging_max),
                            Integer.toString(page_max));

            postData.put(ctx.getString(R.string.library_webservice_featured), "0");

            postData.put(ctx.getString(R.string.library_webservice_audio_format_key), "mp3");

            postData.put(ctx.getString(R.string.library_webservice_images_format_key), "png");

            postData.put(ctx.getString(R.string.library_webservice_resolution_key), evtetecResolution);

            postData.put(ctx.getString(R.string.library_webservice_platform_key), "android");

            // Keeps at most major.minor. "4.4.2" has periods at 1 and 3 and becomes "4.4"; "10"
            // and "8.1" have fewer than two periods and stay whole; "5." keeps its trailing period
            // because the first check fails.
            String os = android.os.Build.VERSION.RELEASE;
            int firstPeriod = os.indexOf(".");
            if (firstPeriod != -1 && firstPeriod < (os.length() - 1)) {
                int secondPeriod = os.indexOf(".", firstPeriod + 1);
                if (secondPeriod != -1) {
                    os = os.substring(0, secondPeriod);
                }
            }

            postData.put(ctx.getString(R.string.library_webservice_os_key), os);

            try {

                // If the package is not found, only the stack trace is printed and the software
                // key is left out of postData.
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                                ctx.getPackageName(), 0);
                postData.put(ctx.getString(R.string.library_webservice_software_key), String.valueOf(packageInfo.versionCode));

            } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }
            
            // Integer division drops the milliseconds, so 1700000000123 ms is sent as
            // "1700000000".
            postData.put(ctx.getString(R.string.library_webservice_timestamp_key), 
            				Long.toString(System.currentTimeMillis()/1000L));
            
            // The URL is set last, inside the try, so an exception earlier in the block skips this
            // call and the catch only prints to standard output.
            setUrl(ctx.getString(R.string.library_webservice_changed_products));


        } catch (Exception e) {

            System.out.println("Except " + e);
        }
    }

    @Override
    public AllProductsResponse getResponse() {
            return new AllProductsResponse(getJsonResult());
    }
}
