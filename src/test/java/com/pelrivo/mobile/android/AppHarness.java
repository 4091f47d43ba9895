package com.pelrivo.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.app.DemoPlayerService;
import com.pelrivo.mobile.android.uil.activity.MainActivity;
import com.pelrivo.mobile.android.uil.view.ChannelButton;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.Portal;

/**
 * Runs the app as Android would host it: the device on Wi-Fi, the manifest's content providers
 * set up, the audio service bound, MainActivity created and resumed, with the portal stand-in
 * answering. Reads what the screen shows.
 */
public abstract class AppHarness extends AudioServiceHarness {

    protected Portal mPortal;
    protected ActivityController<MainActivity> mController;
    protected MainActivity mActivity;
    protected DemoPlayerService mDemoService;
    protected final List<Integer> mExits = new ArrayList<>();

    /** Starts the app with the boxes file of stubs/boxes answering, or the given AF_BOXES file when null. */
    protected MainActivity launch(String boxesFile) throws Exception {
        if (boxesFile != null) boxes(boxesFile);
        if (System.getProperty("rest.host") == null) {
            mPortal = new Portal(0);
            System.setProperty("rest.host", mPortal.url());
        }
        wifi(true, true);
        AFAudioService.api().outMsgs().asFlowable().subscribe(mOut::add);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelrivo.mobile.android.com.squareup.picasso");
        mService = Robolectric.buildService(AFAudioService.class).create().get();
        mDemoService = Robolectric.buildService(DemoPlayerService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, AFAudioService.class),
                new ComponentName(mApp, AFAudioService.class), mService.onBind(null));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, DemoPlayerService.class),
                new ComponentName(mApp, DemoPlayerService.class), mDemoService.onBind(null));
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        return mActivity;
    }

    /** Android ends the process when the app exits; here the exit is recorded and refused. */
    protected void guardExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                mExits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void stopPortal() {
        System.setSecurityManager(null);
        if (mPortal != null) {
            mPortal.stop();
            System.clearProperty("rest.host");
        }
    }

    /** Runs the app's main looper for the seconds given, in real time too. */
    protected static void runFor(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The screen shown, once it is of the type. */
    protected <T extends Fragment> T screenShown(Class<T> type) {
        advanceUntil(type.getSimpleName(), () -> type.isInstance(mActivity.getFragmentManager().findFragmentById(R.id.main_container)));
        return type.cast(mActivity.getFragmentManager().findFragmentById(R.id.main_container));
    }

    protected <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    /** The labels of the pager's channel buttons, in page order. */
    protected List<String> channelLabels() {
        TreeMap<Integer, String> labels = new TreeMap<>();
        ViewPager pager = view(R.id.channel_pager);
        collect(pager, view -> {
            if (view instanceof ChannelButton) labels.put((Integer) view.getTag(), ((ChannelButton) view).getText().toString());
        });
        return new ArrayList<>(labels.values());
    }

    /** What the screen shows: its visible texts, the pager, the ad's page and the notifications. */
    protected List<String> screen() {
        List<String> lines = new ArrayList<>();
        lines.add("action bar: " + (mActivity.getActionBar().isShowing() ? "shown" : "hidden"));
        View loading = view(R.id.loading_view);
        if (loading != null) lines.add("loading view: " + (loading.isShown() ? "shown" : "gone"));
        collect(mActivity.getWindow().getDecorView(), view -> {
            if (view instanceof TextView && !(view instanceof ChannelButton) && view.isShown()
                    && ((TextView) view).getText().length() > 0) {
                lines.add("text: " + ((TextView) view).getText());
            }
        });
        lines.add("pager: " + String.join(" | ", channelLabels()));
        lines.add("look: logo " + look(view(R.id.custom_actionbar_logo_button)) + ", large logo " + look(view(R.id.large_logo))
                + ", background " + look(view(R.id.background_image)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), view -> {
                if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                    lines.add("dialog text: " + ((TextView) view).getText());
                } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                    lines.add("dialog page: " + text(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data));
                } else if (view instanceof VideoView) {
                    lines.add("dialog video: " + shadowOf((VideoView) view).getVideoURIString());
                }
            });
        }
        WebView ad = view(R.id.adWebView);
        ShadowWebView.LoadDataWithBaseURL page = ad == null ? null : shadowOf(ad).getLastLoadDataWithBaseURL();
        if (page != null) lines.add("ad: " + text(page.data));
        for (Notification notification : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
            List<String> texts = new ArrayList<>();
            collect(notification.contentView.apply(mApp, null), view -> {
                if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
            });
            lines.add("notification: " + String.join(" / ", texts));
        }
        return lines;
    }

    /** Runs the main looper, without waiting in real time, until the condition holds or a minute passed. */
    protected static void advanceUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) idle();
        if (!condition.getAsBoolean()) throw new AssertionError("a minute passed without " + what);
    }

    /** A tap on the page's clickable part: runs its call to the app's "android" bridge. */
    protected static void tapPage(WebView view) throws Exception {
        Matcher call = Pattern.compile("android\\.(\\w+)\\('([^']*)'\\)").matcher(shadowOf(view).getLastLoadDataWithBaseURL().data);
        if (!call.find()) throw new AssertionError("no tap on the page");
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        Method method = bridge.getClass().getMethod(call.group(1), String.class);
        method.setAccessible(true);
        method.invoke(bridge, call.group(2).replace("&quot;", "\""));
    }

    /** Chooses the entry of the contact menu, confirming when asked; gives the page opened. */
    protected String choose(int entry) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        return openedPage();
    }

    /** A tap on the playback notification's action: Android hands its intent to the service. */
    protected void tapNotificationAction(int action) {
        Notification notification = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        mService.onStartCommand(shadowOf(notification.actions[action].actionIntent).getSavedIntent(), 0, action);
        idle();
    }

    /** Forgets the pages and screens the app asked Android to open so far. */
    protected void forgetOpenedPages() {
        while (shadowOf(mApp).getNextStartedActivity() != null) { }
    }

    /** The page the app last asked Android to open, e.g. "https://..." or "tel:...". */
    protected String openedPage() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    /** The text of a page's html. */
    protected static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** How an image shows: hidden, or with or without a picture, on its parent's colour. */
    protected static String look(View view) {
        if (view == null || !view.isShown()) return "hidden";
        String look = ((ImageView) view).getDrawable() != null ? "picture" : "no picture";
        View parent = (View) view.getParent();
        return parent.getBackground() instanceof ColorDrawable
                ? look + String.format(" on #%08X", ((ColorDrawable) parent.getBackground()).getColor()) : look;
    }

    protected interface ViewVisitor {
        void visit(View view);
    }

    protected static void collect(View view, ViewVisitor visitor) {
        visitor.visit(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), visitor);
        }
    }

    /** Starts the app and waits until the player shows the boxes' channels. */
    protected void startPlayer(String boxesFile) throws Exception {
        launch(boxesFile);
        channelsReceived();
        waitFor("the player", () -> view(R.id.loading_view).getVisibility() == View.GONE);   // the look comes over the network
    }

    /** The sliding menu's entries, after its logo. */
    protected List<String> menuEntries() {
        List<String> entries = new ArrayList<>();
        Adapter menu = ((ListView) ((ViewGroup) view(R.id.menu_frame)).getChildAt(0)).getAdapter();
        for (int i = 1; i < menu.getCount(); i++) entries.add(menu.getItem(i).toString());
        return entries;
    }

    /** Opens the menu with the action bar's home button and taps the entry. */
    protected void chooseFromMenu(String entry) {
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        if (!mActivity.isSlidingMenuVisible()) throw new AssertionError("the menu did not open");
        shadowOf((ListView) ((ViewGroup) view(R.id.menu_frame)).getChildAt(0)).performItemClick(menuEntries().indexOf(entry) + 1);
        idle();
    }

    /** Waits for the library's message that the boxes' channels are known. */
    protected AfApi.ChannelsReceivedMsg channelsReceived() {
        return await(AfApi.ChannelsReceivedMsg.class);
    }
}
