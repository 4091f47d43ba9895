/*
 * Starts a local Portal before each test, points the rest.host property at it, then sends each
 * kind of usage report through ReportController and reads back what the Portal received, in order.
 * The start report carries no session id but gets one from the answer. The ping timer posts after
 * sixty seconds of main-looper time. A second ad click within five seconds is dropped. A ping
 * still waiting for its answer when the timer stops does not schedule another.
 */
package com.fendador.afaudiolib.bll.colleagues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.dal.Ad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import portal.Portal;

/** L4: the usage reports reach the portal, carrying the session id it issued. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportsTest extends AudioServiceHarness {

    private Portal mPortal;

    @Before
    public void startPortal() throws Exception {
        mPortal = new Portal(0);
        System.setProperty("rest.host", mPortal.url());
        AFAudioService.api().setAppContext(mApp);
    }

    @After
    public void stopPortal() {
        mPortal.stop();
        System.clearProperty("rest.host");
    }

    /**
     * Waits until at least count reports arrived, then requires exactly count, so an extra report
     * fails here; returns the newest one.
     */
    private Map<String, String> report(int count) {
        waitFor(count + " reports", () -> mPortal.reports().size() >= count);
        List<Map<String, String>> reports = mPortal.reports();
        assertEquals(count, reports.size());
        return reports.get(count - 1);
    }

    @Test
    public void startPingChannelAdsClickAndEndReports() throws Exception {
        ReportController reports = ReportController.get();

        reports.sendStartReport("AF1001", "127.0.0.2", "10.0.2.15", "02:00:00:00:00:01");
        assertEquals("start", report(1).get("tracking_event"));
        assertFalse(report(1).containsKey("session_id"));
        // The ping below must carry the session id, which only comes with the answer to the start
        // report, so time is not advanced before it is known.
        waitFor("session", () -> "session-1".equals(reports.getSessionId()));

        // Sixty seconds of main-looper time fire one ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Map<String, String> ping = report(2);
        assertEquals("ping", ping.get("tracking_event"));
        assertEquals("session-1", ping.get("session_id"));
        assertEquals("AF1001", ping.get("serial"));
        assertEquals("127.0.0.2", ping.get("ip"));

        reports.sendChannelReport(3);
        assertEquals("3", report(3).get("channel"));

        reports.sendAdsReport(Arrays.asList(new Ad(101, 8, "a"), new Ad(102, 12, "b")));
        assertEquals("ads", report(4).get("tracking_event"));
        assertEquals("[101,102]", report(4).get("extra"));

        reports.sendAdClickedReport(102);
        reports.sendAdClickedReport(101);                 // within 5 s of the last: dropped
        assertEquals("102", report(5).get("extra"));

        reports.sendEndReport();
        assertEquals("end", report(6).get("tracking_event"));
        assertEquals("session-1", report(6).get("session_id"));

        reports.sendStartReport("AF1001", "127.0.0.2", "10.0.2.15", "02:00:00:00:00:01");   // the next session
        assertEquals("start", report(7).get("tracking_event"));

        // A ping answered after the timer stopped queues no other
        try (ServerSocket portal = new ServerSocket(0)) {
            // From here reports go to a bare ServerSocket, so the test decides when the ping gets
            // its answer.
            System.setProperty("rest.host", "http://127.0.0.1:" + portal.getLocalPort());
            portal.setSoTimeout(20000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Socket held = portal.accept();                       // the ping waits for its answer
            // The timer is stopped while the ping still waits, so only its late answer could
            // schedule another ping.
            reports.stopPingTimer();
            answer(held);
            Thread.sleep(1000);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // With a two-second accept timeout, a timeout is the passing outcome: no request came
            // after another sixty seconds.
            portal.setSoTimeout(2000);
            try (Socket another = portal.accept()) {
                fail("a ping after the timer stopped");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    /** Reads the report and answers it as the portal does. */
    private static void answer(Socket report) throws Exception {
        // The headers end at the first empty line; "content-length:" is 15 characters, so
        // substring(15) leaves the number of body characters to drain before a fixed success
        // answer is written and the socket closes.
        try (Socket socket = report) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            int length = 0;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            for (int i = 0; i < length; i++) in.read();
            byte[] body = "{\"status\":\"success\"}".getBytes("UTF-8");
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            socket.getOutputStream().write(body);
        }
    }
}
