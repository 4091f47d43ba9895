/*
 * Launches the app with the two-boxes file and follows the customer's full-page ad from its first
 * showing, through its contact menu, to the player. It then checks that the customer's colour
 * reaches the volume slider and the mute button, that pausing shows the customer's name in the
 * notification, and that resuming does not bring the ad back. All steps run in order on one app,
 * so the dialog captured first is the same one later checked for closing and counted at the end.
 */
package com.pelrivo.mobile.android.bll.colleagues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** A6: the customer's look, and the full-page ad shown once before the player. */
@RunWith(RobolectricTestRunner.class)
public class CustomerLookTest extends AppHarness {

    @Test
    public void theCustomersLookAndFullPageAd() throws Exception {
        launch("two-boxes.json");
        waitFor("the full-page ad", () -> screen().contains("dialog page: Welcome to Harbor Sports Bar"));
        Dialog fullPage = ShadowDialog.getLatestDialog();

        // Opened pages are cleared first so the menu choices below read only the pages this tap
        // leads to.
        forgetOpenedPages();
        tapPage(fullPage.findViewById(R.id.fullPageAdWebView));       // its contact menu
        idle();
        assertEquals("android.intent.action.VIEW https://www.example.com/harbor", choose(R.id.menu_web));
        // With activity checking on, Robolectric fails any start that no activity resolves, so the
        // email choice must fall back to the app's toast; it is switched off again so later
        // intents are recorded.
        shadowOf(mApp).checkActivities(true);                       // a device without a mail app
        choose(R.id.menu_email);
        assertEquals(mApp.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
        shadowOf(mApp).checkActivities(false);

        // Both conditions are required, since the ad could close while the loading view is still
        // up.
        advanceUntil("the player", () -> !fullPage.isShowing() && view(R.id.loading_view).getVisibility() == View.GONE);
        waitFor("the pictures", () -> screen().contains("look: logo picture on #FF00695C, large logo picture, background picture"));
        SeekBar volume = view(R.id.volume_slider);
        // The tint is the same colour the screen line names, #FF00695C, written as an int with its
        // alpha byte.
        assertEquals(0xFF00695C, volume.getProgressTintList().getDefaultColor());
        assertNotNull(((ImageButton) view(R.id.mute_btn)).getDrawable().getColorFilter());

        mController.pause();
        assertTrue(screen().stream().anyMatch(line -> line.startsWith("notification: Harbor Sports Bar")));
        mController.resume();
        idle();
        // Alert dialogs are left out of the count, so only the full-page ad counts; a second
        // showing after resume would make it 2.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> !(shown instanceof AlertDialog)).count());   // the full-page ad shows once
    }
}
