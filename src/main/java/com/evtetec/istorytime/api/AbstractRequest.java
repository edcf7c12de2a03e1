/*
 * Base class for API calls. A subclass sets ctx and a relative URL, then fills either a JSON body
 * or a form map. execute chooses the HTTP method, encodes the body, sends it with
 * HttpURLConnection and follows up to five redirects. It keeps the status code, the raw text and
 * any parsed JSON for the getters. The async variants run the same request through
 * AsyncRequestTask, and subclasses turn the result into a ServerResponse in getResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.utils.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public abstract class AbstractRequest {
	/**
	 * Resource id of the path prefix placed between the host and each request path in setUrl.
	 */
	private static final int webservice_url_prefix = R.string.library_webservice_prod_prefix; 

	public static final boolean DEV_API = false;

	private static final String TAG = "EvtetecAPIRequest";

	private String url;
	private String method;
	private String stringResponse;
	private JSONObject jsonResponse;
	/**
	 * Must be set before setUrl, which reads both strings from it.
	 */
	Context ctx;

	protected JSONObject postData = null;
	protected Map<String, String> postUrlData = new HashMap<String, String>();

	/**
	 * Stays -1 until a response code arrives.
	 */
	int lastStatus = -1;

	protected AbstractRequest() {}

	/**
	 * Full URL is host string + prefix string + the given path.
	 */
	protected void setUrl(String url) {
		this.url = ctx.getString(R.string.library_webservice_server_host) 
			+ ctx.getString(webservice_url_prefix) + url;
	}

	protected String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int execute() throws IOException {
		int status;
		// A JSON body takes precedence; otherwise the form map is sent, even when it is empty.
		if (postData != null) {
			status = execute(postData);
		} else {
			status = execute(postUrlData);
		}
		return status;
	}

	protected int execute(JSONObject content) throws IOException {
		// The method is inferred only when none was set explicitly.
		if (method == null) {
			if (content == null) {
				method = "GET";
			} else {
				method = "POST";
			}
		}

		return executeInternal(method, content.toString(),
				"application/json", url, 5);
	}

	protected int execute(Map<String, String> data) throws IOException {
		if (method == null) {
			if (data.size() == 0) {
				method = "GET";
			} else {
				method = "POST";
			}
		}
		String content = getUrlEncodedMap(data);
		Log.v(TAG, "Content = " + content);

		// For GET the encoded pairs go in the query string, e.g. url?a=1&b=2, and no body is sent;
		// an empty map leaves a trailing "?".
		if (method.equals("GET")) {
			return executeInternal(method, null,
					"application/x-www-form-urlencoded", url + "?" + content, 5);
		} else {
			return executeInternal(method, content,
					"application/x-www-form-urlencoded", url, 5);
		}
	}

	/**
	 * Keys and values are form-encoded as UTF-8 and joined with '&', e.g. a key q with value "a b"
	 * becomes q=a+b; pair order follows the map's iteration order.
	 */
	private String getUrlEncodedMap(Map<String, String> data) {
		StringBuilder sb = new StringBuilder(256);
		boolean first = true;
		for (String key : data.keySet()) {
			if (!first) {
				sb.append('&');
			}
			first = false;
			try {
				sb.append(URLEncoder.encode(key, "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(data.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// do nothing
			}
		}
		return sb.toString();
	}

	/**
	 * Blocks the calling thread until the task completes and returns its result.
	 */
	public ServerResponse executeAsync() throws ExecutionException,
			InterruptedException {
		AsyncRequestTask async = new AsyncRequestTask();
		async.execute(this);
		return async.get();
	}

	/**
	 * Returns at once; the outcome reaches the listener.
	 */
	public void executeAsync(ApiListener listener) {
		AsyncRequestTask async = new AsyncRequestTask(listener);
		async.execute(this);
	}

	protected int executeInternal(String method, String content,
			String contentType, String destinationUrl, int numAllowedRedirects)
			throws IOException {
		URL url = new URL(destinationUrl);
		Log.v(TAG, "Executing API: " + destinationUrl);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			conn.setDoInput(true);

			if (content != null) {
				conn.setDoOutput(true);
				Log.v(TAG, "API OUT: " + content);
				byte[] contentBytes = content.getBytes("UTF-8");
				// Content-Length is the UTF-8 byte count, which exceeds the character count for
				// non-ASCII text.
				conn.setRequestProperty("Content-Length", String.valueOf(contentBytes.length));
				conn.setRequestProperty("Content-Type", contentType);

				OutputStream out = conn.getOutputStream();
				out.write(contentBytes);
			}

			lastStatus = conn.getResponseCode();

			// Codes 301 to 304 are retried with the same method and body against Location; each
			// hop decrements the count, so a start of 5 allows five hops.
			if (lastStatus > 300 && lastStatus < 305) {
				String newLocation = conn.getHeaderField("Location");
				if (newLocation != null && numAllowedRedirects > 0) {
					return executeInternal(method, content, contentType, newLocation, numAllowedRedirects - 1);
				} else {
					// With no Location header or no hops left, the result is reported as 500.
					lastStatus = 500;
					stringResponse = "Too Many Redirects";
					// nothing else to do
					return lastStatus;						
				}
			}

			if (lastStatus == 200) {
				InputStream is = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, which selects the
				// chunked read below.
				int numBytes = conn.getContentLength();

				if (numBytes > 0) {
					byte[] bytesIn = new byte[numBytes];
					int bytesread = 0, bytes;

					// Reads until the declared length is filled or the stream ends early.
					while ( !(bytesread == numBytes || (bytes = is.read(bytesIn, bytesread, numBytes - bytesread)) == -1) ) {
						bytesread += bytes;
					}
					stringResponse = new String(bytesIn, "UTF-8");
				} 
				else {
					byte[] bytesIn = new byte[512];
					StringBuffer respBuffer = new StringBuffer();
					int readCt = 0;

					// Reads 512-byte chunks until end of stream; each chunk is decoded on its own.
					while(true){
						readCt = is.read(bytesIn, 0, bytesIn.length);
						if(readCt == -1)
							break;
						else if(readCt != 0)
							respBuffer.append(new String(bytesIn, 0, readCt, "UTF-8"));
					}

					stringResponse = respBuffer.toString().trim();
				}

				Log.v(TAG, "API IN: " + stringResponse);
				// Parsed only when the text looks like a JSON object; otherwise jsonResponse stays
				// null and getJsonResult wraps the raw text.
				if (stringResponse.startsWith("{") && stringResponse.endsWith("}")) {
					jsonResponse = new JSONObject(stringResponse);
				}
			} else if (stringResponse == null) {
				stringResponse = "Connection Error: (" + lastStatus + " - " + conn.getResponseMessage() + ")";
			}

			return lastStatus;
		} catch (ConnectException exc) {
			// A refused connection gives the localized internet-required text and returns
			// lastStatus as it stands, -1 if no response was ever read.
			stringResponse = Settings.get().getApplicationContext().getString(R.string.alert_internet_required_desc);
			return lastStatus;
		} catch (Exception ex) {
			Log.d(TAG, "Exception in API: " + ex.getClass().getName());
			stringResponse = ex.getClass().getName() + ": " + ex.getMessage();
			// Any other failure, a JSON parse error included, returns -1 with the exception class
			// and message as text.
			return -1;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Returns the parsed JSON, or a new object whose only key, "message", holds the raw text or a
	 * generic unknown-error string.
	 */
	public JSONObject getJsonResult() {
		JSONObject jobj;
		if (jsonResponse != null) {
			jobj = jsonResponse;
		} else {
			jobj = new JSONObject();
			try {
				if (stringResponse != null) {
					jobj.put("message", stringResponse);
				} else {
					jobj.put("message",	Settings.get().getApplicationContext().getString(R.string.api_error_unknown));
				}
			} 
			catch (Exception ex) {
			}
		}
		return jobj;
	}

	public String getStringResult() {
		return stringResponse;
	}

	public int getStatusCode() {
		return lastStatus;
	}

	public abstract ServerResponse getResponse();

	/**
	 * A null message becomes "unknown failure".
	 */
	public static ServerResponse getErrorResponse(String emessage) {
		ServerResponse resp = new ServerResponse();
		if (emessage == null) {
			resp.setMessage("unknown failure");
		} else {
			resp.setMessage(emessage);
		}
		return resp;
	}

}
