/*
 * Plain event objects whose fields are set once in their constructors and that carry ad and logo
 * events between parts of the app.
 */
package com.fendador.afaudiolib.bll.colleagues;

import com.fendador.afaudiolib.dal.Ad;

/**
 * Application event classes.
 */
public class AfAppMsgs {

    /**
     * isDefaultAds is true for a null serial or one that trims to "0", so " 0 " counts as default
     * too.
     */
    public static class AdsLoadedEvent{
        public final Ad[] ads;
        public final String serial;
        public final boolean isDefaultAds;

        public AdsLoadedEvent(String serial, Ad[] ads) {
            this.serial = serial;
            this.ads = ads;
            isDefaultAds = serial == null || serial.trim().equals("0"); // serial "0" marks the default ads
        }
    }

    public static class AdClickedEvent {
        public final int adId;

        public AdClickedEvent(int adId) {
            this.adId = adId;
        }
    }

    /**
     * toString prints the count and quoted serial, e.g. AdsCompletedEvent{adCount=3,
     * serial='abc'}.
     */
    public static class AdsCompletedEvent {
        public final int adCount;
        public final String serial;

        public AdsCompletedEvent(int adCount, String serial) {
            this.adCount = adCount;
            this.serial = serial;
        }

        @Override
        public String toString() {
            return "AdsCompletedEvent{" +
                    "adCount=" + adCount +
                    ", serial='" + serial + '\'' +
                    '}';
        }
    }

    public static class FullPageAdDismissedEvent {
        /**
         * Package-private with no getter, so outside this package only toString shows it.
         */
        final boolean adClicked;

        public FullPageAdDismissedEvent(boolean adClicked) {
            this.adClicked = adClicked;
        }

        @Override
        public String toString() {
            return "FullPageAdDismissedEvent{" +
                    "adClicked=" + adClicked +
                    '}';
        }
    }

    /**
     * Carries no data; the event type alone is the message.
     */
    public static class LogoTappedEvent {
    }


}
