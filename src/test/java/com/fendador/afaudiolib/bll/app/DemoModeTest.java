package com.fendador.afaudiolib.bll.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** The demo sound is loaded (the host's part) and then played. */
    private void demoPlays(int sound) throws Exception {
        Field pool = DemoPlayerService.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(mDemoService));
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

        chooseFromMenu("Demo mode");
        engineSaid("paused");
        assertTrue(await(AfApi.DemoModeMsg.class).enabled);
        assertEquals(View.VISIBLE, view(com.pelrivo.mobile.android.R.id.demo_mode_view).getVisibility());
        demoPlays(R.raw.demo1);                      // channel 0

        ViewPager pager = view(com.pelrivo.mobile.android.R.id.channel_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);         // channel 1
        demoPlays(R.raw.demo2);

        chooseFromMenu("Demo mode");
        engineSaid("resumed");
        assertEquals(View.INVISIBLE, view(com.pelrivo.mobile.android.R.id.demo_mode_view).getVisibility());
        assertTrue(AFAudioService.api().isAudioPlaying());
    }
}
