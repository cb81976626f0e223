/*
 * Builds and sends one HTTP request through HttpURLConnection and turns the outcome into a
 * Response holding a status, the HTTP code and the body text. Callers configure it through chained
 * setters, then call makeRequest on the current thread or makeRequestAsync, which runs makeRequest
 * on a new thread. That thread retries while maxRetries allows and hands the final Response to a
 * Handler that calls the WebRequestListener. For GET the params are encoded into the URL query;
 * for POST and PUT they, or postData when set, become the body. The retry counter is consumed by
 * each async run.
 */
package net.zenvevik.android.net.webrequest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.zenvevik.android.utils.DevelopmentUtils;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.ManifestUtils;

import org.json.JSONException;
import org.json.JSONTokener;

@SuppressWarnings({"unused"})
public class WebRequest {

	public enum Method {
		GET("GET"),
		POST("POST"),
		PUT("PUT"),
		DELETE("DELETE"),
		;

		private String value;
		
		private Method(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	public static final String UTF8 = "UTF-8";

	// Durations in milliseconds; 86400000 is 24 × 60 × 60 × 1000.
	public static final int CACHE_ONE_DAY = 86400000;
	public static final int CACHE_ONE_HOUR = 3600000;
	public static final int CACHE_ONE_MINUTE = 60000;

	// Checked against the manifest by the constructor whenever a context is given.
	private final static String[] requiredPermissions = {
		"android.permission.INTERNET",
		"android.permission.ACCESS_NETWORK_STATE",};

	private WebRequestListener webRequestListener;

	private String requestUrl;
	private Method method;
	private String userAgent;
	private HashMap<String, Object> params;
	private HashMap<String, Object> cookies;
	private HashMap<String, Object> headers;
	private String postData;
	private SSLSocketFactory sslSocketFactory;

	// Both timeouts are in milliseconds and are passed straight to the connection in makeRequest.
	private int connectionTimeout = 10000;
	private int readTimeout = 10000;
	// Counted down by makeRequestAsync; at zero or below, a single attempt is made.
	private int maxRetries = 0;
	// Milliseconds slept before connecting; it can only become non-zero through setArtificialDelay
	// in debug mode.
	private int artificialDelay = 0;

	private Context context;


	public interface WebRequestListener {
		void onRequestSuccessful(Response response);
		void onError(Response.Status status, Response response);
	}

	/**
	 * Creates a new WebRequest object.
	 * @param context The calling context. Used solely for checking if the required permissions are set in the manifest.
	 *                Can be null.
	 * @param requestUrl The base URL used for the request.
	 * @param params Optional name/value parameters that will be properly encoded.
	 *               If method is set to {@link Method#GET} these will automatically be added to the URL.
	 * @param method The {@link Method} used for the request.
	 * @throws IllegalStateException if the manifest lacks required permissions (only if context != null)
	 */
	public WebRequest(Context context, String requestUrl, HashMap<String, Object> params, Method method) {
		// A null context skips the permission check entirely.
		if (context != null && !ManifestUtils.hasPermissions(context, requiredPermissions)) {
			throw new IllegalStateException("Application must define INTERNET and ACCESS_NETWORK_STATE permissions");
		}
		
		this.context = context;
		this.requestUrl = requestUrl;
		this.params = params;
		this.method = method;
	}

	public WebRequest(Context context) {
		this(context, null, null, Method.GET);
	}

	public WebRequest(Context context, String requestUrl) {
		this(context, requestUrl, null, Method.GET);
	}

	public WebRequest(Context context, String requestUrl, Method method) {
		this(context, requestUrl, null, method);
	}

	public WebRequest setWebRequestListener(WebRequestListener webRequestListener) {
		this.webRequestListener = webRequestListener;
		return this;
	}
	
	public String getUrl() {
		return requestUrl;
	}

	public WebRequest setArtificialDelay(int artificialDelay) {
		// Outside debug mode the call is ignored and the delay keeps its current value.
		if (DevelopmentUtils.isInDebugMode()) {
			this.artificialDelay = artificialDelay;
		}
		return this;
	}

	public WebRequest setConnectionTimeout(int connectionTimeout) {
	    this.connectionTimeout = connectionTimeout;
	    return this;
    }

	public WebRequest setReadTimeout(int readTimeout) {
	    this.readTimeout = readTimeout;
	    return this;
    }

	public WebRequest setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
		return this;
	}

	public WebRequest setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
		return this;
	}

	public WebRequest setMethod(Method method) {
		this.method = method;
		return this;
	}

	public WebRequest setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	public WebRequest setParams(HashMap<String, Object> params) {
		this.params = params;
		return this;
	}

	public WebRequest addParam(String key, Object value) {
		// Creates the map on first use; a repeated key replaces the earlier value, as in addCookie
		// and addHeader.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put(key, value);
		return this;
	}

	public WebRequest setCookies(HashMap<String, Object> cookies) {
		this.cookies = cookies;
		return this;
	}

	public WebRequest addCookie(String key, Object value) {
		if (cookies == null) {
			cookies = new HashMap<String, Object>();
		}
		cookies.put(key, value);
		return this;
	}

	public WebRequest setHeaders(HashMap<String, Object> headers) {
		this.headers = headers;
		return this;
	}

	public WebRequest addHeader(String key, Object value) {
		if (headers == null) {
			headers = new HashMap<String, Object>();
		}
		headers.put(key, value);
		return this;
	}

	public WebRequest setPostData(String postData) {
		this.postData = postData;
		return this;
	}

	public WebRequest setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
		return this;
	}

	public void makeRequestAsync(WebRequestListener webRequestListener) {
		setWebRequestListener(webRequestListener);
		makeRequestAsync();
	}

	public void makeRequestAsync() {
		// The Handler binds to the calling thread's Looper, so that thread needs one, and the
		// listener callbacks run there.
		final Handler requestHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				Response response = (Response) msg.obj;

	        	if (webRequestListener != null) {
	        		if (response.status == Response.Status.OK) {
	        			webRequestListener.onRequestSuccessful(response);
	        		} else {
	        			// A failure while retries remain skips onError; returning false leaves the
	        			// message to the Handler's default handling.
	        			if (maxRetries > 0) {
	        				return false;
	        			}
	        			webRequestListener.onError(response.status, response);
	        		}
	        	}

	        	return true;
			}
        });

        new Thread(new Runnable() {
        	public void run() {
            	boolean failure = false;

            	while (!failure) {
            	    // The counter is decremented before each attempt, so maxRetries 3 allows up to
            	    // three attempts (2, 1, 0 left) and maxRetries 0 allows one, ending at -1.
            	    // Success sets it to 0, which ends the loop and sends that result.
            	    maxRetries--;
            		Logger.d("WebRequest tries left:", maxRetries);

                	// A message is obtained on every pass, but only the last attempt's message is
                	// sent.
                	Message msg = requestHandler.obtainMessage();
                	msg.obj = makeRequest();

                	if (((Response) msg.obj).status == Response.Status.OK) {
                		maxRetries = 0;
                	}

                	if (maxRetries <= 0) {
                		failure = true;
                		requestHandler.sendMessage(msg);
                	}
            	}
        	}
        }).start();
    }

	public Response makeRequest() {
		// Blocks the calling thread through the delay, the connection and the read; network
		// failures come back as a Response status rather than as exceptions.
		String finalRequestUrl = getFinalRequestUrl();
		Logger.i(finalRequestUrl);
		Response response = new Response();
		URL url;

		try {
			url = new URL(finalRequestUrl);
		} catch (MalformedURLException e) {
			Logger.e(e);
			// A malformed URL returns before any delay or connection, with the exception message
			// as content.
			return response.setStatus(Response.Status.INVALID_URL, e.getMessage());
		}

		if (artificialDelay != 0) {
			try {
				Thread.sleep(artificialDelay);
			} catch (InterruptedException e) { }
		}
		
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();

			// The custom socket factory applies only to https connections; plain http ignores it.
			if (connection instanceof HttpsURLConnection) {
				if (sslSocketFactory != null) {
					((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
				}
			}

			// Request properties must be set before writePostData calls getOutputStream, which
			// connects; setting them after connecting throws.
			setRequestProperties(connection);
			connection.setReadTimeout(readTimeout);
			connection.setConnectTimeout(connectionTimeout);
			connection.setRequestMethod(method.toString());
			connection.setDoInput(true);

			// GET and DELETE send no body, and since only GET puts params in the URL, DELETE sends
			// its params nowhere.
			if (method == Method.POST || method == Method.PUT) {
				writePostData(connection);
			}

			// getResponseCode sends the request if it has not been sent yet; codes 200 to 399
			// count as success.
			response.responseCode = connection.getResponseCode();
			if (response.isResponseCodeSuccessful()) {
				response.status = Response.Status.OK;
				response.content = readStream(connection.getInputStream());
			} else {
				response.status = Response.Status.HTTP_ERROR;
				// getErrorStream may return null, in which case readStream leaves the content
				// null.
				response.content = readStream(connection.getErrorStream());
                FirebaseCrashlytics.getInstance().
                        recordException(new RuntimeException("responseCode " + response.responseCode + " for " + finalRequestUrl));
			}
		} catch (SocketTimeoutException e) {
			Logger.e(e);
			return response.setStatus(Response.Status.TIMEOUT, e.getMessage());
		} catch (IOException e) {
			Logger.e(e);
			return response.setStatus(Response.Status.CONNECTION_ERROR, e.getMessage());
		} finally {
			// Runs on every path, including the returns inside the catch blocks.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	private String getPostData() {
		// Raw postData takes precedence over params; with neither set, the body is an empty
		// string.
		if (postData != null) {
			return postData;
		}
		return buildQuery(params);
	}

	private String getFinalRequestUrl() {
		String finalUrl = requestUrl;
		// An empty params map adds no '?'; with params {a=1}, "base" becomes "base?a=1".
		if (method == Method.GET && params != null && params.size() > 0) {
			finalUrl = requestUrl + "?" + buildQuery(params);
		}
		return finalUrl;
	}

	private void setRequestProperties(URLConnection connection) {
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		if (cookies != null) {
			connection.setRequestProperty("Cookie", buildCookieString(cookies));
		}
		if (headers != null) {
			// Values go through String.valueOf, so a null value is sent as the text "null".
			for (String key : headers.keySet()) {
				connection.setRequestProperty(key, String.valueOf(headers.get(key)));
			}
		}
	}

    private void writePostData(URLConnection connection) throws IOException {
    	// Output must be enabled before getOutputStream; closing the writer flushes the body and
    	// closes the stream.
    	connection.setDoOutput(true);
		OutputStream output = connection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
		writer.write(getPostData());
		writer.close();
    }

	// Joins URL-encoded key=value pairs with '&' in HashMap iteration order, so the order is not
	// fixed; {q="a b"} gives "q=a+b". An empty map gives an empty string.
	private String buildQuery(HashMap<String, Object> params) {
		if (params == null) {
			return "";
		}
		StringBuilder query = new StringBuilder();
		boolean first = true;

		for (String key : params.keySet()) {
			if (first) {
				first = false;
			} else {
				query.append("&");
			}

			try {
				query.append(URLEncoder.encode(key, UTF8));
				query.append("=");
				query.append(URLEncoder.encode(String.valueOf(params.get(key)), UTF8));
			} catch (UnsupportedEncodingException e) {
				Logger.e(e);
			}
		}

		return query.toString();
	}

	private String buildCookieString(HashMap<String, Object> cookies) {
		if (cookies == null) {
			return "";
		}
		StringBuilder cookieString = new StringBuilder();
		// Every pair, including the last, ends with "; ", so {id=7} gives "id=7; ".
		for (String key : cookies.keySet()) {
			try {
				cookieString.append(URLEncoder.encode(key, UTF8));
				cookieString.append("=");
				cookieString.append(URLEncoder.encode(String.valueOf(cookies.get(key)), UTF8));
				cookieString.append("; ");
			} catch (UnsupportedEncodingException e) {
				Logger.e(e);
			}
		}

		return cookieString.toString();
	}

    // Lines are joined without their line breaks, and bytes are decoded with the platform default
    // charset.
    private String readStream(InputStream in) throws IOException {
    	if (in == null) {
    		return null;
    	}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
        StringBuilder builder = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();

        return builder.toString();
    }


	public static class Response {

	    public enum Status {
	    	OK,
	    	INVALID_URL,
	    	CONNECTION_ERROR,
	    	TIMEOUT,
			HTTP_ERROR,
	    	;
	    }

	    /**
	     * Read through isFromCache; makeRequest sets the other three fields.
	     */
	    boolean fromCache;
	    Status status;
	    int responseCode;
	    String content;

	    public Response() {
	    	responseCode = 0;
	    }

		/**
		 * Used for failures, where content holds the exception message instead of a body; it
		 * returns the Response so makeRequest can return it in one step.
		 */
		public Response setStatus(Status status, String content) {
			this.status = status;
			this.content = content;
			return this;
		}

	    public boolean isFromCache() {
	    	return fromCache;
	    }

	    public int getResponseCode() {
	    	return responseCode;
	    }

	    public Status getStatus() {
	    	return status;
	    }

	    public String getContent() {
	    	return content;
	    }

	    public boolean isResponseCodeSuccessful() {
	    	// Counts 200 through 399 as success, so 3xx codes also give OK.
	    	return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST;
		}

		// parses the content starting at the first '{', or from the start if there is none
		public Object getJSON() {
			Object json = null;
			if (content == null) {
				return json;
			}
			try {
				// Because the first '{' wins, a body such as [{"a":1}] is parsed as its inner
				// object rather than as an array. nextValue reads only the first value, ignores
				// any text after it, and a parse error is logged with null returned.
				int jsonObjectStart = (content.indexOf('{') >= 0? content.indexOf('{') : 0);
				json = new JSONTokener(content.substring(jsonObjectStart)).nextValue();
			} catch (JSONException e) {
				Logger.e(e);
			}
			return json;
		}
	}
}
