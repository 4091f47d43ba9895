/*
 * Runs the app on two boxes, sends it to the background and drives the playback notification. Its
 * actions are read by title and tapped by index through the harness, and each tap is matched to
 * the line the engine reports. The media session callback is then called directly. The
 * notification must go when the app resumes, and Close must finish the activity and try to end the
 * process, which guardExit records and refuses.
 */
package com.fendador.afaudiolib.bll.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.api.AfApi;
import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.uil.activity.MainActivity;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** L8: the playback notification in the background, its actions and the media session. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackNotificationTest extends AppHarness {

    /**
     * Gives the first notification shown, or null when none is; actions() then fails on the null.
     */
    private Notification notification() {
        List<Notification> shown = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void theNotificationsActionsWork() throws Exception {
        startPlayer("two-boxes.json");
        engineSaid("host 127.0.0.2 channel 0");

        mController.pause();                                      // the app goes to the background
        assertEquals("[Previous, Pause, Next, Close]", actions().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        // Index 2 is Next in the title order checked above, so channel 0 on the first box moves to
        // its channel 1.
        tapNotificationAction(2);
        engineSaid("host 127.0.0.2 channel 1");
        assertTrue(screen().contains("notification: Harbor Sports Bar / Channel Sports"));
        tapNotificationAction(0);
        engineSaid("host 127.0.0.2 channel 0");
        tapNotificationAction(1);
        engineSaid("paused");
        assertEquals("[Previous, Play, Next, Close]", actions().toString());
        assertEquals(R.drawable.ic_small_play, notification().actions[1].getIcon().getResId());
        tapNotificationAction(1);
        engineSaid("resumed");
        assertEquals("[Previous, Pause, Next, Close]", actions().toString());

        // A new callback built on the service instance reaches the same engine as the real media
        // session's callback would.
        AFAudioService.MediaSessionCallback session = mService.new MediaSessionCallback();
        session.onPause();
        engineSaid("paused");
        session.onPlay();
        engineSaid("resumed");
        session.onStop();
        engineSaid("paused");
        session.onPlay();
        engineSaid("resumed");

        mController.resume();                                     // back in the app
        assertTrue(shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        mController.pause();
        // Errors reaching RxJava's global handler while the app closes are gathered into this list
        // rather than going to the default handler.
        List<Throwable> exited = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(exited::add);
        guardExit();
        tapNotificationAction(3);                                                   // close
        await(AfApi.ApplicationFinishMsg.class);
        engineSaid("paused");
        assertTrue(shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // The close tried to exit once with status 0; the security manager refused it, which lets
        // the test go on to check the activity.
        assertEquals("[0]", mExits.toString());
        assertTrue(mActivity.isFinishing());
    }
}
