package com.fendador.afaudiolib.bll.app;

import android.content.Intent;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.api.AfApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L2: a channel is set on the box that carries it; the notification's next/previous wrap. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSwitchTest extends AudioServiceHarness {

    @Test
    public void theEngineGetsTheBoxOwnChannelAndSwitchesHost() throws Exception {
        AfApi api = startAudio("two-boxes.json");
        await(AfApi.ChannelsReceivedMsg.class);

        api.inMsgs().send(new AfApi.SetChannelMsg(3));
        engineSaid("channel 3");
        api.inMsgs().send(new AfApi.SetChannelMsg(17));       // the second box's channel 1
        engineSaid("host 127.0.0.3 channel 1");

        api.inMsgs().send(new AfApi.SetChannelMsg(3));
        engineSaid("host 127.0.0.2 channel 3");
        tap(AFAudioService.NEXT);                             // 16 follows 3 in the list
        engineSaid("host 127.0.0.3 channel 0");
        tap(AFAudioService.PREV);
        engineSaid("host 127.0.0.2 channel 3");
        api.inMsgs().send(new AfApi.SetChannelMsg(18));
        engineSaid("host 127.0.0.3 channel 2");
        tap(AFAudioService.NEXT);                             // wraps to the first
        engineSaid("host 127.0.0.2 channel 0");
        tap(AFAudioService.PREV);                             // and back to the last
        engineSaid("host 127.0.0.3 channel 2");
    }

    /** A tap on the notification's button. */
    void tap(String action) {
        mService.onStartCommand(new Intent(action), 0, 1);
    }
}
