package com.fendador.afaudiolib.dal;

import org.json.JSONArray;

import java.util.List;

/**
 * Sponsor ad: its id, how long it shows and its html
 */
public class Ad {
    public final int mId;
    // How long the ad shows, in milliseconds
    public final int mDelay;
    public final String mAdHtml;

    /**
     * @param delay seconds, as the ads json gives it
     */
    public Ad(int id, int delay, String html) {
        mId = id;
        mDelay = delay * 1000;
        mAdHtml = html;
    }

    /**
     * The ids of the ads as a JSON array, e.g. "[3,7]"
     */
    public static String idsToJsonArray(List<Ad> ads) {
        JSONArray ids = new JSONArray();
        for (Ad ad : ads) {
            ids.put(ad.mId);
        }
        return ids.toString();
    }
}
