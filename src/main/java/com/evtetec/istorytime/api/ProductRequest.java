/*
 * Builds a request for the books whose identifiers are given. It sends the shared product fields
 * (paging "0" and "9999", featured "0", mp3 and png formats, resolution, platform, trimmed OS
 * version, app version code) plus a JSON array of the wanted identifiers. The constructor stores
 * the context and then hands off to init, which reads ctx for every lookup. The reply becomes a
 * ProductResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ProductResponse;
import com.evtetec.istorytime.ui.UIUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AbstractRequest to get the Evtetec books with the given identifiers
 * 
 */
public class ProductRequest extends AbstractRequest {

        public ProductRequest(Context c, List<String> ids) {

                ctx = c;
                
                // ctx must be assigned before init, because init uses it for every resource string
                // and for UIUtils.
                init(ids);
        }
        
        private void init(List<String> ids) {
                
                postData = new JSONObject();

                // This is resolved before the try, so a failure here leaves the constructor as an
                // exception rather than being printed.
                String evtetecResolution = UIUtils.getBestEvtetecResolution(ctx).getApiString();

                try {
                        postData.put(ctx.getString(R.string.library_webservice_paging_start), "0");
                        postData.put(ctx.getString(R.string.library_webservice_paging_max), "9999");
                        postData.put(ctx.getString(R.string.library_webservice_featured), "0");

                        postData.put(ctx.getString(R.string.library_webservice_audio_format_key), "mp3");
                        postData.put(ctx.getString(R.string.library_webservice_images_format_key), "png");
                        postData.put(ctx.getString(R.string.library_webservice_resolution_key), evtetecResolution);
                        postData.put(ctx.getString(R.string.library_webservice_platform_key), "android");

                        // Keeps at most major.minor. "6.0.1" has periods at 1 and 3 and becomes
                        // "6.0"; "11" has none and is sent as is.
                        String os = android.os.Build.VERSION.RELEASE;
                        int firstPeriod = os.indexOf(".");
                        if (firstPeriod != -1 && firstPeriod < (os.length() - 1)) {
                                int secondPeriod = os.indexOf(".", firstPeriod + 1);
                                if (secondPeriod != -1) {
                                        os = os.substring(0, secondPeriod);
                                }
                        }

                        postData.put(ctx.getString(R.string.library_webservice_os_key), os);

                        // A missing package only drops the software key; the identifiers and the
                        // URL are still added afterwards.
                        try {
                                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                                postData.put(ctx.getString(R.string.library_webservice_software_key), String.valueOf(packageInfo.versionCode));

                        } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                        }
                        
                        JSONArray jsonIds = new JSONArray();
                        // A null list is sent as an empty array, the same as an empty list.
                        // Duplicates are kept as repeated entries, in list order.
                        if (ids != null) {
                                for (String id: ids) {
                                        jsonIds.put(id);
                                }
                        }
                        // This key is a literal, unlike the resource-backed keys above.
                        postData.put("needed_product_identifiers", jsonIds);

                        // This is the last step in the try, so an earlier exception skips it and
                        // the catch only prints to standard output.
                        setUrl(ctx.getString(R.string.library_webservice_products_identifier));

                } catch (Exception e) {

                        System.out.println("Except " + e);
                }
        }

        @Override
        public ProductResponse getResponse() {
            return new ProductResponse(getJsonResult());
    }
}
