package com.pelrivo.mobile.android.bll.colleagues;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.squareup.otto.Bus;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.app.AFAudioService;
import com.pelrivo.mobile.android.bll.app.ApplicationBase;
import com.pelrivo.mobile.android.bll.app.DemoPlayerService;
import com.pelrivo.mobile.android.bll.colleagues.base.ControllerBase;
import com.pelrivo.mobile.android.bll.event.AudioFocusEvent;
import com.pelrivo.mobile.android.bll.event.AudioPreferenceChangeEvent;
import com.pelrivo.mobile.android.bll.event.AudioReadyEvent;
import com.pelrivo.mobile.android.bll.event.AudioStateEvent;
import com.pelrivo.mobile.android.bll.event.ChannelChangedEvent;
import com.pelrivo.mobile.android.bll.event.ChannelSelectedEvent;
import com.pelrivo.mobile.android.bll.event.DemoModeEvent;
import com.pelrivo.mobile.android.bll.event.EventBus;
import com.pelrivo.mobile.android.bll.event.HeadsetEvent;
import com.pelrivo.mobile.android.bll.event.VolumeChangeEvent;
import com.pelrivo.mobile.android.bll.event.WifiStatusEvent;
import com.pelrivo.mobile.android.bll.helpers.LG;
import com.pelrivo.mobile.android.bll.helpers.PREFS;
import com.pelrivo.mobile.android.dal.Apb;
import com.pelrivo.mobile.android.dal.Channel;
import com.pelrivo.mobile.android.uil.activity.base.ActivityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** This class acts as a master controller allowing the application to change audio channels, set
 * gain, and essentially control all aspects of audio. It maintains access to the wifi controller, native
 * audio controller, and channel controller to serve as a pass thru to access each of these members as
 * required.
 *
 */
public class AudioController extends ControllerBase implements AudioManager.OnAudioFocusChangeListener, WifiController.OnWifiStatusChangeListener, NativeController.OnDiscoveryFinishedListener
{
	public final static String TAG = "AudioController";

	/** Action fired when system volume has changed. */
	public static final String SYS_VOLUME_ACTION = "android.media.VOLUME_CHANGED_ACTION";

	/** Stores globally accessible instance of app's event bus. */
	private static Bus mEventBus;
	/** Volume slider if set. */
	private SeekBar mVolumeSlider;
	/** Global audio manager. */
	private AudioManager mAudioManager;
	/** Maximum allowed volume setting. */
	private int mMaxVolume;
	/** Holds the volume level before unplugging headphones, starting audio, etc... */
	private int mOrigVol;
	/** Holds value of the duck audio volume. */
	private int mDuckVol;
	/** Holds the current audio channel. */
	private int mCurrentChannel = 0;
	/** Local app context */
	private Context mContext;
	/** Stores the last set audio level. */
	private static int mLastVolume = 5;
	/** Indicates whether audio is currently active. */
	private volatile boolean mIsAudioRunning;
	/** Serves as hook to allow threads to communicate with the UI thread. */
	private Handler mUiHandler;
	/** Indicates whether connection is established to a streaming source. */
	private volatile boolean mIsConnectedToApb;
	/** Stores a copy of the binder to the current demo audio service. (if app runs in demo mode). */
	private DemoPlayerService mDemoService;
	/** Stores value of audio focus request. */
	private AudioFocusRequest mFocusRequest;
	/** Keeps track of how many times audio was started. */
	private static AtomicInteger mAudioStartCount = new AtomicInteger(0);
	/** Keeps track of how many times audio was paused. */
	private static AtomicInteger mAudioPauseCount = new AtomicInteger(0);
	/** Keeps track of how many times audio was resumed (post paused state). */
	private static AtomicInteger mAudioResumeCount = new AtomicInteger(0);
	/** Highest number of apbs discovered so far. */
	private static AtomicInteger mDiscoveredApbCount = new AtomicInteger(0);
	/** Main audio object that handles native to java bridging. */
	private NativeController mNativeController;
	/** Wifi connection controller for this woodplayer. */
	private WifiController mWifiController;
	/** Indicates whether this woodplayer currently has wifi connection. */
	private boolean mWifiConnected;
	/** Indicates discovery is currently in progress. */
	private volatile boolean mIsDiscovering;
	/** Serves to set the audio buffer level. */
	private String prefBufferKey;
	/** Store the preference name for whether NOT we're running the app for the first time. */
	private static final String PREF_FIRST_LAUNCH = "prefIsFirstLaunch";
	/** Indicates if the native side thinks we received channel information.*/
	private volatile boolean mChannelReceivedEventTriggered;
	/** Tracks whether the discovery state event was already posted. */
	private volatile boolean mDiscoEventTriggered;
	/** Stores instance of this woodplayer to store its channel map. */
	private ChannelController mChannelController;
	/**
	 * Static, so it is shared by all instances. It is updated by focus requests, focus releases
	 * and focus callbacks.
	 */
	private static AtomicBoolean mHasAudioFocus = new AtomicBoolean(false);

	/** Indicates if the current app is running in demo mode. */
	private boolean mIsDemo;

	/** Listeners that want to be notified of change events. */
	private ArrayList<OnChannelChangedListener> mListeners = new ArrayList<>();
	/** Indicates if the current device is enabled for noisy control. */
	private boolean mIsNoisyControlled;
	/** Indicates if the current device is enabled for headphone control. */
	private boolean mIsHeadsetControlled;
	/** Indicates if the current device is a certain type of express device as provided by the APBs. */
	private boolean mIsExpressDevice;

	private int mSerialRetries = 5;

	/** Currently duck audio indicator. */
	private boolean mIsDuckingAudio = false;


	//-------------------------------------------------------------------------
	// Construction
	//-------------------------------------------------------------------------

	/**
	 * Constructor initializes bus and starts audio subsystem.
	 */
	public AudioController()
	{
		// The bus is fetched before initialisation because later callbacks and handlers post to
		// it.
		mEventBus = EventBus.get();
		initAudioSubsystem(); //start the underlying audio subsystem
	}



	//--------------------------------------------------------------------
	//-----------------------
	// Supporting functions
	//-----------------------
	/** Returns a concatenated list of all known apb configurations. */
	@Nullable
	public static String getLastGoodApbList()
	{
		// Null until a list has been saved.
		return PREFS.getString(PREF_LAST_GOOD_APBS, null);
	}

	/** Marks the provided list of comma separated json APB string as the last known good settings list.
	 *
	 * @param apbConfigs	Complete APB configuration list.
	 */
	public static void setLastGoodApbList(String apbConfigs)
	{
		PREFS.putString(PREF_LAST_GOOD_APBS, apbConfigs);
	}

	public static long getLastConnectTime()
	{
		// 0 until a connect time has been stored.
		return PREFS.getLong(PREF_LAST_CONNECT_TIME, 0);
	}

	public static void setLastConnectTime(long configTimeInMS)
	{
		PREFS.putLong(PREF_LAST_CONNECT_TIME, configTimeInMS);
	}

	public static void setLastConnectTime()
	{
		setLastConnectTime(System.currentTimeMillis());
	}


	@Override
	public void onWifiStatusChange(WifiStatusEvent event)
	{
		if(event.enabled)
		{
			if(event.connected)
			{
				if(!mWifiConnected)
				{
					mWifiConnected = true;
					restartAudio();
				}
			}
			else mWifiConnected = false;
		}
		else
		{
			// Turning wifi off pauses audio and releases focus.
			mWifiConnected = false;
			pauseAudio();
		}
	}
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		LG.Info(TAG, "Request audio focus: thread id = %s, context = %s, listener = %s",
				Thread.currentThread().getId(), mContext.hashCode(), hashCode());
		switch(focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				// restore volume
				LG.Info(TAG, "========================");
				LG.Verbose(TAG, "AUDIO FOCUS GAINED!!!!");
				// Gaining focus restores the pre-duck volume after a duck. A full or transient loss
				// only clears the flag and leaves playback running.
				mHasAudioFocus.set(true);
				stopDucking();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// start ducking
				startDucking();
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				LG.Info(TAG, "========================");
				LG.Verbose(TAG, "AUDIO FOCUS LOST -> Transient: %s", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange);
				mHasAudioFocus.set(false);
				break;
		}

		// Every focus change is posted, including values not handled above.
		mEventBus.post(new AudioFocusEvent(focusChange));
	}
	@Override
	public String toString()
	{
		if(mChannelController != null && mChannelController.hasChannels()) return Arrays.toString(mChannelController.getApbs());

		return super.toString();
	}

	//------------------------------------------------------
	// Interface - NativeController#OnDiscoveryFinishedListener
	//------------------------------------------------------

	/** Callback hook to allow us to process the returned JSON string containing information about APBs. The JSON parser is now a part
	 * of the Apb class:<p>
	 * {@link Apb#getApbsFromJson(String)}<p>
	 *
	 * <pre>
	 * Example Apb JSON string:<p>
	 * {@code
	 * [{
	 *  "deviceType": "Rtabv0",
	 *  "id": "7560573283DB",
	 *  "name": "15443_34",
	 *  "localIP": "10.0.0.237",
	 *  "hostRTSP": "232.0.0.2",
	 *  "hostRTSPPort": "2261",
	 *  "hostMulticastAudioIP": "10.0.0.255",
	 *  "UTC": "1532879300"
	 * },
	 * {
	 *  "deviceType": "Rtabv0",
	 *  "id": "7560572085da",
	 *  "name": "15443_32",
	 *  "localIP": "10.0.0.139",
	 *  "hostRTSP": "232.0.0.2",
	 *  "hostRTSPPort": "2259",
	 *  "hostMulticastAudioIP": "10.0.0.255",
	 *  "UTC": "1532879300"
	 * }
	 * ]
	 * }
	 * </pre>
	 * @param json	JSON string with information about any discovered APBs (active protocol bridges) on the network
	 */
	@Override
	public void onDiscoveryFinished(String json)
	{
		// The list is accepted only if it is non-empty, contains "UTC" and parses into at least
		// one APB. processApbJson runs inside this condition, so it replaces mChannelController
		// and saves the last good list even when the count check below fails.
		if(null != json && !json.isEmpty() && json.contains("UTC") && processApbJson(json) && null != mChannelController && mChannelController.hasChannels())
		{
			//assume the apbs we found are valid if the newly discovered count is higher than what was in the js/apb array
			if(mDiscoveredApbCount.get() < mChannelController.getApbCount())
			{
				mDiscoveredApbCount.set(mChannelController.getApbCount());
				setIsAudioPlaying(true);

				setAceBuffer();

				//slight delay to allow native layer time to process apb list
				mUiHandler.postDelayed(new Runnable()
				{
					@Override public void run()
					{
						mEventBus.post(mChannelController.getChannelReceivedEvent(getApbAudioMode()));
					}
				}, 250);

				mChannelReceivedEventTriggered = true;
			}
		}

		// Once a channel event has been triggered, later discovery callbacks stop posting the
		// fallback timeout AudioStateEvent.
		if(!mChannelReceivedEventTriggered)
		{
			mUiHandler.post(new Runnable()
			{
				@Override public void run()
				{
					mEventBus.post(new AudioStateEvent(STATE_TIMEOUT));
				}
			});
		}
	}


	protected void setAceBuffer()
	{
		if(null != prefBufferKey && null != mChannelController && null != mUiHandler)
		{
			final Apb apb = mChannelController.getActiveApb();
			if(null != apb)
			{
				// Falls back to 75 when no latency preference is stored. A non-numeric value is
				// logged and no buffer is set.
				final String value = PREFS.getString(prefBufferKey, String.valueOf(75));
				try
				{
					final int aceBufferMs = apb.getAceBufferSetting(Integer.valueOf(value));
					// Applied after 500 ms on the UI handler. It needs a preference key, a channel
					// controller, a handler and an active APB; otherwise nothing happens.
					mUiHandler.postDelayed(new Runnable() { @Override public void run() { LG.Info(TAG, "SETTING ACE BUFFER TO: %d", aceBufferMs); setBufferedMs(aceBufferMs); } }, 500);
				}
				catch(NumberFormatException nfx){ LG.Error(TAG, "FAILED TO PARSE BUFFER LATENCY AND SET ACE SETTINGS", nfx); }
			}
		}
	}



	@Nullable
	public String getDiscoveredApbs()
	{
		return mNativeController.getDiscoveredApbs();
	}
	public int getAudioMode()
	{
		return mNativeController.getAudioMode();
	}
	public String getSerialNumber()
	{
		return mNativeController.getConnectedApbSerial();
	}
	public String getConnectedApbIp()
	{
		return mNativeController.getConnectedApbIp();
	}
	public String getUserDeviceIp()
	{
		return mNativeController.getDeviceIpAddress();
	}
	public String getUserDeviceMacAddress()
	{
		return mNativeController.getDeviceMacAddress();
	}




	//------------------------------------------------------
	// Protected methods
	//------------------------------------------------------


	/**
	 * Initializes underlying subsystem. Sets wifi listener, obtains a wif lock, sets volume levels,
	 * and initializes the native audio controller.
	 */
	protected void initAudioSubsystem()
	{
		Context context = ApplicationBase.getAppContext();
		if(null != context)
		{
			initAudioSubsystem(context);
		}
		else LG.Error(TAG, "FAILED TO START AUDIO SUBSYSTEM");
	}


	/**
	 * Attempts to initialize the underlying audio subsystem of this controller, passed in the local app context.
	 * @param context	Local app context
	 */
	protected void initAudioSubsystem(@NonNull Context context)
	{
		// mContext is set first because getAudioManager, used by isHeadsetConnected and
		// setVolumeLevels, needs it.
		mContext = context;
		// Handler() binds to the calling thread's Looper. The controller must be built on a thread
		// that has one, such as the UI thread.
		mUiHandler = new Handler();
		prefBufferKey = null != mContext ? mContext.getString(R.string.pref_latency_key) : "";
		mIsHeadsetConnected = isHeadsetConnected();
		mWifiController = WifiController.get().setStatusChangedListener(this);
		mWifiConnected = mWifiController.isWifiConnected();
		mWifiController.obtainWifiLock();
		if(!mWifiController.hasWifiLock())
		{
			LG.Verbose(TAG, "-----------------------------");
			LG.Warn(TAG,"FAILED TO GET A WIFI LOCK!");
			LG.Verbose(TAG, "-----------------------------");
		}
		// Volume levels and the audio manager are set up before the native controller, which
		// receives the sample rate and buffer size read from the audio manager.
		setVolumeLevels();
		mNativeController = NativeController.get(getSampleRate(), getBufferSize(), this);

		//listen for user selected buffer latency changes
		if(null != mContext)
		{
			PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(mSharedPrefChangedListener);
		}
	}

	/** Retrieves the audio stream settings and assigns the user maximum (allowed) volume, original volume and last duck level. */
	protected void setVolumeLevels()
	{
		if(null != getAudioManager())
		{
			mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mOrigVol = getLastUserVolume();
			mLastVolume = mOrigVol;
			// Integer half of the stored user volume, e.g. 8 gives a duck level of 4.
			mDuckVol = mOrigVol / 2;
		}
	}

	@TargetApi(17)
	protected int getDefaultSampleRate()
	{
		String strSampleRate;
		if(null != getAudioManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			strSampleRate = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		}
		else strSampleRate = String.valueOf(NATIVE_DEFAULT_SAMPLE_RATE);

		int result;
		// A missing or unparsable property falls back to the default rate.
		try { result = Integer.parseInt(strSampleRate); } catch(Exception e) { e.printStackTrace(); result = NATIVE_DEFAULT_SAMPLE_RATE; }
		return result;
	}

	@TargetApi(17)
	protected int getDefaultBufferSize()
	{
		String strFrameSize;
		if(null != getAudioManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			strFrameSize = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		}
		else strFrameSize = String.valueOf(NATIVE_DEFAULT_BUFFER_SIZE);

		int result;
		// A missing or unparsable property falls back to the default frame count.
		try { result = Integer.parseInt(strFrameSize); } catch(Exception e) { e.printStackTrace(); result = NATIVE_DEFAULT_BUFFER_SIZE; }
		return result;
	}

	protected void registerForNoisyControl()
	{
		// Below Lollipop the becoming-noisy broadcast is used; from Lollipop on the headset-plug
		// broadcast is used instead. unregisterForNoisyControl follows the same split.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			mContext.registerReceiver(mNoisyReceiver, filter);
			mIsNoisyControlled = true;
		}
		else registerForHeadsetControl();
	}

	protected void unregisterForNoisyControl()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if(mIsNoisyControlled) try
			{
				if(null != mContext) mContext.unregisterReceiver(mNoisyReceiver);
			}
			catch(Exception e) { LG.Error(TAG, "Failed to unregister receiver", e); }
			finally { mIsNoisyControlled = false; }
		}
		else unregisterForHeadsetControl();
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void registerForHeadsetControl()
	{
		if(!mIsHeadsetControlled)
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			mContext.registerReceiver(mHeadsetReceiver, filter);
			mIsHeadsetControlled = true;
		}
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void unregisterForHeadsetControl()
	{
		if(mIsHeadsetControlled) try
		{
			if(null != mContext) mContext.unregisterReceiver(mHeadsetReceiver);
		}
		catch(Exception e) { LG.Error(TAG, "Failed to unregister receiver", e); }
		finally { mIsHeadsetControlled = false; }
	}


	protected void stopDucking()
	{
		if(null != getAudioManager() && mIsDuckingAudio)
		{
			// Restores the level saved by startDucking; without a duck the user's volume stays.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOrigVol, 0);
			mIsDuckingAudio = false;
		}
	}

	protected void startDucking()
	{
		if(null != getAudioManager())
		{
			// The current volume is saved before lowering it, so stopDucking restores the level in
			// effect when ducking began. Halving uses integer division, e.g. 9 becomes 4 and 1
			// becomes 0.
			mOrigVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mDuckVol = mOrigVol / 2;
			mIsDuckingAudio = true;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDuckVol, 0);
		}
	}

	private int getWAIOState()
	{
		int state = mNativeController.getAudioStatus();
		// Negative native status values are clamped to 0, so they are handled the same as the
		// discovering state.
		if(state < 0) state = 0;

		return state;
	}

	/** Method checks the current state of the native audio subsystem and forwards the current state. */
	private int updateConnectedState()
	{
		int waioState = -1;
		try
		{
			waioState = getWAIOState();
			// State 0 counts as discovering. AudioStateEvent(0) is posted once only while not
			// connected to an APB; after that mDiscoEventTriggered suppresses it.
			if(0 == waioState)
			{
				mIsDiscovering = true;
				if(!mIsConnectedToApb && !mDiscoEventTriggered)
				{
					mDiscoEventTriggered = true;
					mEventBus.post(new AudioStateEvent(0));
				}
			}
			else
			{
				//Release discovery lock, if any
				if(mWifiConnected && 1 == waioState)
				{
					mIsConnectedToApb = true;
					mIsDiscovering = false;
				}
				mEventBus.post(new AudioStateEvent(waioState));
			}
		}
		catch(AndroidRuntimeException are) { LG.Error(TAG, "ARE exception: ", are); }

		// Returns -1 only when the native query threw.
		return waioState;
	}

	/** Perform any task required to stop the audio subsystem, releasing resources, turning off receivers,
	 * and disabling callbacks.
	 */
	public void onDestroy()
	{
		// Polling is removed before pausing, and the native controller is destroyed last, because
		// pauseAudio and the state poll both call into it.
		abandonAudioFocus();
		mUiHandler.removeCallbacks(mWaioStateCheck);
		if(isAudioPlaying()) pauseAudio();
		unregisterForNoisyControl();
		if(null != mWifiController) mWifiController.onDestroy();
		if(null != mContext) PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(mSharedPrefChangedListener);
		mNativeController.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, AtomicInteger volume)
	{
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// Clamps to 0..mMaxVolume. Other keys return false so the caller can handle them; the
			// resulting level is copied into volume when it is given.
			if(mLastVolume + 1 <= mMaxVolume) ++mLastVolume;
			else mLastVolume = mMaxVolume;
			setVolume(mLastVolume);
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if(mLastVolume - 1 > 0) --mLastVolume;
			else mLastVolume = 0;
			setVolume(mLastVolume);

		}
		else handled = false;

		if(null != volume) volume.set(mLastVolume);

		return handled;
	}

	public synchronized void startNativeAudioSession()
	{
		try
		{
			int sampleRate = getSampleRate();
			int buffSize = getBufferSize();
			mNativeController.startNativeAudio(sampleRate, buffSize);
			mEventBus.post(new AudioReadyEvent());
		}
		catch(Exception e)
		{
			if(null != e) e.printStackTrace();
			LG.Error(AudioController.TAG, "FAILED TO START NATIVE AUDIO!!!!", e);
		}
	}

	public boolean isExpressDevice()
	{
		return mIsExpressDevice;
	}

	public void setIsExpressDevice(boolean isExpressDevice)
	{
		mIsExpressDevice = isExpressDevice;
	}


	//------------------------------------------------------
	// Demo audio service
	//------------------------------------------------------
	/**
	 * Indicates whether this us currently running the demo service or receiving remote audio stream.
	 * @return		True if demo service is currently running, false otherwise.
	 */
	public boolean isDemo()
	{
		return mIsDemo;
	}

	/** Switch to toggle on/off aspects of the player from a demo player to a regular streaming audio player.
	 * Allows users to test their setup prior to connecting to a live stream.
	 * @return	Instance of this audio controller.
	 */
	@NonNull
	public AudioController toggleDemo()
	{
		if(isDemo())
		{
			stopDemo(); //turn off demo audio
				// After the demo stops, the stream restarts after 555 ms. State polling resumes
				// 500 ms after that.
				mUiHandler.postDelayed(new Runnable()
				{
					@Override public void run() {
						try
						{
							restartAudio();
							mUiHandler.postDelayed(mWaioStateCheck, 500);
						} catch (Exception e) {
							e.printStackTrace();
							LG.Error(TAG, "RESTARTING AUDIO FAILED: ", e);
						}
					}
				}, 555); //delay to kickoff refresh
		}
		else //turn on demo audio
		{
			// mIsDemo must be true before startDemo, which binds the service only in demo mode.
			// Polling is stopped first so no connection state is posted while the demo plays.
			mIsDemo = true;
			mUiHandler.removeCallbacks(mWaioStateCheck);
			pauseAudio();
			startDemo();
		}

		mEventBus.post(new DemoModeEvent(mIsDemo));

		return this;
	}


	/** Stores a reference to the binder for the current demo audio service. */
	private ServiceConnection mDemoSvcConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			mDemoService = ((DemoPlayerService.DemoBinder)iBinder).getService();
			// Once bound, the demo plays the currently selected channel.
			mDemoService.play(mCurrentChannel);
			mIsDemo = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mIsDemo = false;
		}
	};

	/** Attempts to start the mock or demo audio service. Note, this service acts
	 * like the real service, but uses a local audio file to simulate a live feed.
	 *
	 * @return	This audio controller instance.
	 */
	@NonNull
	public AudioController startDemo()
	{
		if(mIsDemo)
		{
			if(null != mContext)
			{
				try
				{
					mContext.bindService(new Intent(mContext, DemoPlayerService.class), mDemoSvcConnection, Context.BIND_AUTO_CREATE);
					if(isAudioPlaying()) pauseAudio();
				}
				catch(Exception e) { e.printStackTrace(); }
			}
		}

		return this;
	}

	/** Method attempts to stop the mock or demo audio service. */
	@NonNull
	public AudioController stopDemo()
	{
		// The service is stopped only if it actually connected, and unbound even before that. The
		// playing flag is cleared either way.
		if(mIsDemo)
		{
			mIsDemo = false;
			try
			{
				if(null != mDemoService) mDemoService.stop();
				if(null != mContext) mContext.unbindService(mDemoSvcConnection);
			}
			catch(Exception e) { e.printStackTrace(); }
		}
		setIsAudioPlaying(false);
		return this;
	}

	//------------------------------------------------------
	// State polling
	//------------------------------------------------------

	private Runnable mWaioStateCheck = new Runnable()
	{
		@Override
		public void run()
		{
			updateConnectedState();
			// Reposts itself every 50 ms until removeCallbacks is called, as in onDestroy and when
			// entering demo mode.
			mUiHandler.postDelayed(this, 50);
		}
	};

	//------------------------------------------------------
	// Channel changes
	//------------------------------------------------------

	public void postChannelEvent(int channel)
	{
		ChannelSelectedEvent event = new ChannelSelectedEvent(true, channel);
		ActivityBase.addBackgroundChannelEvent(event);
	}

	public boolean nextChannel()
	{
		boolean changed = false;
		if(mCurrentChannel >= 0)
		{
			ArrayList<Channel> channels = mChannelController != null ? mChannelController.getAllChannels() : null;
			if(channels != null && !channels.isEmpty())
			{
				int channel = mCurrentChannel;
				Channel lastChannel = channels.get(channels.size() - 1);
				// Wraps past the highest channel number back to 0, e.g. 7 goes to 0 when the last
				// channel is 7.
				if(channel + 1 <= lastChannel.channel) ++channel;
				else channel = 0;
				setChannel(channel);
				postChannelEvent(channel);
				changed = true;
			}
		}

		return changed;
	}

	public boolean previousChannel()
	{
		boolean changed = false;
		if(mCurrentChannel >= 0)
		{
			ArrayList<Channel> channels = mChannelController != null ? mChannelController.getAllChannels() : null;
			if(channels != null && !channels.isEmpty())
			{
				int channel = mCurrentChannel;
				Channel lastChannel = channels.get(channels.size() - 1);
				// Wraps below 0 to the highest channel number.
				if(channel - 1 >= 0) --channel;
				else channel = lastChannel.channel;
				setChannel(channel);
				postChannelEvent(channel);
				changed = true;
			}
		}

		return changed;
	}

	//------------------------------------------------------
	// Listeners
	//------------------------------------------------------

	@NonNull
	public AudioController addChannelChangedListener(OnChannelChangedListener listener)
	{
		// A listener that is already registered is not added again.
		if(!mListeners.contains(listener)) mListeners.add(listener);
		return this;
	}

	public void removeChannelChangedListener(OnChannelChangedListener listener)
	{
		if(mListeners.contains(listener)) mListeners.remove(listener);
	}


	//------------------------------------------------------
	// Utility methods
	//------------------------------------------------------

	@Nullable
	public AudioManager getAudioManager()
	{
		if(null == mAudioManager && null != mContext) mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		return mAudioManager;
	}

	/** Sets the audio volume control stream to this the current local context.
	 *
	 * @param activity		Activity to set as the current volume control.
	 * @return				This controller instance.
	 */
	@NonNull
	public AudioController setVolumeControlStream(Activity activity)
	{
		if(null != activity) activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		return this;

	}
	//------------------------------------------------------
	// Public
	//------------------------------------------------------

	/** Method attempts to start audio by acquiring audio focus, starting the native subsystem, setting up
	 * receivers, and setting volume levels.
	 *
	 * @return	This audio controller instance.
	 */
	@NonNull
	public synchronized AudioController startAudio()
	{
		if(mWifiConnected)
		{
			//request audio focus
			int startCount = mAudioStartCount.incrementAndGet();
			LG.Verbose(TAG, "START COUNT: %d", startCount);
			if(!isAudioPlaying() && requestAudioFocus())
			{
				// Reset to 5 each time a new audio session starts.
				mSerialRetries = 5;
				if(!isAudioPlaying()) startNativeAudioSession();
				registerForNoisyControl();
				mUiHandler.postDelayed(mWaioStateCheck, 50);
			}

			//set volume level if audio is now playing
			if(isAudioPlaying())
			{
				// The volume is applied only when the playing flag is already set.
				// startNativeAudioSession does not set it; discovery or restartAudio does. The
				// first start uses 20% of max, e.g. 0.2 × 15 = 3. startCount counts every call
				// made while wifi is connected, even calls that start nothing.
				if(startCount > 1) setVolume(mLastVolume);
				else setVolume(0.2f * mMaxVolume);
			}
		}

		return this;
	}


	/** Attempt to start or resume audio after wifi reconnects or native subsystem is paused.
	 *
	 * @return	This audio controller instance.
	 */
	@NonNull
	public synchronized AudioController restartAudio()
	{
		if(mWifiConnected)
		{
			if(mAudioStartCount.get() > 0)
			{
				int resumeCount = 0;
				if(requestAudioFocus())
				{
					try
					{
						mNativeController.resumeNativeAudio();
						resumeCount = mAudioResumeCount.incrementAndGet();
						setIsAudioPlaying(true);
						mEventBus.post(new ChannelSelectedEvent(mCurrentChannel));
						registerForNoisyControl();
					}
					catch(Exception e) { setIsAudioPlaying(false); LG.Error(TAG,"FAILED TO RESTART NATIVE AUDIO: ", e); }
				}

				//set volume
				if(isAudioPlaying())
				{
					// resumeCount stays 0 when focus is refused. The first successful resume gets
					// 20% of max and later resumes get mLastVolume.
					if(resumeCount > 1) setVolume(mLastVolume);
					else setVolume(0.2f * mMaxVolume);
				}
			}
			else startAudio();
		}
		return this;
	}

	/** Attempt to pause or stop audio from playing.
	 *
	 * @return	This audio controller instance.
	 */
	@NonNull
	public synchronized AudioController pauseAudio()
	{
		if(null != mNativeController)
		{
			try
			{
				mNativeController.pauseNativeAudio();
				mAudioPauseCount.incrementAndGet();
				Log.d(TAG, "at nativeAudioPause()");
				// Below Lollipop the noisy receiver is released on pause. On newer versions the
				// headset receiver stays registered.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) if(mIsNoisyControlled)
				{
					unregisterForNoisyControl();
				}
			}
			catch(Exception e) { e.printStackTrace(); Log.e(TAG, "at nativeAudioPause failed:\n=====+++++++++++++++++++++", e); }
		}
		// The flag is cleared and focus abandoned even when there is no native controller or the
		// native pause threw.
		setIsAudioPlaying(false);
		abandonAudioFocus();

		return this;
	}


	/** Set the streams volume control to the provided seek bar control.
	 *
	 * @param volumeControl		Native volume control seek bar.
	 * @return					Instance of this audio controller.
	 */
	@NonNull
	public AudioController setVolumeControl(SeekBar volumeControl)
	{
		if(null != volumeControl)
		{
			mVolumeSlider = volumeControl;
			mVolumeSlider.setMax(0);
			mVolumeSlider.setMax(mMaxVolume);
			// The flag is read and then cleared at once, so only the first call ever sees true. On
			// that call mLastVolume is used instead of the stored user volume.
			boolean isFirstLaunch = PREFS.getBoolean(PREF_FIRST_LAUNCH, true);
			PREFS.putBoolean(PREF_FIRST_LAUNCH, false);

			//use 90% of max volume if the volume to set is at or above 75% of max allowable volume
			final int maxFirstLaunchVolume75Pct = Math.round(0.75f * mMaxVolume);
			final int maxFirstLaunchVolume90Pct = Math.round(0.90f * mMaxVolume);
			int volume = mLastVolume;
			if(!isFirstLaunch) volume = getLastUserVolume();
			setVolume(volume < maxFirstLaunchVolume75Pct ? volume : maxFirstLaunchVolume90Pct);

			//initialize seek bar volume change event
			mVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if(fromUser)
					{
						setVolume(progress);
						mUiHandler.post(new Runnable() { @Override public void run() { mEventBus.post(new VolumeChangeEvent(getSystemVolume())); } });
					}
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {    }
				@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			});
		}
		return this;
	}

	/** Returns whether or not this audio controller is currently playing audio.
	 * @return	True if current audio controller is playing audio, false otherwise
	 */
	public boolean hasAudioStream() {return isAudioPlaying();}

	/** Returns whether or not current audio controller is in a muted state. */
	public boolean isMuted()
	{
		// getSystemVolume returns -1 without an audio manager, so that case does not count as
		// muted.
		return getSystemVolume() == 0;
	}

	/** Quiet audio so that no volume output occurs. */
	@NonNull
	public AudioController muteAudio()
	{
		int sysVol = getSystemVolume();
		// Only a positive system volume is saved, so muting twice does not overwrite the level to
		// restore with 0.
		if(sysVol > 0) mLastVolume = sysVol;
		setVolume(0);
		return this;
	}

	/** Restore audio volume from muted state. */
	@NonNull
	public AudioController unmuteAudio()
	{
		setVolume(mLastVolume);
		return this;
	}

	/** Returns whether or not this activity is connected to a State machine that serves us audio. */
	public boolean isAudioSourceConnected() {return mIsConnectedToApb;}

	/**
	 * Returns whether or not this controller is currently receiving audio from a connected audio source.
	 * @return	True if we're playing audio, false otherwise.
	 */
	public boolean isAudioPlaying()
	{
		return mIsAudioRunning;
	}

	/**
	 * Sets whether we currently play audio. Usually based on whether we're connected to a streaming source.
	 * @param isPlaying		Indicator of whether audio/streaming source is currently attached to device.
	 */
	protected synchronized void setIsAudioPlaying(boolean isPlaying)
	{
		mIsAudioRunning = isPlaying;
	}

	/** Attempt to request audio focus from the underlying audio subsystem.
	 *
	 * @return		True if we were able to successful set audio focus, false otherwise.
	 */
	public boolean requestAudioFocus()
	{
		boolean result = false;
		if(null != getAudioManager())
		{
			int status;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				// Before Android 8 the listener itself identifies the request, so
				// abandonAudioFocus(this) later releases it.
				status = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			}
			else  //Android 8 and above
			{
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();

				// A new request is built on every call and kept in mFocusRequest.
				// abandonAudioFocusRequest must receive that same object.
				mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(audioAttributes)
						.setAcceptsDelayedFocusGain(true)
						.setWillPauseWhenDucked(false)
						.setOnAudioFocusChangeListener(this)
						.build();

				status = mAudioManager.requestAudioFocus(mFocusRequest);
			}

			//status = 1 for successful audio focus request
			if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status) result = true;
		}

		mHasAudioFocus.set(result);
		return result;
	}

	/** Attempt to release audio focus from the underlying audio subsystem. */
	public boolean abandonAudioFocus()
	{
		boolean abandoned = false;
		if(getAudioManager() != null)
		{
			int status;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				status = mAudioManager.abandonAudioFocus(this);
			}
			else //Android 8 and above
			{
				if(mFocusRequest != null)
				{
					status = mAudioManager.abandonAudioFocusRequest(mFocusRequest);
				}
				else
				{
					status = 0;
				}
			}

			//status = 1 for successful abandon request
			if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status) abandoned =  true;

			// Dropped so the next getAudioManager call fetches it again from mContext.
			mAudioManager = null; //release audio manager and re-acquire as necessary
		}
		mHasAudioFocus.set(!abandoned);
		return abandoned;
	}

	/**
	 * Global method for setting volume. Though public, there is no loss to implementing a volume control
	 * and indicator but implementing the event listener using {@link AudioController#setVolumeControl(SeekBar)}.
	 *
	 * @param volumeLevel	Indicates volume level to set this audio controller/manager.
	 * @return				True if successfully able to set audio stream volume
	 */
	public boolean setVolume(int volumeLevel)
	{
		boolean result = false;
		AudioManager manager = getAudioManager();
		// Levels outside 0..mMaxVolume are rejected with a warning and a false return. Nothing is
		// changed in that case.
		if((null != manager) && volumeLevel <= mMaxVolume && volumeLevel >= 0)
		{
			result = true;
			if(AFAudioService.isPaused() && null != ActivityBase.getInstance().getAudioService())
			{
				ActivityBase.getInstance().getAudioService().play();
			}
			LG.Verbose(TAG, "SETTING VOLUME TO: %d", volumeLevel);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
			// Only positive levels are remembered. Muting (0) leaves mLastVolume and the stored
			// "lastVolume" at the previous level, so unmuteAudio can restore it.
			if(volumeLevel > 0)
			{
				mLastVolume = volumeLevel;
				PREFS.putInt(PREF_LAST_VOLUME, volumeLevel);
			}
			if(null != mVolumeSlider) mVolumeSlider.setProgress(volumeLevel);
		}
		else LG.Warn(TAG, "FAILED TO SET VOLUME: %d", volumeLevel);

		return result;
	}

	/** Retrieves the volume control levels as set by the user.
	 *
	 * @return	Last volume level as set by user or application.
	 * 			Note if no value was stored, the last volume level set by the program is used.
	 */
	public int getLastUserVolume()
	{
		// Falls back to mLastVolume, which starts at 5, until a positive volume has been stored.
		return PREFS.getInt(PREF_LAST_VOLUME, mLastVolume);
	}

	/**
	 * Allows setting volume using float values.
	 * @param volume	Relative volume level which gets rounded to the nearest integer volume on the native system volume level.
	 * @return			True if we successfully set the volume, false otherwise.
	 */
	public boolean setVolume(float volume)
	{
		// Rounds to the nearest step, e.g. 0.2 × 7 = 1.4 becomes 1.
		return setVolume(Math.round(volume));
	}

	/**
	 * Returns current volume setting that may be greater than the last volume set by the player.
	 * @return		Returns the current system volume setting. Note, returns -1 if underlying audio manager cannot be obtained.
	 */
	public int getSystemVolume()
	{
		if(null != getAudioManager()) return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		else return -1;
	}

	/** Set channel is the main method that allows the user to change channels. Uses #mChannelController
	 * if not a demo and sets the currently assigned APB.
	 *
	 * @param channel	Channel number.
	 * @return	This audio controller instance.
	 */
	@NonNull
	public AudioController setChannel(int channel)
	{
		if(channel >= 0)
		{
			mCurrentChannel = channel;
			if(!mIsDemo && mChannelController != null && mChannelController.hasChannel(channel))
			{
				Apb apb = mChannelController.getActiveApb();
				boolean isSet = false;
				boolean mustStopAndRestart = false;
				int useChannel = channel;

				if(null != apb && apb.containsChannel(mCurrentChannel))
				{
					//Switch the WAIO channel to APB channel.
					int relChannel = mCurrentChannel - apb.waioBaseChannel;
					if( (null != apb.waioChannels) && (relChannel < apb.waioChannels.length) )
					{
						isSet = true;
						useChannel = apb.waioChannels[relChannel].apbChannel;
					}
				}
				
				// The active APB cannot serve this channel, so another host is searched for.
				// Switching hosts changes the active APB index, which must happen before
				// setAceBuffer reads the active APB.
				if(!isSet)
				{
					//Find an apb to handle the new channel
					AtomicInteger apbHostIndex = new AtomicInteger(-1);
					apb = mChannelController.apbForChannel(mCurrentChannel, apbHostIndex);
					if(null != apb && apbHostIndex.intValue() >= 0)
					{
						int currHostIndex = mChannelController.getActiveApbIndex();
						int newHostIndex = apbHostIndex.intValue();

						int relChannel = mCurrentChannel - apb.waioBaseChannel;
						if( (null != apb.waioChannels) && (relChannel < apb.waioChannels.length) )
						{
							useChannel = apb.waioChannels[relChannel].apbChannel;

							mustStopAndRestart = (newHostIndex != currHostIndex);
							//Change the active APB Index to one that can provide the channel
							if(mustStopAndRestart)
								mChannelController.setActiveApbIndex(newHostIndex);
						}
					}
					else
					{
						LG.Error(TAG, "Failed to find an apb to handle channel: %d", mCurrentChannel);
					}
				}
				
				// On the same host only the channel number is queued. A host change also passes
				// the new APB's address and reapplies its buffer setting.
				if(!mustStopAndRestart)
				{
					//just change the apb audio channel
					mNativeController.queueChannelChange(useChannel);
				}
				else
				{
					//switch to the apb that provides the channel
					mNativeController.queueChannelChange(apb.ipaddress, useChannel);
				
					//set the appropriate buffer settings
					setAceBuffer();
				}

				//notify all listeners
				for(OnChannelChangedListener listener : mListeners)
					listener.onChannelChanged(new ChannelChangedEvent(getCurrentChannel()));
			}
			else if(null != mDemoService) mDemoService.play(mCurrentChannel);
		}

		return this;
	}

	public int getSampleRate()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getDefaultSampleRate() : NATIVE_DEFAULT_SAMPLE_RATE;
	}

	public int getBufferSize()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getDefaultBufferSize() : NATIVE_DEFAULT_BUFFER_SIZE;
	}



	public int getBufferedMs()
	{
		try { return mNativeController.getBufferSize(); } catch(AndroidRuntimeException are) { LG.Error(TAG, "An error has occurred: ", are); }
		catch(Exception e) { LG.Error(TAG, "An error has occurred: ", e); }

		return 0;
	}

	@NonNull
	public synchronized AudioController setBufferedMs(int bufferMs)
	{
		try
		{
			LG.Info(TAG, "SETTING BUFFERED MS: %d", bufferMs);
			mNativeController.setBufferSize(bufferMs);
		}
		catch(AndroidRuntimeException are)
		{
			LG.Error(TAG, "Runtime error", are);
		}

		return this;
	}

	/** Return maximum audio volume as described by the underlying system. */
	public float getMaxVolume()
	{
		return mMaxVolume;
	}

	/** Return the stream volume as last set by this instance. */
	public float getStreamVolume()
	{
		return mLastVolume;
	}

	/** Retrieve and return the current audio channel.
	 *
	 * @return	the current audio channel as set by the user.
	 */
	public int getCurrentChannel()
	{
		return mCurrentChannel;
	}


	//------------------------------------------------------
	// Public Getters
	//------------------------------------------------------

	@Nullable
	public Apb getCurrentApb()
	{
		return null != mChannelController ? mChannelController.getActiveApb() : null;
	}

	/**
	 * Returns the name of the current channel, or an empty string if it is unknown.
	 */
	@NonNull
	public String getCurrentChannelName()
	{
		String name = "";
		if(mCurrentChannel >= 0 && null != mChannelController)
		{
			Channel[] chans = mChannelController.getApbChannels();
			// The channel number is used directly as an index into the APB channel array. Any
			// number outside it yields an empty name.
			if(chans.length > 0 && mCurrentChannel < chans.length)
			{
				name = chans[mCurrentChannel].getNameOrChannel();
			}
		}

		return name;
	}

	public boolean isDiscovering()
	{
		return mIsDiscovering;
	}

	/** Processes JSON formatted string containing Apb information. Saves the list in last good config or other information
	 * so that we have it cached or readily accessible for future known good states.
	 *
	 * @param json	JSON formatted data string consisting of one or more known APBs.
	 * @return		True if JSON data was valid, false otherwise.
	 */
	protected boolean processApbJson(String json)
	{
		boolean result = false;
		if( (null != json) )
		{
			//clobber mChannelController to replace with a new version
			Apb[] found = Apb.getApbsFromJson(json);
			if (null != found && found.length > 0)
			{
				//New style channel controller
				mChannelController = new ChannelController(found);
				setIsExpressDevice(mChannelController.isExpressDevice());
				setLastConnectTime();
				setLastGoodApbList(json);

				LG.Verbose(TAG, "CHANNEL MANAGER IS: %s", mChannelController);
				result = true;
			}
		}

		return result;
	}

	public int getApbAudioMode()
	{
		// 2 is returned before any APB list has been parsed.
		return mChannelController != null ? mChannelController.getAudioMode() : 2;
	}

	@Nullable
	public HashMap<String, List<Integer>> getChannelListMap()
	{
		return null != mChannelController && null != mChannelController.mHostChannelMap ? mChannelController.mHostChannelMap : null;
	}

	/**
	 * Returns the channel list of the channel controller, or null if it is not initialized.
	 */
	@Nullable
	public List<Integer> getChannelList()
	{
		List<Integer> channels = mChannelController != null ? mChannelController.getChannelList() : null;
		if(channels == null || channels.isEmpty()) LG.Error(TAG, "CHANNEL MANAGER IS NOT INITIALIZED!");

		return channels;
	}

	/**
	 * Returns indicator as to whether there's a headset (or headset like) device connected or not.
	 *
	 * @return		True if we pick up a headset or bluetooth audio device, false otherwise.
	 */
	public boolean isHeadsetConnected()
	{
		boolean result = false;
		AudioManager manager = getAudioManager();
		if(null != manager)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) result = mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn();
			else //Android 6 and above
			{
				boolean isSpeaker = true;
				AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
				// From Android 6 on, the scan stops at the first wired, Bluetooth A2DP or USB
				// headset output. A speaker-only list returns false.
				for(AudioDeviceInfo adi : devices)
				{
					int type = adi.getType();
					switch(type)
					{
						case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
						case AudioDeviceInfo.TYPE_WIRED_HEADSET:
						case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
						case AudioDeviceInfo.TYPE_USB_HEADSET:
							result = true;
							isSpeaker = false;
					}
					if(!isSpeaker) break;
				}
			}
		}

		return result;
	}

	//------------------------------------------------------
	// Inner classes
	//------------------------------------------------------
	/**
	 * Interface provides hook for folks who want to be notified of change events.
	 */
	public interface OnChannelChangedListener
	{
		void onChannelChanged(ChannelChangedEvent event);
	}


	//----------------------------------------------------------------------------
	// Event handlers
	//----------------------------------------------------------------------------
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
		{
			// Matches the key "bufferLatency". setAceBuffer reads the key from the
			// pref_latency_key resource.
			if(key.equals(PREF_BUFFER_SIZE_MS))
			{
				final int bufferMs = getBufferedMs();
				String bufferSetting = sharedPreferences.getString(key, String.valueOf(PREF_BUFFER_SIZE_MS_DEFAULT));
				try
				{
					// Only positive settings are applied, and only once a channel controller
					// exists. An active APB's own conversion is used when present.
					int newSetting = Integer.valueOf(bufferSetting);
					LG.Info(TAG, "Setting buffer to: %d, previous: %d", newSetting, bufferMs);
					if(newSetting > 0 && null != mChannelController)
					{
						//use the active apb's buffer setting if there is an active apb
						Apb apb = mChannelController.getActiveApb();
						if(null != apb) newSetting = apb.getAceBufferSetting(newSetting);
						setBufferedMs(newSetting);
						mUiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								mEventBus.post(new AudioPreferenceChangeEvent(key));
							}
						});
					}
				}
				catch(NumberFormatException nfx) { LG.Error(TAG, "NUMBER FORMAT", nfx); }
				catch(NullPointerException npe) { LG.Error(TAG, "NULL CHANNEL CONTROLLER", npe); }
				catch(Exception x) { LG.Error(TAG, "UNKNOWN", x); }
			}
		}
	};

	private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
			{
				// Mutes when output is about to switch to the speaker, then reports the resulting
				// volume.
				muteAudio();
				mEventBus.post(new HeadsetEvent(true, getSystemVolume()));
			}
		}
	};

	private boolean mIsHeadsetConnected;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			{
				boolean disconnected = intent.getIntExtra("state", -1) == 0;
				int vol = -1;
				// Mutes only when the plug state differs from the tracked state. The headset-plug
				// broadcast is sticky and is delivered again on registration; when it matches the
				// current state it does not mute. A missing "state" extra reads as -1, which
				// counts as connected.
				if(AudioController.this.mIsHeadsetConnected && disconnected || !AudioController.this.mIsHeadsetConnected && !disconnected)
				{
					muteAudio();
					vol = getSystemVolume();
					mEventBus.post(new HeadsetEvent(disconnected, vol));
				}

				AudioController.this.mIsHeadsetConnected = !disconnected;
			}
		}
	};
}
