/*
 * Runs audio playback as an Android service with three entry points: intents whose action is one
 * of the command strings, messages on the shared AfApi inbound stream, and media-session transport
 * callbacks on API 21 and later. Playback commands from every entry point go through the same
 * synchronized play, pause, next, previous and close methods, which drive the AudioController. The
 * notification is rebuilt from scratch on each update, and its buttons hold PendingIntents that
 * lead back into onStartCommand. The media session is set up in onCreate, and its controller
 * callback is registered only while the notification is showing. onDestroy disposes the message
 * subscription before tearing everything else down.
 */
package com.fendador.afaudiolib.bll.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.helpers.LG;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("UnusedDeclaration")
public final class AFAudioService extends Service implements AudioController.OnChannelChangedListener {
	public static final String TAG = "AFAudioService";
	public static final String PLAY = "com.fendador.afaudiolib.bll.app.AFAudioService.PLAY";
	public static final String PREV = "com.fendador.afaudiolib.bll.app.AFAudioService.PREV";
	public static final String NEXT = "com.fendador.afaudiolib.bll.app.AFAudioService.NEXT";
	public static final String STOP = "com.fendador.afaudiolib.bll.app.AFAudioService.STOP";
	public static final String PAUSE = "com.fendador.afaudiolib.bll.app.AFAudioService.PAUSE";
	public static final String CLOSE = "com.fendador.afaudiolib.bll.app.AFAudioService.CLOSE";
	public static final int CLOSE_FENDADOR_REQUEST = 1001;

	/**
	 * Static handle set in the constructor, so it points to the most recently constructed service;
	 * nothing here clears it.
	 */
	public static AFAudioService instance = null;

	/**
	 * Derived from TAG, so every instance posts, updates and cancels the same single notification
	 * slot.
	 */
	private final int NOTIFY_ID = TAG.hashCode();

	@NonNull
	private AudioController mAudioController;

	@Nullable
	private NotificationManager mNotifyManager;

	@Nullable
	private Notification mNotification;

	@Nullable
	private RemoteViews mNotificationView;

	@Nullable
	private MediaController mMediaController;

	@TargetApi(21)
	@Nullable
	private MediaController.TransportControls mTransportControls;

	@TargetApi(21)
	@Nullable
	private MediaController.Callback mMediaControllerCallback;

	@TargetApi(21)
	@Nullable
	private MediaSession mMediaSession;

	@TargetApi(21)
	@Nullable
	private MediaSession.Token mSessionToken;

	/**
	 * Static, so it survives service restarts within the process: the first play() in the process
	 * calls startAudio, and every later one calls restartAudio. Example: play (count 0 →
	 * startAudio, then 1), pause, play (count 1 → restartAudio, then 2). The count rises even when
	 * audio was already playing.
	 */
	private static AtomicInteger mStartCount = new AtomicInteger(0);
	/**
	 * Per instance, so a new service starts without a notification. It is set only after
	 * startForeground succeeds, so a failed attempt leaves it false and a later
	 * showNotifications call tries again.
	 */
	private boolean mIsNotificationShowing = false;

	/**
	 * Null keeps whatever title the layout already shows; once set, buildNotification and
	 * updateNotification write it onto each new view.
	 */
	private String mAppTitle = null;

	public class AFAudioBinder extends Binder {
		public AFAudioService getService() {
			return AFAudioService.this;
		}
	}

	private Disposable mInMsgsSubscription;

	// BEGIN API SETUP
	private static AfApi _api = null;
	/**
	 * Lazily creates one static AfApi shared by all service instances; synchronized so concurrent
	 * first calls cannot create two.
	 */
	public static synchronized AfApi api() {
		if (null == _api) {
			_api = new AfApi();
		}
		return _api;
	}
	// END API SETUP

	public AFAudioService() {
		super();
		// The callback is created in the constructor so it already exists when onCreate's
		// setupMediaSession reaches updateMediaSession, which registers and unregisters it.
		AFAudioService.instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mMediaControllerCallback = new MediaControllerCallback();
		}
		// addChannelChangedListener returns the controller itself, so this chain both builds the
		// controller and subscribes this service to channel changes through onChannelChanged.
		mAudioController = new AudioController().addChannelChangedListener(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setupMediaSession();
		}
		mNotifyManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// BEGIN API SETUP
		// Held until onDestroy, as the api outlives the service.
		mInMsgsSubscription = api().inMsgs().asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe(msg -> {
			// Messages are observed on the main thread, so these branches run one at a time
			// alongside the lifecycle callbacks. A message of any other type has no effect.
			if (msg instanceof AfApi.InitAudioSubsystemMsg) {
				mAudioController.initAudioSubsystem();
			} else if (msg instanceof AfApi.DestroyAudioSubsystemMsg) {
				AFAudioService.this.onDestroy();
			} else if (msg instanceof AfApi.StartAudioMsg) {
				// Pausing first lets play() reach its start branch even when audio was already
				// playing, provided pauseAudio clears the playing state; once mStartCount is above
				// zero, that branch is restartAudio.
				AFAudioService.this.pause();
				AFAudioService.this.play();
			} else if (msg instanceof AfApi.StopAudioMsg) {
				AFAudioService.this.pause();
			} else if (msg instanceof AfApi.NextAudioMsg) {
				AFAudioService.this.next();
			} else if (msg instanceof AfApi.PrevAudioMsg) {
				AFAudioService.this.previous();
			} else if (msg instanceof AfApi.CloseAudioMsg) {
				AFAudioService.this.close();
			} else if (msg instanceof AfApi.StartDiscoveryMsg) {
				mAudioController.startDiscovery();
			} else if (msg instanceof AfApi.StopDiscoveryMsg) {
				mAudioController.stopDiscovery();
			} else if (msg instanceof AfApi.SetChannelMsg) {
				AfApi.SetChannelMsg recvMsg = (AfApi.SetChannelMsg) msg;
				mAudioController.setChannel(recvMsg.channel());
			}
		});
		// END API SETUP
	}

	@SuppressWarnings("NonConstantEqualsCondition")
	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// PLAY, PREV, NEXT, PAUSE, STOP and any unknown non-empty action refresh the notification
		// afterwards; CLOSE does not, because close() has just hidden it. A null intent, as
		// delivered when the system restarts a sticky service, or an empty action does nothing.
		boolean update = false;
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}

		if (action != null && !action.isEmpty()) {
			switch (action) {
				case PLAY:
					play();
					update = true;
					break;
				case PREV:
					previous();
					update = true;
					break;
				case NEXT:
					next();
					update = true;
					break;
				case PAUSE:
					pause();
					update = true;
					break;
				// STOP is handled exactly like PAUSE: audio is paused, not released.
				case STOP:
					pause();
					update = true;
					break;
				case CLOSE:
					close();
					break;
				default:
					update = true;
					break;
			}
			if (update) {
				updateNotification();
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LG.Debug(TAG, "AFAudioService onDestroy");
		// Disposing first keeps inbound api messages from reaching the service while it is being
		// torn down.
		mInMsgsSubscription.dispose();
		shutdownService();
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Removing the app's task tears down playback and the media session here, without waiting
		// for onDestroy.
		shutdownService();
		super.onTaskRemoved(rootIntent);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder, but every one hands back this same service instance.
		return new AFAudioBinder();
	}

	@Override
	public void onChannelChanged(int channel) {
		// Refreshes the session metadata so media controllers see the current channel number and
		// name. The notification is not rebuilt here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			updateMediaSession();
		}
	}

	@NonNull
	public AudioController getAudioController() {
		return mAudioController;
	}

	/**
	 * When nothing is playing, pauseAudio is skipped but the session is still marked inactive.
	 */
	public synchronized void pause() {
		if(mAudioController.isAudioPlaying()) {
			mAudioController.pauseAudio();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setMediaSessionActive(false);
		}
	}

	public synchronized void play() {
		if(!mAudioController.isAudioPlaying()){
			if (mStartCount.get() == 0) {
				mAudioController.startAudio();
			} else {
				mAudioController.restartAudio();
			}
		}
		mStartCount.incrementAndGet();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The session is marked active only if the start actually left audio playing.
			setMediaSessionActive(mAudioController.isAudioPlaying());
		}
	}

	public synchronized void quit() {
		// stopSelf ends the started state; the system calls onDestroy once no clients remain
		// bound.
		pause();
		stopSelf();
	}

	public synchronized void close() {
		// Does not stop the service; ApplicationFinishMsg goes out on the api's outbound stream to
		// whatever listens there.
		hideNotifications();
		pause();
		api().outMsgs().send(new AfApi.ApplicationFinishMsg());
	}

	public synchronized boolean next() {
		// Returns nextChannel's result unchanged and posts no notification update, so
		// onStartCommand performs that update for the NEXT action.
		return mAudioController.nextChannel();
	}

	public synchronized boolean previous() {
		return mAudioController.previousChannel();
	}

	public void showNotifications() {
		if (!mIsNotificationShowing) {
			try {
				// Nothing is shown while audio is stopped; the flag then stays false, so a later
				// call can try again.
				if (mAudioController.isAudioPlaying()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// The controller callback is registered here, while updateMediaSession and
						// releaseMediaSession use the flag to decide whether it is currently
						// registered.
						handleMediaCallback(true);
					}
					startForeground(NOTIFY_ID, updateNotification());
					mIsNotificationShowing = true;
				}
			} catch (RuntimeException e) {
				LG.Error(TAG, "RUNTIME EX", e);
			} catch (Exception e) {
				LG.Error(TAG, "RUNTIME EX", e);
			}
		}
	}

	public void hideNotifications() {
		if(mIsNotificationShowing) {
			// The flag is cleared before the steps below, so a failure in them does not leave it
			// true.
			mIsNotificationShowing = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				handleMediaCallback(false);
			}
			if(mNotifyManager != null) {
				try {
					mNotifyManager.cancel(NOTIFY_ID);
				} catch (Exception e) {
					LG.Error(TAG, "FAILED TO CANCEL NOTIFICATION", e);
				}
				// stopForeground(true) also removes the notification; it runs only when a
				// NotificationManager was obtained.
				stopForeground(true);
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	@TargetApi(Build.VERSION_CODES.O)
	private String createNotificationChannel() {
		// The channel id is always TAG, so each buildNotification call on API 26+ re-registers the
		// same channel, and Android keeps the user's settings for an existing id. Importance is
		// high, with no sound and no vibration.
		final String channelId = TAG;
		final String name = getString(R.string.app_name);
		final NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableVibration(false);
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(ContextCompat.getColor(AFAudioService.this, R.color.waio_blue));
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.setShowBadge(true);
		notificationChannel.setSound(null, null);
		mNotifyManager.createNotificationChannel(notificationChannel);
		return channelId;
	}

	private void shutdownService() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				releaseMediaSession();
			}
			quit();
			mAudioController.onDestroy();
		} catch(Exception e) {
			LG.Error(TAG, "shutdownService() Exception",e);
		}
	}

	@TargetApi(21)
	@Nullable
	private synchronized MediaSession getMediaSession() {
		// Created lazily on first use; later calls return the same session object.
		if (mMediaSession == null) {
			mMediaSession = new MediaSession(AFAudioService.this, getString(R.string.app_name));
		}
		return mMediaSession;
	}

	@TargetApi(21)
	private void setupMediaSession() {
		// The guard runs setup only while no session exists, so the callback, flags and session
		// activity are attached once per instance. The session activity opens the app's launch
		// intent from the system media UI.
		if (mMediaSession == null) {
			MediaSession mediaSession = getMediaSession();
			if (null != mediaSession) {
				mediaSession.setCallback(new MediaSessionCallback());
				mSessionToken = mediaSession.getSessionToken();
				mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
				Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001114, i, PendingIntent.FLAG_UPDATE_CURRENT);
				mediaSession.setSessionActivity(pendingIntent);
				updateMediaSession();
			}
		}
	}

	@TargetApi(21)
	private void releaseMediaSession() {
		// The callback is registered only while the notification shows, so it is unregistered only
		// in that case.
		if (null != mMediaController && mIsNotificationShowing) {
			mMediaController.unregisterCallback(mMediaControllerCallback);
		}
		if(mMediaSession != null) {
			mMediaSession.release();
		}
	}

	@TargetApi(21)
	private void updateMediaSession() {
		if(getMediaSession() != null) {
			if(mMediaController != null) {
				// A new MediaController is built from the token on every call, so the old
				// controller's callback is unregistered first.
				mMediaController.unregisterCallback(mMediaControllerCallback);
			}
			if(mSessionToken != null) {
				mMediaController = new MediaController(getApplicationContext(), mSessionToken);
				mTransportControls = mMediaController.getTransportControls();
			}
			// Re-registers on the new controller only while the notification is showing, the same
			// rule handleMediaCallback follows.
			if (null != mMediaController && mIsNotificationShowing) {
				mMediaController.registerCallback(mMediaControllerCallback);
			}
			mMediaSession.setMetadata(getChannelMetaData());
		}
	}

	@TargetApi(21)
	private void handleMediaCallback(boolean register) {
		if (null != mMediaController) {
			if (register) {
				mMediaController.registerCallback(mMediaControllerCallback);
			} else {
				mMediaController.unregisterCallback(mMediaControllerCallback);
			}
		}
	}

	@TargetApi(21)
	private void setMediaSessionActive(boolean active) {
		if(getMediaSession() != null) {
			mMediaSession.setActive(active);
		}
	}

	@TargetApi(21)
	private MediaMetadata getChannelMetaData() {
		// The media id is the current channel number as a decimal string (channel 3 gives "3");
		// the album is the app name; the artist is the channel name formatted through
		// notify_channel.
		return new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Integer.toString(mAudioController.getCurrentChannel()))
				.putString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.app_name))
				.putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.notify_channel, mAudioController.getCurrentChannelName()))
				.build();
	}

	/**
	 * Builds a new notification with a fresh RemoteViews and posts it at once. Below API 21 it
	 * uses NotificationCompat with only the custom view; from 21 a media-styled builder with four
	 * actions; from 24 the decorated media style with custom content views; from 26 a notification
	 * channel as well. If building throws it returns the previous notification, and null when
	 * there is no NotificationManager and nothing was built before.
	 */
	private Notification buildNotification() {
		if(mNotifyManager != null) {
			try {
				Notification.Builder builder;
				Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
				final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1111, i, PendingIntent.FLAG_UPDATE_CURRENT);
				mNotificationView = new RemoteViews(getPackageName(), R.layout.player_notification_layout);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						builder = new Notification.Builder(this);
					} else {
						String notificationChannelId = createNotificationChannel();
						builder = new Notification.Builder(this, notificationChannelId);
					}
					builder.setGroup(getString(R.string.app_name))
							.setSmallIcon(R.drawable.note_icon)
							.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
							.setOnlyAlertOnce(true)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.setPriority(Notification.PRIORITY_MAX)
							.setGroup(getString(R.string.app_name))
							.setOngoing(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Notification.DecoratedMediaCustomViewStyle mediaStyle = new android.app.Notification.DecoratedMediaCustomViewStyle();
						// Indices 1 and 3 select the play/pause and close actions from the
						// addAction order below, so changing that order changes the compact view.
						mediaStyle.setShowActionsInCompactView(1, 3);
						if (null != mSessionToken) {
							mediaStyle.setMediaSession(mSessionToken);
						}
						builder.setCustomContentView(mNotificationView)
								.setCustomBigContentView(mNotificationView)
								.setStyle(mediaStyle);
					} else {
						Notification.MediaStyle mediaStyle = new Notification.MediaStyle()
								.setShowActionsInCompactView(1, 3);
						if (null != mSessionToken) {
							mediaStyle.setMediaSession(mSessionToken);
						}
						builder.setStyle(mediaStyle);
						builder.setContent(mNotificationView);
					}
					// The icon, the label and the PendingIntent from pauseIntentBuilder all
					// reflect the playing state at build time, so the notification must be rebuilt
					// after each play or pause for the button to toggle.
					int icon = (mAudioController.isAudioPlaying() ? R.drawable.ic_small_pause : R.drawable.ic_small_play);
					String label = getString(mAudioController.isAudioPlaying() ? R.string.pause : R.string.play);
					Notification.Action pauseAction = new Notification.Action.Builder(icon, label, pauseIntentBuilder()).build();
					Notification.Action prevAction = new Notification.Action.
							Builder(R.drawable.ic_small_previous, getString(R.string.previous), pendingIntentBuilder(PREV)).build();
					Notification.Action nextAction = new Notification.Action.
							Builder(R.drawable.ic_small_next, getString(R.string.next), pendingIntentBuilder(NEXT)).build();
					Notification.Action closeAction = new Notification.Action.
							Builder(R.drawable.ic_small_close, getString(R.string.close_app), pendingIntentBuilder(CLOSE)).build();
					builder.addAction(prevAction) //0
						   .addAction(pauseAction)//1
						   .addAction(nextAction) //2
						   .addAction(closeAction); //3
					mNotification = builder.build();
					if (null != mAppTitle) {
						mNotificationView.setTextViewText(R.id.notification_title, mAppTitle);
					}
				} else {
					mNotification = new NotificationCompat.Builder(this)
							.setContent(mNotificationView)
							.setSmallIcon(R.drawable.note_icon)
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.build();
					if (null != mAppTitle) {
						mNotificationView.setTextViewText(R.id.notification_title, mAppTitle);
					}
				}
				if(null != mNotification) {
					// contentView is overwritten with this call's view so that updateNotification
					// can pick it up again.
					mNotification.contentIntent = pendingIntent;
					mNotification.contentView = mNotificationView;
					mNotifyManager.notify(NOTIFY_ID, mNotification);
				}
			} catch (Exception e) {
				LG.Error(TAG,"Failed to build notification", e);
			}
		}
		return mNotification;
	}

	/**
	 * Sets a temporary title on the current notification view and stores the app name
	 * used for later notification updates.
	 * @param appName
	 */
	public void updateNotificationAppName(String appName) {
		if (null != mNotificationView) {
			mNotificationView.setTextViewText(R.id.notification_title, "Sample2");
			mNotificationView.apply(AFAudioService.this, null);
		}
		mAppTitle = appName;
	}

	/**
	 * Builds and posts through buildNotification, then customises the view and posts it a second
	 * time. On API 21 and later the in-layout play and close buttons are hidden because the
	 * notification actions provide them; below 21 they stay visible and are wired to the service.
	 * The ongoing flag is set only while audio plays. It returns buildNotification's result even
	 * when this step fails.
	 */
	private Notification updateNotification() {
		if(buildNotification() != null && null != mNotificationView) {
			try {
				// From API 24 contentView can be null; the view created by buildNotification is
				// then kept.
				if(mNotification.contentView != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					mNotificationView = mNotification.contentView;
				}
				if (!mAudioController.isAudioPlaying()) {
					mNotificationView.setImageViewResource(R.id.play_button_small, R.drawable.ic_small_play);
				} else {
					mNotificationView.setImageViewResource(R.id.play_button_small, R.drawable.ic_small_pause);
				}
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mNotificationView.setViewVisibility(R.id.notification_title,View.VISIBLE);
					mNotificationView.setViewVisibility(R.id.play_button_small,View.GONE);
					mNotificationView.setViewVisibility(R.id.player_close,View.GONE);
				} else {
					mNotificationView.setViewVisibility(R.id.notification_title,View.VISIBLE);
					mNotificationView.setViewVisibility(R.id.play_button_small,View.VISIBLE);
					mNotificationView.setViewVisibility(R.id.player_close,View.VISIBLE);
				}
				mNotificationView.setOnClickPendingIntent(R.id.play_button_small, pauseIntentBuilder());
				mNotificationView.setOnClickPendingIntent(R.id.player_close, pendingIntentBuilder(CLOSE));
				mNotificationView.setTextViewText(R.id.notification_channel, getString(R.string.notify_channel, mAudioController.getCurrentChannelName()));
				mNotificationView.setViewVisibility(R.id.notification_channel, View.VISIBLE);
				if (null != mAppTitle) {
					mNotificationView.setTextViewText(R.id.notification_title, mAppTitle);
				}
				mNotificationView.apply(AFAudioService.this, null);
				mNotification.contentView = mNotificationView;
				if(getAudioController().isAudioPlaying()) {
					mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
				} else {
					mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
				}
				mNotifyManager.notify(NOTIFY_ID, mNotification);
			} catch (NullPointerException e) {
				LG.Error(TAG, "N or higher operating system contentView may be null", e);
			} catch (Exception e) {
				LG.Error(TAG, "Unknown error:", e);
			}
		}
		return mNotification;
	}

	@DrawableRes
	private int pauseButtonBuilder() {
		if (!mAudioController.isAudioPlaying()) {
			return R.drawable.ic_small_play;
		} else {
			return R.drawable.ic_small_pause;
		}
	}

	/**
	 * Every command uses request code 1 and flags 0; the PendingIntents stay distinct because
	 * their actions differ, and an existing one with the same action is reused.
	 */
	private PendingIntent pendingIntentBuilder(@NonNull final String command) {
		Intent intent = new Intent(this, AFAudioService.class);
		intent.setAction(command);
		return PendingIntent.getService(this, 1, intent, 0);
	}

	private PendingIntent pauseIntentBuilder() {
		return pendingIntentBuilder((mAudioController.isAudioPlaying() ? PAUSE : PLAY));
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public class MediaControllerCallback extends MediaController.Callback {
		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
		}

		@Override
		public void onSessionEvent(@NonNull String event, @Nullable Bundle extras) {
			super.onSessionEvent(event, extras);
		}

		@Override
		public void onPlaybackStateChanged(@NonNull PlaybackState state) {
			super.onPlaybackStateChanged(state);
		}

		@Override
		public void onMetadataChanged(@Nullable MediaMetadata metadata) {
			super.onMetadataChanged(metadata);
		}

		@Override
		public void onQueueChanged(@Nullable List<MediaSession.QueueItem> queue) {
			super.onQueueChanged(queue);
		}

		@Override
		public void onQueueTitleChanged(@Nullable CharSequence title) {
			super.onQueueTitleChanged(title);
		}

		@Override
		public void onExtrasChanged(@Nullable Bundle extras) {
			super.onExtrasChanged(extras);
		}

		@Override
		public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
			super.onAudioInfoChanged(info);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public class MediaSessionCallback extends MediaSession.Callback {
		@Override
		public void onPlay() {

			play();

			updateNotification();

		}

		@Override
		public void onPause() {
			pause();
			updateNotification();
		}

		@Override
		public void onStop() {
			pause();
			updateNotification();
		}
	}

}
