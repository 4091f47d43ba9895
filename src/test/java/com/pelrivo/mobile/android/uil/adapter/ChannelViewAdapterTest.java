/*
 * Tests the channel pager's adapter without launching the app. The static page count follows the
 * mode set last, 32 for mode 1 and 16 for mode 2. The mono box's adapter counts 32 pages per loop,
 * and the first page sits halfway through all loops. A second test subscribes to the audio
 * service's outgoing messages and checks that selecting a stereo page sends that page's channel.
 */
package com.pelrivo.mobile.android.uil.adapter;

import static org.junit.Assert.assertEquals;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The pager's pages: one per channel, 32 for a mono box, 16 for a stereo one. */
@RunWith(RobolectricTestRunner.class)
public class ChannelViewAdapterTest {

    @Test
    public void pagesFollowTheAudioMode() throws Exception {
        // PAGES is static and shared by every adapter, and the assert right after each setMode
        // call shows that the call sets it.
        new ChannelViewAdapter(RuntimeEnvironment.getApplication(), Collections.<Integer>emptyList()).setMode(1);
        assertEquals(32, ChannelViewAdapter.PAGES);
        new ChannelViewAdapter(RuntimeEnvironment.getApplication(), Collections.<Integer>emptyList()).setMode(2);
        assertEquals(16, ChannelViewAdapter.PAGES);

        // The mono-box file is parsed first, so Channel.AllChannels holds that box's channels when
        // it is copied below.
        Apb.getApbsFromJson(new String(Files.readAllBytes(Paths.get("stubs/boxes/mono-box.json")), "UTF-8"));
        ChannelViewAdapter mono = new ChannelViewAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Channel.AllChannels), true).setMode(1);
        assertEquals(32 * ChannelViewAdapter.LOOPS, mono.getCount());
        // Starting halfway leaves as many pages to swipe back as forward; with mode 1 and, say, 10
        // loops, the first page is 32 * 10 / 2 = 160.
        assertEquals(ChannelViewAdapter.PAGES * ChannelViewAdapter.LOOPS / 2, ChannelViewAdapter.FIRST_PAGE);
    }

    @Test
    public void aSwipeOnTheStereoPagerSelectsThePagesChannel() {
        List<Object> out = new ArrayList<>();
        // The subscription comes before the selection, so the first message collected is the one
        // the selection sends.
        AFAudioService.api().outMsgs().asFlowable().subscribe(out::add);
        // Page 53 is 16 * 3 + 5, the sixth page of the fourth loop, and in stereo mode its channel
        // is 53 mod 16 = 5.
        new ChannelViewAdapter(RuntimeEnvironment.getApplication(), Collections.<Integer>emptyList()).setMode(2).onPageSelected(16 * 3 + 5);
        assertEquals(5, ((AfApi.ChannelSelectedMsg) out.get(0)).channel);
    }
}
