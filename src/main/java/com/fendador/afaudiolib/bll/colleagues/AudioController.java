/*
 * Plays a networked audio stream on the device. It manages audio focus, ducking, stream volume,
 * headset or noisy-output receivers and a Wi-Fi lock, and passes start, pause, resume, channel and
 * buffer requests to NativeController. initAudioSubsystem must run first, because it sets the
 * context, UI handler and native controller that the other calls use. After startAudio, a Runnable
 * on the UI handler polls the native status every 50 ms and sends it out as AfApi messages.
 * Discovery replies reach onDiscoveryFinished and are parsed into a ChannelController, which
 * setChannel uses to map a user channel to an APB and that APB's own channel number. Demo mode
 * replaces the native stream with a bound DemoPlayerService.
 */
package com.fendador.afaudiolib.bll.colleagues;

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
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.app.DemoPlayerService;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.PREFS;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers itself as the listener for focus changes, Wi-Fi status and discovery completion, so
 * those callbacks all arrive on this instance and share its fields.
 */
public class AudioController extends ControllerBase
        implements AudioManager.OnAudioFocusChangeListener, WifiController.OnWifiStatusChangeListener,
        NativeController.OnDiscoveryFinishedListener
{
	private static final String PREF_FIRST_LAUNCH = "prefIsFirstLaunch";

	public static final String TAG = AudioController.class.getSimpleName();
	public static final String SYS_VOLUME_ACTION = "android.media.VOLUME_CHANGED_ACTION";

	/**
	 * Static, so every instance shares it. It holds the last non-zero volume, starts at 5, and is
	 * replaced by the stored user volume in setVolumeLevels; muteAudio saves into it and
	 * unmuteAudio restores from it.
	 */
	private static int mLastVolume = 5;
	/**
	 * Static counters that are only incremented here. Once the start count is above zero,
	 * restartAudio resumes the native stream instead of calling startAudio.
	 */
	private static AtomicInteger mAudioStartCount = new AtomicInteger(0);
	private static AtomicInteger mAudioPauseCount = new AtomicInteger(0);
	private static AtomicInteger mAudioResumeCount = new AtomicInteger(0);
	private static AtomicInteger mDiscoveredApbCount = new AtomicInteger(0);
	/**
	 * Written by requestAudioFocus, abandonAudioFocus and onAudioFocusChange.
	 */
	private static AtomicBoolean mHasAudioFocus = new AtomicBoolean(false);

	/**
	 * Kept free of duplicates by addChannelChangedListener. setChannel notifies these only on the
	 * non-demo path.
	 */
	private ArrayList<OnChannelChangedListener> mListeners = new ArrayList<>();

	private Context mContext;
	private WifiController mWifiController;
	private AudioManager mAudioManager;
	private NativeController mNativeController;
	private AudioFocusRequest mFocusRequest;
	private ChannelController mChannelController;
	private DemoPlayerService mDemoService;
	private SeekBar mVolumeSlider;

	/**
	 * The user-facing channel number. The native controller is given the APB-local channel that
	 * setChannel derives from it.
	 */
	private int mCurrentChannel = 0;
	private Handler mUiHandler;

	private boolean mIsNoisyControlled;
	private boolean mIsHeadsetControlled;

	/**
	 * Volatile so that reads outside the synchronized methods see the latest write.
	 */
	private volatile boolean mIsAudioRunning;
	private volatile boolean mIsConnectedToApb;
	private volatile boolean mIsDiscovering;

	private boolean mIsDemo;
	private boolean mIsExpressDevice;
	/**
	 * Gates startAudio and restartAudio. It is set in initAudioSubsystem and afterwards changed
	 * only by onWifiStatusChange.
	 */
	private boolean mWifiConnected;

	/**
	 * Every outgoing message in this class is sent through the service's static api.
	 */
	public AfApi api() {
		return AFAudioService.api();
	}

	public static
	@Nullable
	String getLastGoodApbList () {
		// Returns null when nothing is stored. processApbJson writes this value after each
		// successful parse.
		return PREFS.getString(PREF_LAST_GOOD_APBS, null);
	}

	public static void setLastGoodApbList(String json) {
		PREFS.putString(PREF_LAST_GOOD_APBS, json);
	}

	public static long getLastConnectTime() {
		// Returns 0 when no successful APB parse has ever stored a time.
		return PREFS.getLong(PREF_LAST_CONNECT_TIME, 0);
	}

	public static void setLastConnectTime(long timeStamp) {
		PREFS.putLong(PREF_LAST_CONNECT_TIME, timeStamp);
	}

	public static void setLastConnectTime() {
		// Stamps the current wall-clock time in milliseconds; processApbJson calls this whenever
		// it parses at least one APB.
		setLastConnectTime(System.currentTimeMillis());
	}

	@Override
	public void onWifiStatusChange(AfApi.WifiStatusMsg wifiState) {
		// Audio restarts only on the change from not connected to connected, so repeated connected
		// reports do nothing. Turning Wi-Fi off pauses audio, but a report of enabled yet
		// disconnected only clears the flag.
		if (wifiState.enabled) {
			if (wifiState.connected) {
				if (!mWifiConnected) {
					mWifiConnected = true;
					restartAudio();
				}
			} else {
				mWifiConnected = false;
			}
		} else {
			mWifiConnected = false;
			pauseAudio();
		}
	}

	/**
	 * Status poll started by startAudio. Each run updates and broadcasts the native state.
	 */
	private Runnable mWaioStateCheck = new Runnable() {
		@Override
		public void run() {
			updateConnectedState();
			// Reposts itself every 50 ms, so it keeps running until toggleDemo or onDestroy
			// removes it from the handler.
			mUiHandler.postDelayed(this, 50);
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, final String bufPrefKey) {

			// The value is read as a string and parsed. Non-positive values are ignored, and a
			// parse failure is only logged, which leaves the native buffer unchanged.
			if (bufPrefKey.equals(PREF_BUFFER_SIZE_MS)) {
				int ms = 0;
				int prevMs = getBufferedMs();
				String msStr = prefs.getString(bufPrefKey, String.valueOf(PREF_BUFFER_SIZE_MS_DEFAULT));
				try {
					ms = Integer.valueOf(msStr);
					LG.Info(TAG, "Setting buffer to: %d, previous: %d", ms, prevMs);
					if (ms > 0 && mChannelController != null) {
						Apb apb = mChannelController.getActiveApb();
						// The active APB translates the requested milliseconds into its own buffer
						// setting. With no active APB, the raw value is applied.
						int channelMS = (apb != null) ? apb.getAceBufferSetting(ms) : ms;
						setBufferedMs(channelMS);
						// The notification is posted so that it is sent on the thread that created
						// mUiHandler.
						mUiHandler.post(new Runnable() {
							@Override
							public void run () {
								AudioController.this.api().outMsgs().send(new AfApi.AudioPreferenceChangeMsg(bufPrefKey));
							}
						});
					}
				} catch (NumberFormatException nfe) {
					LG.Error(TAG, "NUMBER FORMAT", nfe);
				} catch (NullPointerException npe) {
					LG.Error(TAG, "NULL CHANNEL CONTROLLER", npe);
				} catch (Exception e) {
					LG.Error(TAG, "UNKNOWN", e);
				}
			}
		}
	};

	// for all non-LP devices
	private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Mutes first and then reports, so the volume sent is whatever getSystemVolume reads
			// after muteAudio has run.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				muteAudio();
				api().outMsgs().send(new AfApi.HeadsetMsg(true, getSystemVolume()));
			}
		}
	};


	private boolean mIsHeadsetConnected;

	// only for LP devices
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// A missing extra gives -1. Only 0 counts as unplugged, so -1 is treated as
				// connected.
				int state = intent.getIntExtra("state", -1);
				boolean disconnected = state == 0;
				// A message goes out only when the state actually changes. For example, if the
				// flag is false and state is 1, HeadsetMsg(false, volume) is sent and the flag
				// becomes true; a second state-1 broadcast sends nothing.
				if (mIsHeadsetConnected && disconnected
						|| (!mIsHeadsetConnected && !disconnected)) {
					api().outMsgs().send(new AfApi.HeadsetMsg(disconnected, getSystemVolume()));
				}
				mIsHeadsetConnected = !disconnected;
			}
		}
	};

	@Override
	public void onAudioFocusChange(int focusChange) {
		LG.Info(TAG, "Request audio focus: thread id = %s, context = %s, listener = %s", Thread.currentThread().getId(), mContext.hashCode(), this.hashCode());
		// Gaining focus undoes any ducking. Both loss kinds only clear the focus flag and do not
		// pause playback. A can-duck loss halves the volume through startDucking.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				LG.Info(TAG, "========================");
				LG.Verbose(TAG, "AUDIO FOCUS GAINED!!!!");
				mHasAudioFocus.set(true);
				stopDucking();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				LG.Info(TAG, "========================");
				LG.Verbose(TAG, "AUDIO FOCUS LOST -> Transient: %s", (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange));
				mHasAudioFocus.set(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				startDucking();
				break;
			default :
				break;
		}
		// Every focus change is forwarded, including the kinds that no case handles.
		api().outMsgs().send(new AfApi.AudioFocusMsg(focusChange));
	}

	@Override
	public String toString() {
		// Falls back to the default Object text until a ChannelController with channels exists.
		return (mChannelController != null && mChannelController.hasChannels()) ? Arrays.toString(mChannelController.getApbs()) : super.toString();
	}

	public boolean isMuted() {
		// getSystemVolume returns -1 without an AudioManager, so in that case this reports not
		// muted.
		return getSystemVolume() == 0;
	}

	private boolean mIsDuckingAudio = false;
	/**
	 * mOrigVol is the level restored by stopDucking. mDuckVol is half of it, using integer
	 * division.
	 */
	private int mOrigVol;
	private int mDuckVol;

	public interface OnChannelChangedListener {
		void onChannelChanged(int newChannel);
	}

	@Override
	public void onDiscoveryFinished (String json) {
		boolean newApbs = false;
		// Only a non-empty reply containing "UTC" is parsed. Anything else falls through to the
		// timeout message below.
		if (json != null && !json.isEmpty() && json.contains("UTC")) {
			// processApbJson replaces mChannelController whenever it parses any APB, even if the
			// reply is not announced below.
			newApbs =   processApbJson(json)
					&&  mChannelController != null
					&&  mChannelController.hasChannels();

			if (newApbs) {
				// only announce channels when more APBs are known than before
				int totalApbs = mDiscoveredApbCount.get();
				// For example, if 2 APBs were announced before and this reply yields 3, the count
				// becomes 3 and the channels are sent. A later reply with 2 APBs updates the
				// controller but announces nothing.
				int numNewApbs = mChannelController.getApbCount();
				if (totalApbs < numNewApbs) {
					mDiscoveredApbCount.set(numNewApbs);
					// Marks audio as playing and schedules the APB-specific buffer before
					// announcing the channels.
					setIsAudioPlaying(true);
					setAceBuffer();
					mChannelReceivedEventTriggered = true;
					api().outMsgs().send(new AfApi.ChannelsReceivedMsg(mChannelController.getApbChannels(),
							mChannelController.getHostCount(),
							getApbAudioMode()));
				}
			}
		}
		// Once a channel announcement has been made, nothing here clears the flag. Later
		// discoveries then no longer post the timeout message.
		if (!mChannelReceivedEventTriggered) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run () {
					api().outMsgs().send(new AfApi.AudioStateMsg(STATE_TIMEOUT));
				}
			});
		}
	}

	/**
	 * Set once by updateConnectedState so that the discovering message goes out only once. Nothing
	 * in this class clears it.
	 */
	private volatile boolean mDiscoEventTriggered;
	private volatile boolean mChannelReceivedEventTriggered;

	private int mMaxVolume;
	private int mSerialRetries = DISCOVERY_SERIAL_RETRIES;
	private String prefBufferKey;

	protected void setAceBuffer () {
		// Does nothing before initAudioSubsystem has set the preference key and handler, or before
		// any APB has been parsed.
		if (prefBufferKey != null && mChannelController != null && mUiHandler != null) {
			Apb apb = mChannelController.getActiveApb();
			if (apb != null) {
				String msStr = PREFS.getString(prefBufferKey, String.valueOf(PREF_BUFFER_SIZE_MS_DEFAULT));
				try {
					final int aceBufferMs = apb.getAceBufferSetting(Integer.valueOf(msStr));
					// The new buffer is applied 500 ms later on the UI handler, not immediately.
					mUiHandler.postDelayed(new Runnable() {
						@Override
						public void run () {
							LG.Info(TAG, "SETTING ACE BUFFER TO: %d", aceBufferMs);
							setBufferedMs(aceBufferMs);
						}
					}, 500);

				} catch (NumberFormatException e) {
					LG.Error(TAG, "FAILED TO PARSE BUFFER LATENCY AND SET ACE SETTINGS", e);
				}
			}
		}
	}


	public void initAudioSubsystem() {
		// Uses the service's application context. Without one, it only logs, and the fields that
		// later calls depend on stay unset.
		Context context = AFAudioService.api().getAppContext();
		if (context != null) {
			initAudioSubsystem(context);
		} else {
			LG.Error(TAG, "FAILED TO START AUDIO SUBSYSTEM");
		}
	}

	protected void initAudioSubsystem(@NonNull Context context) {
		mContext = context;
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one. Every later post and poll runs on that thread.
		mUiHandler = new Handler();
		prefBufferKey = (mContext != null) ? mContext.getString(R.string.pref_latency_key) : "";
		// Must come after mContext is set, because isHeadsetConnected gets the AudioManager
		// through the context.
		mIsHeadsetConnected = isHeadsetConnected();
		mWifiController = WifiController.get().setStatusChangedListener(this);
		mWifiConnected = mWifiController.isWifiConnected();
		// A missing Wi-Fi lock is only logged, and initialisation continues.
		mWifiController.obtainWifiLock();
		if (!mWifiController.hasWifiLock()) {
			LG.Verbose(TAG, "-----------------------------");
			LG.Warn(TAG, "FAILED TO GET A WIFI LOCK!");
			LG.Verbose(TAG, "-----------------------------");
		}
		// Volume levels and the AudioManager are set up before the native controller is created,
		// because getSampleRate and getBufferSize query that manager.
		setVolumeLevels();
		mNativeController = NativeController.get(getSampleRate(), getBufferSize(), this);
		if (mContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefs.registerOnSharedPreferenceChangeListener(mSharedPrefChangedListener);
		}
	}

	protected void setVolumeLevels() {
		if (getAudioManager() != null)
		{
			// For example, with a stored user volume of 8, both mLastVolume and mOrigVol become 8
			// and mDuckVol becomes 4. setVolume rejects anything above mMaxVolume, which stays 0
			// until this line runs.
			mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mLastVolume = mOrigVol = getLastUserVolume();
			mDuckVol = mOrigVol / 2;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected int getDefaultSampleRate() {
		AudioManager audioManager = getAudioManager();
		// If the property is missing, parseInt throws and the default rate is used.
		String sampleRate = audioManager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							? mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
							: String.valueOf(NATIVE_DEFAULT_SAMPLE_RATE);
		int sampleRateInt = 0;
		try {
			sampleRateInt = Integer.parseInt(sampleRate);
		} catch (Exception e) {
			e.printStackTrace();
			sampleRateInt = NATIVE_DEFAULT_SAMPLE_RATE;
		}

		return sampleRateInt;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected int getDefaultBufferSize() {
		AudioManager audioManager = getAudioManager();
		// If the property is missing, parseInt throws and the default size is used.
		String bufferSize = audioManager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				? mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
				: String.valueOf(NATIVE_DEFAULT_BUFFER_SIZE);
		int  bufferSizeInt = 0;
		try {
			bufferSizeInt = Integer.parseInt(bufferSize);
		} catch (Exception e) {
			e.printStackTrace();
			bufferSizeInt = NATIVE_DEFAULT_BUFFER_SIZE;
		}
		return bufferSizeInt;
	}

	protected void registerForNoisyControl() {
		// Below Lollipop the noisy-output broadcast mutes audio. From Lollipop on, headset plug
		// events are reported instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			mContext.registerReceiver(mNoisyReceiver, filter);
			mIsNoisyControlled = true;
		} else {
			registerForHeadsetControl();
		}
	}

	protected void unregisterForNoisyControl() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (mIsNoisyControlled) {
				try {
					if (mContext != null) mContext.unregisterReceiver(mNoisyReceiver);
				} catch (Exception e) {
					LG.Error(TAG, "Failed to unregister receiver", e);
				} finally {
					// The flag is cleared even if unregistering throws, so a later registration is
					// not skipped.
					mIsNoisyControlled = false;
				}
			}
		} else {
			unregisterForHeadsetControl();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void registerForHeadsetControl() {
		// The flag prevents the same receiver from being registered twice.
		if (!mIsHeadsetControlled) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			mContext.registerReceiver(mHeadsetReceiver, filter);
			mIsHeadsetControlled = true;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void unregisterForHeadsetControl() {
		if (mIsHeadsetControlled) {
			try {
				if (mContext != null) mContext.unregisterReceiver(mHeadsetReceiver);
			} catch (Exception e) {
				LG.Error(TAG, "Failed to unregister receiver", e);
			} finally {
				mIsHeadsetControlled = false;
			}
		}
	}


	/**
	 * Restores mOrigVol, the level saved by startDucking, only while ducking; without a duck the
	 * user's volume stays.
	 */
	protected void stopDucking() {
		if (getAudioManager() != null && mIsDuckingAudio) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOrigVol, 0);
			mIsDuckingAudio = false;
		}
	}

	protected void startDucking() {
		if (getAudioManager() != null) {
			// For example, a current volume of 9 is saved and then lowered to 4 (9 / 2).
			// stopDucking later restores 9.
			mOrigVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mDuckVol = mOrigVol / 2;
			mIsDuckingAudio = true;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDuckVol, 0);
		}
	}

	/**
	 * Assumes initAudioSubsystem has run, since mUiHandler and mNativeController are used without
	 * null checks. Focus is given up and the poll stopped before pausing, then the receivers,
	 * Wi-Fi, preference listener and native controller are torn down.
	 */
	public void onDestroy() {
		abandonAudioFocus();
		mUiHandler.removeCallbacks(mWaioStateCheck);
		if (isAudioPlaying()) pauseAudio();

		unregisterForNoisyControl();

		if (mWifiController != null) {
			mWifiController.onDestroy();
		}
		if (mContext != null) {
			PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(mSharedPrefChangedListener);
		}

		mNativeController.onDestroy();
	}


	/**
	 * Sends AudioReadyMsg only after the native start returns. Any exception is logged, and the
	 * playing flag is then left as it was.
	 */
	public synchronized void startNativeAudioSession() {
		try {
			int rate = getSampleRate();
			int bufSize = getBufferSize();
			mNativeController.startNativeAudio(rate, bufSize);
			api().outMsgs().send(new AfApi.AudioReadyMsg());
			// Only a start that did not throw counts as playing.
			setIsAudioPlaying(true);
		} catch (Exception e) {
			e.printStackTrace();
			LG.Error(TAG, "FAILED TO START NATIVE AUDIO!!!!", e);
		}
	}

	public boolean isExpressDevice() {
		return mIsExpressDevice;
	}

	public void setIsExpressDevice(boolean isExpressDevice) {
		mIsExpressDevice = isExpressDevice;
	}

	/**
	 * These getters delegate directly to the native controller without caching.
	 */
	public
	@Nullable
	String getDiscoveredApbs() {
		return mNativeController.getDiscoveredApbs();
	}

	public int getAudioMode() {
		return mNativeController.getAudioMode();
	}

	public String getSerialNumber () {
		return mNativeController.getConnectedApbSerial();
	}

	public String getFirstSerialNumber () {
		String serialNo = mNativeController.getFirstSerialNumber();
		LG.Verbose(TAG, "AudioController.getFirstSerialNumber: %s", serialNo);
		return serialNo;
	}

	public String getConnectedApbIp() {
		return mNativeController.getConnectedApbIp();
	}

	public String getUserDeviceIp() {
		return mNativeController.getDeviceIpAddress();
	}

	public String getUserDeviceMacAddress() {
		return mNativeController.getDeviceMacAddress();
	}


	private int getWAIOState() {
		int waioState = mNativeController.getAudioStatus();

		// negative states count as disconnected
		return waioState < 0 ? 0 : waioState;
	}

	private int updateConnectedState()
	{
		// Returns -1 when the native call throws AndroidRuntimeException. No message is sent in
		// that case.
		int state = -1;
		try {
			state = getWAIOState();
			// The discovering message goes out once while no APB is connected, but each poll still
			// sets mIsDiscovering.
			if (state == STATE_DISCOVERING) {
				mIsDiscovering = true;
				if (!mIsConnectedToApb && !mDiscoEventTriggered) {
					mDiscoEventTriggered = true;
					api().outMsgs().send(new AfApi.AudioStateMsg(STATE_DISCOVERING));
				}
			} else {
				// Playing counts as connected to an APB only while Wi-Fi is connected. The
				// connected flag is not cleared on this path.
				if (mWifiConnected && STATE_PLAYING == state) {
					mIsConnectedToApb = true;
					api().setIsAudioSourceConnected(mIsConnectedToApb);
					mIsDiscovering = false;
				}
				// Every non-discovering state is broadcast on every 50 ms poll, even if it has not
				// changed.
				api().outMsgs().send(new AfApi.AudioStateMsg(state));
			}
		} catch (AndroidRuntimeException are) {
			LG.Error(TAG, "ARE exception: ", are);
		}
		return state;
	}

	public boolean isDemo() {
		return mIsDemo;
	}

	@NonNull
	public AudioController toggleDemo() {
		// Leaving demo stops the service, then after 555 ms restarts audio and restarts the poll
		// 500 ms after that. Entering demo stops the poll and pauses native audio before binding
		// the demo service.
		if (isDemo()) {
			stopDemo();
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						restartAudio();
						// restartAudio may have fallen into startAudio, which posts the poll too
						mUiHandler.removeCallbacks(mWaioStateCheck);
						mUiHandler.postDelayed(mWaioStateCheck, 500);
					} catch (Exception e) {
						e.printStackTrace();
						LG.Error(TAG, "RESTARTING AUDIO FAILED: ", e);
					}
				}
			}, 555);
		} else {
			// Set before startDemo because startDemo binds only when this flag is true.
			mIsDemo = true;
			mUiHandler.removeCallbacks(mWaioStateCheck);
			pauseAudio();
			startDemo();
		}
		// Reports the flag as it stands now, so when leaving demo it is already false while the
		// restart is still pending.
		api().outMsgs().send(new AfApi.DemoModeMsg(mIsDemo));
		return this;
	}

	private ServiceConnection mDemoSvcConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected (ComponentName className, IBinder binder) {
			// Plays the current channel as soon as the binding connects, so the demo picks up
			// wherever the user was.
			mDemoService = ((DemoPlayerService.DemoBinder) binder).getService();
			mDemoService.play(mCurrentChannel);
			mIsDemo = true;
		}

		@Override
		public void onServiceDisconnected (ComponentName className) {
			mIsDemo = false;
		}
	};

	@NonNull
	public AudioController startDemo() {
		// Binding is asynchronous. The service starts playing in onServiceConnected, not here.
		if (mIsDemo && mContext != null) {
			try {
				Intent serviceIntent = new Intent(mContext, DemoPlayerService.class);
				mContext.bindService(serviceIntent, mDemoSvcConnection, Context.BIND_AUTO_CREATE);

				if (isAudioPlaying() ) {
					pauseAudio();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	@NonNull
	public AudioController stopDemo() {
		// The service is stopped only if it connected, and unbound even before that.
		if (mIsDemo) {
			mIsDemo = false;
			try {
				if (mDemoService != null) mDemoService.stop();
				if (mContext != null) mContext.unbindService(mDemoSvcConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Always marks audio as not playing, even when demo mode was not active.
		setIsAudioPlaying(false);
		return this;
	}

	public void postChannelEvent(int toChannel) {
		// Sends a ChannelSelectedMsg flagged true through the api's background-channel setter. The
		// real switch is done by setChannel.
		AFAudioService.api().setBackgroundChannelMsg(new AfApi.ChannelSelectedMsg(true, toChannel));
	}

	/**
	 * Steps to the next channel of the list, wrapping from the last to the first.
	 */
	public boolean nextChannel() {
		boolean channelChanged = false;

		if (mCurrentChannel >= 0) {
			ArrayList<Channel> channels = (mChannelController != null)
					? mChannelController.getAllChannels()
					: null;

			if (channels != null && !channels.isEmpty()) {
				// The channel after the current one in the list, or the first one
				int nextChannel = channels.get(0).channel;
				// The loop stops one entry before the end, so the last channel never matches and
				// the first is kept. For example, with [3, 5, 8], current 5 gives 8, current 8
				// gives 3, and an unknown channel 4 gives 3.
				for (int i = 0; i < channels.size() - 1; i++) {
					if (channels.get(i).channel == mCurrentChannel) nextChannel = channels.get(i + 1).channel;
				}
				setChannel(nextChannel);
				postChannelEvent(nextChannel);
				channelChanged = true;
			}
		}
		return channelChanged;
	}

	/**
	 * Steps to the previous channel of the list, wrapping from the first to the last.
	 */
	public boolean previousChannel() {
		boolean channelChanged = false;

		if (mCurrentChannel >= 0) {
			ArrayList<Channel> channels = (mChannelController != null)
					? mChannelController.getAllChannels()
					: null;

			if (channels != null && !channels.isEmpty()) {
				// The channel before the current one in the list, or the last one
				int prevChannel = channels.get(channels.size() - 1).channel;
				// The loop starts at index 1, so the first channel keeps the last as its result.
				// For example, with [3, 5, 8], current 3 gives 8 and current 8 gives 5.
				for (int i = 1; i < channels.size(); i++) {
					if (channels.get(i).channel == mCurrentChannel) prevChannel = channels.get(i - 1).channel;
				}
				setChannel(prevChannel);
				postChannelEvent(prevChannel);
				channelChanged = true;
			}
		}
		return channelChanged;
	}

	@NonNull
	public AudioController addChannelChangedListener (OnChannelChangedListener listener) {
		// Adding a listener that is already present is ignored, so each listener is notified once
		// per change.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		return this;
	}

	public void removeChannelChangedListener(OnChannelChangedListener listener) {
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	@Nullable
	public AudioManager getAudioManager() {
		// Fetched lazily and null without a context. abandonAudioFocus resets it, so the next call
		// fetches it again.
		if (mAudioManager == null) {
			mAudioManager = (mContext != null) ? (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE) : null;
		}
		return mAudioManager;
	}

	/**
	 * Starts and plays an audio stream only if successfully acquired audio focus.
	 * @return an audio controller with access to other things needing to access/change audio state
	 */
	@NonNull
	public synchronized AudioController startAudio() {
		// Does nothing while Wi-Fi is disconnected. The start counter goes up on every call with
		// Wi-Fi connected, even if audio is already playing.
		if (mWifiConnected) {
			int startCount = mAudioStartCount.incrementAndGet();
			LG.Verbose(TAG, "START COUNT: %d", startCount);
			if (!isAudioPlaying()) {
				if (requestAudioFocus()) {
					mSerialRetries = DISCOVERY_SERIAL_RETRIES;
					// Checked again after the focus request. The native session is not started
					// again if audio is marked playing by then, but the receivers and poll below
					// are still set up.
					if (!isAudioPlaying()) {
						startNativeAudioSession();
					}
					registerForNoisyControl();
					// Starts the 50 ms status poll. This happens only when focus was granted.
					mUiHandler.postDelayed(mWaioStateCheck, 50);
				}
			}
		}
		return this;
	}

	@NonNull
	public synchronized AudioController restartAudio() {
		if (mWifiConnected) {
			// Resumes only after at least one startAudio call with Wi-Fi connected. Before that,
			// the full start path is used.
			if (mAudioStartCount.get() > 0) {
				if (requestAudioFocus()) {
					try {
						mNativeController.resumeNativeAudio();
						mAudioResumeCount.incrementAndGet();
						setIsAudioPlaying(true);
						api().outMsgs().send(new AfApi.ChannelSelectedMsg(mCurrentChannel));
						registerForNoisyControl();
					} catch (Exception e) {
						// A failed resume marks audio as not playing, but the focus just requested
						// is kept.
						setIsAudioPlaying(false);
						LG.Error(TAG, "FAILED TO RESTART NATIVE AUDIO: ", e);
					}
				}
			} else {
				startAudio();
			}
		}
		return this;
	}

	@NonNull
	public synchronized AudioController pauseAudio() {

		// Without a native controller the pause is skipped, but the state below is still reset.
		if (mNativeController != null) {
			try {
					mNativeController.pauseNativeAudio();
					mAudioPauseCount.incrementAndGet();
				Log.d(TAG, "at nativeAudioPause()");
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && mIsNoisyControlled) unregisterForNoisyControl();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "at nativeAudioPause failed:\n=====+++++++++++++++++++++", e);
			}
		}

		// Always runs, even if the native pause threw, so the playing flag and focus are released
		// in every case.
		setIsAudioPlaying(false);
		abandonAudioFocus();
		return this;
	}


	public synchronized void startDiscovery() {
		mNativeController.startDiscovery();
	}

	public synchronized void stopDiscovery() {
		mNativeController.stopDiscovery();
	}

	public boolean hasAudioStream() {
		return isAudioPlaying();
	}



	@NonNull
	public AudioController muteAudio() {
		int currentVolume = getSystemVolume();
		// Only a non-zero volume is saved, so muting twice does not overwrite the level that
		// unmuteAudio restores.
		if (currentVolume > 0) {
			mLastVolume = currentVolume;
		}
		setVolume(0);
		return this;
	}

	@NonNull
	public AudioController unmuteAudio() {
		// Restores the saved level through setVolume, which rejects it if it exceeds mMaxVolume.
		setVolume(mLastVolume);
		return this;
	}

	public boolean isAudioSourceConnected() {
		return mIsConnectedToApb;
	}

	public boolean isAudioPlaying() {
		return mIsAudioRunning;
	}

	/**
	 * Keeps the local flag and the service api's flag in step.
	 */
	protected synchronized void setIsAudioPlaying(boolean isPlaying) {
		mIsAudioRunning = isPlaying;
		AFAudioService.api().setIsAudioPlaying(isPlaying);
	}

	public boolean requestAudioFocus() {
		boolean granted = false;
		AudioManager audioManager = getAudioManager();
		int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		if (audioManager != null) {
			// Before O, focus is requested on the music stream. From O on, a new AudioFocusRequest
			// is built each time and kept so that abandonAudioFocus can release the same request.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			} else {
				AudioAttributes attrs = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
				mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(attrs)
						.setAcceptsDelayedFocusGain(true)
						.setWillPauseWhenDucked(false)
						.setOnAudioFocusChangeListener(this)
						.build();
				result = mAudioManager.requestAudioFocus(mFocusRequest);
			}
			// Only a granted result counts. A delayed result, which setAcceptsDelayedFocusGain
			// allows, returns false here.
			granted = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
		}
		mHasAudioFocus.set(granted);
		return granted;
	}

	public boolean abandonAudioFocus() {
		boolean abandoned = false;
		AudioManager audioManager = getAudioManager();
		int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		if (audioManager != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				result = mAudioManager.abandonAudioFocus(this);
			} else {
				// From O on, nothing can be abandoned until requestAudioFocus has stored a
				// request, so the result is then reported as failed.
				result = mFocusRequest != null
						? mAudioManager.abandonAudioFocusRequest(mFocusRequest)
						: AudioManager.AUDIOFOCUS_REQUEST_FAILED;
			}
			abandoned = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
			// Clears the cached manager, so getAudioManager fetches it again next time.
			mAudioManager = null;
		}
		mHasAudioFocus.set(!abandoned);
		return abandoned;
	}

	public boolean setVolume(int volume) {
		boolean volumeSet = false;
		AudioManager audioManager = getAudioManager();
		// Accepts only 0 through mMaxVolume inclusive. For example, with a maximum of 15,
		// setVolume(16) and setVolume(-1) just log a warning.
		if (audioManager != null && volume <= mMaxVolume && volume >= 0) {
			// Setting any volume, including 0, first starts audio through the service api if it is
			// not playing.
			if (!AFAudioService.api().isAudioPlaying()) AFAudioService.api().startAudio();
			LG.Verbose(TAG, "SETTING VOLUME TO: %d", volume);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			// Zero is not persisted, so the stored user volume always stays the last audible
			// level.
			if (volume > 0) {
				mLastVolume = volume;
				PREFS.putInt(PREF_LAST_VOLUME, mLastVolume);
			}
			if (mVolumeSlider != null) mVolumeSlider.setProgress(volume);
			volumeSet = true;
		} else {
			LG.Warn(TAG, "FAILED TO SET VOLUME: %d", volume);
		}
		return volumeSet;
	}

	public int getLastUserVolume() {
		// Falls back to the in-memory last volume when nothing has been stored.
		return PREFS.getInt(PREF_LAST_VOLUME, mLastVolume);
	}

	public boolean setVolume(float volume) {
		// Rounds to the nearest step, so 6.5f becomes 7 and 6.4f becomes 6.
		return setVolume(Math.round(volume));
	}

	public int getSystemVolume() {
		// Returns -1 without an AudioManager. Callers compare it with 0 to detect mute.
		int volume = -1;
		if (getAudioManager() != null) {
			volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return volume;
	}

	@NonNull
	public AudioController setChannel(int channel) {
		boolean haveHost = false;
		boolean swapHost = false;
		Apb apb = null;

		// Negative channels are ignored entirely, including the stored current channel.
		if (channel >= 0) {
			mCurrentChannel = channel;
			AFAudioService.api().setCurrentChannel(channel);

			// In demo mode, or for a channel the controller does not know, no native change is
			// queued. The demo service, if bound, plays the channel instead.
			if (!mIsDemo && mChannelController != null && mChannelController.hasChannel(channel)) {
				int offsetChannel = mCurrentChannel;
				apb = mChannelController.getActiveApb();

				if (apb != null) {
					if (apb.containsChannel(mCurrentChannel)) {
						// For example, an active APB with waioBaseChannel 10 and channel 12 gives
						// offset 2, so the native controller receives waioChannels[2].apbChannel.
						int apbOffset = channel - apb.waioBaseChannel;
						if (apb.waioChannels != null && apbOffset < apb.waioChannels.length) {
							offsetChannel = apb.waioChannels[apbOffset].apbChannel;
							haveHost = true;
						}
					}
				}

				if (!haveHost) {
					AtomicInteger indexContainer = new AtomicInteger(-1);

					// Used only when the active APB cannot serve the channel. The controller
					// returns the best APB and writes its index into indexContainer.
					apb = mChannelController.findBestApbForChannel(channel, indexContainer);
					if (apb != null && indexContainer.intValue() >= 0) {
						int currentApbIndex = mChannelController.getActiveApbIndex();
						int swapApbIndex = indexContainer.intValue();
						int apbOffset = channel - apb.waioBaseChannel;
						if (apb.waioChannels != null && apbOffset < apb.waioChannels.length) {
							offsetChannel = apb.waioChannels[apbOffset].apbChannel;
							if (swapApbIndex != currentApbIndex) {
								// Another APB has the channel => Switch apb
								swapHost = true;
							}
							if (swapHost) {
								mChannelController.setActiveApbIndex(swapApbIndex);
							}
						}
					} else {
						LG.Error(TAG, "Failed to find an apb to handle channel: %d", mCurrentChannel);
					}
				}

				// Without a host switch, the derived channel is queued on the current APB. With
				// one, the new APB's address is sent along and its buffer setting is reapplied.
				if (!swapHost) {
					LG.Verbose(TAG, "Just channel change, no host switch");
					mNativeController.queueChannelChange(offsetChannel);
				} else {
					LG.Verbose(TAG, "Channel change and switch host also to host %s", apb.ipaddress);
					mNativeController.queueChannelChange(apb.ipaddress, offsetChannel);
					setAceBuffer();
				}


				// Listeners receive the user-facing channel, not the APB-local one.
				for (OnChannelChangedListener listener : mListeners) {
					listener.onChannelChanged(getCurrentChannel());
				}
			} else if (mDemoService != null) {
				mDemoService.play(mCurrentChannel);
			}

		}
		return this;
	}


	public int getSampleRate () {
		// Both getters fall back to the native defaults below Jelly Bean MR1. Otherwise they read
		// the AudioManager's output properties.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				? getDefaultSampleRate()
				: NATIVE_DEFAULT_SAMPLE_RATE;
	}

	public int getBufferSize() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				? getDefaultBufferSize()
				: NATIVE_DEFAULT_BUFFER_SIZE;
	}
	public int getBufferedMs () {
		// Returns 0 when the native call throws.
		int ms = 0;
		try {
			ms = mNativeController.getBufferSize();
		} catch (AndroidRuntimeException are) {
			LG.Error(TAG, "An error has occurred: ", are);
		} catch (Exception e) {
			LG.Error(TAG, "An error has occurred: ", e);
		}
		return ms;
	}

	@NonNull
	public synchronized AudioController setBufferedMs (int ms) {
		// Only AndroidRuntimeException is caught here. Any other exception propagates to the
		// caller.
		try {
			LG.Info(TAG, "SETTING BUFFERED MS: %d", ms);
			mNativeController.setBufferSize(ms);
		} catch (AndroidRuntimeException are) {
			LG.Error(TAG, "Runtime error", are);
		}

		return this;
	}


	@NonNull
	public AudioController setVolumeControlStream(Activity activity) {
		if (activity != null )
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);


		return this;
	}

	public float getMaxVolume() {
		return mMaxVolume;
	}

	public float getStreamVolume() {
		// Returns the last non-zero volume kept by this class, not the live stream volume.
		return mLastVolume;
	}

	public int getCurrentChannel() {
		return mCurrentChannel;
	}
	public
	@Nullable
	Apb getCurrentApb() {
		return (mChannelController != null) ? mChannelController.getActiveApb() : null;
	}

	@NonNull
	public String getCurrentChannelName () {
		String channelName = "";
		if (mCurrentChannel >= 0) {
			if (mChannelController != null) {
				// The name of the known channel with the current number, else empty
				for (Channel channel : mChannelController.getApbChannels()) {
					// With duplicate channel numbers, the last match wins.
					if (channel.channel == mCurrentChannel) channelName = channel.getNameOrChannel();
				}
			}
		}
		return channelName;
	}

	public boolean isDiscovering () {
		return mIsDiscovering;
	}

	protected boolean processApbJson(String json) {
		boolean apbsParsed = false;

		if (json != null) {
			// Only a non-empty APB array replaces the controller and updates the express flag, the
			// connect time and the stored JSON. Otherwise the previous controller stays.
			Apb[] apbs = Apb.getApbsFromJson(json);
			if (apbs != null && apbs.length > 0) {
				apbsParsed = true;
				mChannelController = new ChannelController(apbs);
				setIsExpressDevice(mChannelController.isExpressDevice());
				setLastConnectTime();
				setLastGoodApbList(json);
				LG.Verbose(TAG, "CHANNEL MANAGER IS: %s", mChannelController);
			}
		}

		return apbsParsed;
	}


	public int getApbAudioMode() {
		// Falls back to stereo before any APB list has been parsed.
		return (mChannelController != null) ? mChannelController.getAudioMode() : MODE_STEREO;
	}

	public
	@Nullable
	HashMap<String, List<Integer>> getChannelListMap() {
		// Returns the controller's own map object, so changes made by the caller reach the
		// controller.
		return (mChannelController != null && mChannelController.mHostChannelMap != null)
				? mChannelController.mHostChannelMap
				: null;
	}

	@Nullable
	public
	List<Integer> getChannelList() {
		List<Integer> chans = (mChannelController != null) ? mChannelController.getChannelList() : null;
		// An empty or missing list is logged but still returned, so callers must handle null.
		if (chans == null || chans.isEmpty()) {
			LG.Error(TAG, "CHANNEL MANAGER IS NOT INITIALIZED!");
		}
		return chans;
	}

	public boolean isHeadsetConnected() {
		boolean headsetConnected = false;
		AudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			// From M on, any listed Bluetooth A2DP, wired or USB headset output counts. Older
			// versions ask the AudioManager about wired and A2DP state.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AudioDeviceInfo[] outDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
				for (AudioDeviceInfo devInfo : outDevices) {
					int type = devInfo.getType();
					if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
							|| type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
							|| type == AudioDeviceInfo.TYPE_WIRED_HEADSET
							|| type == AudioDeviceInfo.TYPE_USB_HEADSET) {
						headsetConnected = true;
						break;
					}
				}
			} else {
				headsetConnected = (mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn());
			}
		}
		return headsetConnected;
	}
}
