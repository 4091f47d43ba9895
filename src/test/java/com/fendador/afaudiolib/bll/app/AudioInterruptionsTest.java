/*
 * Checks how the audio service handles interruptions. Ducking for focus loss lowers the music
 * volume, and regaining focus restores it. A headset unplug comes out as a message, and a second
 * init keeps a single Wi-Fi lock. Losing Wi-Fi pauses the engine and getting it back resumes it.
 * Focus changes go straight to the listener of the service's last focus request.
 */
package com.fendador.afaudiolib.bll.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.api.AfApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L6: audio focus, the headset and the Wi-Fi interrupt and resume the audio. */
@RunWith(RobolectricTestRunner.class)
public class AudioInterruptionsTest extends AudioServiceHarness {

    @Test
    public void focusHeadsetAndWifi() throws Exception {
        AfApi api = startAudio("two-boxes.json");
        await(AfApi.ChannelsReceivedMsg.class);
        AudioManager audio = mApp.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // Calling this listener directly bypasses the framework's own focus decisions.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // The test expects 9 to drop to 4 while ducked and to return to 9 on gain.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(await(AfApi.AudioFocusMsg.class).focusGained);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After a transient loss without ducking, the user's own change to 6 must survive
        // regaining focus.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);          // the user's own change
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Plug, then unplug; only the last HeadsetMsg has to report the unplug.
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor("unplugged", () -> last(AfApi.HeadsetMsg.class) != null && last(AfApi.HeadsetMsg.class).unplugged);

        api.inMsgs().send(new AfApi.InitAudioSubsystemMsg());         // the app connects again
        idle();
        // After a second init, exactly one Wi-Fi lock is held, so init must not take another.
        assertEquals(1, shadowOf(mApp.getSystemService(WifiManager.class)).getActiveLockCount());

        wifi(false, false);
        // wifi() only changes the device state; this broadcast is what tells the service.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        engineSaid("paused");
        assertFalse(api.isAudioPlaying());
        waitFor("wifi off", () -> last(AfApi.WifiStatusMsg.class) != null && !last(AfApi.WifiStatusMsg.class).enabled);

        // Back on connected Wi-Fi, the engine must log resumed after the paused line matched
        // above, and audio plays again.
        wifi(true, true);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        engineSaid("resumed");
        assertTrue(api.isAudioPlaying());
    }
}
