/*
 * Runs the whole app on two boxes and checks demo mode. The current channel's demo sound is loaded
 * but not played until Demo mode is chosen from the menu; then the engine pauses, a DemoModeMsg
 * reports enabled and the overlay shows. Turning the pager switches the demo sound, and audio
 * focus changes are fed straight to the demo service. Choosing the entry again resumes live audio
 * and hides the overlay.
 */
package com.fendador.afaudiolib.bll.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.api.AfApi;
import com.pelrivo.mobile.android.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

/** L7: demo mode loops the demo sound of the channel instead of the live audio. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest extends AppHarness {

    /**
     * Reads the service's private mSoundPool by reflection to reach its Robolectric shadow, so
     * renaming that field makes every call here fail with NoSuchFieldException.
     */
    private ShadowSoundPool sounds() throws Exception {
        Field pool = DemoPlayerService.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(mDemoService));
    }

    /** The demo sound is loaded (the host's part) and then played. */
    private void demoPlays(int sound) throws Exception {
        ShadowSoundPool sounds = sounds();
        // Until the service has asked to load the sound, notifyResourceLoaded refuses it with
        // IllegalArgumentException; returning false makes advanceUntil idle the looper once more
        // and retry.
        advanceUntil("the demo sound", () -> {
            try {
                sounds.notifyResourceLoaded(sound, true);
            } catch (IllegalArgumentException notYetLoading) {
                return false;
            }
            return sounds.wasResourcePlayed(sound);
        });
    }

    @Test
    public void demoLoopsTheChannelsSound() throws Exception {
        startPlayer("two-boxes.json");
        engineSaid("host 127.0.0.2 channel 0");
        sounds().notifyResourceLoaded(R.raw.demo1, true);           // loaded when the service started
        idle();
        assertFalse(sounds().wasResourcePlayed(R.raw.demo1));       // and played only in demo mode

        chooseFromMenu("Demo mode");
        engineSaid("paused");
        assertTrue(await(AfApi.DemoModeMsg.class).enabled);
        assertEquals(View.VISIBLE, view(com.pelrivo.mobile.android.R.id.demo_mode_view).getVisibility());
        demoPlays(R.raw.demo1);                      // channel 0

        ViewPager pager = view(com.pelrivo.mobile.android.R.id.channel_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);         // channel 1
        demoPlays(R.raw.demo2);

        AudioManager audio = mApp.getSystemService(AudioManager.class);
        mDemoService.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);   // e.g. a notification sound
        assertNotEquals(mDemoService, shadowOf(audio).getLastAbandonedAudioFocusListener());   // its end still comes
        mDemoService.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        mDemoService.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);             // another app plays
        // Clears the played record so that demoPlays below needs a new play of demo2, not the one
        // seen before the focus changes.
        sounds().clearPlayed();
        mDemoService.play(1);                                                      // and the channel plays again
        demoPlays(R.raw.demo2);

        chooseFromMenu("Demo mode");
        engineSaid("resumed");
        assertEquals(View.INVISIBLE, view(com.pelrivo.mobile.android.R.id.demo_mode_view).getVisibility());
        assertTrue(AFAudioService.api().isAudioPlaying());
    }
}
