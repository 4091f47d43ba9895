/*
 * Points the report client at a port that was just freed, so the start report fails, then checks
 * that the failure raises NoInternetDetectedMsg and sets the internet-down flag. Once a Portal
 * listens on that port, a later ad click report must still not arrive.
 */
package com.fendador.afaudiolib.bll.colleagues;

import static org.junit.Assert.assertTrue;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import portal.Portal;

/** L4: with the portal not answering, the internet is marked down and reports stop. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportsOfflineTest extends AudioServiceHarness {

    @Test
    public void aFailedPostMarksTheInternetDown() throws Exception {
        int closedPort;
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("rest.host", "http://127.0.0.1:" + closedPort);
        AFAudioService.api().setAppContext(mApp);
        AFAudioService.api().outMsgs().asFlowable().subscribe(mOut::add);

        ReportController.get().sendStartReport("AF1001", "127.0.0.2", "10.0.2.15", "02:00:00:00:00:01");

        await(AfApi.NoInternetDetectedMsg.class);
        assertTrue(ReportController.isInternetDown());

        Portal portal = new Portal(closedPort);
        try {
            ReportController.get().sendAdClickedReport(101);
            Thread.sleep(500);
            assertTrue(portal.reports().isEmpty());
        } finally {
            portal.stop();
            System.clearProperty("rest.host");
        }
    }
}
