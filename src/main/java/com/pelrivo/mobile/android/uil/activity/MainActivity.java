/*
 * Reacts to the audio library's outgoing messages once the service is connected: it finishes the
 * app, reports a failed discovery or demo mode to the player, and forwards loaded ads to the
 * report controller. Key presses go first to the visible player. The shared Flutter view is laid
 * over the content or taken off it. Screens are switched through the sliding menu fragment, which
 * owns the player fragment.
 */
package com.pelrivo.mobile.android.uil.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.colleagues.ReportController;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.event.AfAppMsgs;
import com.pelrivo.mobile.android.bll.app.ApplicationBase;
import com.pelrivo.mobile.android.uil.activity.base.ActivityBase;
import com.pelrivo.mobile.android.uil.fragment.PlayerFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The app's activity: the player and the other screens under the sliding menu.
 */
public class MainActivity extends ActivityBase {
    public static final String TAG = "MainActivity";

    /**
     * Set on the first request, so later calls from this activity instance never ask again, even
     * after a denial.
     */
    protected boolean mPermissionsRequested;

    /**
     * The audio service is connected: listen to the library's events and show the player.
     */
    @Override
    public void doSubscriptions() {
        // Messages may be sent from any thread, so they are observed on the main thread before
        // fragments are touched. The player is looked up for each message because it may not exist
        // yet.
        afApi().outMsgs().asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe(msg -> {
            PlayerFragment player = mSlidingMenuFragment.getPlayerFragment();
            if (msg instanceof AfApi.ApplicationFinishMsg) {
                exitApplicationClearHistory();
            } else if (msg instanceof AfApi.AudioStateMsg) {
                // Discovery ended without a box
                if (((AfApi.AudioStateMsg) msg).state == AfApi.AudioStateMsg.STATE_TIMEOUT && player != null) {
                    // Only STATE_TIMEOUT is handled here; other audio states are ignored.
                    player.discoveryFailed();
                }
            } else if (msg instanceof AfApi.DemoModeMsg) {
                if (player != null) player.toggleDemo(((AfApi.DemoModeMsg) msg).enabled);
            } else if (msg instanceof AfAppMsgs.AdsLoadedEvent) {
                getReportController().sendAdsReport(((AfAppMsgs.AdsLoadedEvent) msg).ads);
            }
        });
        // Index 1 is the Player entry, since position 0 is the logo; false keeps the menu from
        // being toggled.
        mSlidingMenuFragment.selectMenuItem(1, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PlayerFragment player = mSlidingMenuFragment.getPlayerFragment();
        // The player gets the key only while it is visible; if it declines the key, the default
        // handling runs.
        if (player != null && player.isVisible() && player.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public AudioController getAudioController() {
        return mAudioController;
    }

    public ReportController getReportController() {
        return ReportController.get();
    }

    /** Shows the Flutter screen over the player. */
    public void showFlutter() {
        View screen = ApplicationBase.getInstance().getFlutterScreen();
        // A null parent means the view is not attached yet. Adding a view that already has a
        // parent throws, so this check makes repeated calls harmless.
        if (screen.getParent() == null) {
            addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideFlutter() {
        View screen = ApplicationBase.getInstance().getFlutterScreen();
        // Detaches the view from whatever parent holds it, so a later showFlutter can add it
        // again.
        if (screen.getParent() != null) {
            ((ViewGroup) screen.getParent()).removeView(screen);
        }
    }

    /** The menu's entries follow the customer's look. */
    public void refreshSlidingMenu() {
        mSlidingMenuFragment.refresh();
    }

    /** Asks once for the location the usage reports carry. */
    public void handleStartupPermissionRequests() {
        // Asks only while coarse location is not granted. Fine location is requested with it under
        // the report controller's request code, by which the result can be told apart.
        if (!mPermissionsRequested && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermissionsRequested = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    ControllerBase.REPORT_PERMISSION_ACCESS_COURSE_LOCATION);
        }
    }
}
