package com.pelrivo.mobile.android.uil.fragment.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.List;

/** A8: the menu opens from the home button and each of its entries works. */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest extends AppHarness {

    private ListView mMenu;

    private List<String> entries() {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < mMenu.getAdapter().getCount(); i++) {
            if (mMenu.getAdapter().getItem(i) != null) entries.add(mMenu.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /** Opens the menu with the home button and taps the entry. */
    private void choose(String entry) {
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertTrue(mActivity.isSlidingMenuVisible());
        shadowOf(mMenu).performItemClick(entries().indexOf(entry) + 1);   // after the logo
        idle();
    }

    /** The screen shown, once it is of the type. */
    private <T extends Fragment> T screenShown(Class<T> type) {
        advanceUntil(type.getSimpleName(), () -> type.isInstance(mActivity.getFragmentManager().findFragmentById(R.id.main_container)));
        return type.cast(mActivity.getFragmentManager().findFragmentById(R.id.main_container));
    }

    @Test
    public void eachEntryWorks() throws Exception {
        launch("two-boxes.json");
        advanceUntil("the player", () -> view(R.id.loading_view) != null && view(R.id.loading_view).getVisibility() == View.GONE);
        mMenu = (ListView) ((android.view.ViewGroup) view(R.id.menu_frame)).getChildAt(0);
        assertEquals("[Player, Settings, Info, Events, Menu, Contact, Demo mode, Exit]", entries().toString());
        forgetOpenedPages();

        choose("Settings");
        assertFalse(mActivity.isSlidingMenuVisible());
        SettingsFragment settings = screenShown(SettingsFragment.class);
        ((EditTextPreference) settings.findPreference("bufferLatency")).setText("175");
        engineSaid("buffer 265 ms");
        mActivity.onBackPressed();
        screenShown(PlayerFragment.class);

        choose("Info");
        assertEquals("android.intent.action.VIEW https://docs.google.com/viewerng/viewer?url=" + mPortal.url() + "/pages/info.pdf", openedPage());

        choose("Events");
        WebViewFragment page = screenShown(WebViewFragment.class);
        assertEquals(mPortal.url() + "/pages/events.html", shadowOf((ZoomWebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        mActivity.onBackPressed();
        screenShown(PlayerFragment.class);

        choose("Contact");
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        choose("Demo mode");
        assertEquals(View.VISIBLE, view(R.id.demo_mode_view).getVisibility());
        choose("Demo mode");
        assertEquals(View.INVISIBLE, view(R.id.demo_mode_view).getVisibility());

        guardExit();
        try {
            choose("Exit");
        } catch (SecurityException exit) {
            // Android would end the process here
        }
        assertEquals("[0]", mExits.toString());
        assertTrue(mActivity.isFinishing());
        while ((chooser = shadowOf(mApp).getNextStartedActivity()) != null && chooser.getComponent() == null) { }
        assertEquals(ExitActivity.class.getName(), chooser.getComponent().getClassName());
    }
}
