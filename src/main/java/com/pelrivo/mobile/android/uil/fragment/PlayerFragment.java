/*
 * Runs the player screen: a volume slider and mute button bound to the STREAM_MUSIC volume, a
 * channel ViewPager, an ad web view, a loading screen and a status line. onCreate subscribes to
 * the audio library's outgoing messages on the main thread and sends each type to its handler.
 * channelsReceived fills the static channel lists and pager type and loads customizations, then
 * setupChannels starts the ad fetch and posts the pager build to mUiHandler. Current channel,
 * channel lists, pager type and load count are static, so they outlive a recreated fragment. The
 * pager-built flags belong to each instance, and the views must exist before setupChannels runs
 * its posted pager build.
 */
package com.pelrivo.mobile.android.uil.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.colleagues.ReportController;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.event.AfAppMsgs;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.PREFS;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.app.ApplicationBase;
import com.pelrivo.mobile.android.bll.colleagues.AdController;
import com.pelrivo.mobile.android.bll.colleagues.CustomizationController;
import com.pelrivo.mobile.android.uil.activity.MainActivity;
import com.pelrivo.mobile.android.uil.activity.base.ActivityBase;
import com.pelrivo.mobile.android.uil.adapter.ChannelViewAdapter;
import com.pelrivo.mobile.android.uil.adapter.SingleChannelAdapter;
import com.pelrivo.mobile.android.uil.fragment.base.FragmentBase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UI for Audio Fetch device. Provides volume controls, feedback and visual cues
 * @hide
 * @see PlayerFragment#onCreate(Bundle)
 * @see PlayerFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
 * @see PlayerFragment#onStart()
 * @see PlayerFragment#onResume()
 */
public class PlayerFragment extends FragmentBase implements View.OnClickListener {
    public static final String TAG = PlayerFragment.class.getSimpleName();

    boolean flutterActivityBuilt = false;

    /**
     * Asset path of the typeface that onCreateView loads for the status text.
     */
    public static final String FONT_FENDADOR = "fonts/proximanova_bold.otf";
    /**
     * Preference key that reads true until setupVolumeControl first runs; that call clears it, so
     * only the first call after install starts from the system volume instead of the stored one.
     */
    private static final String PREF_FIRST_LAUNCH = "prefIsFirstLaunch";

    /**
     * Static and shared by every instance; onCreate fills it once from the activity, and channel,
     * ad-click and start reports all go through it.
     */
    protected static ReportController mReportController;

    protected ViewPager mPager;
    protected ChannelViewAdapter mAdapter;
    protected WebView mAdView;
    protected ImageView mDemoView;
    protected ProgressBar mLoadingProgress;
    protected View mPlayerBgView;
    protected View mLoadingView;
    protected ImageView mChnlArrows;
    protected TextView mStatusText;
    protected ImageView mLargeLogo;
    protected ImageView mBackgroundImage;
    protected FullPageAdDialogFragment mFullPageAdDialog;
    protected HLSVideoFragment mFullPageVideoDialog;
    protected ImageButton mMuteButton;
    protected View mVolumeLayout;
    protected SeekBar mVolumeControl;
    protected AudioController mAudioController;
    /**
     * Largest STREAM_MUSIC index, read in setupVolumeControl and refreshed in setVolume; it bounds
     * setVolume and the volume keys.
     */
    protected float mMaxVolume;
    /**
     * Last nonzero volume set through setVolume or saved by muteAudio, which unmuteAudio restores;
     * the volume keys also step from it and may set it to 0. It starts at 0.
     */
    protected float mLastVolume;
    protected AdController mAdController;
    protected CustomizationController mCustomController;

    /**
     * Preference key holding the last nonzero volume passed to setVolume; getLastUserVolume reads
     * it back.
     */
    public static final String PREF_LAST_VOLUME = "lastVolume";

    protected String mRssUrl;

    /**
     * Stays NONE until channelsReceived or setupChannels picks mono or stereo; while it is NONE,
     * setupChannels fills the default channel list for the audio mode.
     */
    protected static ChannelViewAdapter.ChannelPagerType mPagerAdpType = ChannelViewAdapter.ChannelPagerType.NONE;

    /**
     * Static so it survives fragment recreation; it is also saved into instance state. The pager
     * shows it at page FIRST_PAGE plus this value, after the adapter's offset is taken off.
     */
    protected static int mCurrentChannel;

    /**
     * Channel numbers sent by the library; initChannelViewPager uses them only when mChannels is
     * empty.
     */
    protected static List<Integer> mChannelIntegerList = new ArrayList<>();
    /**
     * Channel objects, preferred over mChannelIntegerList when the pager is built; the
     * single-channel pager replaces both lists with one-element lists.
     */
    protected static List<Channel> mChannels = new ArrayList<>();

    /**
     * Set when a full-page ad or video is dismissed, so later customization loads in the same
     * process don't show it again.
     */
    protected static boolean mHasFullPageAdDisplayed;
    protected static boolean mIsBusRegistered;
    /**
     * Counts onStart calls across the whole process: 1 marks the first load, and values above 1
     * make onResume refresh the ads.
     */
    protected static AtomicInteger mLoadCount = new AtomicInteger(0);

    /** The current audio mode */
    protected static int mAudioMode;

    /**
     * Attempts mFetchAds has left while the serial is null. Only the untouched value 5 lets the
     * first run go ahead without a serial.
     */
    protected int mSerialRetries = 5;

    /**
     * True once mFetchAds ran with a serial that is neither blank nor "0".
     */
    protected boolean mAdsFromSerialLoaded = false;
    protected boolean mDefaultAdsFetched = false;
    /**
     * Guards setupChannels and initChannelViewPager against rebuilding the pager;
     * channelsReceived, onStart's first load and onCreateView clear it.
     */
    protected boolean mChannelPagerLoaded = false;
    /**
     * Set when the one-page pager is built; onCreateView clears it and restores mChannels from the
     * library.
     */
    protected boolean mSingleChannelPagerLoaded = false;
    /**
     * Keeps packaged ads to a single load per instance, however many offline events arrive.
     */
    protected boolean mPackagedAdsLoaded = false;

    /**
     * Lets showLoadingView and hideLoadingView act once per show or hide; a forced hide ignores
     * it.
     */
    protected boolean mIsLoadingScreenVisible = false;

    /**
     * The no-argument constructor binds to the looper of the thread that builds the fragment;
     * pager builds, the ad fetch and icon updates are posted here.
     */
    protected Handler mUiHandler = new Handler();
    // The library's messages to this fragment, from onCreate until onDestroy.
    protected Disposable mMsgsSubscription;

    /**
     * Keeps showFlutter and hideFlutter from calling the activity twice in a row for the same
     * state.
     */
    protected boolean flutterShown  = false;

    /**
     * Reads mCurrentChannel when it runs, not when it is scheduled, so the report names the
     * channel current at that moment; debounceChannelReport schedules it.
     */
    final Runnable mChannelChangedReport = new Runnable() {
        @Override
        public void run() {
            if (mReportController != null) {
                mReportController.sendChannelReport(mCurrentChannel);
            }
        }
    };

    /**
     * Static accessor for the audio service's API; the fragment uses it to start audio and to send
     * messages in and out.
     */
    public static AfApi afApi() {
        return AFAudioService.api();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The report controller is static, so only the first instance in the process takes it from
        // the activity.
        if (mReportController == null) {
            mReportController = getMainActivity().getReportController();
        }

        // Hands the background handler to the shared customization controller before
        // channelsReceived asks it to load anything.
        mCustomController = CustomizationController.get().setBackgroundHandler(getBgHandler());

        LG.Debug(TAG, "Listening for messages.");

        // observeOn(mainThread) makes every handler below run on the main thread, where they can
        // touch views. Message types not matched by the chain are ignored, and onDestroy disposes
        // this subscription.
        mMsgsSubscription = getMainActivity().afApi().outMsgs().asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe(msg -> {
            if (msg instanceof AfApi.ChannelsReceivedMsg) {
                channelsReceived((AfApi.ChannelsReceivedMsg) msg);
            }
            else if (msg instanceof AfApi.WifiStatusMsg) {
                onWifiStatusEvent((AfApi.WifiStatusMsg) msg);
            }
            else if (msg instanceof AfApi.ChannelSelectedMsg) {
                onChannelSelectedEvent((AfApi.ChannelSelectedMsg) msg);
            }
            else if (msg instanceof AfApi.ChannelChangedMsg) {
                onChannelChangedEvent((AfApi.ChannelChangedMsg) msg);
            }
            else if (msg instanceof AfApi.HeadsetMsg) {
                onHeadsetEvent((AfApi.HeadsetMsg) msg);
            }
            else if (msg instanceof AfApi.VolumeChangeMsg) {
                onVolumeChangeEvent((AfApi.VolumeChangeMsg) msg);
            }
            else if (msg instanceof AfApi.NoInternetDetectedMsg) {
                onNoInternetDetectedEvent((AfApi.NoInternetDetectedMsg) msg);
            }
            else if (msg instanceof AfAppMsgs.AdClickedEvent) {
                onAdClickedEvent((AfAppMsgs.AdClickedEvent) msg);
            }
            else if (msg instanceof AfAppMsgs.LogoTappedEvent) {
                onLogoTappedEvent((AfAppMsgs.LogoTappedEvent) msg);
            }
            else if (msg instanceof AfAppMsgs.FullPageAdDismissedEvent) {
                onFullPageAdDismissedEvent((AfAppMsgs.FullPageAdDismissedEvent) msg);
            }
        });
    }

    /**
     * Provides an interactive display for volume and mute controllers. The view
     * is setup with information about the current playback channel and
     * advertisement information. The player can be swiped left/right to change
     * channels and explore advertisement feeds per channel
     *
     * @see PlayerFragment.onCreate(Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Looks up every view once per view creation; later code reaches the views only through
        // these fields.
        this.mView = inflater.inflate(R.layout.fragment_player, container, false);

        this.mLoadingView = mView.findViewById(R.id.loading_view);
        this.mLoadingProgress = (ProgressBar)this.mView.findViewById(R.id.loading_progress);
        this.mPlayerBgView = this.mView.findViewById(R.id.player_background);
        this.mAdView = (WebView)this.mView.findViewById(R.id.adWebView);
        this.mVolumeControl = (SeekBar)this.mView.findViewById(R.id.volume_slider);
        this.mStatusText = (TextView)this.mView.findViewById(R.id.status_text);
        this.mDemoView = (ImageView) mView.findViewById(R.id.demo_mode_view);
        this.mChnlArrows = (ImageView) mView.findViewById(R.id.channel_arrows);
        this.mPager = (ViewPager)this.mView.findViewById(R.id.channel_pager);
        this.mMuteButton = (ImageButton)this.mView.findViewById(R.id.mute_btn);
        this.mLargeLogo = (ImageView)this.mView.findViewById(R.id.large_logo);
        this.mBackgroundImage = (ImageView)this.mView.findViewById(R.id.background_image);


        // The fragment itself handles the mute button; onClick toggles mute.
        mMuteButton.setOnClickListener(this);

        // The large logo and background image stay hidden until customizeFendaDor finds a
        // customization for them.
        mLargeLogo.setVisibility(View.GONE);
        mBackgroundImage.setVisibility(View.GONE);

        final Typeface font = Typeface.createFromAsset(
                getActivity().getAssets(),
                FONT_FENDADOR);
        mStatusText.setTypeface(font);
        mStatusText.setVisibility(View.GONE);

        // Must run after mVolumeControl is looked up, because it sets the slider's range and
        // listener and applies the starting volume.
        setupVolumeControl();

        // The selected state means sound is on. For example, a stored last volume of 0 leaves the
        // button unselected.
        boolean isMuted = (getLastUserVolume() == 0);
        mMuteButton.setSelected(!isMuted);

        // for debugging demo mode
        LG.Info(TAG, "Demo mode view is: %s", mDemoView);

        // The shared ad controller is pointed at this view's web view each time a view is created.
        mAdController = AdController.get().
                setAdWebView(this.mAdView).
                setBackgroundHandler(getMainActivity().getBgHandler());

        // Clearing this flag lets the next mFetchAds run take its first attempt again while
        // mSerialRetries is still 5.
        mAdsFromSerialLoaded = false;
        // A new view holds a new, empty pager: the next setupChannels builds it. A single page
        // left its placeholder list behind, so its channel comes from the library again.
        mChannelPagerLoaded = false;
        if (mSingleChannelPagerLoaded) {
            mSingleChannelPagerLoaded = false;
            mChannels = new ArrayList<>(Channel.AllChannels);
        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();


        // mLoadCount is static, so only the first onStart in the process shows the loading view
        // and waits for channelsReceived. Every later start, including one for a recreated
        // fragment or a new view of this one, hides the loading view and rebuilds channels on the
        // background handler.
        boolean isInitialLoad = (1 == mLoadCount.incrementAndGet());

        if (!mIsBusRegistered) {
            try {


                mIsBusRegistered = true;

            } catch (RuntimeException re) {
                LG.Error(TAG, "BUS ALREADY REGISTERED: ", re);
            } catch (Exception e) {
                LG.Error(TAG, "UNKNOWN BUS ERROR: ", e);
            }
        }

            // First load: the loading view stays up and the pager waits; channelsReceived or a
            // later event hides the view and builds the pager.
            if (isInitialLoad) {
                this.showLoadingView();
                mChannelPagerLoaded = false;
                LG.Info(TAG, "PLAYER LOADED");
            } else {
                // Forced, because a new instance starts with mIsLoadingScreenVisible false and an
                // unforced hide would do nothing.
                hideLoadingView(true);
                toggleBackArrow(false);
                // setupChannels runs on the background handler and posts the pager build back onto
                // mUiHandler.
                getBgHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setupChannels();
                    }
                });
            }
    }

    @Override
    public void onDestroy() {
        // Ends the subscription made in onCreate, so no library message reaches this fragment
        // after it is destroyed.
        mMsgsSubscription.dispose();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Drops a fetch still queued on mUiHandler or reposted on the background handler before
        // the fragment stops; setupChannels queues it again.
        mUiHandler.removeCallbacks(mFetchAds);
        getBgHandler().removeCallbacks(mFetchAds);
        // Clears the static flag so the next onStart sets it again.
        this.mIsBusRegistered = false;

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the static channel; onViewStateRestored reads it back, keeping the current value
        // when the key is absent.
        if(outState != null) {
            outState.putInt("mCurrentChannel", mCurrentChannel);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            mCurrentChannel = savedInstanceState.getInt("mCurrentChannel", mCurrentChannel);
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Accepts only 0 to mMaxVolume, checked against the max cached before it is refreshed; for
     * example, with a max of 15 a call with 16 returns false and logs a warning. A valid call
     * starts audio if needed, sets the stream with no system UI (flags 0) and moves the slider.
     * Only a nonzero volume is stored, so a mute keeps the previous level.
     */
    public boolean setVolume(int volume) {
        AudioManager audioManager = (AudioManager) getMainActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        boolean volumeSet = false;

        if (audioManager != null) {
            if (volume <= mMaxVolume && volume >= 0) {
                mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if(!afApi().isAudioPlaying()){
                    afApi().startAudio();
                }
                LG.Verbose(TAG, "SETTING VOLUME TO: %d", volume);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                if(volume > 0) {
                    mLastVolume = (float) volume;
                    PREFS.putInt(PREF_LAST_VOLUME, volume);
                }
                if(null != mVolumeControl) {
                    // setProgress from code reaches the listener with fromUser false, so this does
                    // not loop back into setVolume.
                    mVolumeControl.setProgress(volume);
                }
                volumeSet = true;
            }
        }

        if(!volumeSet) {
            LG.Warn(TAG, "FAILED TO SET VOLUME: %d", volume);
        }

        return volumeSet;
    }

    /**
     * Falls back to mLastVolume, truncated, until a nonzero volume has been stored.
     */
    public int getLastUserVolume() {
        return PREFS.getInt(PREF_LAST_VOLUME, (int) mLastVolume);
    }

    /**
     * Returns -1 when no AudioManager is available, which isMuted then treats as not muted.
     */
    public int getSystemVolume(){
        int currentVolume = -1;
        AudioManager audioManager = (AudioManager) getMainActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        return currentVolume;
    }

    public PlayerFragment muteAudio() {
        LG.Debug(TAG, "Muting Audio");
        // Saves the current level before zeroing it. For example, a system volume of 7 makes
        // mLastVolume 7, and unmuteAudio later returns to 7.
        int currentVolume = getSystemVolume();

        if(currentVolume > 0) {
            mLastVolume = (float) currentVolume;
        }

        setVolume(0);

        return this;
    }

    public boolean isMuted() {
        // Reads the stream itself, so a volume change made outside this fragment is also seen.
        return getSystemVolume() == 0;
    }

    public PlayerFragment unmuteAudio() {
        LG.Debug(TAG, "Unmuting Audio");

        // If mLastVolume is still 0, this sets volume 0 again and the audio stays silent.
        setVolume((int) mLastVolume);
        return this;
    }

    /**
     * Initializes controller for programmatic volume changes
     */
    public void setupVolumeControl() {
        AudioManager audioManager = (AudioManager) this.getMainActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // get the max volume


        if (mVolumeControl != null) {
            // The range is set to 0 first and then to the max read from the AudioManager.
            mVolumeControl.setMax(0);
            mVolumeControl.setMax((int)mMaxVolume);

            // The flag is read and cleared in one step, so only the first call after install takes
            // the system volume.
            boolean isInitialLaunch = PREFS.getBoolean(PREF_FIRST_LAUNCH, true);
            PREFS.putBoolean(PREF_FIRST_LAUNCH, false);

            // With a max of 15, veryHighVolume is round(11.25) = 11 and defaultHighVolume is
            // round(13.5) = 14, so any start volume of 11 or more becomes 14.
            int defaultHighVolume = Math.round(mMaxVolume * 0.90f);
            int currentVolume = (int)mLastVolume;

            int veryHighVolume = Math.round(mMaxVolume * 0.75f);

            if(!isInitialLaunch) {
                currentVolume = this.getLastUserVolume();
            } else {
                currentVolume = getSystemVolume();
            }

            if(currentVolume >= veryHighVolume) {
                currentVolume = defaultHighVolume;
            }

            // setVolume also starts audio when it is not playing, so audio starts once the view is
            // created.
            this.setVolume(currentVolume);

            mVolumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user change the volume; the icon update is posted and
                    // reads the volume back from the system.
                    if(fromUser) {
                        setVolume(progress);
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateUIVolume(getSystemVolume());
                            }
                        });
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // For future use
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // For future use
                }
            });
        }
    }

    /**
     * Called when the Fragment is ready to start interacting with the user.
     * At this point the fragment is now visible on-screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Customizations are applied again on each resume, because the action bar and colors
        // belong to the activity.
        if (mCustomController.hasCustomizations()) {
            customizeFendaDor();
        }

        // Ads are refreshed on every resume except the first, when mFetchAds loads them.
        if (mLoadCount.get() > 1) {
            this.mAdController.refreshCurrentAds();
        }
    }

    /**
     * Toggles mute when the mute button is clicked
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        LG.Debug(TAG, "PlayerController.onClick()");
        // Mute state comes from the stream volume, not from the button's selected state.
        if (this.isMuted()) {
            this.unmuteAudio();
            if (!afApi().isAudioPlaying()) {
                LG.Debug(TAG, "Sending api PlayAudioMessage");
                // setVolume already starts audio for a valid level; this call covers an unmute to
                // a level setVolume rejects.
                afApi().startAudio();
            }
        } else {
            this.muteAudio();

        }

        // The icon is refreshed from the audio controller's reading of the system volume after
        // either branch.
        updateUIVolume();
    }

    /**
     * Handle onHeadsetEvent event
     *
     * @param event
     */
    public void onHeadsetEvent(AfApi.HeadsetMsg event) {
        LG.Info(TAG, "onHeadsetEvent event.volume = %d", event.volume);
        // Uses the volume carried by the message rather than reading the stream.
        updateUIVolume(event.volume);
    }

    /**
     * Opens the customer's full page ad link, or the FendaDor site when there are no customizations
     */
    public void onLogoTappedEvent(AfAppMsgs.LogoTappedEvent event) {

        // A customer link opens only when it starts with http: or https:; a blank link or another
        // scheme does nothing. With no customizations, the activity opens its default site.
        if (mCustomController != null && mCustomController.hasCustomizations()) {
            String fullLink = mCustomController.getCustomization().fullPageAdHref != null ?
                    mCustomController.getCustomization().fullPageAdHref.trim() : "";
            if (!fullLink.isEmpty() && (fullLink.startsWith("http:") || fullLink.startsWith("https:"))) {
                MainActivity.openWebSite(this.getMainActivity(), fullLink);
            }

        } else {
            getMainActivity().openFendaDor();
        }
    }

    public void onFullPageAdDismissedEvent(AfAppMsgs.FullPageAdDismissedEvent event) {

        LG.Info(TAG, "Event is: %s", event);

        // Dismissing a full-page ad also ends the startup loading screen that channelsReceived
        // left up while the ad showed.
        this.hideLoadingView();
        mHasFullPageAdDisplayed = true;

        // The ad dialog is checked first; at most one of the two dialogs is dismissed.
        if (null != mFullPageAdDialog && !mFullPageAdDialog.isHidden()) {
            mFullPageAdDialog.dismiss();
        } else if (null != mFullPageVideoDialog && !mFullPageVideoDialog.isHidden()){
            mFullPageVideoDialog.dismiss();
        }

        // Clearing mFullPageVideoDialog lets onChannelSelectedEvent send channel changes again.
        mFullPageAdDialog = null;
        mFullPageVideoDialog = null;

        LG.Debug(TAG, "onFullPageAdDismissedEvent - Sending api setChannel for ch %d", mCurrentChannel);

        // Selects the saved channel once the full-page item is gone.
        afApi().inMsgs().send(new AfApi.SetChannelMsg(mCurrentChannel));
    }

    public void onNoInternetDetectedEvent(AfApi.NoInternetDetectedMsg event) {
        // Cancels an ad fetch still queued on the UI handler before falling back to packaged ads.
        mUiHandler.removeCallbacks(mFetchAds);
        loadAppPackagedAds();
        customizeFendaDor();
    }

    /**
     * Bus Event Onchannel Volume Event
     *
     * @param event
     */
    public void onVolumeChangeEvent(AfApi.VolumeChangeMsg event) {
        updateUIVolume(event.volume);
    }

    public void onAdClickedEvent(AfAppMsgs.AdClickedEvent event) {
        // Uses the static report controller that onCreate set.
        mReportController.sendAdClickedReport(event.adId);
    }

    public void showFlutter() {
        // Calls into the activity only on a change of state; hideFlutter mirrors this.
        if(flutterShown) {
            return;
        }
        getMainActivity().showFlutter();
        flutterShown = true;
    }

    public void hideFlutter() {
        if (!flutterShown) {
            return;
        }
        getMainActivity().hideFlutter();
        flutterShown = false;
    }

    public void sendToFlutter(String method, String data) {
        ApplicationBase.getInstance().sendToFlutter(method, data);
    }

    /**
     * Shows the other UI and tells it that discovery failed, sending an empty data string.
     */
    public void discoveryFailed() {
        showFlutter();

        sendToFlutter("discoFailed", "");
    }

    public void channelsReceived(AfApi.ChannelsReceivedMsg msg) {
        // channelsWereFound stays true only when hosts were reported and a serial number was
        // found. isLoadingStartup marks that the serial branch already scheduled or ran
        // setupChannels.
        boolean channelsWereFound = false;
        boolean isLoadingStartup = false;

        try {
            if (msg != null && msg.hostCount > 0) {
                channelsWereFound = true;

                hideFlutter();

                // A mono apbAudioMode selects mono; any other value selects stereo.
                ChannelViewAdapter.ChannelPagerType adpType = (Apb.WAIOMODE_MONO == msg.apbAudioMode) ? ChannelViewAdapter.ChannelPagerType.CHANNELS_MONO :
                        ChannelViewAdapter.ChannelPagerType.CHANNELS_STEREO;
                // With channel boxes, mChannels is refilled from all known channels; otherwise a
                // non-empty number list refills mChannelIntegerList. Both paths clear the pager
                // flag to force a rebuild. When neither applies, the lists and type stay as they
                // were.
                if (msg.hasApbChannels()) {
                    mChannelPagerLoaded = false;
                    mPagerAdpType = adpType;

                    if (!mChannels.isEmpty())
                        mChannels.clear();
                    mChannels.addAll(Channel.AllChannels);
                } else if (msg.getChannels().size() > 0) {
                    mChannelPagerLoaded = false;
                    mPagerAdpType = adpType;

                    if (!mChannelIntegerList.isEmpty())
                        mChannelIntegerList.clear();
                    mChannelIntegerList.addAll(msg.getChannels());
                }

                // Take the customer serial number from the first channel's box
                String customerSerialNumber = null;
                // Prefers the channel numbered 0 and otherwise takes the first known channel; the
                // serial comes from that channel's first box.
                Channel firstChannel = Channel.FindChannelForChannelNum(0);

                if (firstChannel == null && Channel.AllChannels.size() > 0) {
                    firstChannel = Channel.AllChannels.get(0);
                }

                if (firstChannel != null) {
                    Apb firstApb = firstChannel.apbs.get(0);
                    if (firstApb != null) {
                        customerSerialNumber = firstApb.waioSerialNumber;
                    }
                }

                // The status text shows an error only when no channel exists, and is cleared
                // otherwise.
                if (firstChannel == null) {
                    setErrorText("No Fendador boxes found. Please connect to Fendador-enabled Wifi.");
                } else {
                    setErrorText(null);
                }

                if (customerSerialNumber != null) {
                    if (Apb.hasCustomizations()) {
                        // Loads asynchronously. The callback reapplies the look and shows the
                        // full-page ad, or else the video, at most once per process. It then posts
                        // setupChannels and hides the loading view after 500 ms only when neither
                        // full-page item exists; otherwise the dismissal hides it.
                        mCustomController.loadCustomizations(getActivity(), customerSerialNumber, new CustomizationController.OnCustomizationsLoadedListener() {
                            @Override
                            public void onCustomizationsLoaded(boolean success,
                                                               boolean fullPageAdAvailable,
                                                               boolean fullPageVideoAvailable) {
                                customizeFendaDor();

                                if (success) {
                                    if (fullPageAdAvailable && !mHasFullPageAdDisplayed) {
                                        showFullScreenAd();
                                    } else if (fullPageVideoAvailable && !mHasFullPageAdDisplayed) {
                                        showFullPageVideo();
                                    }
                                }

                                getBgHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupChannels();
                                    }
                                });

                                if (!fullPageAdAvailable && !fullPageVideoAvailable) {
                                    mUiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoadingView();
                                        }
                                    }, 500);
                                }
                            }
                        });
                    } else {
                        // With no customizations, the defaults are applied, the pager is built
                        // from this thread and the loading view is forced away.
                        customizeFendaDor();
                        setupChannels();
                        hideLoadingView(true);
                    }
                    // Prevents the catch-all setupChannels post below from running a second time.
                    isLoadingStartup = true;
                } else {
                    // A missing serial counts as no channels found, so the default look and the
                    // catch-all pager build below run.
                    this.hideLoadingView();
                    channelsWereFound = false;
                }

            }

            // Also runs for a null message or a host count of 0.
            if (!channelsWereFound) {
                customizeFendaDor();
            }

            // Builds the pager for every path that didn't schedule it above, unless it is already
            // built.
            if (!mChannelPagerLoaded && !isLoadingStartup) {
                getBgHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setupChannels();
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions are logged here and do not reach the message subscription.
            LG.Error(TAG, "Exception", e);
        }

    }

    /**
     * Bus Event On ChannelSelected Event -- Programatically sets the ViewPager to the position returned in
     * ChannelSelectedEvent
     *
     * @param msg
     */
    public void onChannelSelectedEvent(AfApi.ChannelSelectedMsg msg) {
        try {
            // Moves the pager by the distance between the current and selected channels in the
            // controller's list, then falls through to update mCurrentChannel without sending a
            // setChannel.
            if (msg.fromBackground) {
                int currPage = mPager.getCurrentItem();
                // For example, with the list [0,1,2,3], current channel 1 and selected channel 3,
                // the offset is 2 and the pager moves two pages forward.
                int nextPage = currPage + getPagerChannelOffset(msg.channel);

                /** Highlight live channel **/
                mPager.setCurrentItem(nextPage);
            } else if (msg.fromClick && !msg.fromChannelControl) {
                // A tap moves the pager one page toward the adapter's new position, or not at all
                // when the positions are equal. It returns early, so mCurrentChannel is not
                // updated on this path.
                int currPage = mPager.getCurrentItem();

                int currChannel = mAdapter.getCurrentPosition();
                int prevChannel = mAdapter.getPreviousPosition();

                if (prevChannel > currChannel) {
                    --currPage;
                } else if (prevChannel < currChannel) {
                    ++currPage;
                }

                /** Highlight tapping channel **/
                mPager.setCurrentItem(currPage);
                return;
            }

            // Negative channel numbers are ignored.
            if (msg != null && (msg.channel > -1)) {
                mCurrentChannel = msg.channel;

                if(!msg.fromBackground) {
                    // No setChannel is sent while a full-page video dialog exists;
                    // onFullPageAdDismissedEvent sends it afterwards. The ChannelChangedMsg goes
                    // to outMsgs, so this fragment's own subscription receives it in
                    // onChannelChangedEvent.
                    if(null == mFullPageVideoDialog) {
                        LG.Debug(TAG, "Sending api setChannel for ch %d", mCurrentChannel);
                        afApi().inMsgs().send(new AfApi.SetChannelMsg(mCurrentChannel));
                        afApi().outMsgs().send(
                                new AfApi.ChannelChangedMsg(mCurrentChannel));
                    }
                }



            }
        } catch (Exception e) {
            // Errors here are printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Bus Event On Channel Changed -- Schedules a debounced channel report while audio is playing
     *
     * @param event
     */
    public void onChannelChangedEvent(AfApi.ChannelChangedMsg event) {
        // Reports channel changes only while audio plays, going through the 7 second debounce.
        if (event != null) {
            if (getMainActivity() != null && getMainActivity().getAudioController() != null) {
                if (getMainActivity().getAudioController().isAudioPlaying()) {
                    debounceChannelReport(event);
                }
            }
        }
    }

    /**
     * Based on the WIFI connection status, either Idle State or Wifi Off Indicator.
     *
     * @param event
     */
    public void onWifiStatusEvent(AfApi.WifiStatusMsg event) {
            try {
                // When connected, the status text is cleared unless the device is an express
                // device, whose title text is kept.
                if (event.enabled && event.connected) {

                    if(!getAudioController().isExpressDevice()) {
                        clearStatusText();
                    }
                } else {

                    // When disconnected, packaged ads replace any pending fetch and the default
                    // look is applied before the pager is built.
                    loadAppPackagedAds();
                    mUiHandler.removeCallbacks(mFetchAds);

                    customizeFendaDor();
                    // Wifi on but not connected gives the no-wifi message; wifi off gives the
                    // wifi-off message.
                    int errorMsg = event.enabled ? R.string.status_nowifi : R.string.status_wifioff;

                    setupChannels();
                    setErrorText(getString(errorMsg));
                    // The loading view is hidden 700 ms later, after the pager and error text are
                    // set.
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                hideLoadingView();
                            } catch (Exception e) {
                                LG.Error(TAG, "WIFI STATUS ERROR:", e);
                            }
                        }
                    }, 700);
                }
            } catch (Exception ex) {
                LG.Error(TAG, "WIFI STATUS ERROR:", ex);
            }
    }

    /**
     * setupChannels posts the first run to mUiHandler; while the serial is unknown, the run
     * reposts itself on the background handler. It sends the start report and asks for ads from
     * the server, or falls back to packaged ads.
     */
    protected Runnable mFetchAds = new Runnable() {
        public void run() {
            MainActivity mainActivity = getMainActivity();
            if (mAdController != null && mainActivity != null && mainActivity.getAudioController() != null) {
                String customerSerialNumber = mainActivity.getAudioController().getSerialNumber();
                String serial = customerSerialNumber;

                // Proceed once the customer serial is known, or on the first attempt before customer ads loaded
                if ((null != serial) || (!mAdsFromSerialLoaded && mSerialRetries == 5)) {
                    AudioController ac = getMainActivity().getAudioController();

                    // A start report is sent only when the connected box's IP is known and audio
                    // is playing.
                    String apbIp = ac.getConnectedApbIp();
                    String userIp = ac.getUserDeviceIp();
                    String userMac = ac.getUserDeviceMacAddress();


                    if(apbIp != null && !apbIp.isEmpty() &&
                            getMainActivity().getAudioController().isAudioPlaying()) {
                        mReportController.sendStartReport(customerSerialNumber, apbIp, userIp, userMac);
                    }

                    // When Apb.hasAds() is false the serial becomes "0", so packaged ads load
                    // instead of server ads.
                    customerSerialNumber = Apb.hasAds() ? customerSerialNumber : "0";

                    if (null != mAdView) {
                        // For example, a null serial or "0" counts as a failure and loads packaged
                        // ads; any other serial requests ads from the server.
                        boolean serialFail = (customerSerialNumber == null || customerSerialNumber.trim().equals("0"));
                        boolean requestAdsFromServer = !serialFail;
                        if (requestAdsFromServer) {
                            mAdController.requestAdsFromApi(customerSerialNumber);

                            mDefaultAdsFetched = mDefaultAdsFetched || serialFail;
                        } else {
                            loadAppPackagedAds();
                        }
                    }

                    // After the first null-serial run, mSerialRetries is below 5, so only a run
                    // with a known serial enters the block above again.
                    mAdsFromSerialLoaded = (customerSerialNumber != null && !customerSerialNumber.isEmpty() && !customerSerialNumber.trim().equals("0"));

                    if (mAdsFromSerialLoaded) {
                        LG.Info(TAG, "CUSTOMER ADS SHOULD NOW LOAD!");
                    }
                }

                // Retry schedule: the count drops 5 to 4, 3, 2, 1 with a repost 4 seconds later
                // each time. From 0 onward it keeps reposting every 18 seconds until a serial
                // appears, and a run with a serial does not repost.
                if (null == serial) {
                    --mSerialRetries;

                    if (mSerialRetries > 0) {
                        getBgHandler().postDelayed(this, 4000);
                    } else {
                        LG.Error(TAG, "CUSTOMER ADS FAILED TO LOAD -> DISCOVERY POSSIBLE FAILED!!!");
                        getBgHandler().postDelayed(this, 18000);
                    }
                }
            }
        }
    };

    public synchronized void showLoadingView() {
        // Only the first call of a show acts; it also hides the activity's action bar.
        if (!this.mIsLoadingScreenVisible) {
            mIsLoadingScreenVisible = true;
            getActivity().getActionBar().hide();

            if (mLoadingView != null && mLoadingProgress != null) {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingProgress.animate();
            }
        }
    }

    public synchronized void hideLoadingView(boolean force) {
        LG.Verbose(TAG, "hideLoadingView, %b", force);
        // force hides the view even when this instance never showed it, and brings the action bar
        // back.
        if (this.mIsLoadingScreenVisible || force) {

            if (mLoadingView != null && mLoadingProgress != null) {
                mLoadingView.setVisibility(View.GONE);
            }

            getActivity().getActionBar().show();
            this.mIsLoadingScreenVisible = false;
        }
    }

    public synchronized void hideLoadingView() {
        hideLoadingView(false);
    }

    /**
     * Returns how many pages the pager must move, taken from list positions rather than channel
     * numbers. For example, with [0,2,4,6], current 2 and selected 6, it returns 3 - 1 = 2. It
     * returns 0 when the controller or list is missing or either channel is absent.
     */
    public int getPagerChannelOffset(int selectedChannel) {
        int pagerOffset = 0;
        int currentPage = mCurrentChannel;

        if (getAudioController() != null) {

            @SuppressWarnings("unchecked")
            ArrayList<Integer> chnlCollection = (ArrayList) getAudioController().getChannelList();

            if (chnlCollection != null && chnlCollection.contains(selectedChannel)) {
                int currChnlIdx = chnlCollection.indexOf(currentPage);
                int selectedChnlIdx = chnlCollection.indexOf(selectedChannel);

                if (currChnlIdx > -1 && selectedChnlIdx > -1) {
                    pagerOffset = selectedChnlIdx - currChnlIdx;
                }
            }
        }


        return pagerOffset;
    }

    public void showFullScreenAd() {

        // The dialog can't be cancelled by the user, so it closes only through
        // onFullPageAdDismissedEvent. With no ad, audio is restarted if it isn't playing.
        if (mCustomController != null && mCustomController.hasFullPageAd()) {
            this.mFullPageAdDialog = FullPageAdDialogFragment.newInstance(mCustomController.getFullPageAdHtml(), mCustomController.getFullPageAdDurationMs());
            this.mFullPageAdDialog.setCancelable(false);
            this.mFullPageAdDialog.show(getFragmentManager(), FullPageAdDialogFragment.TAG);
        } else if (!getAudioController().isAudioPlaying()) {
            getAudioController().restartAudio();
        }
    }


    public void showFullPageVideo() {

        if (mCustomController != null && mCustomController.hasFullPageVideo()) {
            // The duration is converted from milliseconds to seconds; for example, 15000 becomes
            // 15.
            this.mFullPageVideoDialog = HLSVideoFragment.newInstance(
                    mCustomController.getFullPageVideoUrl(),
                    mCustomController.getFullPageAdDurationMs() / 1000,
                    mCustomController.getFullPageSkipDuration());
            this.mFullPageVideoDialog.setCancelable(false);
            this.mFullPageVideoDialog.show(getFragmentManager(), HLSVideoFragment.TAG);
        } else if (!getAudioController().isAudioPlaying()) {
            getAudioController().restartAudio();
        }
    }

    public void customizeFendaDor() {

        MainActivity mainActivity = this.getMainActivity();

        // Only the colors, logos and background depend on customizations. The calls after this
        // block run every time: logo visibility, permission requests, mute while audio is idle,
        // offline ad refresh and the notification name.
        if (mCustomController.hasCustomizations()) {
            // Each missing color falls back to an app color resource or white.
            int primaryColor = mCustomController.hasPrimaryColor() ?
                    mCustomController.getPrimaryColor() : ContextCompat.getColor(getActivity(), R.color.waio_blue);

            int secondaryColor = mCustomController.hasSecondaryColor() ?
                    mCustomController.getSecondaryColor() : ContextCompat.getColor(getActivity(), android.R.color.white);

            int backgroundColor = mCustomController.hasBackgroundColor() ?
                    mCustomController.getBackgroundColor() : ContextCompat.getColor(getActivity(), android.R.color.white);

            int seekbarColor = ContextCompat.getColor(getActivity(), R.color.waio_grey);

            if (mainActivity != null) {
                mainActivity.refreshSlidingMenu();
                mainActivity.setActionBarBackgroundColor(primaryColor);
                mainActivity.setMenuTintColor(secondaryColor);
                // A large logo takes the place of the channel arrows.
                if (this.mCustomController.hasLargeLogo()) {
                    ActivityBase.loadRemoteImageNoResize(
                            this.mLargeLogo,
                            this.mCustomController.getLargeLogoImageUrl());
                    mLargeLogo.setVisibility(View.VISIBLE);
                    this.mChnlArrows.setVisibility(View.GONE);
                }

                if(mCustomController.hasCustomLogo()) {
                    mainActivity.setLogoImage(mCustomController.getLogoImageUrl());
                }
            }

            if(mPlayerBgView != null) {
                // A background image wins over a background color; the color is applied only when
                // one is configured.
                if(mCustomController.hasBackgroundImage()) {
                    ActivityBase.loadRemoteImageNoResize(
                            this.mBackgroundImage,
                            this.mCustomController.getBackgroundImageUrl());
                    this.mBackgroundImage.setVisibility(View.VISIBLE);
                } else {
                    if(mCustomController.hasBackgroundColor()) {
                        mPlayerBgView.setBackgroundColor(backgroundColor);
                        mBackgroundImage.setVisibility(View.GONE);
                    }
                }
            }



            this.updateUIVolume();

            // Tint lists need API 21. The thumb is white whatever the secondary color is, and the
            // progress bar takes the primary color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList primaryStateList = ColorStateList.valueOf(primaryColor);
                ColorStateList secondaryStateList = ColorStateList.valueOf(ContextCompat.getColor(getActivity(), android.R.color.white));
                ColorStateList seekBarStateList = ColorStateList.valueOf(seekbarColor);

                mVolumeControl.setThumbTintList(secondaryStateList);
                mVolumeControl.setProgressTintList(primaryStateList);
                mVolumeControl.setIndeterminateTintList(seekBarStateList);
            }


        }
        if (mainActivity != null) {
            mainActivity.showLogoImage(mCustomController.hasCustomLogo());
            mainActivity.handleStartupPermissionRequests();
        }

        // Muting while audio is idle saves the current level in mLastVolume for the later unmute.
        if(!afApi().isAudioPlaying()) {
            muteAudio();
        }

        if (AdController.isInternetDown()) {
            mAdController.refreshCurrentAds();
        }

        String customAppName = mCustomController.getAppTitle();
        // Only titles longer than one character rename the service's notification.
        if(customAppName != null && customAppName.length() > 1) {
            AFAudioService.instance.updateNotificationAppName(customAppName);
        }
    }

    /**
     * Interrupt volume events and use a custom range.
     * @param keyCode
     * @param event
     *
     * @return
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        AtomicInteger systemVol = new AtomicInteger(-1);

        boolean handled = false;
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Steps by 1 and clamps to 0 to mMaxVolume; for example, with a max of 15 and a last
            // volume of 15, volume up stays at 15. Unlike setVolume, volume down can leave
            // mLastVolume at 0.
            mLastVolume = (float)((mLastVolume + 1 > mMaxVolume) ? mMaxVolume : mLastVolume + 1);
            setVolume((int)mLastVolume);
            handled = true;
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mLastVolume = (float)((mLastVolume - 1 > 0) ? mLastVolume - 1 : 0);
            setVolume((int)mLastVolume);
            handled = true;
        }



        systemVol.set((int)mLastVolume);

        // Only the two volume keys are consumed; for any other key the method returns false.
        if(handled && systemVol.intValue() >= 0) {
            updateUIVolume(systemVol.intValue());
            consumed = true;
        }

        return consumed;
    }

    public Handler getBgHandler() {
        // Uses the activity's background handler while it is alive, and otherwise mUiHandler, so
        // background work can end up on the UI thread.
        Handler uiHandler = (null == mUiHandler) ? new Handler() : mUiHandler;

        return (this.getMainActivity() == null || !this.getMainActivity().isBgHandlerAlive()) ?
                uiHandler : this.getMainActivity().getBgHandler();
    }

    public void clearStatusText() {
        setErrorText(null);
    }
    public void setErrorText(String error) {

        if (this.mStatusText != null) {
            // A null or empty error hides the status text; the text is always shown in the error
            // color.
            int visibility = (null != error && !error.isEmpty()) ? View.VISIBLE : View.GONE;


            toggleStatusColor(true);
            this.mStatusText.setText(error);
            this.mStatusText.setVisibility(visibility);
        }
    }

    /**
     * Set an error text via resource id
     * @param id
     */
    public void setErrorText(int id) {
        // Ignores non-positive ids and resources that resolve to empty strings.
        if (id > 0) {
            String error = getString(id);

            if(null != error && !error.isEmpty()) {
                setErrorText(error);
            }
        }
    }

    public void setTitleText(int id, float textSize) {
        // Always makes the text visible, centered, with the given size in sp and the non-error
        // color; the text itself is replaced only when the string is non-empty.
        if (id > 0 && this.mStatusText != null) {
            this.mStatusText.setVisibility(View.VISIBLE);
            this.mStatusText.setTextSize(textSize);
            this.mStatusText.setGravity(Gravity.CENTER_HORIZONTAL);

            String title = getString(id);
            if(null != title && !title.isEmpty()) {
                toggleStatusColor(false);
                this.mStatusText.setText(title);
            }
        }
    }

    public void setTitleText(int id) {
        // Uses a 15 sp text size by default.
        this.setTitleText(id, 15.0f);
    }

    public AudioController getAudioController() {
        // Takes the controller from the activity on first use and caches it.
        if(null == mAudioController) {
            mAudioController = getMainActivity().getAudioController();
        }

        return mAudioController;
    }

    protected void toggleStatusColor(boolean error) {

        try {
            if (mStatusText != null) {
                // Red for errors and dark grey otherwise; any exception, such as one raised with
                // no activity attached, is logged.
                int errColor = error ? R.color.waio_red : R.color.waio_dkgrey;

                mStatusText.setTextColor(ContextCompat.getColor(getActivity(), errColor));

            }
        } catch (NullPointerException npe) {
            LG.Error(TAG, "Activity is null", npe);
        } catch(Exception ex) {
            LG.Error(TAG, "Activity is null", ex);
        }
    }

    protected boolean hasOnlyOneChannel() {
        // True when either list holds exactly one entry, which includes the placeholder lists left
        // by initSingleChannelPager.
        return ((mChannels != null && 1 == mChannels.size()) || (mChannelIntegerList != null && 1 == mChannelIntegerList.size()));
    }

    protected synchronized void initChannelViewPager(ChannelViewAdapter.ChannelPagerType adpType) {
        if (!hasOnlyOneChannel()) {
            if (!mChannelPagerLoaded) {
                // A negative 220 dp margin makes pages overlap so that neighboring channels show
                // at the sides.
                final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());
                int mode = (ChannelViewAdapter.ChannelPagerType.CHANNELS_MONO == adpType) ? Apb.WAIOMODE_MONO : Apb.WAIOMODE_STEREO;


                // The old adapter is detached and cleared before a new one replaces it.
                mPager.setAdapter(null);
                if (mAdapter != null) {
                    mAdapter.clearAll();
                    mAdapter = null;
                }

                // The Channel list is preferred; the number list is used only when mChannels is
                // empty.
                if (mChannels != null && !mChannels.isEmpty()) {
                    mAdapter = new ChannelViewAdapter(this.getActivity().getApplicationContext(),
                            mChannels, true)
                            .setMode(mode);
                } else if (mChannelIntegerList != null && !mChannelIntegerList.isEmpty()) {
                    mAdapter = new ChannelViewAdapter(this.getActivity().getApplicationContext(),
                            mChannelIntegerList)
                            .setMode(mode);
                }


                if (mPager.getChildCount() > 0) {
                    mPager.removeAllViews();
                }
                mPager.setAdapter(mAdapter);
                mPager.setOffscreenPageLimit(3);
                mPager.setPageMargin(-pageMargin);


                // The adapter also tracks page changes, which gives it the current and previous
                // positions that onChannelSelectedEvent reads.
                mPager.setOnPageChangeListener(mAdapter);
                mAdapter.notifyDataSetChanged();
                int offset = mAdapter.getChannelOffset();

                // For example, an offset of 1 with mCurrentChannel 5 makes it 4, so the pager
                // opens at FIRST_PAGE + 4.
                if (offset > 0 && mCurrentChannel >= offset) {
                    mCurrentChannel -= offset;
                }
                int currPageItem = ChannelViewAdapter.FIRST_PAGE + mCurrentChannel;


                mPager.setCurrentItem(currPageItem);

                mPagerAdpType = adpType;
                mChannelPagerLoaded = true;
            }
        } else {
            this.initSingleChannelPager();
        }
    }

    protected void initSingleChannelPager() {
        try {
            // Arrows are hidden because there is nothing to swipe to; an express device also gets
            // a 26 sp title.
            mChnlArrows.setVisibility(View.INVISIBLE);

            AudioController ac = getMainActivity().getAudioController();

            if(ac.isExpressDevice()) {
                setTitleText(R.string.express_mode, 26.0f);
            }

            if (!mSingleChannelPagerLoaded) {
                final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());

                if (mPager.getChildCount() > 0) {
                    mPager.removeAllViews();
                }
                if (mAdapter != null) {
                    mAdapter.clearAll();
                    mAdapter = null;
                }


                try {

                    // The page title is the first channel's name; a failure here is printed, and
                    // the state below is still reset.
                    String singleChannelTitle = mChannels.get(0).name;
                    LG.Info(TAG, "Single channel name: %s", singleChannelTitle);
                    SingleChannelAdapter sca = new SingleChannelAdapter(this.getActivity(), singleChannelTitle, 0);
                    mPager.setOffscreenPageLimit(3);
                    mPager.setAdapter(sca);
                    mPager.setPageMargin(-pageMargin);
                    mPager.addOnPageChangeListener(mAdapter);
                    mPager.setCurrentItem(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Both lists become one-element placeholders, so hasOnlyOneChannel stays true and
                // later calls keep coming back here until onCreateView restores mChannels.
                mPagerAdpType = ChannelViewAdapter.ChannelPagerType.NONE;
                mChannels = new ArrayList<Channel>() {{
                    add(new Channel(0, 1, String.valueOf(1)));
                }};
                mChannelIntegerList = new ArrayList<Integer>() {{
                    add(0);
                }};

                mChannelPagerLoaded = true;
                mSingleChannelPagerLoaded = true;
            }
        } catch (Exception e) {
            LG.Error(TAG, "NPE", e);
        }
    }

    public void updateUIVolume(int updatedVolume) {
        // For example, a volume of 3 gives the sound-on icon and 0 gives the mute icon.
        int resId = updatedVolume > 0 ? R.drawable.waio_btn_mute_on : R.drawable.waio_btn_mute_off;
        boolean colorApplied = false;
        int fromColor = ContextCompat.getColor(getActivity(), R.color.waio_blue);

        if (mCustomController.hasPrimaryColor()) {
            // Recolors the icon's default blue to the customer's primary color; without a primary
            // color, or when recoloring returns null, the plain resource is used.
            Drawable colored = MainActivity.getColorizedDrawableNoTransparency(resId, fromColor, mCustomController.getPrimaryColor());

            if (colored != null) {
                mMuteButton.setImageDrawable(colored);
                colorApplied = true;
            }
        }

        if (!colorApplied) {
            mMuteButton.setImageResource(resId);
        }
    }

    public void updateUIVolume() {
        // Reads the volume through the audio controller rather than this fragment's AudioManager
        // lookup.
        updateUIVolume(getMainActivity().getAudioController().getSystemVolume());
    }

    /**
     * Helper method to display the visual cue for demo mode
     * @param show determines if the demo screen should be shown or not
     */
    public void toggleDemo(boolean show) {
        // Looks the view up again if the field is still empty; INVISIBLE keeps the view's layout
        // space when hidden.
        if (mDemoView == null && null != mView) {
            mDemoView = (ImageView) mView.findViewById(R.id.demo_mode_view);
        }

        if (mDemoView != null) {
            int visibility = show ? View.VISIBLE : View.INVISIBLE;
            mDemoView.setVisibility(visibility);
        }
    }

    public synchronized void loadAppPackagedAds() {
        // Loads packaged ads once for each instance.
        if (!mPackagedAdsLoaded) {
            AdController.get().loadPackagedAds();
            mPackagedAdsLoaded = true;
        }
    }

    /**
     * Load channels from audio output
     *
     * Starts fetching ads and sets up the channel pager.
     */
    public synchronized void setupChannels() {

        // The ad fetch starts only when the router has internet; otherwise packaged ads load.
        if (!AdController.isInternetDown()) {
            mUiHandler.post(mFetchAds);
        } else {
            loadAppPackagedAds();
            LG.Warn(TAG, "NO SPONSORS CONTENT WILL LOAD, INTERNET ON CONNECTED WIFI ROUTER IS DOWN");
        }

        // Nothing below runs once a pager, multi or single, has been built. channelsReceived
        // and a new view clear mChannelPagerLoaded to force a rebuild.
        if (!mChannelPagerLoaded) {
            if (!hasOnlyOneChannel()) {

                // Default lists: 0 to 15 (16 channels) for stereo and 0 to 31 (32 channels) for
                // mono.
                final ContiguousSet<Integer> stereoChannels = ContiguousSet.create(Range.closed(0, 15), DiscreteDomain.integers());
                final ContiguousSet<Integer> monoChannels = ContiguousSet.create(Range.closed(0, 31), DiscreteDomain.integers());


                try {
                    if (getMainActivity() != null && getMainActivity().getAudioController() != null) {
                        if (!getMainActivity().getAudioController().isDemo()) {
                            mAudioMode = getMainActivity().getAudioController().getAudioMode();
                            // Channels count as configured when a pager type was chosen and either
                            // list is non-empty; otherwise the default list for the audio mode
                            // replaces the number list.
                            boolean isApbPagerConfigured = (ChannelViewAdapter.ChannelPagerType.NONE != mPagerAdpType &&
                                    (!mChannelIntegerList.isEmpty() || !mChannels.isEmpty())
                            );

                            boolean hasChannels = (mChannelIntegerList.size() != 0 || mChannels.size() != 0);

                            if (!isApbPagerConfigured || !hasChannels) {
                                LG.Verbose(TAG, "VIEW PAGER INITIALIZING WITH DEFAULT SETTINGS AND CHANNELS FOR MODE: %d", mAudioMode);

                                mPagerAdpType = ChannelViewAdapter.ChannelPagerType.NONE;
                                ImmutableList<Integer> tempList = null;

                                // Anything but mono is stereo
                                if (mAudioMode != ControllerBase.MODE_MONO) {
                                    mPagerAdpType = ChannelViewAdapter.ChannelPagerType.CHANNELS_STEREO;
                                    tempList = ImmutableList.copyOf(stereoChannels);
                                } else {
                                    mPagerAdpType = ChannelViewAdapter.ChannelPagerType.CHANNELS_MONO;
                                    tempList = ImmutableList.copyOf(monoChannels);
                                }

                                if (tempList != null && !tempList.isEmpty()) {
                                    if (!mChannelIntegerList.isEmpty()) {
                                        mChannelIntegerList.clear();
                                    }

                                    mChannelIntegerList.addAll(tempList);
                                    Collections.sort(mChannelIntegerList);
                                }
                            } else {
                                LG.Debug(TAG, "VIEW PAGER INITIALIZING WITH CONFIGURED CHANNELS: %s", (!mChannels.isEmpty() ? mChannels : mChannelIntegerList));
                            }

                            // The pager is built on mUiHandler because this method may run on the
                            // background handler.
                            mUiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    initChannelViewPager(mPagerAdpType);
                                }
                            });
                        } else {
                            // Demo mode always uses a fresh stereo list of 0 to 15.
                            mPagerAdpType = ChannelViewAdapter.ChannelPagerType.CHANNELS_STEREO;
                            mChannelIntegerList = new ArrayList<>(ContiguousSet.create(Range.closed(0, 15), DiscreteDomain.integers()));
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    initChannelViewPager(mPagerAdpType);
                                }
                            });
                        }
                    }
                } catch (NullPointerException npe) {
                    LG.Error(TAG, "AudioController may be null", npe);
                } catch (Exception e) {
                    LG.Error(TAG, "Unknown exception", e);
                }
            } else {
                // A single channel takes the one-page pager; the build is posted to mUiHandler.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {


                        initSingleChannelPager();

                        // Once the single page is built, announces the first known channel as
                        // selected.
                        int chnNum = Channel.AllChannels.get(0).channel;

                        afApi().outMsgs().send(new AfApi.ChannelSelectedMsg(chnNum, false, true));
                    }
                });
            }
        }
    }

    protected void debounceChannelReport(AfApi.ChannelChangedMsg cce) {
        // Each call cancels the pending report and schedules it again 7 seconds later, so a burst
        // of changes within 7 seconds sends one report for the channel current when it fires.
        if (mReportController != null) {
            mUiHandler.removeCallbacks(mChannelChangedReport);
            mUiHandler.postDelayed(mChannelChangedReport, 7000);
        }
    }

}
