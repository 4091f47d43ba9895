/*
 * Parses a server configuration JSON into branding and full-page ad settings. The constructor
 * reads fields from the nested results object into locals, then assigns them together. While
 * assigning, it turns empty or "null" strings into null and passes colors through the set*Color
 * methods. Those setters turn hex colors into 8-digit ARGB strings and run in the order primary,
 * secondary, background, because each one compares its value with the color set before it.
 * hasCustomizations is true only when a positive client id was parsed.
 */
package com.pelrivo.mobile.android.dal;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Customization {
	public static final String TAG = "Customization";
	public static final String DEFAULT_BG_COLOR = "E7E7E7";
	public static final String COLOR_DEFAULT = "FFFFFF";

	/**
	 * Stays -1 unless a results object with client_id parses, which keeps hasCustomizations false
	 * by default.
	 */
	public int clientId = -1;
	public int fullPageAdDuration;
	public int fullPageAdSkipDuration = -1;
	public String appTitle;
	public String logoImageUrl;
	public String infoDocumentUrl;
	public String fullPageAdImageUrl;
	public String fullPageAdVideoUrl;
	public String fullPageAdHtml;
	public String fullPageAdHref;
	public String fullPageAdPhone;
	public String fullPageAdEmail;
	public String primaryColor;
	public String secondaryColor;
	public String backgroundColor;
	public final boolean hasCustomizations;

	/**
	 * A null argument skips parsing, leaving every field at its declared initial value.
	 */
	public Customization(final JSONObject cust) {
		if (null != cust) {
			// Parse the object into the customization object, ensuring all objects are valid as some may not exist
			String appTitle = null, logoImageUrl = null, infoUrl = null,
					fullPageAdImageUrl = null, fullPageAdVideoUrl = null, fullPageAdHtml = null,
					fullPageAdHref = null, fullPageAdPhone = null, fullPageAdEmail = null,
					primaryColor = null, secondaryColor = null, backgroundColor = null;
			// Defaults used when a key is absent: clientId 0, ad duration 3 and skip -1.
			int clientId = 0, fullPageAdDuration = 3, fullPageAdSkipDuration = -1;
			// Any JSONException, such as a non-numeric client_id, skips all the assignments below,
			// so the object keeps its defaults and hasCustomizations ends false.
			try {
				// Settings are read only from the nested results object; a top-level client_id is
				// never looked at.
				final JSONObject holder = (cust.has("results") ?
						cust.getJSONObject("results") : null);

				// Without client_id, every field keeps its initial value and hasCustomizations
				// ends false.
				if ((null != holder) && holder.has("client_id")) {
					// Client ID
					clientId = (holder.has("client_id") ?
							holder.getInt("client_id") : 0);

					// Full page ad duration
					fullPageAdDuration = (holder.has("full_page_ad_duration") ?
							holder.getInt("full_page_ad_duration") : 3);

					// Full page ad skip duration
					if (holder.has("full_page_ad_skip_duration")) {
						fullPageAdSkipDuration = holder.getInt("full_page_ad_skip_duration");
					}

					// App title
					if (holder.has("app_title")) {
						appTitle = holder.getString("app_title");
					}

					// Logo image URL
					if (holder.has("logo_image_url")) {
						logoImageUrl = holder.getString("logo_image_url");
					}

					// Info URL
					if (holder.has("info_document_url")) {
						infoUrl = holder.getString("info_document_url");
					}

					// Full page ad image
					if (holder.has("full_page_ad_image_url")) {
						fullPageAdImageUrl = holder.getString("full_page_ad_image_url");
					}

					// Full page ad video
					if (holder.has("full_page_ad_video_url")) {
						fullPageAdVideoUrl = holder.getString("full_page_ad_video_url");
					}

					// Full page ad HTML
					if (holder.has("full_page_ad_html")) {
						fullPageAdHtml = holder.getString("full_page_ad_html");
					}

					// Full page ad HREF
					if (holder.has("full_page_ad_href")) {
						fullPageAdHref = holder.getString("full_page_ad_href");
					}

					// Full page ad phone
					if (holder.has("full_page_ad_phone")) {
						fullPageAdPhone = holder.getString("full_page_ad_phone");
					}

					// Full page ad email
					if (holder.has("full_page_ad_email")) {
						fullPageAdEmail = holder.getString("full_page_ad_email");
					}

					// Primary color
					if (holder.has("primary_color")) {
						primaryColor = holder.getString("primary_color");
					}

					// Secondary color
					if (holder.has("secondary_color")) {
						secondaryColor = holder.getString("secondary_color");
					}

					// Background color
					if (holder.has("background_color")) {
						backgroundColor = holder.getString("background_color");
					}

					// Assign the properties after all parsing to ensure uniform property assignment
					this.clientId = clientId;
					// fullPageAdDuration is 3 when its key is absent but 0 when no client_id was
					// found, because only this block assigns it.
					this.fullPageAdDuration = fullPageAdDuration;
					// If skip value is zero or negative, set to -1 so we don't end up with 2 values for no skip (zero & negative)
					this.fullPageAdSkipDuration = (fullPageAdSkipDuration > 0 ? fullPageAdSkipDuration : -1);
					this.appTitle = appTitle;
					// Empty strings and the literal text "null", ignoring case, become real null
					// for the logo, HTML and video fields only; the other strings are kept as
					// received.
					this.logoImageUrl = (null == logoImageUrl || logoImageUrl.isEmpty() || "null".equalsIgnoreCase(logoImageUrl) ?
							null : logoImageUrl);
					this.infoDocumentUrl = infoUrl;
					this.fullPageAdHtml = (null == fullPageAdHtml || fullPageAdHtml.isEmpty() ||
							"null".equalsIgnoreCase(fullPageAdHtml) ?
							null : fullPageAdHtml);
					this.fullPageAdVideoUrl = (null == fullPageAdVideoUrl || fullPageAdVideoUrl.isEmpty() ||
							"null".equalsIgnoreCase(fullPageAdVideoUrl) ?
							null : fullPageAdVideoUrl);
					this.fullPageAdImageUrl = fullPageAdImageUrl;
					this.fullPageAdHref = fullPageAdHref;
					this.fullPageAdPhone = fullPageAdPhone;
					this.fullPageAdEmail = fullPageAdEmail;

					// A color setter runs only for a non-empty value that is not "null"; otherwise
					// the field stays null.
					if ((null != primaryColor) && (!primaryColor.isEmpty() && !"null".equalsIgnoreCase(primaryColor))) {
						setPrimaryColor(primaryColor);
					}

					if ((null != secondaryColor) && (!secondaryColor.isEmpty() && !"null".equalsIgnoreCase(secondaryColor))) {
						setSecondaryColor(secondaryColor);
					}

					// A background equal to DEFAULT_BG_COLOR, ignoring case, is never stored, so
					// the field stays null and isDefaultBackground reports true.
					if ((null != backgroundColor) && (!backgroundColor.isEmpty() && !"null".equalsIgnoreCase(backgroundColor)
							&& !DEFAULT_BG_COLOR.equalsIgnoreCase(backgroundColor))) {
						setBackgroundColor(backgroundColor);
					}
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}

		// For example, results with client_id 12 gives true, while a missing results object leaves
		// clientId at -1 and gives false.
		this.hasCustomizations = (this.clientId > 0);
	}

	@Override
	public String toString() {
		return "Customization{" +
				"clientId=" + clientId +
				", fullPageAdDuration=" + fullPageAdDuration +
				", fullPageAdSkipDuration=" + fullPageAdSkipDuration +
				", appTitle='" + appTitle + '\'' +
				", logoImageUrl='" + logoImageUrl + '\'' +
				", infoDocumentUrl='" + infoDocumentUrl + '\'' +
				", fullPageAdImageUrl='" + fullPageAdImageUrl + '\'' +
				", fullPageAdVideoUrl='" + fullPageAdVideoUrl + '\'' +
				", fullPageAdHtml='" + fullPageAdHtml + '\'' +
				", fullPageAdHref='" + fullPageAdHref + '\'' +
				", fullPageAdPhone='" + fullPageAdPhone + '\'' +
				", fullPageAdEmail='" + fullPageAdEmail + '\'' +
				", primaryColor='" + primaryColor + '\'' +
				", secondaryColor='" + secondaryColor + '\'' +
				", hasCustomizations=" + hasCustomizations +
				'}';
	}

	// Normalizes a hex color (optionally '#'-prefixed, 3 or 6 digits) to an 8-digit ARGB string
	public void setPrimaryColor(@NonNull String primaryColor) {
		if (null != primaryColor) {
			// replace strips every '#' in the string, not only the leading one.
			primaryColor = (primaryColor.startsWith("#") ? primaryColor.replace("#", "") : primaryColor);
			// Three digits are doubled one by one, e.g. "#ABC" becomes "ABC", then "AABBCC", then
			// "FFAABBCC".
			primaryColor = (3 == primaryColor.length() ? primaryColor.replaceAll("(.)", "$1$1") : primaryColor);
			primaryColor = (6 == primaryColor.length() ? ("FF" + primaryColor) : primaryColor);
			// Longer inputs are cut to their first 8 characters, so "AABBCCDDEE" gives "AABBCCDD";
			// lengths such as 4 or 5 pass through unchanged.
			primaryColor = (primaryColor.length() > 8 ? primaryColor.substring(0, 8) : primaryColor);

			this.primaryColor = primaryColor;
		}
	}

	/**
	 * Uses the same normalization as setPrimaryColor, so "#fff" gives "FFffffff", with the digits
	 * keeping their case.
	 */
	public void setSecondaryColor(@NonNull String secondaryColor) {
		if (null != secondaryColor) {
			secondaryColor = (secondaryColor.startsWith("#") ? secondaryColor.replace("#", "") : secondaryColor);
			secondaryColor = (3 == secondaryColor.length() ? secondaryColor.replaceAll("(.)", "$1$1") : secondaryColor);
			secondaryColor = (6 == secondaryColor.length() ? ("FF" + secondaryColor ) : secondaryColor );
			secondaryColor = (secondaryColor.length() > 8 ? secondaryColor.substring(0, 8) : secondaryColor);

			// The comparison is case-sensitive and uses the already normalized primary, so primary
			// must be set first. A match falls back to COLOR_DEFAULT, which stays 6 digits.
			if (!secondaryColor.equals(primaryColor)) {
				this.secondaryColor = secondaryColor;
			} else {
				this.secondaryColor = COLOR_DEFAULT;
			}
		}
	}

	public void setBackgroundColor(@NonNull String bkgColor) {
		if (null != bkgColor) {
			bkgColor = (bkgColor.startsWith("#") ? bkgColor.replace("#", "") : bkgColor);
			bkgColor = (3 == bkgColor.length() ? bkgColor.replaceAll("(.)", "$1$1") : bkgColor);
			bkgColor = (6 == bkgColor.length() ? ("FF" + bkgColor ) : bkgColor);
			bkgColor = (bkgColor.length() > 8 ? bkgColor.substring(0, 8) : bkgColor);

			// Compared against the normalized secondaryColor, so the background must be set after
			// it. A match falls back to DEFAULT_BG_COLOR in its 6-digit form.
			if (!bkgColor.equals(secondaryColor)) {
				backgroundColor = bkgColor;
			} else {
				backgroundColor = DEFAULT_BG_COLOR;
			}
		}
	}

	/**
	 * Null, or DEFAULT_BG_COLOR ignoring case, with or without its opaque alpha, counts as the
	 * default background.
	 */
	public boolean isDefaultBackground() {
		return ((null == backgroundColor) || DEFAULT_BG_COLOR.equalsIgnoreCase(backgroundColor) || ("FF" + DEFAULT_BG_COLOR).equalsIgnoreCase(backgroundColor));
	}

	public boolean hasCustomBackground() {
		return !isDefaultBackground();
	}

	public static Customization factory(final JSONObject config) {
		// Wraps the constructor; a null config yields an object without customizations.
		final Customization cust = new Customization(config);

		return cust;
	}
}
