package com.fendador.afaudiolib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the audio library as the app does: the device on Wi-Fi, the engine's stand-in answering
 * with a boxes file from stubs/boxes, the service connected as ActivityBase connects it. Collects
 * what comes out on outMsgs() and what the engine was told (its log).
 */
public abstract class AudioServiceHarness {

    protected static final Path BOXES = Paths.get(System.getenv("AF_BOXES"));
    protected static final Path ENGINE_LOG = Paths.get(System.getenv("AF_ENGINE_LOG"));

    protected final List<Object> mOut = Collections.synchronizedList(new ArrayList<>());
    protected Application mApp;
    protected AFAudioService mService;
    private int mEngineMark;

    @Before
    public void clearEngineLog() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Files.deleteIfExists(ENGINE_LOG);
    }

    /** The boxes that answer the next discovery. */
    protected static void boxes(String name) throws Exception {
        Files.copy(Paths.get("stubs/boxes", name), BOXES, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The device's Wi-Fi: enabled or not, connected or not. */
    protected void wifi(boolean enabled, boolean connected) {
        mApp.getSystemService(WifiManager.class).setWifiEnabled(enabled);
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Starts the audio service with the device on Wi-Fi and the given boxes answering. */
    protected AfApi startAudio(String boxesFile) throws Exception {
        boxes(boxesFile);
        wifi(true, true);
        AfApi api = AFAudioService.api();
        api.outMsgs().asFlowable().subscribe(mOut::add);
        mService = Robolectric.buildService(AFAudioService.class).create().get();
        api.setAppContext(mApp);
        api.inMsgs().send(new AfApi.InitAudioSubsystemMsg());
        idle();
        api.startAudio();
        idle();
        return api;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, for at most 20 s of real time (a busy machine is slow). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("waited in vain for " + what);
    }

    /** The last message of the type that came out, waiting for one. */
    protected <T> T await(Class<T> type) {
        waitFor(type.getSimpleName(), () -> last(type) != null);
        return last(type);
    }

    protected <T> T last(Class<T> type) {
        synchronized (mOut) {
            for (int i = mOut.size() - 1; i >= 0; i--) {
                if (type.isInstance(mOut.get(i))) return type.cast(mOut.get(i));
            }
        }
        return null;
    }

    protected static List<String> engineLines() {
        try {
            return Files.exists(ENGINE_LOG) ? Files.readAllLines(ENGINE_LOG) : Collections.emptyList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the engine is told the line, e.g. "host 127.0.0.3 channel 1", after what it
     * was told before; the lines are checked in order.
     */
    protected void engineSaid(String line) {
        waitFor("engine: " + line, () -> {
            List<String> lines = engineLines();
            int at = lines.subList(mEngineMark, lines.size()).indexOf("engine: " + line);
            if (at < 0) return false;
            mEngineMark += at + 1;
            return true;
        });
    }
}
