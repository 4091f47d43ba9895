/*
 * Builds the client customization from a server JSON reply: the constructor reads the "results"
 * object and, only when it carries "client_id", copies each known key into a public field, turning
 * empty or "null" text into null for several URL and HTML fields. Menu links and channel icons
 * become name-to-URL maps that keep only entries accepted by REST.isValidUrl. Colors pass through
 * three setters that share one hex normalization and must run primary, then secondary, then
 * background, because each later setter compares its result with the color set before it.
 * hasCustomizations is then fixed from clientId.
 */
package com.fendador.afaudiolib.dal;

import androidx.annotation.NonNull;

import com.fendador.afaudiolib.bll.helpers.REST;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mutable; a JSON error partway through parsing leaves the fields read so
 * far set and the rest at their declared defaults.
 */
public class Customization {
    public static final String TAG = Customization.class.getSimpleName();

    /**
     * Background color in hex without alpha; the constructor skips input equal to it, and
     * setBackgroundColor falls back to it when the background matches the secondary color.
     */
    public static final String DEFAULT_BG_COLOR = "E7E7E7";
    /**
     * Fallback for the secondary color when it normalizes to the same text as the primary color;
     * it has six digits and no alpha byte.
     */
    public static final String COLOR_DEFAULT = "FFFFFF";

    /**
     * True only when a positive client_id was read; it is set after the try block, so it is
     * assigned even when parsing fails.
     */
    public final boolean hasCustomizations;

    /**
     * Stays -1 when the input is null, lacks "results" or "client_id", or fails before the fields
     * are copied, which makes hasCustomizations false.
     */
    public int clientId                     = -1;
    /**
     * 0 when nothing was parsed, 3 when results lack "full_page_ad_duration".
     */
    public int fullPageAdDuration;
    /**
     * -1 stands for no skip value: a missing key, 0 or any negative number all end up as -1.
     */
    public int fullPageAdSkipDuration       = -1;
    public String appTitle                  = null;
    public String logoImageUrl              = null;
    public String largeLogoUrl              = null;
    public String backgroundImageUrl        = null;
    public String infoDocumentUrl           = null;
    public String fullPageAdHtml            = null;
    public String fullPageAdImageUrl        = null;
    public String fullPageAdVideoUrl        = null;
    public String fullPageAdHref            = null;
    public String fullPageAdPhone           = null;
    public String fullPageAdEmail           = null;
    public String primaryColor              = null;
    public String secondaryColor            = null;
    public String backgroundColor           = null;
    public String adSpaceRssFeedUrl         = null;

    public HashMap<String, String> additionalMenuLinks     = null;
    public HashMap<String, String> channelIcons            = null;

    /**
     * Wraps the constructor, so even a null input yields an object, with hasCustomizations false.
     */
    @NonNull
    public static Customization factory(JSONObject customizationObject) {
        return new Customization(customizationObject);
    }

    public Customization(JSONObject customizationObject) {

        // A null input skips all parsing and leaves every field at its declared default.
        if (customizationObject != null) {
            try {
                JSONObject resultsObject = null;
                // A missing "results" key leaves resultsObject null and nothing is read; a
                // "results" value that is not an object throws JSONException, which is handled
                // below.
                if (customizationObject.has("results")) {
                    resultsObject = customizationObject.getJSONObject("results");
                }


                // client_id is the gate: without it no field is copied, even if other keys are
                // present.
                if (resultsObject != null && resultsObject.has("client_id")) {

                    // Each getter throws JSONException when the value has the wrong type, such as
                    // a non-numeric client_id, which aborts the rest of the parse.
                    int clientId                    = (resultsObject.has("client_id"))                  ? resultsObject.getInt("client_id") : 0;
                    int fullPageAdDuration          = (resultsObject.has("full_page_ad_duration"))      ? resultsObject.getInt("full_page_ad_duration") : 3;
                    int fullPageAdSkipDuration      = (resultsObject.has("full_page_ad_skip_duration")) ? resultsObject.getInt("full_page_ad_skip_duration") : -1;
                    // A JSON null read with getString comes back as the text "null", which is why
                    // several fields below are also checked against that word.
                    String appTitle                 = (resultsObject.has("app_title"))                  ? resultsObject.getString("app_title") : null;
                    String logoImageUrl             = (resultsObject.has("logo_image_url"))             ? resultsObject.getString("logo_image_url") : null;
                    String largeLogoUrl             = (resultsObject.has("large_logo_image_url"))       ? resultsObject.getString("large_logo_image_url") : null;
                    String backgroundImageUrl       = (resultsObject.has("background_image_url"))       ? resultsObject.getString("background_image_url") : null;
                    String infoDocumentUrl          = (resultsObject.has("info_document_url"))          ? resultsObject.getString("info_document_url") : null;
                    String fullPageAdImageUrl       = (resultsObject.has("full_page_ad_image_url"))     ? resultsObject.getString("full_page_ad_image_url") : null;
                    String fullPageAdVideoUrl       = (resultsObject.has("full_page_ad_video_url"))     ? resultsObject.getString("full_page_ad_video_url") : null;
                    String fullPageAdHtml           = (resultsObject.has("full_page_ad_html"))          ? resultsObject.getString("full_page_ad_html") : null;
                    String fullPageAdHref           = (resultsObject.has("full_page_ad_href"))          ? resultsObject.getString("full_page_ad_href") : null;
                    String fullPageAdPhone          = (resultsObject.has("full_page_ad_phone"))         ? resultsObject.getString("full_page_ad_phone") : null;
                    String fullPageAdEmail          = (resultsObject.has("full_page_ad_email"))         ? resultsObject.getString("full_page_ad_email") : null;
                    String primaryColor             = (resultsObject.has("primary_color"))              ? resultsObject.getString("primary_color") : null;
                    String secondaryColor           = (resultsObject.has("secondary_color"))            ? resultsObject.getString("secondary_color") : null;
                    String backgroundColor          = (resultsObject.has("background_color"))           ? resultsObject.getString("background_color") : null;
                    String adSpaceRssFeedUrl        = (resultsObject.has("ad_space_rss_feed_url"))      ? resultsObject.getString("ad_space_rss_feed_url") : null;

                    this.clientId               = clientId;
                    this.fullPageAdDuration     = fullPageAdDuration;
                    // For example 0 or -5 become -1, while 10 stays 10.
                    this.fullPageAdSkipDuration = (fullPageAdSkipDuration <= 0) ? -1 : fullPageAdSkipDuration;
                    this.appTitle               = appTitle;
                    // Empty text or "null" in any case, such as "NULL", is stored as null;
                    // appTitle, infoDocumentUrl and the ad image, href, phone and email fields are
                    // stored as read, without this check.
                    this.logoImageUrl           = (logoImageUrl == null || logoImageUrl.isEmpty() || "null".equalsIgnoreCase(logoImageUrl)) ? null : logoImageUrl;
                    this.largeLogoUrl           = (largeLogoUrl == null || largeLogoUrl.isEmpty() || "null".equalsIgnoreCase(largeLogoUrl)) ? null : largeLogoUrl;
                    this.backgroundImageUrl     = (backgroundImageUrl == null || backgroundImageUrl.isEmpty() || "null".equalsIgnoreCase(backgroundImageUrl)) ? null : backgroundImageUrl;
                    this.adSpaceRssFeedUrl      = (adSpaceRssFeedUrl == null || adSpaceRssFeedUrl.isEmpty() || "null".equalsIgnoreCase(adSpaceRssFeedUrl)) ? null : adSpaceRssFeedUrl;
                    this.infoDocumentUrl        = infoDocumentUrl;
                    this.fullPageAdHtml         = (fullPageAdHtml == null || fullPageAdHtml.isEmpty() || "null".equalsIgnoreCase(fullPageAdHtml)) ? null : fullPageAdHtml;
                    this.fullPageAdVideoUrl     = (fullPageAdVideoUrl == null || fullPageAdVideoUrl.isEmpty() || "null".equalsIgnoreCase(fullPageAdVideoUrl)) ? null : fullPageAdVideoUrl;
                    this.fullPageAdImageUrl     = fullPageAdImageUrl;
                    this.fullPageAdHref         = fullPageAdHref;
                    this.fullPageAdPhone        = fullPageAdPhone;
                    this.fullPageAdEmail        = fullPageAdEmail;

                    // getJSONObject throws when either key holds something other than an object,
                    // ending the parse before any color is set.
                    JSONObject additionalMenuLinkUrls       = (resultsObject.has("additional_menu_link_urls"))  ? resultsObject.getJSONObject("additional_menu_link_urls") : null;
                    JSONObject channelIcons                 = (resultsObject.has("channel_icons"))              ? resultsObject.getJSONObject("channel_icons") : null;

                    // Add optional Links
                    if (additionalMenuLinkUrls != null) {
                        // The map exists whenever the key is present, so an empty JSON object
                        // gives an empty map, not null.
                        this.additionalMenuLinks = new HashMap<>();
                        JSONArray linkNameKeySet = additionalMenuLinkUrls.names();
                        if (linkNameKeySet != null && linkNameKeySet.length() > 0) {
                            int arrayLength = linkNameKeySet.length();
                            for(int i = 0; i < arrayLength; i++) {
                                String name = linkNameKeySet.getString(i);
                                String url = additionalMenuLinkUrls.getString(name);
                                // Entries whose URL REST.isValidUrl rejects are dropped silently,
                                // so the map can hold fewer entries than the JSON object.
                                if (REST.isValidUrl(url)) {
                                    this.additionalMenuLinks.put(name, url);
                                }
                            }
                        }
                    }

                    // Add optional Channel Icons
                    if (channelIcons != null) {
                        // Same rules as the menu links: a present key always gives a map, and
                        // invalid URLs are skipped.
                        this.channelIcons = new HashMap<>();
                        JSONArray chanIconNames = channelIcons.names();
                        if (chanIconNames != null && chanIconNames.length() > 0) {
                            int arrayLength = chanIconNames.length();
                            for(int i = 0; i < arrayLength; i++) {
                                String name = chanIconNames.getString(i);
                                String url = channelIcons.getString(name);
                                if (REST.isValidUrl(url)) {
                                    this.channelIcons.put(name, url);
                                }
                            }
                        }
                    }

                    // Primary must be set first, since setSecondaryColor compares its result
                    // against it.
                    if (primaryColor != null && !primaryColor.isEmpty() && !"null".equalsIgnoreCase(primaryColor)) {
                        this.setPrimaryColor(primaryColor);
                    }

                    // Secondary is set before background because setBackgroundColor compares
                    // against it; when secondary is absent, that comparison is against null and
                    // any background is kept.
                    if (secondaryColor != null && !secondaryColor.isEmpty() && !"null".equalsIgnoreCase(secondaryColor)) {
                        this.setSecondaryColor(secondaryColor);
                    }

                    // Only input that already equals "E7E7E7", ignoring case, is skipped.
                    // "#E7E7E7" normalizes to "FFE7E7E7" and is stored, which still counts as
                    // the default background.
                    if (backgroundColor != null && !backgroundColor.isEmpty() && !"null".equalsIgnoreCase(backgroundColor) && !DEFAULT_BG_COLOR.equalsIgnoreCase(backgroundColor)) {
                        this.setBackgroundColor(backgroundColor);
                    }
                }


            } catch (JSONException e) {
                // The error is only printed; fields assigned before it keep their values.
                e.printStackTrace();
            }
        }

        // Example: client_id 42 gives true; a null input or client_id 0 gives false.
        this.hasCustomizations = (this.clientId > 0);
    }

    @Override
    public String toString() {
        // Lists every parsed field plus the derived hasCustomizations flag; null fields print as
        // the word null.
        return "Customization{" +
                "clientId=" + clientId +
                ", fullPageAdDuration=" + fullPageAdDuration +
                ", fullPageAdSkipDuration=" + fullPageAdSkipDuration +
                ", appTitle='" + appTitle + '\'' +
                ", logoImageUrl='" + logoImageUrl + '\'' +
                ", largeLogoUrl='" + largeLogoUrl + '\'' +
                ", backgroundImageUrl='" + backgroundImageUrl + '\'' +
                ", infoDocumentUrl='" + infoDocumentUrl + '\'' +
                ", fullPageAdImageUrl='" + fullPageAdImageUrl + '\'' +
                ", fullPageAdVideoUrl='" + fullPageAdVideoUrl + '\'' +
                ", fullPageAdHtml='" + fullPageAdHtml + '\'' +
                ", fullPageAdHref='" + fullPageAdHref + '\'' +
                ", fullPageAdPhone='" + fullPageAdPhone + '\'' +
                ", fullPageAdEmail='" + fullPageAdEmail + '\'' +
                ", primaryColor='" + primaryColor + '\'' +
                ", secondaryColor='" + secondaryColor + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", adSpaceRssFeedUrl='" + adSpaceRssFeedUrl + '\'' +
                ", additionalMenuLinks=" + additionalMenuLinks +
                ", channelIcons=" + channelIcons +
                ", hasCustomizations=" + hasCustomizations +
                '}';
    }

    /**
     * Stored as hex with a leading alpha byte when the input allows it. "#1A2B3C" becomes
     * "FF1A2B3C". "#F0A" becomes "FF00AA" and then "FFFF00AA".
     */
    public void setPrimaryColor(@NonNull String color) {
        // A null color leaves primaryColor unchanged.
        if (color != null) {

            if (color.startsWith("#")) {
                // replace removes every '#', not only the first, so "#12#34" becomes "1234".
                color = color.replace("#", "");
            }

            if (3 == color.length()){
                // Three digits are doubled one by one: "abc" becomes "aabbcc".
                color = color.replaceAll("(.)", "$1$1");
            }

            // Only six digits gain the opaque alpha; lengths such as 4, 5 or 7 pass through
            // unchanged.
            if (6 == color.length()){
                color = "FF" + color;
            }

            // Anything longer than eight characters keeps its first eight, for example "123456789"
            // becomes "12345678".
            this.primaryColor = (color.length() > 8) ? color.substring(0,8) : color;
        }
    }

    /**
     * Normalizes exactly like setPrimaryColor, then swaps in COLOR_DEFAULT when the result matches
     * the stored primary color.
     */
    public void setSecondaryColor(@NonNull String color) {
        if (color != null) {

            if (color.startsWith("#")) {
                color = color.replace("#", "");
            }

            if (3 == color.length()){
                color = color.replaceAll("(.)", "$1$1");
            }

            if (6 == color.length()){
                color = "FF" + color;
            }

            color = (color.length() > 8) ? color.substring(0,8) : color;

            // The comparison is exact and case-sensitive: primary "#f00" is stored as "FFff0000"
            // and secondary "#F00" as "FFFF0000", so both are kept.
            if (!color.equals(this.primaryColor)) {
                this.secondaryColor = color;
            } else {
                // Use default color
                this.secondaryColor = COLOR_DEFAULT;
            }
        }
    }

    /**
     * Same normalization; the stored secondaryColor decides whether the result is kept or replaced
     * by DEFAULT_BG_COLOR, which isDefaultBackground then reports as default.
     */
    public void setBackgroundColor(@NonNull String color) {
        if (color != null) {

            if (color.startsWith("#")) {
                color = color.replace("#", "");
            }

            if (3 == color.length()){
                color = color.replaceAll("(.)", "$1$1");
            }

            if (6 == color.length()){
                color = "FF" + color;
            }

            color = (color.length() > 8) ? color.substring(0,8) : color;

            if (!color.equals(this.secondaryColor)) {
                this.backgroundColor = color;
            } else {
                // Use default color
                this.backgroundColor = DEFAULT_BG_COLOR;
            }
        }
    }

    /**
     * Null, or DEFAULT_BG_COLOR with or without its opaque alpha, such as the stored "FFE7E7E7"
     * of "#E7E7E7", counts as default.
     */
    public boolean isDefaultBackground() {
        return (this.backgroundColor == null || DEFAULT_BG_COLOR.equalsIgnoreCase(this.backgroundColor) || ("FF" + DEFAULT_BG_COLOR).equalsIgnoreCase(this.backgroundColor));
    }

    /**
     * True for any stored color other than E7E7E7 or FFE7E7E7 in any case, for example "FF000000".
     */
    public boolean hasCustomBackground() {
        return !isDefaultBackground();
    }
}
