/*
 * Shared constants for the controller subclasses: REST endpoint format strings, preference key
 * names with their defaults, request codes, discovery and native audio settings, state codes and
 * ad timing defaults. It also holds one process-wide flag for whether the router's internet link
 * is down. All subclasses and instances share that flag; it is written through a synchronized
 * setter and read without a lock.
 */
package com.fendador.afaudiolib.bll.colleagues.base;

/**
 * Base class for the application controller colleagues.
 */
public abstract class ControllerBase {

    public static final String REST_BASE_URI = "https://portal.vendor.example/wp-content/plugins/waio/api";
    /**
     * A format string with one %s placeholder, and ANDROID_FLAG is appended after it, so the
     * argument "abc" gives a URI ending in "/track/abc?android=1".
     */
    public static final String REST_METRICS_URI = REST_BASE_URI.concat("/track/%s") + ControllerBase.ANDROID_FLAG;
    /**
     * Takes one string and then two ints, in that order. ANDROID_FLAG opens the query, and the
     * sizes follow it.
     */
    public static final String REST_ADS_URI = REST_BASE_URI.concat("/ads/%s") + ControllerBase.ANDROID_FLAG + "&wd=%d&ht=%d";
    /**
     * Unlike the track and ads URIs, this one has no query string, so it is built without
     * ANDROID_FLAG.
     */
    public static final String REST_CUSTOMIZE_URI = REST_BASE_URI.concat("/customize/%s");


    public static final String METRICS_API_SESSION_ID = "session_id";

    public static final String PREF_BUFFER_SIZE_MS = "bufferLatency";
    public static final int PREF_BUFFER_SIZE_MS_DEFAULT = 75;

    public static final String PREF_WIFI_LEVEL = "wifiSignalLevel";
    public static final String PREF_WIFI_SPEED = "wifiLinkSpeed";
    public static final String PREF_WIFI_DBG_ENABLED = "debugWifiEnabled";
    public static final String PREF_LAST_GOOD_APBS = "lastApbJsonArray";
    public static final String PREF_LAST_CONNECT_TIME = "lastConnectTimestamp";

    public static final String PREF_LAST_VOLUME = "lastVolume";

    public static final int REPORT_CHANNEL_DEFAULT = -1;
    public static final int REPORT_PERMISSION_ACCESS_COURSE_LOCATION = 127;
    public static final int BATTERY_OPTIMIZATION_IGNORE_REQUEST = 128;

    public static final int DISCOVERY_SERIAL_RETRIES = 5;

    public static final String APB_MODE_STEREO = "stereo";
    public static final String APB_MODE_MONO = "mono";

    public static final int NATIVE_DISCOVERY_TIMEOUT_MS = 9500;
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_MONO = 1;
    public static final int MODE_STEREO = 2;

    public static final int NATIVE_DEFAULT_SAMPLE_RATE = 44100;
    public static final int NATIVE_DEFAULT_BUFFER_SIZE = 512;
    public static final int STATE_ERROR = 2000;
    public static final int STATE_TIMEOUT = 1000;
    public static final int STATE_DROPOUT = 2;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_DISCOVERING = 0;

    public static final String STATUS_KEY = "status";
    public static final String STATUS_VALUE = "success";

    public static final int DEFAULT_AD_ID = 0;
    public static final int DEFAULT_AD_DELAY = 10000;
    public static final int DEFAULT_PING_INTERVAL = 60;
    public static final int DEFAULT_AD_RETRY_MS = 2000;            // 2 seconds
    public static final int DEFAULT_AD_RETRY_MULTI_MS = 2 * DEFAULT_AD_RETRY_MS;    // 4 seconds
    public static final String DEFAULT_AD_FILE = "ads.json";

    /**
     * This starts with "?", so it must be the first query parameter; EMBED_FLAG starts with "&"
     * and can only extend a URI that already has a query.
     */
    public static final String ANDROID_FLAG = "?android=1";
    public static final String EMBED_FLAG = "&embed=1";

    /**
     * It is volatile so that a write from setIsInternetDown on one thread is seen by
     * isInternetDown on another without locking.
     */
    protected static volatile boolean mIsInternetDisconnectedOnRouter;

    public ControllerBase() {
    }

    /**
     * This locks on the ControllerBase class object; the matching read takes no lock and relies on
     * the field being volatile.
     */
    public static synchronized void setIsInternetDown(boolean isInternetDown) {
        mIsInternetDisconnectedOnRouter = isInternetDown;
    }

    public static boolean isInternetDown() {
        return mIsInternetDisconnectedOnRouter;
    }
}
