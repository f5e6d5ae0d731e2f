package app.account.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request on its own thread and hands the HTTP status and the reply's JSON object (null
 * when there is none) to the handler on that thread; AccountApi passes it on to its listener or
 * callback. Params are appended to the url as a query string and sent as a POST, a request without
 * params is a GET. A request that fails to connect reports status 0.
 */
public class ApiRequest {

    public ApiRequest(Context context, ResponseHandler handler, RequestType requestType, String url, List<BasicNameValuePair> params) {
        this(context, handler, requestType, url, params, false);
    }

    public ApiRequest(Context context, ResponseHandler handler, RequestType requestType, String url, boolean viaListener) {
        this(context, handler, requestType, url, null, viaListener);
    }

    /**
     * The request starts on a new thread as soon as the object is built, so the handler runs on
     * that thread and not on the caller's.
     */
    public ApiRequest(Context context, ResponseHandler handler, RequestType requestType, String url, List<BasicNameValuePair> params, boolean viaListener) {
        new Thread(() -> send(handler, requestType, url, params)).start();
    }

    private static void send(ResponseHandler handler, RequestType requestType, String url, List<BasicNameValuePair> params) {
        int statusCode = 0;
        JSONObject response = null;
        try {
            StringBuilder query = new StringBuilder(url);
            if (params != null) {
                for (BasicNameValuePair param : params) {
                    // Only a url ending in '?' takes the first param directly. For example, "h/p?"
                    // with a=1 and b=2 becomes "h/p?a=1&b=2", while "h/p" becomes "h/p&a=1&b=2".
                    if (query.charAt(query.length() - 1) != '?') {
                        query.append('&');
                    }
                    query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
                    // A null value still writes "name=" with nothing after it.
                    if (param.getValue() != null) {
                        query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(query.toString()).openConnection();
            // A non-null but empty params list is still sent as a POST, with the url unchanged.
            connection.setRequestMethod(params != null ? "POST" : "GET");
            statusCode = connection.getResponseCode();

            // Statuses of 400 and above read the error stream, which can be null, and then
            // response stays null.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
                in.close();
                // An empty or non-JSON body throws here, so response stays null while statusCode
                // keeps the real status.
                response = new JSONObject(body.toString("UTF-8"));
            }
            connection.disconnect();
        } catch (IOException | JSONException e) {
            // Failures are only logged, so the handler is called exactly once on every path.
            e.printStackTrace();
        }
        handler.onResponse(statusCode, requestType, response);
    }

    public interface ResponseHandler {
        void onResponse(int statusCode, RequestType requestType, JSONObject response);
    }
}
