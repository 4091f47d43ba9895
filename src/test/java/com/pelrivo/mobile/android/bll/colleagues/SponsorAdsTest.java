/*
 * Launches with the two-boxes file on a device with telephony and follows the customer's two ads.
 * They must be reported to the portal, alternate with their own display times and open the contact
 * menu with call, mail and web intents. The test also checks that a toast shows when no dialer
 * exists and that the happy-hour ad opens its link.
 */
package com.pelrivo.mobile.android.bll.colleagues;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.webkit.WebView;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A5: the customer's ads rotate, are reported, and open their link or the contact menu. */
@RunWith(RobolectricTestRunner.class)
public class SponsorAdsTest extends AppHarness {

    /**
     * The constants hold exact screen lines, since screen checks match whole lines.
     */
    private static final String HAPPY_HOUR = "ad: Happy hour 5-7 pm: tap for the menu";
    private static final String PARTY = "ad: Book your party: call, write or visit";

    /**
     * Advances until the ad's line shows, then returns the uptime clock at that moment; the gap
     * between two calls is how long the first ad stayed.
     */
    private long shownAt(String ad) {
        advanceUntil(ad, () -> screen().contains(ad));
        return SystemClock.uptimeMillis();
    }

    @Test
    public void customerAdsRotateAreReportedAndOpen() throws Exception {
        // The feature is set before launch so the app starts on a device able to place calls.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        launch("two-boxes.json");
        // Waits for a report whose extra field names both values, 101 and 102.
        waitFor("the ads report", () -> mPortal.reports().stream().anyMatch(r -> "[101,102]".equals(r.get("extra"))));

        long party = shownAt(PARTY);
        long happyHour = shownAt(HAPPY_HOUR);
        // Integer division drops the milliseconds: 12400 ms gives 12. Party shows first, and Happy
        // hour follows 12 s later, then Party again 8 s after that, so each ad stays for a
        // different time.
        assertEquals(12, (happyHour - party) / 1000);                 // each ad shows for its own delay
        assertEquals(8, (shownAt(PARTY) - happyHour) / 1000);

        forgetOpenedPages();
        tapPage(view(R.id.adWebView));
        // The tap comes while Party is showing, so its click report carries 102.
        waitFor("the ad-click report", () -> mPortal.reports().stream().anyMatch(r -> "102".equals(r.get("extra"))));
        assertEquals("android.intent.action.DIAL tel:+15550100", choose(R.id.menu_call));
        assertEquals("android.intent.action.SENDTO mailto:events@example.com", choose(R.id.menu_email));
        assertEquals("android.intent.action.VIEW https://www.example.com/catering", choose(R.id.menu_web));
        // With activity checking on, a start that no activity resolves fails, so choosing call
        // must end in the no-telephone toast; checking is switched off again afterwards.
        shadowOf(mApp).checkActivities(true);                       // a device without a dialer
        choose(R.id.menu_call);
        assertEquals(mApp.getString(R.string.no_telephone_svc), ShadowToast.getTextOfLatestToast());
        shadowOf(mApp).checkActivities(false);

        // Waits for Happy hour again so the tap hits that ad, which opens its link without the
        // menu.
        shownAt(HAPPY_HOUR);
        tapPage((WebView) view(R.id.adWebView));
        assertEquals("android.intent.action.VIEW https://www.example.com/happy-hour", openedPage());
    }
}
