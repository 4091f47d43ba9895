package com.pelrivo.mobile.android.uil.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

/**
 * A simple extension of the WebView to support html bodies and asset paths.
 */
public class ZoomWebView extends WebView {
    public final static String TAG = ZoomWebView.class.getSimpleName();

    /** The URI to the android asset path. */
    public final static String ANDROID_ASSET_URI = "file:///android_asset/";

    /** A listener for when a URL is about to be loaded. */
    private OnShouldOverrideWebViewLoadListener mShouldLoadListener;

    /** A listener for when the webview completes loading some data. */
    private OnWebViewFinishedLoadingListener mFinishedLoadingListener;

    public ZoomWebView(Context context) {
        super(context);
        init();
    }

    public ZoomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ZoomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
        Can be overridden in order to set a web view database path.
        This is called internally for API levels less than 19 (android KitKat). */
    protected void setWebViewDatabasePath(@NonNull WebSettings ws, @NonNull String databasePath) {
        ws.setDatabasePath(databasePath);
    }

    /** Called just after the default constructor to initialize some settings. */
    @SuppressLint("SetJavaScriptEnabled")
    protected void init() {
        // JavaScript, DOM storage and database storage are all turned on for every instance.
        WebSettings webSettings = getSettings();

        // Enable database support
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The database path is set only below KitKat and points at the app cache dir. From KitKat
        // on, the WebView manages that path itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = getContext().getCacheDir().getAbsolutePath();
            setWebViewDatabasePath(webSettings, databasePath);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Every load goes to the network and never to the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Enable location services
        webSettings.setGeolocationEnabled(true);

        // Set consistent sizing everywhere
        webSettings.setUseWideViewPort(true);

        // Multiple-window support is on, but onCreateWindow returns the default false, so no new
        // window is created.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setSupportZoom(false);
        // With overview mode off, a page is not zoomed out to fit the screen width on load.
        webSettings.setLoadWithOverviewMode(false);

        webSettings.setBuiltInZoomControls(true);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The listener decides: true stops the WebView from loading the URL. With no
                // listener, the default lets the WebView load it.
                if (mShouldLoadListener != null) {
                    return mShouldLoadListener.onShouldOverrideWebViewLoad(view, url);
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Passes the URL string to the same listener so both override variants behave
                // alike. A null request or URL falls back to the default.
                if (mShouldLoadListener != null && request != null && request.getUrl() != null) {
                    return mShouldLoadListener.onShouldOverrideWebViewLoad(view, request.getUrl().toString());
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The listener's boolean result is ignored.
                if(mFinishedLoadingListener != null) {
                    mFinishedLoadingListener.onWebViewFinishedLoading(view, url);
                }
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                Log.w(TAG, String.format("Attempting to set scale to: %f from: %f", newScale, oldScale));
                super.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.w(TAG, "Attempting to create a window.");
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                Log.w(TAG, "Geolocation Permission requested for: " + origin);
                // Asks the user each time and passes false for retain, so the choice is not
                // remembered. Cancelling the dialog counts as a refusal, which means the callback
                // is always answered.
                new AlertDialog.Builder(ZoomWebView.this.getContext())
                        .setMessage(origin + " would like to use your location.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Formats the message as "text -- From line N of source" for logcat.
                String message = msg.message() + " -- From line " + msg.lineNumber() + " of " + msg.sourceId();

                // Levels without their own case, such as TIP, are logged as verbose.
                switch (msg.messageLevel()) {
                    case WARNING:
                        Log.w(TAG, message);
                        break;
                    case DEBUG:
                        Log.d(TAG, message);
                        break;
                    case ERROR:
                        Log.e(TAG, message);
                        break;
                    case LOG:
                    default:
                        Log.v(TAG, message);
                        break;
                }

                // Returning true marks the message as handled by this client.
                return true;
            }

        });
    }

    /**
        Shows content on the WebView
        @param html The html string to show. Base path content is empty. */

    public void showHtml(String html) {
        showHtml(null, html);
    }

    /**
        Shows content on the WebView
        @param path Unused; the base path is always empty.
        @param html The html string to show */

    public void showHtml(String path, String html){
        // Null html is ignored. The base URL is null, so relative links have no base.
        if (html != null) {
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
        Shows any assets HTML path that we might want the WebView to load */

    public void showAssetUrl(String html) {
        if (html != null) {
            if (html.startsWith("/")) {
                html = html.substring(1);
            }
            loadUrl( ANDROID_ASSET_URI + html);
        }
    }

    /** Sets the override load listener.
        @param l The load listener. */

    public void setOnShouldOverrideWebViewLoadListener(OnShouldOverrideWebViewLoadListener l) {
        // Only one listener is kept. Setting one replaces the previous one, and null removes it.
        mShouldLoadListener = l;
    }

    /** Set the finished loading listener.
        The listener will be informed when
        completed. */

    public void setOnWebViewFinishedLoadingListener(OnWebViewFinishedLoadingListener l) {
        mFinishedLoadingListener = l;
    }

    /** A listener that will be notified when the page load
        was finished */

    public interface OnWebViewFinishedLoadingListener {
        /**
         * The web view passed with notification and the URL that was
         * loaded, if any.
         */
        boolean onWebViewFinishedLoading(WebView view, String url);
    }

    /** A listener that will be notified when a URL is about to be opened */

    public interface OnShouldOverrideWebViewLoadListener {
        /** Notifies a listener to do something in reaction to an webview load. */
        boolean onShouldOverrideWebViewLoad(WebView view, String url);
    }
}
