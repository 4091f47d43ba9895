/*
 * Launches with the arena-box file and follows the customer's full-page video. The video is marked
 * ready by hand, its skip label must first read a countdown and then plain Skip, and a click on
 * the label must close the dialog and leave the player with the loading view gone.
 */
package com.pelrivo.mobile.android.bll.colleagues;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A6: the customer's full-page video plays, counts down its skip label and skips. */
@RunWith(RobolectricTestRunner.class)
public class FullPageVideoTest extends AppHarness {

    @Test
    public void theVideoCountsDownAndSkips() throws Exception {
        launch("arena-box.json");
        waitFor("the video", () -> screen().contains("dialog video: " + mPortal.url() + "/pages/welcome.m3u8"));
        Dialog video = ShadowDialog.getLatestDialog();
        VideoView player = video.findViewById(R.id.video_view);

        // The VideoView shadow never prepares media itself, so the test fires the listener.
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());   // the video is ready
        advanceUntil("the countdown", () -> screen().contains("dialog text: Skip in 3 s"));
        // contains compares whole lines, so this waits for the label to read exactly Skip, not the
        // countdown line that starts the same way.
        advanceUntil("the skip label", () -> screen().contains("dialog text: Skip"));
        video.findViewById(R.id.skip_label).performClick();

        advanceUntil("the player", () -> !video.isShowing() && view(R.id.loading_view).getVisibility() == View.GONE);
    }
}
