/*
 * Opens each sliding-menu entry in turn on one player started with two boxes. Settings changes the
 * engine's buffer, Info and Contact start outside activities, and Events loads a portal page that
 * outlives a recreate. Demo mode toggles an overlay, and Exit finishes the activity and starts
 * ExitActivity. After each screen, the player must show the same seven channels again.
 */
package com.pelrivo.mobile.android.uil.fragment.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.uil.activity.ExitActivity;
import com.pelrivo.mobile.android.uil.fragment.PlayerFragment;
import com.pelrivo.mobile.android.uil.fragment.SettingsFragment;
import com.pelrivo.mobile.android.uil.fragment.WebViewFragment;
import com.pelrivo.mobile.android.uil.view.ZoomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A8: the menu opens from the home button and each of its entries works. */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest extends AppHarness {

    /** Back on the player, its pager shows the boxes' channels again. */
    private void playerShows(List<String> channels) {
        screenShown(PlayerFragment.class);
        waitFor("the channels " + channels, () -> channels.equals(channelLabels()));
    }

    @Test
    public void eachEntryWorks() throws Exception {
        startPlayer("two-boxes.json");
        List<String> channels = channelLabels();
        assertEquals("[LOUNG, PATIO, KIDS, NEWS, SPORT, MUSIC, MOVIE]", channels.toString());
        assertEquals("[Player, Settings, Info, Events, Menu, Contact, Demo mode, Exit]", menuEntries().toString());
        forgetOpenedPages();

        chooseFromMenu("Settings");
        // Choosing an entry closes the menu.
        assertFalse(mActivity.isSlidingMenuVisible());
        SettingsFragment settings = screenShown(SettingsFragment.class);
        ((EditTextPreference) settings.findPreference("bufferLatency")).setText("175");
        // A latency of 175 entered in Settings must reach the engine as buffer 265 ms.
        engineSaid("buffer 265 ms");
        mActivity.onBackPressed();
        playerShows(channels);

        chooseFromMenu("Info");
        // Info is not shown in the app: it opens a VIEW intent on the Google Docs viewer, with the
        // portal's PDF address URL-encoded as its url parameter.
        assertEquals("android.intent.action.VIEW https://docs.google.com/viewerng/viewer?url=" + Uri.encode(mPortal.url() + "/pages/info.pdf"), openedPage());

        chooseFromMenu("Events");
        WebViewFragment page = screenShown(WebViewFragment.class);
        assertEquals(mPortal.url() + "/pages/events.html", shadowOf((ZoomWebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        mActivity.onBackPressed();
        playerShows(channels);
        ViewPager pager = view(R.id.channel_pager);
        // One page left of the current one is Kids, which the engine must report as channel 2 on
        // host 127.0.0.3.
        pager.setCurrentItem(pager.getCurrentItem() - 1);        // swipe back to Kids
        engineSaid("host 127.0.0.3 channel 2");

        chooseFromMenu("Contact");
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        chooseFromMenu("Demo mode");
        assertEquals(View.VISIBLE, view(R.id.demo_mode_view).getVisibility());
        chooseFromMenu("Demo mode");
        assertEquals(View.INVISIBLE, view(R.id.demo_mode_view).getVisibility());

        chooseFromMenu("Events");
        screenShown(WebViewFragment.class);
        mController.recreate();                                  // e.g. the screen turns
        mActivity = mController.get();
        // After recreate the old fragment and activity references are stale, so the page is looked
        // up again in the new activity's main container; the same events URL shows the new web
        // view loaded it too.
        page = (WebViewFragment) mActivity.getFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(mPortal.url() + "/pages/events.html", shadowOf((ZoomWebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());

        guardExit();
        try {
            // Exit is expected to throw SecurityException under guardExit; the test goes on to
            // check one recorded exit code, 0, and a finishing activity.
            chooseFromMenu("Exit");
        } catch (SecurityException exit) {
            // Android would end the process here
        }
        assertEquals("[0]", mExits.toString());
        assertTrue(mActivity.isFinishing());
        // Skips started intents with no component, such as implicit ones from earlier entries,
        // until the first explicit one, which must be ExitActivity.
        while ((chooser = shadowOf(mApp).getNextStartedActivity()) != null && chooser.getComponent() == null) { }
        assertEquals(ExitActivity.class.getName(), chooser.getComponent().getClassName());
    }
}
