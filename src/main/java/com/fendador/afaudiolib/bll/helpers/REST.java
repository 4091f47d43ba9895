package com.fendador.afaudiolib.bll.helpers;

import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.afaudiolib.api.AfApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP helper: JSON GET and form POST on a background thread. Callbacks arrive on that thread.
 * When the system property "rest.host" is set (e.g. http://127.0.0.1:8089), every request goes
 * to that host with its path and query kept.
 */
public final class REST {

    public static final String TAG = "REST";
    public static final String HOST_PROPERTY = "rest.host";
    protected static final int TIMEOUT_MS = 10000;

    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public interface OnJSONObjectFetchedListener {
        /** The fetched object, or null when the answer was empty or not a JSON object */
        void onJsonFetched(@Nullable JSONObject json);
        /** The host could not be reached */
        void onJsonFetchFailed(@NonNull AfApi.NoInternetDetectedMsg msg);
    }

    public interface OnHttpPostTaskCompleted {
        /** The answer, or null when it was empty or not a JSON object */
        void onHttpPostTaskCompleted(JSONObject response);
        /** The host could not be reached */
        void onHttpPostTaskFailed(@NonNull AfApi.NoInternetDetectedMsg msg);
    }

    private REST() {
    }

    public static boolean isValidUrl(@Nullable String url) {
        return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static void getJSONObjectAsync(final String url, final OnJSONObjectFetchedListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = request(url, null);
                    if (listener != null) listener.onJsonFetched(json);
                } catch (IOException e) {
                    LG.Error(TAG, "GET FAILED: " + url, e);
                    if (listener != null) listener.onJsonFetchFailed(new AfApi.NoInternetDetectedMsg(url));
                }
            }
        });
    }

    public static void postAsync(final String url, final Map<String, String> params, final OnHttpPostTaskCompleted listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = request(url, formEncode(params));
                    if (listener != null) listener.onHttpPostTaskCompleted(json);
                } catch (IOException e) {
                    LG.Error(TAG, "POST FAILED: " + url, e);
                    if (listener != null) listener.onHttpPostTaskFailed(new AfApi.NoInternetDetectedMsg(url));
                }
            }
        });
    }

    /**
     * GET when form is null, else POST of the form. Returns null for an error status or an
     * answer that is no JSON object; throws when the host cannot be reached.
     */
    @Nullable
    protected static JSONObject request(String url, @Nullable String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(routed(url)).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            if (conn.getResponseCode() >= 400) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
            }
            try {
                return new JSONObject(body.toString("UTF-8"));
            } catch (JSONException e) {
                return null;
            }
        } finally {
            conn.disconnect();
        }
    }

    protected static String routed(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return host + (path < 0 ? "" : url.substring(path));
    }

    protected static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
