/*
 * Serves as the shared base screen: it builds a hidden custom action bar and a left sliding menu,
 * swaps fragments in the main container, and keeps an audio service started and bound while the
 * activity lives. onCreate sets up the window, the layouts, the menu and then the service start,
 * in that order. Once the binding connects, the connection callback fills mAFAudioSvc, mAfApi and
 * mAudioController, starts audio and calls the doSubscriptions hook. The lifecycle callbacks pair
 * up around that state: onPause shows the service's notifications and onResume hides them, onStart
 * and onStop flip mIsRunning and raise the static load count, and onDestroy stops the service.
 * Static fields hold the latest instance, a shared background thread and the load count across
 * instances, and the static helpers for tinting, images, links and PDFs need only a context.
 */
package com.pelrivo.mobile.android.uil.activity.base;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.event.AfAppMsgs;
import com.fendador.afaudiolib.bll.helpers.ColorFilterGenerator;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.app.ApplicationBase;
import com.pelrivo.mobile.android.uil.activity.ExitActivity;
import com.pelrivo.mobile.android.uil.fragment.base.FragmentBase;
import com.pelrivo.mobile.android.uil.fragment.menu.SlidingMenuFragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityBase extends SlidingFragmentActivity {
    public static final String TAG = "ActivityBase";

    /**
     * Checked by the one-argument hasPdfReaderInstalled, which asks the package manager for a
     * launch intent for this one package.
     */
    public static final String PDF_READER_PACKAGE = "com.adobe.reader";
    public static final String SERVICE_STATE = "ServiceState";

    /**
     * Width and height in pixels used by the two-argument loadRemoteImage, so a remote logo is
     * scaled to fit inside a 304 by 77 box with its aspect kept.
     */
    public static final int LOGO_HEIGHT = 77;
    public static final int LOGO_WIDTH = 304;
    /**
     * The %s takes an already encoded PDF address; see displayPdfInWebView.
     */
    public static final String DOCS_VIEWER_FMT = "https://docs.google.com/viewerng/viewer?url=%s";

    public static final int MAIN_CONTAINER_RESID = R.id.main_container;
    /**
     * Static, so it points at the most recently constructed instance of any subclass; being weak,
     * it lets that activity be collected, after which getInstance returns null.
     */
    protected static WeakReference<ActivityBase> mInstance;
    /**
     * Shared by all instances; getBgHandler starts it when needed and stopBgHandler quits it,
     * which onStop does on every stop.
     */
    protected static HandlerThread mHandlerThread;
    /**
     * Raised in onStart and read in onResume to tell the first start of the process from later
     * ones.
     */
    protected static AtomicInteger mLoadCount = new AtomicInteger(0);
    protected AFAudioService mAFAudioSvc;
    protected ServiceConnection mAFAudioSvcConn;
    protected boolean mIsAFAudioSvcBound = false;
    /**
     * True from onStart until onStop; switchContent checks it so no delayed fragment transaction
     * runs after the activity has stopped.
     */
    protected boolean mIsRunning;
    /**
     * Made in onCreate on the main thread, so work posted to it runs there; getHandler creates it
     * if it is still null.
     */
    protected Handler mUiHandler;
    protected String appTitle;
    protected FrameLayout mMainContainer;
    protected View mCustomActionBarView;
    protected FragmentManager mFragManager;
    protected SlidingMenuFragment mSlidingMenuFragment;
    protected SlidingMenu mSlidingMenu;
    protected ImageView mLogoImageView;
    /**
     * Null until the service connection delivers the service; afApi() returns it as is.
     */
    protected AfApi mAfApi = null;
    /**
     * Replaced on every getBgHandler call by a new Handler on the shared thread's looper, and
     * cleared by stopBgHandler.
     */
    protected Handler mBgHandler;
    /**
     * At most one dialog at a time: showProgress reuses it while it is set and dismissProgress
     * clears it.
     */
    protected ProgressDialog mProgressDialog;
    protected AudioController mAudioController;
    @Nullable
    protected static AfApi.ChannelSelectedMsg mBackgroundChannelEvent;

    /**
     * The constructor runs before onCreate, so getInstance already returns this activity while it
     * is being set up.
     */
    public ActivityBase() {
        mInstance = new WeakReference<ActivityBase>(this);
    }

    public AfApi afApi() {
        return mAfApi;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With false as the last argument the settings defaults are written only the first time,
        // so values the user already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.fragment_settings, false);


        mUiHandler = new Handler();

        mFragManager = getFragmentManager();
        Window w = getWindow();
        // Window features must be requested before setContentView further down, or the framework
        // throws; the action bar and the indeterminate spinner both depend on these requests.
        w.requestFeature(Window.FEATURE_ACTION_BAR);
        w.requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Keeps the display on while this activity's window is visible.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final ActionBar actionBar = getActionBar();
        // The bar starts hidden; the custom view set below is what fills it.
        actionBar.hide();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // setHomeButtonEnabled exists only from API 14, hence this check around enableHomeButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {


            enableHomeButton();
        }

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and attached through setCustomView with MATCH_PARENT in both
        // directions, so the custom layout spans the whole bar.
        mCustomActionBarView = li.inflate(R.layout.actionbar_custom, null);
        mLogoImageView = (ImageView) mCustomActionBarView.findViewById(R.id.custom_actionbar_logo_button);
        mLogoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tap is forwarded as a message on the audio library's outgoing channel,
                // through the API that is only set once the service has connected.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afApi().outMsgs().send(new AfAppMsgs.LogoTappedEvent());
                    };
                });
            };
        });

        // setDisplayOptions replaces every display option with just the custom view;
        // updateActionBar later turns the home flags back on.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mCustomActionBarView, params);

        appTitle = getString(R.string.actionbar_title);

        // The spinner shows for 1500 ms after creation and is then hidden by the posted runnable.
        showActionProgress(true);
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showActionProgress(false);
            };
        }, 1500);

        // A failure while building the layouts or the menu is logged and onCreate carries on, so
        // the service still starts, but the views and menu fields assigned here may stay null.
        try {
            setContentView(R.layout.main_fragment_container);
            // The layout set behind the content must contain menu_frame, or setupSlidingMenu does
            // nothing.
            setBehindContentView(R.layout.fragment_menu);
            mMainContainer = (FrameLayout)findViewById(R.id.main_container);
            // Draws the main container with a software layer instead of hardware acceleration.
            mMainContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setupSlidingMenu();
        } catch (Exception e) {
            LG.Error(TAG, "UNKNOWN ERROR: ", e);
        }

        // requestIgnoreBatteryOptimizations is marked for API 23, but here it is only called from
        // API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Ask the user to exempt the app from battery optimizations if it isn't already
            requestIgnoreBatteryOptimizations();
        }

        // Needs mUiHandler, created at the top of onCreate, because the connection callback posts
        // to it.
        startAFAudioService();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onPause() {
        super.onPause();

        // Any open progress dialog is closed on each pause; the next showProgress builds a fresh
        // one.
        dismissProgress();


        if(mAFAudioSvc != null) {
            // While the activity is in the background the service shows its notifications;
            // onResume and the connection callback hide them again.
            mAFAudioSvc.showNotifications();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // mLoadCount is static and counts every onStart in the process. On the first start it is
        // 1, so channel 0 is announced after 1000 ms. On later resumes, a channel change the
        // library stored while in the background is sent once and then cleared. The library's
        // API is used directly, as the service may not be connected yet.
        if(1 == mLoadCount.get()) {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AFAudioService.api().outMsgs().send(new AfApi.ChannelChangedMsg(0));

                };
            }, 1000);
        }else {
            AFAudioService.api().postAnyBackgroundChannelMsg();
        }

        if(mAFAudioSvc != null) {
            mAFAudioSvc.hideNotifications();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bound flag is stored under SERVICE_STATE and read back by onRestoreInstanceState.
        outState.putBoolean(SERVICE_STATE, mIsAFAudioSvcBound);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Only the flag comes back; the service reference itself is set again when the binding
        // made in onCreate connects.
        mIsAFAudioSvcBound = state.getBoolean(SERVICE_STATE);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // incrementAndGetLoadCount can also raise this count, which moves the next onResume onto
        // its later-resume branch.
        mLoadCount.incrementAndGet();
        mIsRunning = true;
    }

    @Override
    protected void onStop() {
        // The shared background thread is quit on every stop, which drops anything still queued on
        // it; getBgHandler starts a new thread on next use.
        stopBgHandler();
        mIsRunning = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the service before the framework tears the activity down, while the binding is
        // still held.
        stopAFAudioService();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Away from the player, back selects menu item 1 with false as its second argument; on the
        // player it sends the device to its home screen instead of finishing the activity.
        if(!mSlidingMenuFragment.isShowingPlayer()) {
            mSlidingMenuFragment.selectMenuItem(1,false);
        }else{
            ApplicationBase.showDeviceHomeScreen();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // On the player screen the home button opens or closes the sliding menu; elsewhere
                // it acts like back.
                if(mSlidingMenuFragment.isShowingPlayer()) {
                    toggle();
                } else {
                    onBackPressed();
                }
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    public ImageView getLogoImageView() {
        return mLogoImageView;
    }

    /**
     * setAdjustViewBounds lets the view take the image's aspect ratio; before onCreate has
     * inflated the logo view nothing happens.
     */
    public void setLogoImage(@Nullable Drawable drawable) {
        if (mLogoImageView != null) {
            mLogoImageView.setAdjustViewBounds(true);
            mLogoImageView.setImageDrawable(drawable);
        }
    }

    public void setLogoImage(@DrawableRes int resId) {
        if (mLogoImageView != null) {
            mLogoImageView.setAdjustViewBounds(true);
            mLogoImageView.setImageResource(resId);
        }
    }

    /**
     * A null or empty address is ignored and the current logo stays; otherwise the image is
     * fetched at logo size as in the two-argument loadRemoteImage.
     */
    public void setLogoImage(@NonNull String imageUrl) {
        if ((mLogoImageView != null) && (imageUrl != null) && !imageUrl.isEmpty()) {
            mLogoImageView.setAdjustViewBounds(true);
            loadRemoteImage(mLogoImageView, imageUrl);
        }
    }

    public void showLogoImage(boolean show) {
        if (mLogoImageView != null) {
            // INVISIBLE rather than GONE keeps the logo's space in the bar, so the rest of the
            // custom view does not shift.
            mLogoImageView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setActionBarBackgroundColor(@ColorInt int argb) {
        if (mCustomActionBarView != null) {
            // Both the bar and its custom view get the colour so they match; nothing changes
            // before the custom view exists.
            getActionBar().setBackgroundDrawable(new ColorDrawable(argb));
            mCustomActionBarView.setBackgroundColor(argb);
        }
    }

    public void setMenuTintColor(@ColorInt int color) {
        // The navigation drawer icon is tinted with SRC_IN, keeping its alpha; if no app context
        // or drawable is available, the icon is left as it is.
        Drawable drawable = getColorizedDrawableWithTransparency(R.drawable.ic_navigation_drawer, color);
        if (drawable != null) {
            getActionBar().setIcon(drawable);
        }

    }

    public ActivityBase toggleBackArrow(boolean show) {
        getActionBar().setDisplayHomeAsUpEnabled(show);

        return this;
    }

    public void setTitle(String title) {
        getActionBar().setTitle(title);
    }

    public void showActionProgress(boolean show) {
        // Relies on FEATURE_INDETERMINATE_PROGRESS, requested in onCreate.
        setProgressBarIndeterminate(show);
        setProgressBarIndeterminateVisibility(show);
    }

    /**
     * Creates the handler if this is called before onCreate; it then binds to the calling thread's
     * looper.
     */
    public Handler getHandler() {
        if(null == mUiHandler) {
            mUiHandler = new Handler();
        }

        return mUiHandler;
    }

    /**
     * Synchronized with stopBgHandler so the shared thread is not replaced and quit at the same
     * time. A thread that is not alive, whether never started or already quit, is replaced by a
     * new started one, and then a new Handler on its looper is stored and returned.
     */
    public synchronized Handler getBgHandler() {
        if(null == mHandlerThread) {
            mHandlerThread = new HandlerThread("BG_THREAD", Process.THREAD_PRIORITY_BACKGROUND);
        }

        if(null != mHandlerThread) {
            if(!mHandlerThread.isAlive()) {
                mHandlerThread = new HandlerThread("BG_THREAD", Process.THREAD_PRIORITY_BACKGROUND);
                mHandlerThread.start();
            }

            if(mHandlerThread.isAlive()) {
                mBgHandler = new Handler(mHandlerThread.getLooper());
            }
        }

        return mBgHandler;
    }

    /**
     * True only when a handler exists and the shared thread is still running.
     */
    public boolean isBgHandlerAlive() {
        return ((null != mBgHandler) && (null != mHandlerThread) && mHandlerThread.isAlive());
    }

    /**
     * Stops the HandlerThread and nulls Handler and HandlerThread
     */
    public synchronized void stopBgHandler() {
        if(null != mHandlerThread) {
            mHandlerThread.quit();
        }

        mBgHandler = null;
        mHandlerThread = null;
    }

    /**
     * Unlike stopBgHandler, this does nothing unless a live handler and thread exist.
     */
    public synchronized void suspendBgHandler() {
        if(isBgHandlerAlive()) {
            stopBgHandler();
        }
    }


    /**
     * Runs r on the main-thread handler after delay milliseconds.
     */
    public void afterDelay(Runnable r, int delay) {
        getHandler().postDelayed(r, delay);
    }

    /**
     * getBgHandler is called partly to start the shared thread; the result tells whether r was
     * queued, false only when no live thread could be obtained.
     */
    public boolean afterDelayBg(Runnable r, int delay) {
        boolean ret = false;

        if((null != getBgHandler()) && (null != mHandlerThread) && mHandlerThread.isAlive()) {
            ret = true;
            mBgHandler.postDelayed(r, delay);
        }

        return ret;
    }


    /**
     * The home screen is shown first, then the service is stopped while still bound, then the exit
     * activity runs and this task is closed with the strongest call the API level offers.
     */
    public void exitApplicationClearHistory() {


        showDeviceHomeScreen();

        if(mAFAudioSvc != null) {
            stopAFAudioService();
        }

        ExitActivity.exitAppWithRemoveFromRecent(this);

        // finishAndRemoveTask from API 21 also drops the task from recents, finishAffinity from
        // API 16 finishes this and the activities below it with the same affinity, and older
        // versions only finish this activity.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if finishing threw, so the process ends here in every case.
            System.exit(0);
        }
    }

    public void confirmDialog(int title, int message, OnClickListener onClickListener) {

        // The default No button only dismisses the dialog.
        confirmDialog(title, message, onClickListener, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public void confirmDialog(int title, int message, OnClickListener onClickListener, OnClickListener onNegativeListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the dialog closes only through Yes or No.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onNegativeListener)
                .create()
                .show();
    }

    public void alert(int titleRes) {
        // Through alert(String) and then alert(String, String), the text becomes the dialog title
        // with a null message; a resource reading Saved shows a dialog titled Saved with no body
        // and an OK button.
        alert(getString(titleRes));

    }

    public void alert(int titleRes, int messageRes) {
        alert(getString(titleRes), getString(messageRes));

    }

    /**
     * The dialog is dismissed before optionalListener runs, and a null listener just closes it.
     */
    public void alert(String title, String message, final OnClickListener optionalListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(null != optionalListener) {
                            optionalListener.onClick(dialog, which);
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    public void alert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Passes message as the title with a null message, so the text appears as the dialog title.
     */
    public void alert(String message) {
        alert(message, null);
    }

    public void makeToast(String msg, int dur) {
        // Any duration other than LENGTH_SHORT becomes LENGTH_LONG; passing 5, for example, gives
        // a long toast.
        Toast.makeText(this, msg, dur == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public void makeToast(int msgRes, int dur) {
        Toast.makeText(this, msgRes, dur == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public void makeToast(String msg) {
        makeToast(msg, Toast.LENGTH_LONG);
    }

    public void makeToast(int msgRes) {
        makeToast(msgRes, Toast.LENGTH_LONG);
    }

    /**
     * A duration above 2 is taken as seconds: 5 gives a 5000 ms timer that re-shows the short
     * toast on each 1000 ms tick and at the end, keeping it up about that long. Values of 2 or
     * less give one short toast. The work is posted to the UI thread, so any thread may call this.
     */
    public void toastFor(final String msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final int dur;
                if (duration > 2){
                    dur = duration * 1000;
                    final Toast toast = Toast.makeText(ActivityBase.this,
                            msg, Toast.LENGTH_SHORT);

                    toast.show();
                    new CountDownTimer(dur, 1000) {
                        public void onTick(long millisUntilFinished) {
                            toast.show();
                        }
                        public void onFinish() {
                            toast.show();
                        }
                    }.start();
                } else {
                    Toast.makeText(ActivityBase.this,
                            msg, Toast.LENGTH_SHORT).show();
                }
            }
        });



    }
    /**
     * optionalDisplayTime is in milliseconds; when given, the dialog is dismissed after it, and
     * when null the dialog stays until dismissProgress. The timer closes whatever dialog is
     * current at that moment, even one opened by a later call.
     */
    public void showProgress(final String msg, @Nullable Integer optionalDisplayTime) {
        showProgress(msg);

        if (null != optionalDisplayTime) {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            }, optionalDisplayTime.intValue());
        }
    }

    /**
     * A null msg does nothing. The dialog is built on the UI thread the first time; while one is
     * open, later calls only change its text.
     */
    public void showProgress(final String msg) {
        if (msg != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog == null) {

                        mProgressDialog = new ProgressDialog(ActivityBase.this,R.style.AppCompatAlertDialogStyle);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setTitle(null);
                        mProgressDialog.setMessage(msg);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.show();

                    } else {

                        mProgressDialog.setMessage(msg);
                    }
                }
            });
        }
    }

    public void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Cleared even when it was already null, so the next showProgress creates a new dialog.
        mProgressDialog = null;
    }

    public void clearBackstack() {
        if (mFragManager != null) {
            try {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once; exceptions
                // from the manager are printed instead of thrown.
                mFragManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fragment replaces the container content with title as its fragment tag and no back stack
     * entry; clear empties the back stack first.
     */
    public void swapFragment(Fragment newContent, String title, boolean clear) {
        if(clear) {
            clearBackstack();
        }
        mFragManager.beginTransaction().replace(MAIN_CONTAINER_RESID, newContent, title).commit();
        updateActionBar();
    }

    /**
     * Sets the title at once, null when empty, shows the spinner and waits 550 ms before touching
     * fragments. Then, if the activity is still running, it pushes nextContent when the back stack
     * holds 0 or 1 entries, only pops when it holds more, and hides the spinner 150 ms later.
     */
    public void switchContent(final Fragment nextContent,final String title, final String tag, final boolean closeSlidingMenu) {
        if(closeSlidingMenu) {
            toggle();
        }
        showActionProgress(true);

        if(title != null && !title.isEmpty()) {
            setTitle(title);
        }else {
            setTitle(null);
        }

        // The tick interval is 1 ms with an empty onTick; only onFinish at 550 ms does work.
        new CountDownTimer(550, 1) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CountDownTimer hideProgressTimer = new CountDownTimer(150, 1) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showActionProgress(false);
                                    }
                                });
                            }
                        };

                        // After onStop this skips the transaction and never starts
                        // hideProgressTimer, so the spinner stays as it was set.
                        if (mIsRunning) {

                            // Worked cases: count 0 leaves doAdd true, count 1 gives 1 == 1 true,
                            // and count 3 gives false, so the top entry is popped and nextContent
                            // is not shown.
                            int count = mFragManager.getBackStackEntryCount();
                            boolean doAdd = true;
                            if(count > 0) {
                                doAdd = 1 == count;
                            }

                            if (!doAdd) {
                                popFragmentBackStack();
                            } else {
                                pushFragment(nextContent, tag, true);
                            }
                            hideProgressTimer.start();
                        }
                    }
                });
            }
        }.start();
    }

    public void switchContent(Fragment nextContent, final String tag, final boolean closeSlidingMenu) {
        // The empty title reaches setTitle(null) in the four-argument form.
        switchContent(nextContent, "", tag,closeSlidingMenu);
    }

    /**
     * Removes the fragment in the main container unless equalsFragment says it matches newContent,
     * and returns whether a removal was committed. A ClassCastException from either cast, of the
     * current fragment or of newContent, also leads to removal.
     */
    public boolean removeFragment(Fragment newContent) {
        boolean status = false;
        Fragment f = mFragManager.findFragmentById(R.id.main_container);
        if (f != null) {
            try {
                FragmentBase fb = (FragmentBase) f;
                if ((fb != null) && !fb.equalsFragment((FragmentBase) newContent)) {
                    mFragManager.beginTransaction().remove(f).commit();
                    status = true;
                }

            }
            catch(ClassCastException e) {
                // Not a FragmentBase, just remove it
                e.printStackTrace();
                mFragManager.beginTransaction().remove(f).commit();
                status = true;
            }

        }
        return status;
    }

    /**
     * Adds on top of whatever the container already holds, with no back stack entry.
     */
    public void addFragment(Fragment newContent, String tag) {
        mFragManager.beginTransaction().add(R.id.main_container, newContent, tag).commit();
    }

    @TargetApi(13)
    public void setCustomAnimations(FragmentTransaction ft) {
        if (ft != null) {
            try {
                // The slide pair plays when fragments enter and exit; the platform fade pair plays
                // when the back stack is popped.
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        android.R.animator.fade_in, android.R.animator.fade_out);

            }
            catch (Exception e) {
                LG.Error(TAG, "FAILED TO SET CUSTOM ANIMATIONS: ", e);
            }
        }
    }

    /**
     * Here tag names the back stack entry, not the fragment. Animations are set before replace
     * because they apply to the operations added after them in the transaction.
     */
    public void pushFragment(Fragment newContent, String tag, boolean addToBackstack) {
        FragmentTransaction ft = mFragManager.beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            setCustomAnimations(ft);
        }
        ft.replace(R.id.main_container, newContent);
        if (addToBackstack)
            ft.addToBackStack(tag);
        ft.commit();
        // Refreshes the home arrow from the menu fragment's current state.
        updateActionBar();
    }

    public void updateActionBar() {
        ActionBar ab = getActionBar();
        // On the player no up arrow is drawn; on other screens it shows, and onMenuItemSelected
        // makes it act as back.
        if(mSlidingMenuFragment.isShowingPlayer()){
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(true);

        }else{
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    public boolean popFragmentBackStack() {
        boolean status = false;
        int backStackCount = mFragManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            status = true;
            // popBackStack runs later, so true only means an entry existed when this was called.
            mFragManager.popBackStack();
        }
        return status;
    }

    public boolean isSlidingMenuVisible() {
        return mSlidingMenu != null && mSlidingMenu.isMenuShowing();
    }

    protected void setupSlidingMenu() {
        // Without menu_frame in the behind layout the menu is not set up and mSlidingMenuFragment
        // stays null.
        if (findViewById(R.id.menu_frame) != null) {
            try {
                // configure the SlidingMenu
                mSlidingMenuFragment = new SlidingMenuFragment();


                FragmentTransaction t = mFragManager.beginTransaction();
                t.replace(R.id.menu_frame, mSlidingMenuFragment, SlidingMenuFragment.TAG);
                t.commit();


                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                int optimalMenuSize = 300;
                // For example, a 1080 px wide screen at density 3 turns 300 dp into 900 px and an
                // offset of 180 px, so the open menu is 300 dp wide. A screen narrower than 300 dp
                // gives a negative offset.
                int pxFromDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optimalMenuSize, dm);
                int offset = dm.widthPixels - pxFromDp;

                mSlidingMenu = getSlidingMenu();
                if (mSlidingMenu != null) {
                    mSlidingMenu.setEnabled(false);
                    mSlidingMenu.setVisibility(View.VISIBLE);
                    mSlidingMenu.setMode(SlidingMenu.LEFT);

                    mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
                    mSlidingMenu.setFadeDegree(0.35f);
                    mSlidingMenu.setSelectorEnabled(true);
                    // Set after setBehindOffsetRes, so the computed offset is the last one
                    // applied.
                    mSlidingMenu.setBehindOffset(offset);



                    mSlidingMenu.setSlidingEnabled(true);
                    // TOUCHMODE_NONE means swiping over the content does not open the menu; the
                    // home button and toggle() do.
                    mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    mSlidingMenu.toggle();
                }
                // Lets the action bar slide along with the content when the menu opens.
                setSlidingActionBarEnabled(true);

            }
            catch (Exception e) {
                LG.Error(TAG, "FAILED TO SETUP SLIDING MENU:", e);
            }
        }
    }

    protected void showDeviceHomeScreen() {
        ApplicationBase.showDeviceHomeScreen();
    }

    @TargetApi(14)
    protected void enableHomeButton() {
        getActionBar().setHomeButtonEnabled(true);
    }

    public void openFendaDor() {
        openFendaDorWebSite(this);
    }

    @Nullable
    public AFAudioService getAudioService() {
        return mAFAudioSvc;
    }

    /**
     * Returns true when a service is held and schedules startAudio 500 ms later on the main
     * thread; with no service it returns false and schedules nothing.
     */
    protected boolean startAFAudioServiceAudio() {
        boolean started = false;

        if (mAFAudioSvc != null) {
            started = true;
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AFAudioService.api().startAudio();
                }
            }, 500);

        }
        return started;
    }

    protected ActivityBase startAFAudioService() {
        if (mAFAudioSvc == null) {
            // startService first keeps the service running past this binding; with flags 0 the
            // bind does not create the service by itself. Both are skipped while a service
            // reference is held.
            startService(new Intent(this, AFAudioService.class));
            bindService(new Intent(this, AFAudioService.class), getAFAudioServiceConnection(), 0);
        }
        return this;
    }

    /**
     * Notifications are hidden, the binding is released only if both the flag and the connection
     * exist, and quit() is then called on the service.
     */
    protected void stopAFAudioService() {
        if (mAFAudioSvc != null) {

            mAFAudioSvc.hideNotifications();
            if (mIsAFAudioSvcBound && (mAFAudioSvcConn != null)) {
                unbindService(mAFAudioSvcConn);
            }
            mAFAudioSvc.quit();
        }
    }

    /**
     * One connection object is kept and reused until the service disconnects.
     */
    protected ServiceConnection getAFAudioServiceConnection() {
        if (mAFAudioSvcConn == null) {
            mAFAudioSvcConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Any other binder type is ignored and the service fields stay null.
                    if (service instanceof AFAudioService.AFAudioBinder) {
                        LG.Debug(TAG, "AFAudioService connected");
                        AFAudioService.AFAudioBinder binder = (AFAudioService.AFAudioBinder) service;
                        mAFAudioSvc = binder.getService();

                        // The API gets the app context before the init message is sent, the bound
                        // flag is set, notifications are hidden because the activity is in front,
                        // and this activity is handed to the audio controller's
                        // setVolumeControlStream; startAudio is posted, and doSubscriptions runs
                        // last, after mAfApi is set.
                        if ( mAFAudioSvc != null ) {
                            mAfApi = AFAudioService.api();
                            mAfApi.setAppContext(getApplicationContext());
                            mAfApi.inMsgs().send(new AfApi.InitAudioSubsystemMsg());
                            mIsAFAudioSvcBound = true;
                            mAFAudioSvc.hideNotifications();
                            mAudioController = mAFAudioSvc.getAudioController();
                            mAudioController.setVolumeControlStream(ActivityBase.this);

                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startAFAudioServiceAudio();
                                }
                            });

                            LG.Debug(TAG, "In and out API connected.");
                            doSubscriptions();
                        }
                    }
                }

                // Clearing the connection makes getAFAudioServiceConnection build a new one, and
                // clearing the service lets startAFAudioService start and bind again.
                public void onServiceDisconnected(ComponentName arg0) {
                    LG.Debug(TAG, "AFAudioService disconnected");
                    mIsAFAudioSvcBound = false;
                    mAFAudioSvcConn = null;
                    mAFAudioSvc = null;
                }
            };
        }
        return mAFAudioSvcConn;
    }

    /**
     * Starts the system activity which displays a dialog to obtain the user's permission
     * to put the app on the battery optimization whitelist, unless it is already on it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestIgnoreBatteryOptimizations() {
        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // An app that is already exempt skips the request, so the system dialog appears only while
        // it is still optimised.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Empty here; subclasses can override it, and it runs only after mAfApi has been set.
     */
    public void doSubscriptions() {
    }

    /**
     * Does nothing without a context; otherwise opens the web_site string through openWebSite,
     * which also ignores an empty value.
     */
    public static void openFendaDorWebSite(@NonNull Context context) {
        if (null == context) {
            return;
        }
        if (null == context.getString(R.string.web_site)) {
            return;
        }

        openWebSite(context, context.getString(R.string.web_site));
    }

    public static void openWebSite(@NonNull Context  context, @NonNull String url) {
        if (null == context) {
            return;
        }
        if ((null == url) || url.isEmpty()) {
            return;
        }
        // A missing handler app and any other failure are only logged, so the caller gets no sign
        // that nothing opened.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LG.Error(TAG, "Activity not found", e);
        } catch (Exception e) {
            LG.Error(TAG, "Activity not found", e);
        }
    }

    @Nullable
    public static ActivityBase getInstance() {
        // Null before any instance is built or after the latest one has been collected.
        return (null != mInstance) ? mInstance.get() : null;
    }

    public static int getLoadCount() {
        return mLoadCount.get();
    }

    public static int incrementAndGetLoadCount() {
        return mLoadCount.incrementAndGet();
    }

    public static void addBackgroundChannelEvent(AfApi.ChannelSelectedMsg inMsg) {
        ActivityBase.mBackgroundChannelEvent = inMsg;
    }


    @Nullable
    public static Drawable getColorizedDrawableWithTransparency(@DrawableRes int resId, @ColorInt int tintColorWithTransparency) {
        return getColorizedDrawable(resId, tintColorWithTransparency, PorterDuff.Mode.SRC_IN);
    }

    @Nullable
    public static Drawable getColorizedDrawableWithTransparency(@NonNull Drawable drawable, @ColorInt int tintColorWithTransparency) {
        return getColorizedDrawable(drawable, tintColorWithTransparency, PorterDuff.Mode.SRC_IN);
    }

    @Nullable
    public static Drawable getColorizedDrawable(@DrawableRes int resId, @ColorInt int tintColor, PorterDuff.Mode porterDuff) {
        Drawable drawable = null;
        // Uses the application context, so no activity is needed; returns null if that context or
        // the resource is missing.
        Context context = ApplicationBase.getAppContext();

        if ((null != context) && (null != (drawable = ContextCompat.getDrawable(context,  resId)))) {
            drawable = getColorizedDrawable(drawable, tintColor, porterDuff);
        }

        return drawable;
    }

    @Nullable
    public static Drawable getColorizedDrawable(@NonNull Drawable drawable, @ColorInt int tintColor, PorterDuff.Mode porterDuff) {
        if (null != drawable) {
            // From API 18 on, a PorterDuffColorFilter with the given mode is set on the drawable
            // itself, and that same object is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                drawable.setColorFilter(new PorterDuffColorFilter(tintColor, porterDuff));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(tintColor);
                drawable.setTintMode(porterDuff);
            }
        }
        return drawable;

    }

    @Nullable
    public static Drawable getColorizedDrawableNoTransparency(@NonNull Drawable drawable, @ColorInt int fromColor, @ColorInt int toColor) {
        if (null != drawable) {
            // The filter built by ColorFilterGenerator from fromColor to toColor is set on the
            // drawable itself, and that same object is returned.
            drawable.setColorFilter(ColorFilterGenerator.from(fromColor).to(toColor));
        }
        return drawable;
    }

    @Nullable
    public static Drawable getColorizedDrawableNoTransparency(@DrawableRes int resId, @ColorInt int fromColor, @ColorInt int toColor) {
        Drawable drawable = null;
        Context context = ApplicationBase.getAppContext();

        // Null when no app context or resource is found.
        if ((null != context) && (null != (drawable = ContextCompat.getDrawable(context,  resId)))) {
            drawable = getColorizedDrawableNoTransparency(drawable, fromColor, toColor);
        }

        return drawable;
    }

    public static void loadRemoteImage(@NonNull ImageView imageView, @NonNull String imageUrl) {
        loadRemoteImage(imageView, imageUrl, true, true, ActivityBase.LOGO_WIDTH, ActivityBase.LOGO_HEIGHT);
    }

    /**
     * Loads the image at its own size, with no resize and no centerInside.
     */
    public static void loadRemoteImageNoResize(@NonNull ImageView imageView, @NonNull String imageUrl) {
        loadRemoteImage(imageView, imageUrl, false, false, 0, 0);
    }

    /**
     * Returns with nothing done when there is no app context or the view or address is missing.
     * noFade shows the image without a fade-in, resize scales it to width by height pixels, and
     * centerInside fits it inside that box keeping its aspect.
     */
    public static void loadRemoteImage(@NonNull ImageView imageView, @NonNull String imageUrl, boolean resize, boolean centerInside, int width, int height) {
        if (null == ApplicationBase.getAppContext()) {
            return;
        }
        if ((null == imageView) || (null == imageUrl) || imageUrl.isEmpty()) {
            return;
        }
        RequestCreator requestCreator = Picasso.get().load(imageUrl).noFade();

        if (resize) {
            requestCreator.resize(width, height);
        }
        if (centerInside) {
            requestCreator.centerInside();
        }

        requestCreator.into(imageView);
    }

    public static boolean hasPdfReaderInstalled(@NonNull Context context) {

        // Only the one package in PDF_READER_PACKAGE counts here; other PDF apps are not detected
        // by this overload.
        Intent pdfViewerIntent = context.getPackageManager()
                .getLaunchIntentForPackage(PDF_READER_PACKAGE);

        return (null != pdfViewerIntent);
    }

    public static boolean hasPdfReaderInstalled(@NonNull Context context, @NonNull Uri uri) {

        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setDataAndType(uri, "application/pdf");
        PackageManager packageManager = context.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones a plain
        // startActivity can reach; the result is true when at least one matches.
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Show the specified PDF file or URL. Tries to first use the user's default
     * PDF viewer, and failing that uses Google Docs via a web browser.
     *
     * @param context The source activity
     * @param pdfUrlSz Url of the pdf file to display
     */
    public static void displayPdf(Context context, String pdfUrlSz) {
        // A null address or context does nothing.
        if ((null == pdfUrlSz) || (null == context)) {
            return;
        }

        LG.Info(TAG, "ATTEMPTING TO SHOW PDF: %s", pdfUrlSz);
        boolean success = false;
        final Uri uri = Uri.parse(pdfUrlSz);

        if (hasPdfReaderInstalled(context, uri)) {
            // PDF readers are installed
            final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(uri, "application/pdf");
            // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user leaves
            // it.
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The chooser lets the user pick among the matching viewers.
            final Intent pdfViewerIntent = Intent.createChooser(pdfIntent, context.getString(R.string.view_pdf));

            try {
                context.startActivity(pdfViewerIntent);
                success = true;
            }
            catch (android.content.ActivityNotFoundException e) {
                LG.Error(TAG, "FAILED TO SHOW PDF:", e);
            }
            catch (Exception e) {
                LG.Error(TAG, "FAILED TO SHOW PDF:", e);
            }
        }

        // Reached when no viewer matched or starting the chooser threw.
        if (!success) {
            displayPdfInWebView(context, pdfUrlSz);
        }
    }

    public static void displayPdfInWebView(@NonNull Context context, @NonNull String pdfUrlSz) {
        final Intent docsIntent = new Intent(Intent.ACTION_VIEW);
        // The PDF address is encoded into the %s of DOCS_VIEWER_FMT, so its own query stays its own.
        docsIntent.setData(Uri.parse(String.format(DOCS_VIEWER_FMT, Uri.encode(pdfUrlSz))));
        // For example, an address ending in a.pdf?v=2 is passed as a.pdf%3Fv%3D2, so v=2 travels
        // inside the viewer's url parameter instead of becoming a parameter of its own.
        context.startActivity(docsIntent);
    }

}
