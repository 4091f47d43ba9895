/*
 * Taps the action-bar logo twice. The first tap comes with no box found, so no customer look
 * exists and the maker's site must open. The second comes after the two-boxes file is loaded and
 * discovery runs again, so the customer's link must open instead.
 */
package com.pelrivo.mobile.android.uil.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.colleagues.CustomizationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A7: the logo opens the maker's web site, or the customer's full-page link. */
@RunWith(RobolectricTestRunner.class)
public class LogoTapTest extends AppHarness {

    /**
     * Peeks first so the intent stays queued until it is a VIEW intent, then takes it and returns
     * its data string.
     */
    private String tapLogo() {
        view(R.id.custom_actionbar_logo_button).performClick();
        waitFor("a page opened", () -> shadowOf(mApp).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(mApp).peekNextStartedActivity().getAction()));
        return shadowOf(mApp).getNextStartedActivity().getDataString();
    }

    @Test
    public void makersSiteThenTheCustomersLink() throws Exception {
        launch("no-box.json");                          // no box, so no customer
        engineSaid("discovery found no box");
        // The app runs a second before old pages are cleared, so a page opened while starting is
        // not taken for the logo's page.
        runFor(1);
        forgetOpenedPages();
        assertEquals("https://www.example.com", tapLogo());

        // Discovery is started again by hand so the new file's boxes are found without
        // relaunching, and the wait holds until the customer's customizations arrive.
        boxes("two-boxes.json");                        // the customer's boxes
        AFAudioService.api().startDiscovery();
        waitFor("the customer's look", () -> CustomizationController.get().hasCustomizations());
        runFor(1);
        forgetOpenedPages();
        assertEquals("https://www.example.com/harbor", tapLogo());
    }
}
