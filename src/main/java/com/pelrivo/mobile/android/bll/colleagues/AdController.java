/*
 * Runs a single ad rotator that fetches ad JSON for a serial number, parses it into Ad objects and
 * shows them one at a time in a shared WebView. requestAdsFromApi first tries an in-memory cache
 * whose age is tracked by a per-serial timestamp in preferences; otherwise it starts an async
 * fetch whose result arrives in onJsonFetched. The parsing in onJsonFetched runs on the background
 * handler, or on the UI handler when none was set. When the fetch fails or the network is flagged
 * down, ads packaged in the app assets are used instead. setAdWebView must run first, since it
 * supplies the context, the view width and the rotation loop. Clicks come back from page script
 * through a JavaScript bridge, which opens the browser or a contact popup menu.
 */
package com.pelrivo.mobile.android.bll.colleagues;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.event.AfAppMsgs;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.PREFS;
import com.fendador.afaudiolib.bll.helpers.REST;
import com.fendador.afaudiolib.dal.Ad;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.app.ApplicationBase;
import com.pelrivo.mobile.android.bll.app.ApplicationLifecycleHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdController extends ControllerBase
        implements REST.OnJSONObjectFetchedListener, PopupMenu.OnMenuItemClickListener {
    public final static String TAG = AdController.class.getSimpleName();

    /**
     * Prefix for the per-serial preference key, for example "prefLastAdFetchSeconds_1234", which
     * holds the fetch time in epoch seconds.
     */
    public static final String PREF_LAST_AD_FETCH = "prefLastAdFetchSeconds";
    /**
     * 3600 seconds; getCachedAds drops a cached entry once its stored fetch time is older than
     * this.
     */
    public static final int MIN_AD_FETCH_THRESHOLD_SECONDS = (60 * 60); // every 1 hour
    public static final boolean ADS_ENABLED = true;

    /**
     * In-memory cache shared by the whole process and keyed by serial; it is never persisted, so
     * after a restart every serial is fetched again.
     */
    protected static HashMap<String, List<Ad>> mCachedAds = new HashMap<>();
    /**
     * Ads parsed from the bundled asset. onJsonFetched sets this to null once API ads arrive, and
     * loadPackagedAds parses the asset again on demand.
     */
    protected static ArrayList<Ad> mPackagedAds = new ArrayList<>();
    /**
     * Static so that the JavaScript bridge can reach the view through the class rather than
     * through its weak controller reference.
     */
    protected static WebView mAdView;

    /**
     * Static, so AdsCompletedEvent goes out at most once per process, however many requests are
     * made.
     */
    protected static volatile boolean mAdsCompletedEventSent = false;

    /**
     * Index of the next ad for mAdRunnable; it can run past the array end and is wrapped back to 0
     * on the next tick.
     */
    protected volatile int             mCurAdIdx   = 0;
    /**
     * Decremented on each null fetch result. From 3 the result is 3→2 retry, 2→1 retry, 1→0 stop,
     * so a first failure gets two more attempts at most.
     */
    protected volatile int             mRetries    = 3;
    protected volatile int             mAdTimesShown = 0;
    /**
     * View width in dp minus 10, measured on first layout; requests use it only when it exceeds
     * 360.
     */
    protected        int               mAdViewWidth  = 360;

    /**
     * Bound to the looper of the thread that constructs the singleton; used for UI posts and as
     * the fallback background handler.
     */
    protected        Handler mUIHandler            = new Handler();
    protected        Handler mBgHandler            = null;

    /**
     * Always replaced as a whole array and never changed in place, so a reader that takes one
     * reference sees a consistent list.
     */
    protected volatile Ad[]    mAds;
    /**
     * Serial of the latest request, "0" when none was given; onJsonFetched and the retry read it
     * later.
     */
    protected volatile String  mCurrentSerial;

    protected        Context mContext;
    /**
     * Keeps setupWebView from posting the rotation loop a second time when the view is set again.
     */
    protected        boolean mAdRefreshActive = false;

    protected static AdController mInstance;

    public static AfApi afApi()
    {
        return AFAudioService.api();
    }

    /**
     * Rotation loop posted on mAdView. Each run shows one ad and reposts itself with that ad's
     * delay, which postDelayed treats as milliseconds.
     */
    private Runnable mAdRunnable = new Runnable() {

        @Override
        public void run() {
            if (hasAds()) {
                final Ad ad;
                // One read of mAds, which the background handler may replace meanwhile.
                final Ad[] ads = mAds;
                // If for some mCurAdIdx is now out of bounds because mAds array may have
                // been refreshed - just reset it...
                mCurAdIdx = (mCurAdIdx < ads.length ? mCurAdIdx : 0);

                ad = ads[mCurAdIdx];
                // The delay is read from the same ad that is shown, so each ad stays for its own
                // duration.
                final int delay = ad.mDelay;
                showAd(ad);
                mCurAdIdx++;
                mAdView.postDelayed(this, delay); // normal repeat cycle through ad list
            } else {
                // Keeps polling until some fetch or fallback fills mAds.
                mAdView.postDelayed(this, 10000); // when no ads, check again in 10 seconds
            }
        }
    };

    /**
     * Registered under the name "android", so page script calls handleAdClick with a JSON string.
     * Bridge methods run off the UI thread, which is why UI work is posted to the view.
     */
    static final class AdJavaScriptInterface {
        /**
         * A weak reference, so the bridge held by the WebView does not keep the controller alive;
         * clicks are dropped once it is cleared.
         */
        WeakReference<AdController> mController;

        public AdJavaScriptInterface(AdController controller) {
            mController = new WeakReference<>(controller);
        }

        @JavascriptInterface
        public void handleAdClick(String adString) {
            try {
                final JSONObject ad = new JSONObject(adString);

                if (ad.has("url")) {
                    final int id;

                    if (ad.has("id")) {
                        id = ad.getInt("id");
                    } else {
                        id = 0;
                    }

                    // A missing id or one of 0 or less still opens the link, but sends no
                    // AdClickedEvent.
                    if(id > 0 && AdController.mAdView != null) {
                        AdController.mAdView.post(new Runnable() {
                            @Override
                            public void run() {
                                afApi().outMsgs().send(new AfAppMsgs.AdClickedEvent(id));
                            }
                        });
                    }

                    final String url = ad.getString("url");
                    String tel = null;
                    String email = null;
                    // A blank url cannot count as a web link, whatever contact data is present.
                    boolean isWebLink = !(url == null || "".equals(url.trim()));

                    // contact details are only used when both phone and email are present
                    if (ad.has("tel") && ad.has("email")) {
                        final String adTel = ad.getString("tel");
                        final String adEmail = ad.getString("email");
                        if (adTel != null && !"".equals(adTel.trim())
                                && adEmail != null && !"".equals(adEmail.trim())) {
                            tel   = adTel;
                            email = adEmail;
                        }
                    }

                    if (mController.get() == null) {
                        return;
                    }

                    // Only http: and https: schemes lead anywhere; any other value falls through
                    // to the warning.
                    isWebLink = (isWebLink && (url.startsWith("http:") || url.startsWith("https:")));

                    // tel and email are set together or not at all, so this branch means both
                    // contact fields were present and non-blank.
                    if ((tel != null || email != null) && isWebLink) {
                        mController.get().showContactPopupMenu(url, email, tel);
                    } else if (isWebLink) {
                        mController.get().openExternalBrowser(Uri.parse(url));
                    } else {
                        Log.w(TAG,
                                String.format("Ad was clicked with no data: %s, %s, %s",
                                        url, tel, email));
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Immutable target of the contact popup; the menu click handler reads it after the menu is
     * shown.
     */
    public static final class ContactInfo {
        @NonNull
        public final String url;

        @Nullable
        public final String email;

        @Nullable
        public final String phone;

        public ContactInfo(@NonNull String url, @Nullable String email, @Nullable String phone) {
            this.url   = url;
            this.email = email;
            this.phone = phone;
        }
    }

    /**
     * Lazily creates the one instance, synchronized so that concurrent first calls share the same
     * object.
     */
    public static synchronized AdController get()
    {
        if (mInstance == null) {
            mInstance = new AdController();
        }

        return mInstance;
    }

    protected AdController()
    {
        try {
            // getDefaultAds returns null on any read or parse failure, and parseJsonToAds turns
            // null into an empty list, so this normally does not throw.
            mPackagedAds  = parseJsonToAds(getDefaultAds());
        } catch (Exception ex) {
            LG.Error(TAG, "", ex);
        }
    }

    /**
     * Written by showContactPopupMenu just before the popup is shown; onMenuItemClick reads it.
     */
    protected ContactInfo mCurrentContact;

    /**
     * The call and email items each show a confirm dialog and return false. Any other item opens
     * the web URL when it is http(s) and returns true. A dialing or mail failure inside a dialog
     * shows a toast there.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if(mCurrentContact != null)
        {
            final String email = mCurrentContact.email;
            final String phone = mCurrentContact.phone;
            final String webUrl = mCurrentContact.url;

            try {
                if (item.getItemId() == R.id.menu_call) {
                    if (mContext != null && phone != null && !phone.isEmpty()) {
                        // The message shows the number without its "tel:" prefix; the dial intent
                        // still uses the prefixed value.
                        confirm(mContext.getString(R.string.confirm),
                                mContext.getString(R.string.confirm_phone, phone.replace("tel:", "").trim()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse(phone));
                                        try { mContext.startActivity(intent); }
                                        catch (ActivityNotFoundException ex) { Toast.makeText(mContext, R.string.no_telephone_svc, Toast.LENGTH_LONG).show(); }
                                    }
                                });
                    }
                } else if (item.getItemId() == R.id.menu_email) {
                    // Requires an "@", so a value made only of the "mailto:" prefix plus nothing
                    // usable gets no dialog.
                    if (mContext != null && email != null && email.contains("@")) {
                        confirm(mContext.getString(R.string.confirm),
                                mContext.getString(R.string.confirm_email),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse(email));
                                        try { mContext.startActivity(intent); }
                                        catch (ActivityNotFoundException ex) { Toast.makeText(mContext, R.string.no_email_client, Toast.LENGTH_LONG).show(); }
                                    }
                                });
                    }
                } else if (webUrl != null && (webUrl.startsWith("http:") || webUrl.startsWith("https:"))) {
                    openExternalBrowser(Uri.parse(webUrl));
                    return true;
                }
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                String msg = null;
                if (item.getItemId() == R.id.menu_call) {
                    msg = mContext.getString(R.string.no_telephone_svc);
                } else {
                    msg = mContext.getString(R.string.no_email_client);
                }
                if (msg != null) {
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * REST callback. json is null when the fetch produced nothing. All the work is posted to
     * getBgHandler, and only event sends and display go back to the UI thread.
     */
    @Override
    public void onJsonFetched(@Nullable final JSONObject json)
    {
        final Runnable fetchAdsRunnable = new Runnable() {
            @Override
            public void run() {
                boolean isDefaultAds   = false;
                boolean isLoadFromJson = true;

                // A missing serial or "0" means default ads. AdsLoadedEvent and AdsCompletedEvent
                // are then suppressed, and a completion would report serial "0".
                if (mCurrentSerial == null || mCurrentSerial.trim().equals("0")) {
                    isDefaultAds   = true;
                    isLoadFromJson = false;
                }

                if (json != null) {
                    final ArrayList<Ad> jsonAds = parseJsonToAds(json);
                    // An empty or unparsable result leaves the current ads in place and schedules
                    // no retry.
                    if (!jsonAds.isEmpty()) {
                        // -------------------------------------------------------------------------
                        // This is the standard loading path - OK to set the
                        // current ads from here...
                        mAds = jsonAds.toArray(new Ad[jsonAds.size()]);

                        // null our reference to packaged ads so they can be cleaned up
                        if (mPackagedAds != null) {
                            mPackagedAds.clear();
                            mPackagedAds = null;
                        }

                        // Send message notifying that we've parsed the latest
                        // ads from API
                        if (!isDefaultAds) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads mAds when it runs on the UI thread, so a newer array
                                    // may be sent if another fetch finished first.
                                    afApi().outMsgs().send(new AfAppMsgs.AdsLoadedEvent(mCurrentSerial, mAds));
                                }
                            });
                        }
                        // -------------------------------------------------------------------------

                        cacheAds(mCurrentSerial, mAds);
                        mCurAdIdx++;
                    }
                } else {
                    // Retries only follow an actual request; a fetch that arrives before any
                    // request set a serial skips them.
                    if (mCurrentSerial != null) {
                        mRetries--;
                        if (mRetries > 0) {
                            // 65 seconds between retry attempt
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestAdsFromApi(mCurrentSerial);
                                }
                            }, 65000);
                        }
                    }

                    // While a retry is pending, packaged ads are shown, and any completion event
                    // reports serial "0".
                    isLoadFromJson = false;
                    loadPackagedAds();
                }

                // Shows the first ad at once instead of waiting for the next rotation tick.
                if (hasAds()) {
                    final boolean didLoadDefaultAds = isDefaultAds;
                    final boolean didLoadFromJson   = isLoadFromJson;
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {

                            showAd(mAds[0]);

                            // didLoadFromJson selects the serial reported: the real serial for API
                            // ads, "0" after a packaged fallback.
                            if (!didLoadDefaultAds && !mAdsCompletedEventSent) {
                                mAdsCompletedEventSent = true;
                                afApi().outMsgs().send(
                                        new AfAppMsgs.AdsCompletedEvent(
                                                mAds.length,
                                                didLoadFromJson ? mCurrentSerial : "0"));
                            }
                        }
                    });
                }
            }
        };

        getBgHandler().post(fetchAdsRunnable);
    }

    /**
     * Marks the internet as down, so later requestAdsFromApi calls skip the network and fall back
     * to packaged ads when nothing is loaded.
     */
    @Override
    public void onJsonFetchFailed(@NonNull AfApi.NoInternetDetectedMsg msg)
    {
        LG.Error(TAG, "INTERNET DISCONNECTED ROUTER - ADS WILL NO LONGER ATTEMPT TO LOAD: ", msg);
        setIsInternetDown(true);
        afApi().outMsgs().send(msg); // pass on the no internet message
    }


    /**
     * Each confirm overload does nothing when no context has been set yet, so its callbacks never
     * run.
     */
    @SuppressWarnings("unused")
    public void confirm(String title, String message, DialogInterface.OnClickListener okCallback,
                        DialogInterface.OnClickListener cancelCallback)
    {
        if (mContext != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.yes, okCallback)
                    .setNegativeButton(R.string.no, cancelCallback).create().show();
        }
    }

    @SuppressWarnings("unused")
    public void confirm(final String title, final String message,
                        DialogInterface.OnClickListener okCallback)
    {
        // The default cancel action only dismisses the dialog.
        confirm(title, message, okCallback, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @SuppressWarnings("unused")
    public void confirm(final int titleId, final int messageId, DialogInterface.OnClickListener okCallback,
                        DialogInterface.OnClickListener cancelCallback)
    {
        if (mContext != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle(titleId).setMessage(messageId)
                    .setPositiveButton(R.string.yes, okCallback)
                    .setNegativeButton(R.string.no, cancelCallback).create().show();
        }
    }

    @SuppressWarnings("unused")
    public void confirm(final int titleId, final int messageId, DialogInterface.OnClickListener okCallback)
    {
        confirm(titleId, messageId, okCallback, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /** Cache ads for a serial number */
    @SuppressWarnings("unused")
    public void cacheAds(String serial, Ad[] ads)
    {
        // Null or empty serials and empty arrays are ignored. A repeat serial replaces the earlier
        // entry with a list backed by the given array.
        if (serial != null && !serial.isEmpty() && ads != null && ads.length > 0) {
            mCachedAds.put(serial, Arrays.asList(ads));
        }
    }

    /** Get previously cached ads */
    @Nullable
    @SuppressWarnings("unused")
    public Ad[] getCachedAds(String serial)
    {
        Ad[] result = null;

        if (serial != null && mCachedAds.containsKey(serial)) {
            // The timestamp lives in preferences while the ads live in memory. An unset key gives
            // 0, which always counts as expired.
            final long lastFetchTimestamp = getLastAdFetchTimestamp(serial);
            if (!adsHaveExpired(lastFetchTimestamp)) {
                final List<Ad> ads = mCachedAds.get(serial);
                if (ads != null && !ads.isEmpty()) {
                    result = ads.toArray(new Ad[ads.size()]);
                }
            } else {
                // Example: fetched at t, read at t+3601. The entry is expired and removed, null is
                // returned and requestAdsFromApi fetches again.
                mCachedAds.remove(serial); // need to refetch ads - no longer valid
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    public void loadPackagedAds()
    {
        // Needed after onJsonFetched has cleared the list; parse failures are only logged.
        if (mPackagedAds == null) {
            try {
                mPackagedAds = parseJsonToAds(getDefaultAds());
                LG.Info(TAG, "LOADED APP-PACKAGED ADS");
            } catch (Exception ex) {
                LG.Error(TAG, "", ex);
            }
        }

        // An empty packaged list leaves mAds as it was rather than emptying it.
        if (!mPackagedAds.isEmpty()) {
            mAds = mPackagedAds.toArray(new Ad[mPackagedAds.size()]);
        }
    }

    /** Parse the default ads from the application .apk */
    @SuppressWarnings("unused")
    public JSONObject getDefaultAds()
    {
        String json = "";
        InputStream is = null;
        try {
            StringBuilder buf = new StringBuilder("");
            is = ApplicationBase.getAppContext().getAssets().open(DEFAULT_AD_FILE);
            if (is != null) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    buf.append(new String(buffer, 0, read, "UTF-8"));
                }
            }

            json = buf.toString().trim();
            if (!json.isEmpty()) {
                return new JSONObject(json);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
            }
        }
        return null;
    }

    /** Immediately start a new ad refresh sequence */
    @SuppressWarnings("unused")
    public void refreshCurrentAds()
    {
        // Removing pending callbacks first keeps a second loop from running next to the old one;
        // the next ad then shows at once.
        if (hasAds() && mAdView != null) {
            mAdView.removeCallbacks(mAdRunnable);
            mAdView.post(mAdRunnable);
            mAdRefreshActive = true;
        }
    }

    /** Sets the web view widget that ads are rendered to and sets it up */
    @SuppressWarnings("unused")
    public AdController  setAdWebView(final WebView webView)
    {
        // Must be called before requests can display anything; setupWebView reads this view and
        // takes the context from it.
        mAdView = webView;
        mAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout()
            {
                // On older platforms the listener is never removed, so the width is measured again
                // on every layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                float density = mAdView.getContext().getResources().getDisplayMetrics().density;
                // Example: 1080 px at density 3.0 gives 360 − 10 = 350 dp; requestAdsFromApi still
                // asks for 360, since 350 is not above 360.
                mAdViewWidth = Math.round(mAdView.getWidth() / density) - 10; // subtract for safety
            }
        });

        setupWebView();
        return this;
    }

    /** Sets the background thread that the AdController should execute tasks on */
    @SuppressWarnings("unused")
    public AdController setBackgroundHandler(Handler bgHandler)
    {
        mBgHandler = bgHandler;
        return this;
    }

    /** Returns the background handler, thread, used by this instance */
    public synchronized Handler getBgHandler()
    {
        // With no background handler, JSON parsing in onJsonFetched runs on the UI handler's
        // thread.
        return (mBgHandler != null ? mBgHandler : mUIHandler);
    }

    /** Utility method to enqueue a runnable on the user interface thread */
    @SuppressWarnings("unused")
    public void runOnUIThread(Runnable runnable)
    {
        // mUIHandler is set when the object is built, so the view fallback is used only if that
        // field is cleared.
        if (mUIHandler != null) {
            mUIHandler.post(runnable);
        } else if (mAdView != null) {
            mAdView.post(runnable);
        }
    }

    /** Utility method to enqueue a runnable on the user interface thread with
     *  a specific delay */
    @SuppressWarnings("unused")
    public void runOnUIThread(Runnable runnable, long delayMS)
    {
        if (mUIHandler != null) {
            mUIHandler.postDelayed(runnable, delayMS);
        } else if (mAdView != null) {
            mAdView.postDelayed(runnable, delayMS);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView()
    {
        mAdView.setBackgroundColor(Color.TRANSPARENT);
        // The first rotation tick comes 10 seconds after the view is set up.
        if (!mAdRefreshActive) {
            mAdView.postDelayed(mAdRunnable, 10000); // give it 10 seconds for first attempt
            mAdRefreshActive = true;
        }
        mAdView.setVerticalScrollBarEnabled(false);
        mContext = mAdView.getContext();

        final WebSettings wSettings = mAdView.getSettings();

        wSettings.setBuiltInZoomControls(false);
        wSettings.setJavaScriptEnabled(true);
        wSettings.setDomStorageEnabled(true);

        // Location requests from ad pages go through a confirm dialog. With no context they are
        // denied, and the answer is never retained.
        mAdView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                Log.w(TAG, "Geolocation Permission requested for: " + origin);
                if (mContext == null) {
                    callback.invoke(origin, false, false);
                    return;
                }
                confirm(mContext.getString(R.string.confirm),
                        String.format("Allow %s to access your location?", origin),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.invoke(origin, false, false);
                            }
                        });
            }
        });

        wSettings.setGeolocationEnabled(true);
        wSettings.setLoadsImagesAutomatically(true);
        wSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        wSettings.setUseWideViewPort(true);
        wSettings.setSupportZoom(false);
        wSettings.setLoadWithOverviewMode(true);

        // Any link starting with "http" opens in the external browser, and returning true stops
        // the WebView from navigating away from the ad. Both overloads apply the same rule.
        mAdView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.w(TAG, String.format("Should load url: %s", url));
                if (url != null && url.startsWith("http")) {
                    openExternalBrowser(Uri.parse(url));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                String url = null;
                if (request != null && request.getUrl() != null) {
                    url = request.getUrl().toString();
                }
                if (url != null && url.startsWith("http")) {
                    Log.w(TAG, String.format("Should load url: %s", url));
                    openExternalBrowser(Uri.parse(url));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Exposes handleAdClick to page script under the name "android".
        mAdView.addJavascriptInterface(new AdJavaScriptInterface(this), "android");

        mAdView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                // Consuming ACTION_MOVE blocks scrolling, while taps still reach the page.
                return (ev.getAction() == MotionEvent.ACTION_MOVE); //disables scrolling
            }
        });
    }

    /** Return the current set of ads */
    @SuppressWarnings("unused")
    public Ad[] getAds()
    {
        return mAds;
    }

    /** Return true if AdController has ads to display - false otherwise */
    @SuppressWarnings("unused")
    public boolean hasAds()
    {
        // Reads mAds twice, so a concurrent replacement can make the two checks look at different
        // arrays.
        return (mAds != null && mAds.length > 0);
    }

    @SuppressWarnings("unused")
    public void openExternalBrowser(Uri url)
    {
        // Does nothing without a context. A missing browser throws ActivityNotFoundException to
        // the caller.
        if (mContext != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);
            mContext.startActivity(intent);
        }
    }

    @SuppressWarnings("unused")
    public void showContactPopupMenu(String web, String email, String phone)
    {
        // Only http links get a menu. Email and phone gain a "mailto:" or "tel:" prefix when it is
        // missing.
        if (web != null && !web.isEmpty() && web.startsWith("http"))
        {
            mCurrentContact = new ContactInfo(web,
                    ((email != null && email.startsWith("mailto:")) ? email : "mailto:" + email),
                    ((phone != null && phone.startsWith("tel:")) ? phone : "tel:" + phone));

            // Posted because the bridge calls in from a non-UI thread, and a popup menu has to be
            // built on the UI thread.
            mAdView.post(new Runnable() {
                @Override
                public void run() {
                    PopupMenu popup = new PopupMenu(mAdView.getContext(), mAdView);
                    popup.getMenuInflater().inflate(R.menu.ad_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(AdController.this);

                    final CustomizationController cc = CustomizationController.get();
                    // Tints the three item titles with the customized primary color when one is
                    // set.
                    if (cc.hasPrimaryColor()) {
                        final int color = cc.getPrimaryColor();
                        final int[] colorViewIds = new int[]
                                {R.id.menu_web, R.id.menu_email, R.id.menu_call};
                        for (int viewId : colorViewIds) {
                            MenuItem item = popup.getMenu().findItem(viewId);
                            if (item != null) {
                                final CharSequence title = item.getTitle();
                                final SpannableString styledTitle =
                                        new SpannableString( title.toString());
                                styledTitle.setSpan(
                                        new ForegroundColorSpan(color),
                                        0, title.length(), 0);
                                item.setTitle(styledTitle);
                            }
                        }
                    }

                    // Visibility follows the raw email and phone arguments, not the prefixed
                    // values stored in mCurrentContact.
                    if (email != null && !email.isEmpty()) {
                        popup.getMenu().findItem(R.id.menu_email).setVisible(true);
                    } else {
                        popup.getMenu().findItem(R.id.menu_email).setVisible(false);
                    }

                    // The call item is hidden on devices without telephony, even when a phone
                    // number is present.
                    if (ApplicationBase.supportsTelephony() &&
                            phone != null && !phone.isEmpty()) {
                        popup.getMenu().findItem(R.id.menu_call).setVisible(true);
                    } else {
                        popup.getMenu().findItem(R.id.menu_call).setVisible(false);
                    }

                    popup.show();
                }
            });
        }
    }

    /** Load HTML into mAdView */
    public synchronized void showHtml(String siteCode, String html)
    {
        if (html != null) {
            mAdView.loadDataWithBaseURL(siteCode, html, "text/html", "UTF-8", null);
        }
    }

    /** Request latest ads from the API */
    public AdController     requestAdsFromApi(String serial)
    {
        mCurrentSerial = (serial != null ? serial : "0");

        final Ad[] cachedAds = getCachedAds(mCurrentSerial);
        if (cachedAds == null) { // no data cached for this serial number
            final int width     = (mAdViewWidth > 360 ? mAdViewWidth : 360);
            final int height    = 130;
            String url = String.format("https://ads-portal.example/wp-content/plugins/ads/api/ads/%s?wd=%d&ht=%d&android=1", mCurrentSerial, width, height);
            url += EMBED_FLAG;

            if (!isInternetDown()) {
                REST.getJSONObjectAsync(url, this);
                // The time is stored when the request is sent, not when a reply arrives.
                setLastAdFetchTimestamp(mCurrentSerial);
            } else if (mAds == null || mAds.length == 0) {
                loadPackagedAds(); // use "fail safe" ads
            }
        } else {
            mAds = cachedAds; // have a cached copy to use - just use it
        }

        return this;
    }

    /** Fetch timestamp that ads response was last fetch (in seconds) */
    @SuppressWarnings("WeakerAccess")
    public static long getLastAdFetchTimestamp(String serial)
    {
        // A missing key yields 0, which adsHaveExpired treats as long expired.
        long result = 0; // zero is the default value

        if (serial != null && !serial.isEmpty()) {
            result = PREFS.getLong(PREF_LAST_AD_FETCH + "_" + serial, result);
        }

        return result;
    }

    /** Set the last fetch time to the current time (in seconds) */
    @SuppressWarnings("unused")
    public AdController setLastAdFetchTimestamp(String serial)
    {
        return setLastAdFetchTimestamp(serial, (System.currentTimeMillis() / 1000));
    }

    /** Explicitly set a last fetch time (in seconds) value */
    @SuppressWarnings("WeakerAccess")
    public AdController setLastAdFetchTimestamp(String serial, long timestampSec)
    {
        if (serial != null && !serial.isEmpty()) {
            PREFS.putLong(PREF_LAST_AD_FETCH + "_" + serial, timestampSec);
        }

        return this;
    }

    /**
     * The comparison is strict: an age of 3600 seconds is still fresh, and 3601 has expired.
     */
    public static boolean adsHaveExpired(long timestampSec)
    {
        return (((System.currentTimeMillis() / 1000) - timestampSec) > MIN_AD_FETCH_THRESHOLD_SECONDS);
    }

    /** Parse a JSON object and turn it into Ad objects */
    @NonNull
    protected ArrayList<Ad> parseJsonToAds(JSONObject json)
    {
        LG.Info(TAG, "parseJsonToAds");
        final ArrayList<Ad> ret = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray arr = json.getJSONArray("results");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    if (obj == null) continue;

                    int    id       = (obj.has("ad_id") ? obj.getInt("ad_id") : -1);
                    String html     = (obj.has("description") ? obj.getString("description") : null);
                    int    duration = (obj.has("delay") ? obj.getInt("delay") : 10);

                    if (id >= 0 && html != null && !html.isEmpty()) {
                        ret.add(new Ad(id, duration, html));
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return ret;
    }

    /** Show the currently requested ad */
    protected void showAd(Ad ad) {
        // While the app is not visible, nothing is rendered, but the rotation loop still advances
        // the index.
        if ( ApplicationLifecycleHandler.isApplicationVisible() && ad != null && mAdView != null) {
            showHtml(null, ad.mAdHtml.trim());
        }
    }
}
