/*
 * Runs audio playback through an AudioController and mirrors its state in an ongoing media
 * notification and, from Lollipop on, a MediaSession. Intents carrying the PLAY, PAUSE, STOP,
 * PREV, NEXT or CLOSE actions arrive in onStartCommand, are routed to play, pause, previous, next
 * or close, and the notification is then rebuilt and reposted. The notification's buttons are
 * pending intents that send those same actions back to this service, or to MainActivity for close.
 * Static flags hold the paused state and whether the notification is showing, and that second flag
 * decides when the session controller's callback is registered. Destroying the service or removing
 * its task releases the session, pauses and stops the service.
 */
package com.pelrivo.mobile.android.bll.app;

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
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.colleagues.AudioController;
import com.pelrivo.mobile.android.bll.event.ChannelChangedEvent;
import com.pelrivo.mobile.android.bll.helpers.LG;
import com.pelrivo.mobile.android.uil.activity.MainActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class AFAudioService extends Service implements
        AudioController.OnChannelChangedListener {

    public static final String TAG = AFAudioService.class.getSimpleName();
    /**
     * The id comes from the class name's hash, so every post, cancel and startForeground call
     * refers to the same single notification.
     */
    private final int NOTIFY_ID = TAG.hashCode();

    /**
     * Request code for the close pending intent; the content intent uses this plus 110 (1111), so
     * the two activity PendingIntents stay separate.
     */
    public static final int CLOSE_FENDADOR_REQUEST = 1001;
    /**
     * Static, so it is shared by every instance; pause sets it and play clears it, and isPaused
     * reads it.
     */
    private static boolean mIsAudioPaused;
    /**
     * Set by showNotifications and cleared by hideNotifications; updateMediaSession and
     * releaseMediaSession register or unregister the controller callback only while it is true.
     */
    private static boolean mIsNotificationShowing;

    /**
     * Action strings matched in onStartCommand and attached to the notification's pending intents.
     */
    public static final String PLAY = "com.pelrivo.mobile.android.bll.app.AFAudioService.PLAY";
    public static final String PAUSE = "com.pelrivo.mobile.android.bll.app.AFAudioService.PAUSE";
    public static final String STOP = "com.pelrivo.mobile.android.bll.app.AFAudioService.STOP";
    public static final String CLOSE = "com.pelrivo.mobile.android.bll.app.AFAudioService.CLOSE";
    public static final String PREV = "com.pelrivo.mobile.android.bll.app.AFAudioService.PREV";
    public static final String NEXT = "com.pelrivo.mobile.android.bll.app.AFAudioService.NEXT";

    /**
     * Counts play() calls across instances and is only ever incremented; at 0 play() starts the
     * audio, and above 0 it restarts it.
     */
    private static AtomicInteger mStartCount = new AtomicInteger(0);

    private MediaSession mMediaSession;
    private MediaController mMediaController;
    private MediaController.TransportControls mTransportControls;
    private MediaControllerCallback mMediaControllerCallback;
    private MediaSession.Token mSessionToken;

    private Notification mNotification;
    private RemoteViews mNotificationView;

    /**
     * Notification Manager for creating notifications
     */
    private NotificationManager mNotifyManager;


    @NonNull private AudioController mAudioController;

    /**
     * The controller is created here, before onCreate, and registers this service so channel
     * changes reach onChannelChanged; the controller callback type only exists from Lollipop,
     * hence the version check.
     */
    public AFAudioService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaControllerCallback = new MediaControllerCallback();
        }

        mAudioController = new AudioController()
                .addChannelChangedListener(this);

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The session needs a usable Context, so it is built here rather than in the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupMediaSession();
        }

        mNotifyManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldUpdate = true;

        // A null intent, such as the one a sticky restart delivers, or an empty action skips both
        // dispatch and the notification update.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && !action.isEmpty()) {

            switch (action) {
                case PLAY: {
                    play();
                    break;
                }

                case PREV: {
                    previous();
                    break;
                }

                case NEXT: {
                    next();
                    break;
                }

                // STOP only pauses playback; the service itself keeps running.
                case PAUSE:
                case STOP: {
                    pause();
                    break;
                }
                case CLOSE: {
                    close();
                    // close() hides the notification, and updateNotification would post it again
                    // through notify, so the update is skipped for CLOSE.
                    shouldUpdate = false;
                    break;
                }

                default: break;
            }

            if (shouldUpdate) {
                updateNotification();
            }
        }


        // Asks the system to recreate the service after it is killed; the resulting null intent is
        // handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Runs the same teardown as onTaskRemoved, so it can run twice; shutdownService catches
        // and logs any failure.
        shutdownService();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app out of recents also stops playback and the service.
        shutdownService();
        super.onTaskRemoved(rootIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind hands out a new binder, and each one gives the caller direct access to this
        // instance.
        return new AFAudioBinder();
    }

    @Override
    public void onChannelChanged(ChannelChangedEvent event) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the session metadata is refreshed on a channel change; the notification text is
            // updated on the next notification rebuild.
            updateMediaSession();
        }
    }



    @NonNull public AudioController getAudioController() {
        return mAudioController;
    }







    public synchronized void pause() {
        // The flag is set even when nothing was playing, so isPaused reports true after any pause
        // request.
        mIsAudioPaused = true;

        if (mAudioController.isAudioPlaying()) {
            mAudioController.pauseAudio();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setMediaSessionActive(false);
        }
    }

    /**
     * Example: the first call ever, with the count at 0, calls startAudio and the count becomes 1;
     * a later play after a pause calls restartAudio. The count still grows when audio was already
     * playing.
     */
    public synchronized void play() {
        mIsAudioPaused = false;

        if (!mAudioController.isAudioPlaying()) {
            if (mStartCount.get() == 0) {
                mAudioController.startAudio();
            } else {
                mAudioController.restartAudio();
            }
        }

        mStartCount.incrementAndGet();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session is made active only if the start attempt actually left audio playing.
            setMediaSessionActive(mAudioController.isAudioPlaying());
        }

    }

    public synchronized void quit() {
        pause();
        // stopSelf leads to onDestroy, which runs shutdownService and so calls quit again.
        stopSelf();
    }

    public synchronized void close() {
        // The notification is hidden first so foreground status is dropped before the app is
        // finished; a null ApplicationBase instance skips the finish step.
        hideNotifications();
        pause();
        ApplicationBase app = ApplicationBase.getInstance();
        if (app != null) {
            app.finish();
        }
    }


    public static synchronized boolean isPaused() {
        return mIsAudioPaused;
    }


    /**
     * The value is passed through unchanged; its valid range is whatever the controller accepts.
     */
    public synchronized void setVolume(int newVolume) {
        if (mAudioController != null) {
            mAudioController.setVolume(newVolume);
        }
    }

    public synchronized void mute() {
        setVolume(0);
    }

    /**
     * Returns the controller's result; onStartCommand ignores it.
     */
    public synchronized boolean next() {
        return mAudioController.nextChannel();
    }

    public synchronized boolean previous() {
        return mAudioController.previousChannel();
    }



    public void showNotifications() {

        try {
            //Only create the notification if audio is actually playing
            if (mAudioController.isAudioPlaying()) {

                // The controller callback is registered before the flag below is set, so a later
                // updateMediaSession re-registers it on the new controller.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    handleMediaCallback(true);
                }

                Notification notify = updateNotification();
                // The notification is already posted under the same id, so startForeground
                // promotes that one. Any exception is logged and the showing flag is left
                // unchanged.
                startForeground(NOTIFY_ID, notify);
                mIsNotificationShowing = true;
            }
        } catch (RuntimeException e) {
            LG.Error(TAG, "RUNTIME EX", e);
        } catch (Exception e) {
            LG.Error(TAG, "RUNTIME EX", e);
        }
    }


    public void hideNotifications() {
        // The flag is cleared first so a concurrent updateMediaSession will not re-register the
        // callback.
        mIsNotificationShowing = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handleMediaCallback(false);
        }

        if (mNotifyManager != null) {
            try {
                mNotifyManager.cancel(NOTIFY_ID);
            } catch (Exception e) {
                LG.Error(TAG, "FAILED TO CANCEL NOTIFICATION", e);
            }

            // true also removes the notification; when the manager is null, because onCreate has
            // not run, nothing here is touched.
            stopForeground(true);
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // The channel id is the class name, so repeated calls on each rebuild update the same
        // channel instead of creating new ones.
        String channelId = TAG;
        String channelName = getString(R.string.app_name);
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableVibration(false);

        //Use the device LED for notifications
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.waio_blue));
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setShowBadge(true);
        // A null sound keeps the high-importance channel from playing a sound on every repost.
        notificationChannel.setSound(null, null); //Dont play sound
        mNotifyManager.createNotificationChannel(notificationChannel);

        return channelId;
    }



    private void shutdownService() {


        try {
            // The session is released before quit so its callbacks stop arriving while playback is
            // paused and the controller torn down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                releaseMediaSession();
            }

            quit();
            mAudioController.onDestroy();
        } catch (Exception e) {
            LG.Error(TAG, "shutdownService() Exception", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    private synchronized MediaSession getMediaSession() {

        // Created lazily on first use; the constructor either returns a session or throws, so the
        // callers' null checks always pass.
        if (mMediaSession == null) {
            mMediaSession = new MediaSession(this, getString(R.string.app_name));
        }

        return mMediaSession;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupMediaSession() {

        // Only the first call configures the session; later calls do nothing.
        if (mMediaSession == null) {

            MediaSession mediaSession = getMediaSession();

            if (mediaSession != null) {

                mediaSession.setCallback(new MediaSessionCallback());

                // The token is kept for building the MediaController and for attaching the session
                // to the notification style.
                mSessionToken = mediaSession.getSessionToken();

                // These flags let the session receive media buttons and transport commands, which
                // reach MediaSessionCallback.
                mediaSession.setFlags(
                        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                // Tapping the session in system media UI opens MainActivity; request code 1001114
                // keeps this PendingIntent apart from the notification's.
                mediaSession.setSessionActivity(
                        PendingIntent.getActivity(getApplicationContext(), 1001114, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));

                updateMediaSession();

            }

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseMediaSession() {

        // The callback is registered only while the notification is showing, so it is unregistered
        // only in that case; the fields keep their references after release.
        if (mMediaController != null) {

            if (mIsNotificationShowing) {
                mMediaController.unregisterCallback(mMediaControllerCallback);
            }
        }

        //  Mediasession free
        if (mMediaSession != null) {
            mMediaSession.release();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateMediaSession() {

        MediaSession mb = getMediaSession();

        if (mb != null) {

            // The old controller's callback is dropped before the controller is replaced, so only
            // one controller holds it.
            if (mMediaController != null) {
                mMediaController.unregisterCallback(mMediaControllerCallback);
            }

            if (mSessionToken != null) {
                // A new controller is built from the same token on every update.
                mMediaController = new MediaController(getApplicationContext(), mSessionToken);
                mTransportControls = mMediaController.getTransportControls();
            }

            if (mMediaController != null && mIsNotificationShowing) {
                mMediaController.registerCallback(mMediaControllerCallback);
            }

            // The field is used directly; getMediaSession above has already ensured it is set.
            mMediaSession.setMetadata(getChannelMetaData());
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleMediaCallback(boolean make) {
        // Does nothing until updateMediaSession has created a controller.
        if (mMediaController != null) {
            if (make) {
                mMediaController.registerCallback(mMediaControllerCallback);
            } else {
                mMediaController.unregisterCallback(mMediaControllerCallback);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setMediaSessionActive(boolean isActive) {

        MediaSession ms = getMediaSession();

        if (ms != null) {
            // Uses the field, which the getMediaSession call above has just ensured is non-null.
            mMediaSession.setActive(isActive);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaMetadata getChannelMetaData() {
        // Example: with current channel 3 the media id is "3", the album is the app name, and the
        // artist is the notify_channel string formatted with the channel name.
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID,
                        Integer.toString(mAudioController.getCurrentChannel()))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.app_name))
                .putString(MediaMetadata.METADATA_KEY_ARTIST,
                        getString(R.string.notify_channel, mAudioController.getCurrentChannelName()))
                .build();
    }





    /**
     * Builds a fresh RemoteViews and Notification on every call and posts it at once. On failure
     * it logs and returns the previous notification, or null if none was ever built.
     */
    private Notification buildNotification() {

        if (mNotifyManager != null) {

            try {
                Intent scanIntent = new Intent(getApplicationContext(), MainActivity.class);

                final PendingIntent scanPendingIntent = PendingIntent.getActivity(getApplicationContext(), CLOSE_FENDADOR_REQUEST+110,
                        scanIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mNotificationView = new RemoteViews(getPackageName(), R.layout.player_notification_layout);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Notification.Builder builder;
                    //On Oreo build the notification builder with a notification channel
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        builder = new Notification.Builder(this);
                    } else {
                        String notifyChannel = createNotificationChannel();
                        builder = new Notification.Builder(this, notifyChannel);
                    }

                    builder.setGroup(getString(R.string.app_name))
                            .setSmallIcon(R.drawable.note_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                            .setOnlyAlertOnce(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setGroup(getString(R.string.app_name))
                            .setOngoing(true);


                    Notification.Action pauseAction;
                    Notification.Action previous;
                    Notification.Action next;
                    Notification.Action close;

                    // From API 24 the decorated style wraps the custom view in system chrome;
                    // below that MediaStyle is used with setContent.
                    if (Build.VERSION.SDK_INT >= 24) {
                        Notification.DecoratedMediaCustomViewStyle decoratedMediaCustomViewStyle = new Notification.DecoratedMediaCustomViewStyle();
                        // Indices follow the addAction order below, previous 0, pause 1, next 2,
                        // close 3, so the compact view shows play/pause and close.
                        decoratedMediaCustomViewStyle.setShowActionsInCompactView(1, 3);

                        if (mSessionToken != null) {
                            decoratedMediaCustomViewStyle.setMediaSession(mSessionToken);
                        }
                        builder.setCustomContentView(mNotificationView)
                                .setCustomBigContentView(mNotificationView)
                                .setStyle(decoratedMediaCustomViewStyle);
                    } else {
                        Notification.MediaStyle mediaStyle = new Notification.MediaStyle()
                                .setShowActionsInCompactView(1, 3);

                        if (mSessionToken != null) {
                            mediaStyle.setMediaSession(mSessionToken);
                        }
                        builder.setStyle(mediaStyle);
                        builder.setContent(mNotificationView);
                    }

                    // While playing the button shows pause and sends PAUSE; otherwise it shows
                    // play and sends PLAY.
                    int pauseIcon = mAudioController.isAudioPlaying() ?
                            R.drawable.ic_small_pause : R.drawable.ic_small_play;

                    String pauseText = mAudioController.isAudioPlaying() ?
                            getString(R.string.pause) : getString(R.string.play);

                    pauseAction = new Notification.Action.Builder(pauseIcon,
                            pauseText, pauseIntentBuilder()).build();

                    previous = new Notification.Action.Builder(R.drawable.ic_small_previous,
                            getString(R.string.previous), pendingIntentBuilder(PREV)).build();

                    next = new Notification.Action.Builder(R.drawable.ic_small_next,
                            getString(R.string.next), pendingIntentBuilder(NEXT)).build();


                    close = new Notification.Action.Builder(R.drawable.ic_small_close,
                            getString(R.string.close_app), pendingIntentBuilder(CLOSE)).build();

                    builder.addAction(previous).addAction(pauseAction).addAction(next).addAction(close);

                    mNotification = builder.build();

                } else {

                    // Before Lollipop the notification has no actions; updateNotification makes
                    // the layout's own play and close buttons visible and wires them.
                    mNotification = new NotificationCompat.Builder(this)
                            .setContent(mNotificationView)
                            .setSmallIcon(R.drawable.note_icon)
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .build();
                }

                if (mNotification != null) {

                    // Both builder branches end here, so each gets the content intent and the
                    // custom view set directly.
                    mNotification.contentIntent = scanPendingIntent;
                    mNotification.contentView = mNotificationView;

                    mNotifyManager.notify(NOTIFY_ID, mNotification);
                }

            } catch (Exception e) {
                LG.Error(TAG, "Failed to build notification", e);
            }
        }


        return mNotification;
    }

    /**
     * Rebuilds through buildNotification, then edits the custom view and posts again under the
     * same id, so each call posts twice.
     */
    private Notification updateNotification() {

        buildNotification();

        if (mNotification != null && mNotificationView != null) {


            try {

                // The notification's view is adopted when present; before N it is always adopted,
                // and a null there ends in the NullPointerException branch, which is logged.
                if (mNotification.contentView != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    mNotificationView = mNotification.contentView;
                }

                if (!mAudioController.isAudioPlaying()) {
                    mNotificationView.setImageViewResource(R.id.play_button_small, R.drawable.ic_small_play);
                } else {
                    mNotificationView.setImageViewResource(R.id.play_button_small, R.drawable.ic_small_pause);
                }

                // From Lollipop the in-layout play and close buttons are hidden because the
                // notification actions provide them; below that they are shown and wired just
                // after this.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mNotificationView.setViewVisibility(R.id.notification_title, View.VISIBLE);

                    mNotificationView.setViewVisibility(R.id.play_button_small, View.GONE);
                    mNotificationView.setViewVisibility(R.id.player_close, View.GONE);

                } else {
                    mNotificationView.setViewVisibility(R.id.notification_title, View.VISIBLE);
                    mNotificationView.setViewVisibility(R.id.play_button_small, View.VISIBLE);
                    mNotificationView.setViewVisibility(R.id.player_close, View.VISIBLE);
                }

                mNotificationView.setOnClickPendingIntent(R.id.play_button_small, pauseIntentBuilder());
                mNotificationView.setOnClickPendingIntent(R.id.player_close, pendingIntentBuilder(CLOSE));
                mNotificationView.setTextViewText(R.id.notification_channel,
                        getString(R.string.notify_channel, mAudioController.getCurrentChannelName()));
                mNotificationView.setViewVisibility(R.id.notification_channel, View.VISIBLE);
                // Inflates the views against this context; the returned view is not used.
                mNotificationView.apply(this, null);


                mNotification.contentView = mNotificationView;

                // The ongoing flag follows the playing state, so a paused notification can be
                // swiped away even though the builder set it ongoing.
                if (getAudioController().isAudioPlaying()) {
                    mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                } else {
                    mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                }

                mNotifyManager.notify(NOTIFY_ID, mNotification);

            } catch (NullPointerException npe) {
                LG.Error(TAG, "N or higher operating system contentView may be null", npe);
            } catch (Exception e) {

                LG.Error(TAG, "Unknown error:", e);
            }

        }

        return mNotification;
    }


    @DrawableRes
    private int pauseButtonBuilder() {
        // Same icon choice as the action icon in buildNotification.
        return mAudioController.isAudioPlaying() ?
                R.drawable.ic_small_pause : R.drawable.ic_small_play;
    }


    /**
     * Deliver either a pending Intent or a Pending Service based on the Pending Intent's Action
     */
    private PendingIntent pendingIntentBuilder(@NonNull final String action) {
        // CLOSE opens MainActivity carrying that action; every other action is delivered to this
        // service's onStartCommand.
        if (action == CLOSE) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(action);
            return PendingIntent.getActivity(getApplicationContext(), CLOSE_FENDADOR_REQUEST,
                    intent, 0);
        } else {
            Intent intent = new Intent(this, AFAudioService.class);
            intent.setAction(action);
            // All service intents share request code 1, but intents with different actions count
            // as distinct, so PREV, NEXT, PLAY and PAUSE do not replace one another.
            return PendingIntent.getService(this, 1, intent, 0);
        }
    }


    /**
     * Builds the play/pause pending intent depending on whether audio is playing
     */
    private PendingIntent pauseIntentBuilder() {
        return pendingIntentBuilder((mAudioController.isAudioPlaying() ? PAUSE : PLAY));
    }


    /**
     * Transport commands from headsets, the lock screen and other session clients take the same
     * play and pause paths as notification intents, then refresh the notification. onStop only
     * pauses, like the STOP action.
     */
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


    /**
     * Bound clients call getService to reach this instance and its AudioController directly.
     */
    public class AFAudioBinder extends Binder {

        public AFAudioService getService() {
            return AFAudioService.this;
        }
    }
}
