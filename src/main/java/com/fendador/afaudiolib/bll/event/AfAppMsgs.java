package com.fendador.afaudiolib.bll.event;

import com.fendador.afaudiolib.dal.Ad;

/**
 * Application specific messages. Should encompass app specific logic only, and be decoupled from UI implementation specifics.
 */
public class AfAppMsgs {

    /**
     * Message sent when an ad is clicked.
     */
    public static class AdClickedEvent {
        public final int adId;

        public AdClickedEvent(int adId) {
            this.adId = adId;
        }
    }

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


    /**
     * Contains loaded ads; default ads when the serial is missing or "0".
     */
    public static class AdsLoadedEvent {


        public final String serial;
        public final Ad[] ads;
        public final boolean isDefaultAds;

        public AdsLoadedEvent(String serial, Ad[] ads) {
            this.serial = serial;
            this.ads = ads;
            // The serial is trimmed before the check, so " 0 " counts as default ads, while "00"
            // or an empty string does not.
            this.isDefaultAds = serial == null || serial.trim().equals("0");
        }
    }

    /**
     * Message sent when Full page ad is to be dismissed.
     */
    public static class FullPageAdDismissedEvent {
        /**
         * Package-private with no getter, so only code in this package can read it. toString shows
         * it for logging.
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
     * Message sent when the logo is tapped.
     */
    public static class LogoTappedEvent {

    }


}
