/*
 * Shows one piece of web content in a zooming WebView inside a fragment. The content is either a
 * URL (remote, an app asset, or a PDF wrapped in an online viewer) or a raw HTML string. The
 * static factories store the source both in fields and in the argument bundle, and onCreateView
 * reads the bundle back only when those fields are empty before choosing how to load. Two
 * listeners on the view pass mailto: and tel: links to email and view intents, and after a page
 * finishes they inject JavaScript calls for the app version and the customized title color.
 */
package com.pelrivo.mobile.android.uil.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.afaudiolib.bll.helpers.LG;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.colleagues.CustomizationController;
import com.pelrivo.mobile.android.uil.fragment.base.FragmentBase;
import com.pelrivo.mobile.android.uil.view.ZoomWebView;

import java.util.Locale;

public class WebViewFragment extends FragmentBase {

    public static final String TAG = FragmentBase.class.getSimpleName();
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URI";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String MIME_HTML = "text/html";
    public static final String MIME_PLAIN = "text/plain";

    /**
     * The %s receives the already URL-encoded document address, so the whole PDF URL travels as
     * one query value.
     */
    public static final String PDF_VIEWER_URI = "https://docs.google.com/viewer?embedded=true&headers=false&url=%s";
    /**
     * The %s receives the complete viewer URL built from PDF_VIEWER_URI, and the iframe has a
     * fixed 600 by 500 pixel size.
     */
    public static final String PDF_EMBEDDED = "<html><head></head><body><iframe src=\"%s\" style=\"width:600px;height:500px\" frameborder=\"0\"></iframe></body></html>";

    protected LinearLayout mView;
    protected ZoomWebView mWebView;
    protected String mTitle;
    protected String mUrl;
    protected String mData;
    /**
     * Set from the URL suffix, it selects the viewer branch in onCreateView and makes the
     * finished-loading listener skip script injection.
     */
    protected boolean mIsPdfDocument = false;

    /**
     * This is static, so every instance shares the controller and each onCreateView reassigns it;
     * the finished-loading listener relies on that assignment having run first.
     */
    protected static CustomizationController mCustomController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCustomController = CustomizationController.get();
        mView = (LinearLayout) inflater.inflate(R.layout.fragment_web_view, container, false);
        mWebView = (ZoomWebView) mView.findViewById(R.id.webView);
        mWebView.setOnShouldOverrideWebViewLoadListener(mShouldLoadListener);
        mWebView.setOnWebViewFinishedLoadingListener(mFinishedLoadingListener);

        // A fragment the system recreated has only its arguments.
        final Bundle args = getArguments();
        // The fields are already filled when the fragment is built through newInstance or
        // newDataInstance, so the bundle is read only when both sources are still null.
        if (mUrl == null && mData == null && args != null) {
            mTitle = args.getString(EXTRA_TITLE);
            mUrl = args.getString(EXTRA_URL);
            mData = args.getString(EXTRA_DATA);
            // The check ignores case, so "Guide.PDF" counts as a PDF, but a query string after the
            // suffix, as in "a.pdf?x=1", does not.
            mIsPdfDocument = mUrl != null && mUrl.toLowerCase().endsWith(".pdf");
        }

        if (mUrl != null && !mIsPdfDocument) {
            // A URL wins over HTML data when both are present. Anything not starting with "http",
            // such as "help.html", is treated as an asset path, while "https" addresses also start
            // with "http" and load remotely.
            if (!mUrl.startsWith("http")) {
                mWebView.showAssetUrl(mUrl);
            } else {
                mWebView.loadUrl(mUrl);
            }
        } else if (mUrl != null && mIsPdfDocument) {
            // PDFs are shown through the Google Docs viewer embedded in an iframe
            String encodedUrl = Uri.encode(mUrl);
            String googleViewerUrl = String.format(PDF_VIEWER_URI, encodedUrl);
            // mData is overwritten with the wrapper HTML, so the original address remains only in
            // mUrl.
            mData = String.format(PDF_EMBEDDED, googleViewerUrl);
            mWebView.showHtml(mData);
        } else if (mData != null) {
            mWebView.showHtml(mData);
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected final ZoomWebView.OnShouldOverrideWebViewLoadListener mShouldLoadListener =
            new ZoomWebView.OnShouldOverrideWebViewLoadListener() {
                @Override
                public boolean onShouldOverrideWebViewLoad(WebView view, String uri) {
                    // Returning true tells the view the link was handled here, while other schemes
                    // return false and load normally.
                    boolean action = false;
                    if (uri.startsWith("mailto:")) {
                        uri = uri.replace("mailto:", "");
                        sendFeedbackEmail(uri);
                        action = true;
                    } else if (uri.startsWith("tel:")) {
                        initiatePhoneCallDialog(uri);
                        action = true;
                    }
                    return action;
                }
            };

    protected final ZoomWebView.OnWebViewFinishedLoadingListener mFinishedLoadingListener =
            new ZoomWebView.OnWebViewFinishedLoadingListener() {
                @Override
                public boolean onWebViewFinishedLoading(WebView view, String url) {
                    // For a PDF the method logs and returns true. A null URL on a non-PDF page
                    // falls through and returns false without running any script.
                    if (url == null || mIsPdfDocument) {
                        if (mIsPdfDocument) {
                            LG.Info(TAG, "Loaded PDF document: %s", url);
                            return true;
                        }
                    } else {
                        if (url.contains("about")) {
                            String versionName = getVersionCode();
                            if (versionName != null) {
                                versionName = String.format(Locale.US, "setVersionNumber('%s');", versionName);
                                executeJavaScript(versionName);
                            }
                        }

                        // The page must define setTitleColor, and the color string comes from the
                        // shared controller set in onCreateView.
                        if (mCustomController.hasPrimaryColor()) {
                            String titleColor = String.format(Locale.US, "setTitleColor('%s');", mCustomController.getPrimaryColorForHtml());
                            executeJavaScript(titleColor);
                        }
                    }
                    return false;
                }
            };


    public static WebViewFragment newInstance(String url, String title) {
        return new WebViewFragment().setArguments(url, title);
    }

    public static WebViewFragment newDataInstance(String data, String title) {
        return new WebViewFragment().setDataArguments(data, title);
    }

    /**
     * This overloads Fragment.setArguments(Bundle) by parameter list, so the inner
     * setArguments(args) call reaches the platform method. It returns this so the factory can
     * return it directly.
     */
    protected WebViewFragment setArguments(String url, String title) {
        mTitle = title;
        mUrl = url;
        final Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_URL, url);
        setArguments(args);
        mIsPdfDocument = url != null && url.toLowerCase().endsWith(".pdf");
        return this;
    }

    /**
     * mIsPdfDocument stays false here, so HTML data always goes to showHtml.
     */
    protected WebViewFragment setDataArguments(String data, String title) {
        mTitle = title;
        mData = data;
        final Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_DATA, data);
        setArguments(args);
        return this;
    }


    /**
     * Builds a plain-text body from resources plus a device block. If the version lookup fails,
     * the block shows "App Version: null", since String.format prints null that way.
     */
    protected void sendFeedbackEmail(@Nullable final String email) {
        String appName = getString(R.string.app_name);
        String appSubject = getString(R.string.email_subject);
        String emailBody = getString(R.string.email_body);

        String version = null;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appInfo = String.format(Locale.US,
                "\n\nApp Info:\n=======================\nApp Name: %s\nApp Version: %s\n" +
                "Platform: Android (%s)\nPlatform Version: %s\nModel: %s (%s)\n",
                appName, version, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT),
                Build.MODEL, Build.DEVICE);

        emailBody += appInfo;

        sendEmail(getActivity(), email, appSubject, emailBody, MIME_PLAIN);
    }

    /**
     * No call is placed here; the tel: URI goes to whichever activity handles ACTION_VIEW for it.
     */
    protected void initiatePhoneCallDialog(@NonNull final String phoneNumberUri) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(phoneNumberUri)));
    }

    /**
     * Null scripts are ignored. From KitKat on, evaluateJavascript runs the code and logs its
     * result, while older versions post a javascript: URL to the view's message queue, which
     * yields no result.
     */
    protected void executeJavaScript(final String javascript) {
        if (javascript != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                    public void onReceiveValue(String s) {
                        Log.i(TAG, String.format("Javascript responded with: %s", s));
                    }
                });
            } else {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:" + javascript.trim());
                    }
                });
            }
        }
    }

    /**
     * Returns the package versionName, not a numeric code, or null when the package lookup fails.
     */
    protected String getVersionCode() {
        String versionName = null;

        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void sendEmail(@NonNull Context context) {
        sendEmail(context, "", "", "",MIME_PLAIN);
    }

    public static void sendEmail(@NonNull Context context,
                                 @Nullable final String email,
                                 @Nullable final String subject,
                                 @Nullable final String body,
                                 @Nullable final String mimeType) {

        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.setType(mimeType == null ? MIME_PLAIN : mimeType);

        // EXTRA_EMAIL takes an array, so the single address is wrapped, and a null email becomes a
        // one-element array holding null.
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendEmail.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser lets the user pick among apps that accept this MIME type instead of
        // launching one directly.
        context.startActivity(Intent.createChooser(
                sendEmail, context.getString(R.string.email_send_email)));
    }
}
