/*
 * Fetches a per-serial look (colours, logos, full-page ad, menu links, channel icons) as JSON and
 * answers UI queries from it, with built-in defaults when nothing loaded. loadCustomizations and
 * loadRss start an async REST fetch with this controller as the listener. onJsonFetched parses the
 * response on the background handler, stores the result in a static slot, and posts the outcome to
 * a listener on the UI handler. For the full-page ad, setFullPageHtmlAdViews prepares a WebView
 * whose JavaScript bridge reports clicks. A click opens the browser or a contact popup, and that
 * popup's items ask for confirmation before dialling or emailing. One shared instance comes from
 * get().
 */
package com.pelrivo.mobile.android.bll.colleagues;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.REST;
import com.fendador.afaudiolib.dal.Customization;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.app.ApplicationBase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationController extends ControllerBase implements REST.OnJSONObjectFetchedListener, PopupMenu.OnMenuItemClickListener
{
	public static final String TAG = "CustomizationController";
	
	public static final boolean CUSTOMIZATIONS_ENABLED = true;
	
	/**
	 * Lazily created by get(); each caller shares this one instance and its listeners, context and
	 * handlers.
	 */
	protected static CustomizationController mInstance;
	/**
	 * Static, so a look parsed once stays visible to every reader until the next successful parse
	 * replaces it; a failed or empty fetch leaves the old value in place.
	 */
	protected static Customization mCustomization;
	/**
	 * When null, getBgHandler falls back to mUIHandler, so JSON parsing then runs on the UI
	 * thread.
	 */
	protected Handler mBgHandler = null;
	/**
	 * Bound to the Looper of the thread that constructs the singleton, which is the first thread
	 * to call get(); that thread must have a Looper.
	 */
	protected Handler mUIHandler = new Handler();
	/**
	 * Volatile because it is written by the caller of loadCustomizations while the fetch completes
	 * on other threads.
	 */
	protected volatile String mCurrentSerial;
	/**
	 * Set by loadCustomizations, or taken from the web view in setupWebView; dialogs, toasts and
	 * browser intents need it and quietly do nothing without it.
	 */
	protected Context mContext;
	protected OnCustomizationsLoadedListener mListener;
	protected OnRssLoadedListener mRssListener;
	/**
	 * Static and shared with runOnUIThread, which posts through this view when no UI handler
	 * exists.
	 */
	protected static WebView mFullPageAdView;
	protected static View mMenuAnchorView;
	
	/**
	 * Contact of the ad most recently shown in the popup; onMenuItemClick reads it, so each popup
	 * overwrites the previous one.
	 */
	protected AdController.ContactInfo mCurrentContact;
	/**
	 * Title of the first feed item, filled by the rss branch of onJsonFetched.
	 */
	protected String mRssTitle;
	
	/**
	 * Set to true by every path that leaves the app for an ad (browser, dialer, email); nothing in
	 * this class resets it.
	 */
	protected boolean mFullPageAdClicked = false;
	
	/**
	 * Synchronized so two threads calling at once cannot create two instances.
	 */
	public static synchronized CustomizationController get()
	{
		if (null == mInstance)
		{
			mInstance = new CustomizationController();
		}
		return mInstance;
	}
	
	public static AfApi afApi()
	{
		return AFAudioService.api();
	}
	
	/**
	 * Acts on the contact stored by showContactPopupMenu; with no stored contact nothing happens.
	 * Call and email only raise a confirmation dialog, and the actual launch happens in its Yes
	 * handler.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		String email, phone, url;
		if (null != mCurrentContact)
		{
			email = mCurrentContact.email;
			phone = mCurrentContact.phone;
			url = mCurrentContact.url;

			try
			{
				// Only runs when a context exists and the phone is non-empty; the stored phone
				// already carries the tel: prefix.
				if (item.getItemId() == R.id.menu_call)
				{
					if (null != mContext && null != phone && !phone.isEmpty() )
					{
						// The prefix is stripped only for the message text, e.g. "tel:555 0100"
						// shows as "555 0100", while the dial intent below keeps the full tel:
						// URI.
						confirm(mContext.getString(R.string.confirm), mContext.getString(R.string.confirm_phone, phone.replace("tel:", "").trim()), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								setFullPageAdClicked(true);
								
						        Intent intent = new Intent(Intent.ACTION_DIAL);
						        intent.setData(Uri.parse(phone));
						        try { mContext.startActivity(intent); }
						        catch (ActivityNotFoundException ex) { Toast.makeText(mContext, R.string.no_telephone_svc, Toast.LENGTH_LONG).show(); }
							}
						});
					}
				}
				else if (item.getItemId() == R.id.menu_email)
				{
					// Requires an @ in the stored address, so a contact built without an email
					// ("mailto:" plus nothing usable) is ignored.
					if (null != mContext && null != email && email.contains("@"))
					{
						confirm(mContext.getString(R.string.confirm), mContext.getString(R.string.confirm_email), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								setFullPageAdClicked(true);
								
				        		// SENDTO with a mailto: URI lets only email apps answer.
				        		Intent intent = new Intent(Intent.ACTION_SENDTO); 
				        		intent.setData(Uri.parse(email));
								try { mContext.startActivity(intent); }
								catch (ActivityNotFoundException ex) { Toast.makeText(mContext, R.string.no_email_client, Toast.LENGTH_LONG).show(); }
							}
						} );
					}
				}
				else if (null != url && (url.startsWith("http:") || url.startsWith("https:")))
				{
					// Any item other than call or email lands here, but only an http: or https:
					// url is opened; it is the only branch that reports the click as consumed.
					setFullPageAdClicked(true);
					openExternalBrowser(Uri.parse(url));
					return true;
				}
			}
			catch (ActivityNotFoundException ex)
			{
				// Only openExternalBrowser can throw to here, since the dialer and email launches
				// catch their own failure inside the dialog handler. The menu id picks the toast,
				// and the web item gets none.
				ex.printStackTrace();
				
				String message = null;
				if (item.getItemId() == R.id.menu_call)
				{
					message = mContext.getString(R.string.no_telephone_svc);
				}
				else if (item.getItemId() == R.id.menu_email)
				{
					message = mContext.getString(R.string.no_email_client);
				}
				if (null !=  message)
				{
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Returned for the call and email branches too, after their dialogs are shown.
		return false;
	}
	
	/**
	 * The same callback serves both fetch kinds; the top-level key decides, with "results" checked
	 * before "rss". Parsing is queued on the background handler so this returns at once.
	 */
	@Override
	public void onJsonFetched(final @Nullable JSONObject json)
	{
		Runnable convertJson = new Runnable()
		{
			@Override
			public void run()
			{
				if (null != json && json.has("results"))
				{
					try
					{
						// org.json stores a JSON null as JSONObject.NULL, which equals null; this
						// skips a response like {"results": null} before getJSONObject would
						// throw.
						if (!json.get("results").equals(null))
						{
							JSONObject result = json.getJSONObject("results");
							// A client_id of 0, negative or absent counts as "not customized", and
							// the previous look is kept.
							if (null != result && result.has("client_id") && result.getInt("client_id") > 0)
							{
								// The factory is handed the whole response, not just the results
								// object.
								mCustomization = Customization.factory(json);
							}
						}
					}
					catch(JSONException e)
					{
						LG.Error(TAG, String.format("Results were null: %s", e.getMessage()), e);
					}
					catch(Exception e)
					{
						LG.Error(TAG, String.format("Results were null: %s", e.getMessage()), e);
					}
				}
				else if (null != json && json.has("rss"))
				{
					try
					{
						// Same JSON-null guard as above; an empty array leaves mRssTitle
						// unchanged, but the listener below is still told the load succeeded.
						if (!json.get("rss").equals(null))
						{
							JSONArray result = json.getJSONArray("rss");
							if (result.length() > 0)
							{
								JSONObject rss = result.getJSONObject(0);
								mRssTitle = rss.getString("title");
							}
						}
					}
					catch(JSONException e)
					{
						LG.Error(TAG, String.format("Results were null: %s", e.getMessage()), e);
					}
					catch(Exception e)
					{
						LG.Error(TAG, String.format("Results were null: %s", e.getMessage()), e);
					}
				}
				// A feed goes to the RSS listener; a look, or nothing fetched, to the look's listener
				// when there is one.
				final boolean isRss = null != json && json.has("rss");
				if (null != mListener && !isRss)
				{
					runOnUIThread(new Runnable() {
						@Override
						public void run()
						{
							mListener.onCustomizationsLoaded(hasCustomizations(), hasFullPageAd(), hasFullPageVideo());
						}
					});
				}
				else if (null != mRssListener)
				{
					runOnUIThread(new Runnable() {
						@Override
						public void run()
						{
							mRssListener.onRssLoaded(isRss);
						}
					});
				}
			}
		};
		// With no background handler set, this runs on the UI thread.
		getBgHandler().post(convertJson);
	}
	
	@Override
	public void onJsonFetchFailed(final @NonNull AfApi.NoInternetDetectedMsg msg)
	{
		LG.Error(TAG, "INTERNET DISCONNECTED ROUTER - CUSTOMIZATION FAILED TO LOAD: ", msg);
		// loadCustomizations and loadRss both check isInternetDown, so once this is set later
		// loads skip the network and report failure at once.
		setIsInternetDown(true);
		afApi().outMsgs().send(msg);
		// Ends like a look that did not load, so the listener still finishes the start
		onJsonFetched(null);
	}
	
	/**
	 * Saves the serial, listener and context even when no fetch happens. The listener is later
	 * called from onJsonFetched on the UI handler, or at once from here when the fetch is skipped.
	 */
	@NonNull
	public CustomizationController loadCustomizations(@NonNull Context context, @NonNull String serial, @NonNull OnCustomizationsLoadedListener listener)
	{
		mCurrentSerial = serial;
		mListener = listener;
		mContext = context;
		
		// Fetches only when online, the serial is non-empty and a context exists.
		if (!isInternetDown() && !TextUtils.isEmpty(mCurrentSerial) && null != mContext)
		{
			// The context is cast to Activity, so passing an application or service context here
			// throws ClassCastException.
			Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getSize(size);
			display.getMetrics(metrics);
			int width = size.x / metrics.densityDpi * 130;
			int height = size.y / metrics.densityDpi * 130;
			
			REST.getJSONObjectAsync(String.format("https://portal.example/wp-content/plugins/app/api/customize/%s", mCurrentSerial, width, height), this);
		}
		else if (null != mListener)
		{
			// Called synchronously on the caller's thread, unlike the async path.
			mListener.onCustomizationsLoaded(false, false, false);
		}
		return this;
	}
	
	/**
	 * The response goes through onJsonFetched; it must be JSON with an "rss" array for the feed
	 * branch, and a response with a "results" key would be parsed as a look instead.
	 */
	@NonNull
	public CustomizationController loadRss(@NonNull String rssFeedUrl, @NonNull OnRssLoadedListener listener)
	{
		mRssListener = listener;
		
		if (!isInternetDown())
		{
			REST.getJSONObjectAsync(rssFeedUrl, this);
		}
		else if (null != mRssListener)
		{
			// Synchronous failure report when offline; the stored title is not touched.
			mRssListener.onRssLoaded(false);
		}
		return this;
	}
	
	@Nullable
	public Customization getCustomization()
	{
		return mCustomization;
	}
	
	@NonNull
	public String getAppTitle()
	{
		// An empty string, never null, when not customized or when the title is empty.
		return (hasCustomizations() && !TextUtils.isEmpty(mCustomization.appTitle)) ? mCustomization.appTitle : "";
	}
	
	/**
	 * Converts a stored colour to "#RRGGBB" for HTML. "FF5287AE" (8 chars) loses its alpha pair to
	 * give "#5287AE"; "5287AE" becomes "#5287AE". Any other result length, such as one from
	 * "#5287AE" turning into "##5287AE", falls back to the default.
	 */
	@NonNull
	public String getPrimaryColorForHtml()
	{
		String color = "#5287AE";
		if (hasPrimaryColor())
		{
			color = mCustomization.primaryColor;
			color = "#" + ((8 == color.length()) ? color.substring(2) : color );
		}
		
		return (7 == color.length()) ? color : "#5287AE";
	}
	
	/**
	 * Same conversion as getPrimaryColorForHtml, with white as the fallback.
	 */
	@NonNull
	public String getSecondaryColorForHtml()
	{
		String color = "#FFFFFF";
		if (hasSecondaryColor())
		{
			color = mCustomization.secondaryColor;
			color = "#" + ((8 == color.length()) ? color.substring(2) : color );
		}
		
		return (7 == color.length()) ? color : "#FFFFFF";
	}
	
	/**
	 * Adds a missing "#" and parses with Color.parseColor, which accepts #RRGGBB and #AARRGGBB. A
	 * value it rejects throws IllegalArgumentException, which is caught, and the default from the
	 * resource (or the literal when there is no context) is kept.
	 */
	@ColorInt
	public int getPrimaryColor()
	{
		int color = (null != mContext) ? ContextCompat.getColor(mContext, R.color.waio_blue) : 0xFF5287AE;
		
		try
		{
			if (hasPrimaryColor())
			{
				color = Color.parseColor(!mCustomization.primaryColor.startsWith("#") ? ("#" + mCustomization.primaryColor) : mCustomization.primaryColor);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return color;
	}
	
	/**
	 * Same parsing and same blue default as getPrimaryColor.
	 */
	@ColorInt
	public int getSecondaryColor()
	{
		int color = (null != mContext) ? ContextCompat.getColor(mContext, R.color.waio_blue) : 0xFF5287AE;
		
		try
		{
			if (hasSecondaryColor())
			{
				color = Color.parseColor(!mCustomization.secondaryColor.startsWith("#") ? ("#" + mCustomization.secondaryColor) : mCustomization.secondaryColor);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return color;
	}
	
	/**
	 * Opaque white unless the look declares a custom background and its colour parses.
	 */
	@ColorInt
	public int getBackgroundColor()
	{
		int color = 0xFFFFFFFF;
		try
		{
			if (hasBackgroundColor())
			{
				color = Color.parseColor(!mCustomization.backgroundColor.startsWith("#") ? ("#" + mCustomization.backgroundColor) : mCustomization.backgroundColor);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return color;
	}
	
	/**
	 * The getters below return null whenever the matching has… check fails, so callers can test
	 * the result alone.
	 */
	@Nullable
	public String getFullPageAdHtml()
	{
		return hasFullPageAd() ? mCustomization.fullPageAdHtml : null;
	}
	
	@Nullable
	public String getFullPageVideoUrl()
	{
		return hasFullPageVideo() ? mCustomization.fullPageAdVideoUrl : null;
	}
	
	@Nullable
	public String getLogoImageUrl()
	{
		return hasCustomLogo() ? mCustomization.logoImageUrl : null;
	}
	
	@Nullable
	public String getLargeLogoImageUrl()
	{
		return hasLargeLogo() ? mCustomization.largeLogoUrl : null;
	}
	
	@Nullable
	public String getBackgroundImageUrl()
	{
		return hasBackgroundImage() ? mCustomization.backgroundImageUrl : null;
	}
	
	@Nullable
	public String getAdSpaceRssUrl()
	{
		return hasAdSpaceRssFeed() ? mCustomization.adSpaceRssFeedUrl : null;
	}
	
	@Nullable
	public String getInfoDocument()
	{
		return hasInfoDocument() ? mCustomization.infoDocumentUrl : null;
	}
	
	/**
	 * Returns a new TreeMap each call, sorted by link title, so callers may modify it without
	 * touching the stored look.
	 */
	@Nullable
	public TreeMap<String, String> getAdditionalMenuLinks()
	{
		return hasAdditionalMenuLinks() ? new TreeMap<String, String>(mCustomization.additionalMenuLinks) : null;
	}
	
	/**
	 * Walks the key-sorted copy, so index 1 of {"About", "Help"} returns the Help entry; a
	 * negative or too-large index, or no links, gives null.
	 */
	@Nullable
	public Map.Entry<String, String> getMenuLinkAtIndex(int index)
	{
		TreeMap<String, String> links = hasAdditionalMenuLinks() ? getAdditionalMenuLinks() : new TreeMap<String, String>();
		if (index >= 0 && index < links.size())
		{
			int count = 0;
			for (Map.Entry<String, String> entry : links.entrySet())
			{
				if (count++ == index)
				{
					return entry;
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike getAdditionalMenuLinks, this hands out the stored map itself.
	 */
	@Nullable
	public HashMap<String, String> getChannelIcons()
	{
		return hasChannelIcons() ? mCustomization.channelIcons : null;
	}
	
	@Nullable
	public String getChannelIconUrl(String channel)
	{
		return hasChannelIconUrl(channel) ? mCustomization.channelIcons.get(channel) : null;
	}
	
	public boolean hasChannelIconUrl(String channel)
	{
		return hasChannelIcons() && mCustomization.channelIcons.containsKey(channel);
	}
	
	/**
	 * The look stores seconds; without a look the ad lasts 5 s, giving 5000 ms.
	 */
	public int getFullPageAdDurationMs()
	{
		return (hasCustomizations() ? mCustomization.fullPageAdDuration : 5) * 1000;
	}
	
	public int getFullPageSkipDuration()
	{
		return mCustomization.fullPageAdSkipDuration;
	}
	
	/**
	 * Gate for nearly every query: a parsed look must exist and flag itself as customized.
	 */
	public boolean hasCustomizations()
	{
		return null != mCustomization && mCustomization.hasCustomizations;
	}
	
	/**
	 * URL-based features count as present only when REST.isValidUrl accepts the stored address.
	 */
	public boolean hasInfoDocument()
	{
		return hasCustomizations() && REST.isValidUrl(mCustomization.infoDocumentUrl);
	}
	
	public boolean hasCustomLogo()
	{
		return hasCustomizations() && REST.isValidUrl(mCustomization.logoImageUrl);
	}
	
	public boolean hasLargeLogo()
	{
		return hasCustomizations() && REST.isValidUrl(mCustomization.largeLogoUrl);
	}
	
	public boolean hasBackgroundImage()
	{
		return hasCustomizations() && REST.isValidUrl(mCustomization.backgroundImageUrl);
	}
	
	public boolean hasAdSpaceRssFeed()
	{
		return hasCustomizations() && REST.isValidUrl(mCustomization.adSpaceRssFeedUrl);
	}
	
	public boolean hasPrimaryColor()
	{
		return hasCustomizations() && !TextUtils.isEmpty(mCustomization.primaryColor);
	}
	
	public boolean hasSecondaryColor()
	{
		return hasCustomizations() && !TextUtils.isEmpty(mCustomization.secondaryColor);
	}
	
	public boolean hasBackgroundColor()
	{
		return hasCustomizations() && mCustomization.hasCustomBackground();
	}
	
	/**
	 * Also rewrites the stored look: HTML that is the word "null" in any case or padding is
	 * cleared to real null. The cleanup runs even when hasCustomizations is false; an empty string
	 * never counts as an ad.
	 */
	public boolean hasFullPageAd()
	{
		String fullPageAdHtml = null;
		if (null != mCustomization)
		{
			if (!TextUtils.isEmpty(mCustomization.fullPageAdHtml) && "null".equals(mCustomization.fullPageAdHtml.trim().toLowerCase()))
			{
				mCustomization.fullPageAdHtml = null;
			}
			if (null != mCustomization.fullPageAdHtml && !mCustomization.fullPageAdHtml.isEmpty())
			{
				fullPageAdHtml = mCustomization.fullPageAdHtml;
			}
		}
		return hasCustomizations() && (null != fullPageAdHtml);
	}
	
	/**
	 * Same "null"-string cleanup and rule as hasFullPageAd, applied to the video URL.
	 */
	public boolean hasFullPageVideo()
	{
		String fullPageAdVideoUrl = null;
		if (null != mCustomization)
		{
			if (!TextUtils.isEmpty(mCustomization.fullPageAdVideoUrl) && "null".equals(mCustomization.fullPageAdVideoUrl.trim().toLowerCase()))
			{
				mCustomization.fullPageAdVideoUrl = null;
			}
			if (null != mCustomization.fullPageAdVideoUrl && !mCustomization.fullPageAdVideoUrl.isEmpty())
			{
				fullPageAdVideoUrl = mCustomization.fullPageAdVideoUrl;
			}
		}
		return hasCustomizations() && (null != fullPageAdVideoUrl);
	}

	public boolean hasAdditionalMenuLinks()
	{
		return hasCustomizations() && null != mCustomization.additionalMenuLinks && !mCustomization.additionalMenuLinks.isEmpty();
	}
	
	public boolean hasChannelIcons()
	{
		return hasCustomizations() && null != mCustomization.channelIcons && !mCustomization.channelIcons.isEmpty();
	}
	
	public boolean wasFullPageAdClicked()
	{
		return mFullPageAdClicked;
	}
	
	public void setFullPageAdClicked(boolean clicked)
	{
		mFullPageAdClicked = clicked;
	}
	
	/**
	 * Prefers the UI handler and falls back to the web view's own queue; with neither, the
	 * runnable is dropped without notice.
	 */
	public void runOnUIThread(Runnable r)
	{
		if (null != mUIHandler)
		{
			mUIHandler.post(r);
		}
		else if (null != mFullPageAdView)
		{
			mFullPageAdView.post(r);
		}
	}
	
	/**
	 * Delay in milliseconds, with the same fallback order as runOnUIThread.
	 */
	public void runOnUIThread(Runnable r, long timeout)
	{
		if (null != mUIHandler)
		{
			mUIHandler.postDelayed(r, timeout);
		}
		else if (null != mFullPageAdView)
		{
			mFullPageAdView.postDelayed(r, timeout);
		}
	}
	
	/**
	 * Set this before loads start so parsing moves off the UI thread; returns this for chaining.
	 */
	public CustomizationController setBackgroundHandler(Handler handler)
	{
		mBgHandler = handler;
		return this;
	}
	
	/**
	 * Synchronized so the handler read here matches a concurrent setBackgroundHandler.
	 */
	public synchronized Handler getBgHandler()
	{
		return (null != mBgHandler) ? mBgHandler : mUIHandler;
	}
	
	/**
	 * Does nothing unless the url starts with http and an anchor view was set. It stores the
	 * contact for onMenuItemClick, then builds the popup on the UI handler, because it is also
	 * reached from the JavaScript bridge thread.
	 */
	public void showContactPopupMenu(String url, String email, String phone)
	{
		if (null != url && !url.isEmpty() && url.startsWith("http") && null != mMenuAnchorView)
		{
			// Adds the mailto: and tel: prefixes when missing, so the later intents get a URI
			// scheme.
			mCurrentContact = new AdController.ContactInfo(
					url,
					(null != email && email.startsWith("mailto:")) ? email : "mailto:" + email,
					(null != phone && phone.startsWith("tel:")) ? phone : "tel:" + phone);

			mUIHandler.post(new Runnable() {
				@Override
				public void run()
				{
					PopupMenu popup;
					// The gravity-taking PopupMenu constructor only exists from KitKat on.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						popup = new PopupMenu(mMenuAnchorView.getContext(), mMenuAnchorView, Gravity.CENTER);
					}
					else
					{
						popup = new PopupMenu(mMenuAnchorView.getContext(), mMenuAnchorView);
					}
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.ad_menu, popup.getMenu());
					popup.setOnMenuItemClickListener(CustomizationController.this);

					// Each item title is wrapped in a span so it shows in the look's primary
					// colour.
					int primaryColor = getPrimaryColor();
					
					for (int id : new int[] { R.id.menu_web, R.id.menu_email, R.id.menu_call })
					{
						MenuItem item = popup.getMenu().findItem(id);
						if (null != item)
						{
							String title = item.getTitle().toString();
							SpannableString colored = new SpannableString(title);
							colored.setSpan(new ForegroundColorSpan(primaryColor), 0, title.length(), 0);
							item.setTitle(colored);
						}
					}
					
					// Visibility follows the raw parameter, not the prefixed address stored above.
					if (null != email && !email.isEmpty())
					{
						popup.getMenu().findItem(R.id.menu_email).setVisible(true);
					}
					else
					{
						popup.getMenu().findItem(R.id.menu_email).setVisible(false);
					}
					
					// The call item also needs the device to support telephony.
					if (ApplicationBase.supportsTelephony() && null != phone && !phone.isEmpty())
					{
						popup.getMenu().findItem(R.id.menu_call).setVisible(true);
					}
					else
					{
						popup.getMenu().findItem(R.id.menu_call).setVisible(false);
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						popup.setGravity(Gravity.CENTER);
					}
					
					popup.show();
				}
			});
		}
	}
	
	/**
	 * Loads into the ad web view, so setFullPageHtmlAdViews must have been called first; null HTML
	 * is ignored.
	 */
	public void showHtml(String baseUrl, String htmlData)
	{
		if (null != htmlData)
		{
			mFullPageAdView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "UTF-8", null);
		}
	}
	
	public void showHtml(String htmlData)
	{
		showHtml(null, htmlData);
	}
	
	/**
	 * Does nothing without a context; an ActivityNotFoundException from startActivity reaches the
	 * caller.
	 */
	public void openExternalBrowser(Uri uri)
	{
		if (null != mContext)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			mContext.startActivity(i);
		}
	}
	
	/**
	 * Does nothing without a context, and so shows no dialog and calls neither listener.
	 */
	public void confirm(String title, String message, DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener cancel)
	{
		if (null != mContext)
		{
			new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.yes, confirm).setNegativeButton(R.string.no, cancel).create().show();
		}
	}
	
	/**
	 * Supplies a No handler that only dismisses the dialog.
	 */
	public void confirm(String title, String message, DialogInterface.OnClickListener confirm)
	{
		confirm(title, message, confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
	}
	
	public void confirm(int title, int message, DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener cancel)
	{
		if (null != mContext)
		{
			new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.yes, confirm).setNegativeButton(R.string.no, cancel).create().show();
		}
	}
	
	public void confirm(int title, int message, DialogInterface.OnClickListener confirm)
	{
		confirm(title, message, confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
	}
	
	/**
	 * Exposed to the ad page as the "android" object. It holds the controller weakly, so a click
	 * that arrives after the controller is gone is ignored.
	 */
	final static class FullPageAdJavaScriptInterface
	{
		WeakReference<CustomizationController> mController;
		
		public FullPageAdJavaScriptInterface(CustomizationController controller)
		{
			mController = new WeakReference<CustomizationController>(controller);
		}
		
		/**
		 * Called by the page's script with a JSON string, on the WebView's JavaScript thread
		 * rather than the UI thread. Input without a "url" key is ignored, and malformed JSON is
		 * only printed.
		 */
		@JavascriptInterface
		public void handleFullPageAdClick(String result)
		{
			try
			{
				JSONObject ad = new JSONObject(result);
				String url = null, email = null, phone = null;
				if (ad.has("url"))
				{
					if (ad.has("id"))
					{
						ad.getInt("id");
					}
					url = ad.getString("url");
					// Phone and email are read only when both keys exist.
					boolean hasAdditional = ad.has("tel") && ad.has("email");
					if (hasAdditional)
					{
						phone = ad.getString("tel");
						email = ad.getString("email");
						// If either is blank both are dropped, so later code sees both or neither.
						if (null == phone || "".equals(phone.trim()) || null == email || "".equals(email.trim()))
						{
							phone = email = null;
						}
					}

					final CustomizationController controller = mController.get();
					if (null != controller)
					{
						final boolean isAdditionalInfoValid = (null != phone) || (null != email);
						final boolean isWebUrlValid = (null != url) && (url.startsWith("http:") || url.startsWith("https:"));
						if (!isAdditionalInfoValid || !isWebUrlValid)
						{
							if (isWebUrlValid)
							{
								controller.setFullPageAdClicked(true);
								controller.openExternalBrowser(Uri.parse(url));
							}
							else
							{
								Log.w(TAG, String.format("Ad was clicked with no data: %s, %s, %s", url, phone, email));
							}
						}
						else
						{
							controller.showContactPopupMenu(url, email, phone);
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores both views before setupWebView, which needs both and only logs an error if either is
	 * missing.
	 */
	public CustomizationController setFullPageHtmlAdViews(@NonNull WebView webview, @NonNull View menuAnchorView)
	{
		mFullPageAdView = webview;
		setMenuAnchorView(menuAnchorView);
		setupWebView();
		return this;
	}
	
	public CustomizationController setMenuAnchorView(@NonNull View menuAnchorView)
	{
		mMenuAnchorView = menuAnchorView;
		return this;
	}
	
	/**
	 * Configures the ad web view for script, DOM storage, images and wide-viewport layout, routes
	 * its links and console, and installs the click bridge.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView()
	{
		if (null != mFullPageAdView && null != mMenuAnchorView)
		{
			mFullPageAdView.setBackgroundColor(Color.TRANSPARENT);
			mFullPageAdView.setVerticalScrollBarEnabled(false);
			// Lets the dialogs and browser intents work even if loadCustomizations was never
			// called.
			if (null == mContext)
			{
				mContext = mFullPageAdView.getContext();
			}
			
			WebSettings settings = mFullPageAdView.getSettings();
			settings.setBuiltInZoomControls(false);
			settings.setJavaScriptEnabled(true);
			mFullPageAdView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
				{
					Log.w(TAG, "Geolocation Permission requested for: " + origin);
					callback.invoke( origin, true, false );
				}
			});
			settings.setGeolocationEnabled( true );
			settings.setDomStorageEnabled( true );
			
			settings.setLoadsImagesAutomatically(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			// Enable better responsive / wide viewport support:
			settings.setUseWideViewPort(true);
			settings.setSupportZoom(false);
			settings.setLoadWithOverviewMode(true);
			settings.setBuiltInZoomControls(false);
			
			// http and https links open in the external browser, and returning true keeps the ad
			// view itself from navigating; other schemes get the default handling.
			mFullPageAdView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					Log.w(TAG, String.format("Should load url: %s", url));
					if (null != url && url.startsWith("http"))
					{
						openExternalBrowser(Uri.parse(url));
						return true;
					}
					else return super.shouldOverrideUrlLoading(view, url);
				}
				
				// Request-based overload used from Lollipop on; it applies the same rule as the
				// string overload.
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
				{
					String url = (null != request) ? ( (null != request.getUrl()) ? request.getUrl().toString() : null) : null;
					if (null != url && url.startsWith("http"))
					{
						Log.w(TAG, String.format("Should load url: %s", url));
						openExternalBrowser(Uri.parse(url));
						return true;
					}
					else return super.shouldOverrideUrlLoading(view, request);
				}
			});
			
			// Forwards page console output to LG at a matching level, with unlisted levels logged
			// as verbose.
			mFullPageAdView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public boolean onConsoleMessage(ConsoleMessage message)
				{
					String msg = message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId();
					switch (message.messageLevel())
					{
						case WARNING:
							LG.Warn(TAG, msg);
							break;
						case DEBUG:
							LG.Debug(TAG, msg);
							break;
						case ERROR:
							LG.Error(TAG, msg);
							break;
						default:
							LG.Verbose(TAG, msg);
							break;
					}
					// Returning true marks the message as handled by this client.
					return true;
				}
			});
			// Page script reaches the bridge as android.handleFullPageAdClick(jsonString).
			mFullPageAdView.addJavascriptInterface(new FullPageAdJavaScriptInterface(this), "android");
		}
		else
		{
			LG.Error(TAG, "Web view and menu anchor cannot be null.");
		}
	}
	
	/**
	 * Called on the UI handler after a customization fetch, or directly from loadCustomizations
	 * when no fetch is made.
	 */
	public interface OnCustomizationsLoadedListener
	{
		public void onCustomizationsLoaded(boolean isCustomized, boolean hasFullPageAd, boolean hasFullPageVideo);
	}
	
	/**
	 * isSuccess is true only when the response carried an "rss" key.
	 */
	public interface OnRssLoadedListener
	{
		public void onRssLoaded(boolean isSuccess);
	}
}
