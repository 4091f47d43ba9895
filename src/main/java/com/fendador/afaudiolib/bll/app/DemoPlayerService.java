/*
 * Plays the raw sounds demo1 to demo4 as a looping, single-stream SoundPool for clients bound
 * through DemoBinder. play debounces requests for 250 ms. debouncedPlay then requests music focus,
 * resolves the resource for the position, stops and unloads the old sample and posts a load.
 * onLoadComplete then starts the loaded sample looping at the current music volume. Stream, sample
 * and resource IDs sit in static volatile fields shared by all instances, and stop resets them so
 * the next request plays again.
 */
package com.fendador.afaudiolib.bll.app;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.fendador.afaudiolib.R;

public class DemoPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        SoundPool.OnLoadCompleteListener {

    public static final String TAG = DemoPlayerService.class.getSimpleName();

    static final String THREAD_NAME = "DEMO_MODE_THREAD";
    static final int LOOP_FOREVER = -1;

    private DemoBinder mBinder = new DemoBinder();

    /**
     * Static and created only while null, so every later service instance shares it; debouncedPlay
     * posts a load only while it is non-null.
     */
    private static HandlerThread mHandlerThread;

    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private Handler mUIHandler;
    private Handler mBgHandler;


    private int mDemoPos = 0;
    /**
     * mSoundStreamID holds the ID from the latest load or play call and mPrevSoundStreamID the one
     * it replaced; mCurrentSampleID is the looping sample and mCurrentSoundResID the last
     * requested resource, 0 meaning none.
     */
    private static volatile int mPrevSoundStreamID;
    private static volatile int mSoundStreamID;
    private static volatile int mCurrentSampleID;
    private static volatile int mCurrentSoundResID;

    private static volatile boolean mDemoThreadRunning;

    private static final Object mux = new Object();
    private static volatile boolean mIsSoundPoolInitialized;
    private static volatile boolean mIsSoundPoolLoaded;
    private static volatile boolean mIsSoundPoolPlaying;

    private static float mVolume;


    /**
     * onBind returns it, so a bound client calls play and stop on this instance directly.
     */
    public class DemoBinder extends Binder {
        public DemoPlayerService getService() {
            return DemoPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(mHandlerThread==null){
            mHandlerThread = new HandlerThread(THREAD_NAME);
        }
        // Uses the looper of the thread running onCreate; the debounce and getBgHandler both post
        // here.
        mUIHandler = new Handler();
        mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initSoundPool();
        } else {
            initSoundPoolDeprecated();
        }
        if (mIsSoundPoolInitialized) {
            // load only the first demo sound up front
            mPrevSoundStreamID = mSoundStreamID = mSoundPool.load(this, R.raw.demo1, 1);
        }
    }

    @Override
    public void onDestroy() {
        // stop first halts streams and abandons focus, since the pool cannot be used after
        // release.
        stop();
        mSoundPool.release();
        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On focus gain, resume a paused loop and play the current position again through the
        // debounce. Ducking is ignored, so volume stays unchanged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mSoundPool.autoResume();
                play(mDemoPos);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pauses and keeps the focus request, so the gain that ends the loss comes here.
                mSoundPool.autoPause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, final int sampleId, int status) {
        // Status 0 means the load succeeded. A sample that is already current has started, so it
        // is not restarted; nothing plays before a play request was granted focus.
        mIsSoundPoolLoaded = (0 == status);
        if(!mIsSoundPoolLoaded || sampleId == mCurrentSampleID || 0 == mCurrentSoundResID){
            return;
        }

        // The cast makes this a float division, e.g. level 6 of max 15 gives 0.4 for both
        // channels.
        mVolume = (float) mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        synchronized (mux) {
            // Runs 10 ms later; the check inside skips the play if that sample became current
            // meanwhile.
            getBgHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mCurrentSampleID != sampleId) {
                        // Loops until stopped (-1), at normal rate 1.0; the stream is kept for stop.
                        mSoundStreamID = mSoundPool.play(sampleId, mVolume, mVolume, 1, LOOP_FOREVER, 1.0f);
                        mIsSoundPoolPlaying = true;
                        mCurrentSampleID = sampleId;
                    }
                }
            }, 10);
        }
    }

    public void play(int demoPos) {
        // Each call cancels the pending run, so e.g. play(1) then play(2) 100 ms later plays only
        // position 2.
        mUIHandler.removeCallbacks(mDebouncePlayRunner);
        mDemoPos = demoPos;
        mUIHandler.postDelayed(mDebouncePlayRunner, 250);
    }

    public void stop() {
        try {
            if(mSoundPool!=null && 0!=mSoundStreamID) {
                mSoundPool.stop(mSoundStreamID);
                if(0!=mPrevSoundStreamID) {
                    mSoundPool.stop(mPrevSoundStreamID);
                    mPrevSoundStreamID = 0;
                }
                mSoundStreamID = 0;
            }
            // A later request plays again, from a new pool too.
            mCurrentSampleID = mCurrentSoundResID = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Runs even if stopping throws, so focus is always abandoned; mDemoThreadRunning is
            // cleared only when quit succeeds.
            mAudioManager.abandonAudioFocus(this);
            if(mHandlerThread!=null && mHandlerThread.quit()){
                mDemoThreadRunning = false;
            }
        }
    }

    protected Runnable mDebouncePlayRunner = new Runnable() {
        @Override
        public void run() {
            debouncedPlay(mDemoPos);
        }
    };


    protected void debouncedPlay(int demoPos){
        mUIHandler.removeCallbacks(mDebouncePlayRunner);

        if (mSoundPool == null) {
            return;
        }

        // Wraps into 0 to 3, e.g. 5 gives 1 and demo2; -1 stays -1, giving sound number 0, which
        // the check below turns into demo1.
        mDemoPos = demoPos % 4;
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            int soundNumber = mDemoPos + 1;
            if (soundNumber <= 0 || soundNumber > 4) {
                soundNumber = 1;
            }

            // A name not found as a raw resource yields 0 and stops here.
            int soundRes = getResources().getIdentifier("demo" + soundNumber, "raw", getPackageName());

            if(0==soundRes){
                return;
            }

            // Repeating the resource already requested is ignored, so its loop is not restarted.
            if(mCurrentSoundResID==soundRes){
                return;
            }else{
                mCurrentSoundResID =soundRes;
            }
            // mCurrentSampleID still names the old sample here, since onLoadComplete updates it
            // only once the new sample plays.
            mPrevSoundStreamID = mSoundStreamID;
            mSoundPool.stop(mPrevSoundStreamID);
            mSoundPool.unload(mCurrentSampleID);
            if(mHandlerThread==null){
                return;
            }
            getBgHandler().post(new Runnable() {
                @Override
                public void run() {
                    mSoundStreamID = mSoundPool.load(DemoPlayerService.this, mCurrentSoundResID, 1);
                }
            });

        }
    }

    @TargetApi(21)
    protected void initSoundPool() {
        // The single-stream limit means the pool plays at most one demo at a time.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build();
        mSoundPool.setOnLoadCompleteListener(this);
        mIsSoundPoolInitialized = true;
    }

    @TargetApi(14)
    protected void initSoundPoolDeprecated() {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(this);
        mIsSoundPoolInitialized = true;
    }

    /**
     * Returns the handler from onCreate, so loads and delayed plays run on that thread, not on
     * mHandlerThread.
     */
    protected Handler getBgHandler() {
        return mUIHandler;
    }

}
