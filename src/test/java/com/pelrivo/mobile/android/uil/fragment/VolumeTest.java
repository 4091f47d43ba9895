/*
 * Checks on the player that the volume bar, the mute button and the hardware volume keys each set
 * the music stream volume, and that the volume saved in PREFS follows the keys but not muting.
 * Each assertion builds on the volume left by the step before.
 */
package com.pelrivo.mobile.android.uil.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.fendador.afaudiolib.bll.helpers.PREFS;
import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A3: the volume bar, the mute button and the volume keys; the volume is remembered. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest extends AppHarness {

    private int volume() {
        return mApp.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private int muteButtonPicture() {
        ImageButton mute = view(R.id.mute_btn);
        // The resource id the drawable was built from tells which mute icon is showing.
        return shadowOf(mute.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void volumeBarMuteAndKeys() throws Exception {
        launch("two-boxes.json");
        channelsReceived();
        waitFor("the player", () -> view(R.id.volume_slider) != null);
        SeekBar bar = view(R.id.volume_slider);

        // Calls the bar's listener directly, as a user drag to 6 with fromUser true; the bar must
        // then also read 6.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6, true);
        assertEquals(6, volume());
        assertEquals(6, bar.getProgress());

        view(R.id.mute_btn).performClick();
        assertEquals(0, volume());
        assertEquals(R.drawable.waio_btn_mute_off, muteButtonPicture());
        view(R.id.mute_btn).performClick();
        assertEquals(6, volume());
        assertEquals(R.drawable.waio_btn_mute_on, muteButtonPicture());

        // From 6, one key up gives 7 and two keys down give 5, one step per press.
        mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(7, volume());
        mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, volume());

        // The default of -1 shows a missing key rather than a zero.
        assertEquals(5, PREFS.getInt(PlayerFragment.PREF_LAST_VOLUME, -1));   // the next start takes it
        view(R.id.mute_btn).performClick();
        assertEquals(5, PREFS.getInt(PlayerFragment.PREF_LAST_VOLUME, -1));   // silence is not remembered
    }
}
