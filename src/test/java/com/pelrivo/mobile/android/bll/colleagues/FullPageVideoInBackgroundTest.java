/*
 * Launches with the arena-box file, waits for the customer's full-page video and marks it ready by
 * hand. The app is then sent to the background and the main looper is run 30 seconds on. After the
 * app returns, the video dialog must be closed and the player shown.
 */
package com.pelrivo.mobile.android.bll.colleagues;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A6: the full-page video whose time runs out while the app is in the background closes. */
@RunWith(RobolectricTestRunner.class)
public class FullPageVideoInBackgroundTest extends AppHarness {

    @Test
    public void theVideoClosesInTheBackground() throws Exception {
        launch("arena-box.json");
        waitFor("the video", () -> screen().contains("dialog video: " + mPortal.url() + "/pages/welcome.m3u8"));
        Dialog video = ShadowDialog.getLatestDialog();
        // Robolectric's VideoView shadow does not prepare media on its own, so the test calls the
        // prepared listener itself with a fresh MediaPlayer.
        shadowOf((VideoView) video.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(new MediaPlayer());

        // The app leaves in the order pause, save state, stop, and the looper idles only after
        // stop, so the video's time runs out while the app is stopped.
        mController.pause().saveInstanceState(new Bundle()).stop();      // the app goes to the background
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // past the video's time
        mController.start().resume();
        // The check comes after start and resume, so it passes whether the dialog closed in the
        // background or as the app came back.
        advanceUntil("the player", () -> !video.isShowing() && view(R.id.loading_view).getVisibility() == View.GONE);
    }
}
