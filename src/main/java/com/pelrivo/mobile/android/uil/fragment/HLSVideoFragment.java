/*
 * Plays a video ad from a URL in a full-screen dialog that can't be cancelled, optionally counting
 * down before a skip label becomes tappable. When dismissed, it reports the click state through
 * the audio service. newInstance stores the URL, the duration and the skip seconds. onCreateDialog
 * wires the VideoView listeners and reads those arguments, and onActivityCreated starts playback.
 * onPrepared starts the skip countdown and a fail-safe timer. The dialog closes when the video
 * completes, when the skip label is tapped after the countdown, or when the fail-safe fires.
 * onDismiss cancels the fail-safe and sends FullPageAdDismissedEvent, and taps on the video or the
 * menu anchor open a contact popup built from the Customization.
 */
package com.pelrivo.mobile.android.uil.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.event.AfAppMsgs;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.dal.Customization;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.colleagues.CustomizationController;

public class HLSVideoFragment extends DialogFragment
        implements View.OnClickListener,
        OnBufferUpdateListener, OnCompletionListener, OnPreparedListener
{

    public static final String TAG = HLSVideoFragment.class.getSimpleName();

    public static final String VIDEO_URI = "video_url";
    public static final String DURATION_SECONDS = "duration_seconds";
    public static final String DURATION_SKIP = "duration_skip";

    protected static final int SKIP_LABEL_COUNTDOWN = 170;
    protected static final int SKIP_LABEL_AD = 100;

    /**
     * Any skip value of zero or below, this one included, leaves mCanSkipAd false and hides the
     * skip label.
     */
    public static final int NO_SKIP_DURATION = -1;

    protected VideoView mVideoView;
    protected AppCompatTextView mSkipLabel;

    @Nullable
    protected View mMenuAnchorView;

    protected String mVideoUrl;

    protected boolean    mCanSkipAd = false;
    protected long       mDurationSeconds;
    protected long       mSkipDuration;
    /**
     * Set to true only by the countdown's onFinish. Until then, taps on the skip label do nothing.
     */
    protected boolean    mSkipTimeElapsed = false;
    protected String     mSkipFormat;
    protected String     mSkipDone;

    protected Dialog mDialog;
    protected Handler mHandler = new Handler();

    @Nullable
    protected CustomizationController mController;

    @Nullable
    protected Customization mCustomization;


    /**
     * A public no-argument constructor lets the system recreate the fragment; the arguments Bundle
     * carries its settings instead.
     */
    public HLSVideoFragment() {
        // required, do not remove.
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mDialog = new Dialog(getActivity());
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.fragment_video);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                      ViewGroup.LayoutParams.MATCH_PARENT);

        mVideoView = (VideoView) mDialog.findViewById(R.id.video_view);
        mSkipLabel = (AppCompatTextView) mDialog.findViewById(R.id.skip_label);
        mMenuAnchorView = mDialog.findViewById(R.id.menu_placeholder);

        mVideoView.setOnClickListener(this);
        mVideoView.setOnBufferUpdateListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnBufferUpdateListener(this);
        mVideoView.setOnCompletionListener(this);

        mSkipLabel.setOnClickListener(this);

        mMenuAnchorView.setOnClickListener(this);

        // Defaults
        mSkipFormat = getString(R.string.skip_ad_after);
        mSkipDone = getString(R.string.skip_ad);


        final Bundle args = getArguments();
        if (null != args) {
            mVideoUrl = args.getString(VIDEO_URI, "");
            // Pad the duration by 2 seconds.
            mDurationSeconds = args.getInt(DURATION_SECONDS, 5) + 2;
            mSkipDuration = args.getInt(DURATION_SKIP, NO_SKIP_DURATION );
            // For example, a skip value of 5 enables skipping, and the label starts by showing the
            // format string filled with 5.
            mCanSkipAd = (mSkipDuration > 0);
            if( !mCanSkipAd ) {
                mSkipDuration += 2;
            }
        }

        if (mCanSkipAd) {
            mSkipLabel.setText(String.format(mSkipFormat, mSkipDuration));
            mSkipLabel.setVisibility(View.VISIBLE);
        }
        else {
            mSkipLabel.setVisibility(View.GONE);
        }


        mController = CustomizationController.get();
        mController.setMenuAnchorView( mMenuAnchorView );
        mCustomization = mController.getCustomization();

        return mDialog;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty URL closes the dialog at once, and onDismiss still reports to the audio
        // service.
        if (!mVideoUrl.isEmpty()) {
            mVideoView.setVideoURI(Uri.parse(mVideoUrl));
            mVideoView.start();
        }
        else {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LG.Info(TAG, "VIDEO ONDISMISS");
        super.onDismiss(dialog);
        // Cancelling here stops the fail-safe from calling dismiss on a dialog that is already
        // gone.
        mHandler.removeCallbacks(mFailSafeTimeout);

        boolean adIsClicked = CustomizationController.get().wasFullPageAdClicked();
        AFAudioService.api().outMsgs().send(
                new AfAppMsgs.FullPageAdDismissedEvent(adIsClicked));
    }

    @Override
    public void onClick(final View view) {
        // Without a Customization every tap is ignored, the skip label included.
        if( null == mCustomization ) return;
        // Taps on the video or the menu anchor open the contact menu. A tap on the skip label
        // closes the dialog only after the countdown has finished.
        if( null != mCustomization
         && null != mController
         && (mVideoView == view || mMenuAnchorView == view)) {
            mController.showContactPopupMenu(mCustomization.fullPageAdHref, mCustomization.fullPageAdEmail, mCustomization.fullPageAdPhone);
        }
        else if (mSkipLabel == view && mSkipTimeElapsed) {
            dismiss();
        }
    }

    @Override
    public void onBufferingUpdate(@IntRange(from = 0, to = 100) final int percent) {
        LG.Info(TAG, "BUFFERING VIDEO: %d", percent);
    }

    @Override
    public void onCompletion() {
        LG.Info(TAG, "VIDEO COMPLETED");
        dismiss();
    }

    @Override
    public void onPrepared() {
        LG.Info(TAG, "VIDEO PREPARED");

        if( mCanSkipAd ) {
            // Set a countdown for the skip ad button.
            final CountDownTimer countDown = new CountDownTimer(mSkipDuration * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long secondsLeft = millisUntilFinished / 1000;
                    mSkipLabel.setText(String.format(mSkipFormat, secondsLeft));
                }

                @Override
                public void onFinish() {
                    mSkipLabel.setText(mSkipDone);
                    mSkipTimeElapsed = true;
                }
            };

            // Delay 1 second, then start the countdown.
            final Runnable countDownStart = new Runnable() {
                @Override
                public void run() {
                    countDown.start();
                }
            };

            mHandler.postDelayed(countDownStart, 1000);
        }

        // Measured from preparation: a 30-second argument gives (32 * 1000) + 2000 = 34000 ms. If
        // completion or a skip has not closed the dialog by then, this timeout does.
        mHandler.postDelayed(mFailSafeTimeout, (mDurationSeconds * 1000) + 2000);
    }

    protected Runnable mFailSafeTimeout = new Runnable() {
        @Override
        public void run() {
            LG.Info(TAG, "VIDEO FINISHED");
            // The app may be in the background by now, after its state was saved.
            dismissAllowingStateLoss();
        }
    };

    /**
     * Sets a fixed top margin of 50 and the given right margin. From API 17 it also sets the end
     * margin, so right-to-left layouts get the same spacing.
     */
    protected void setSkipLabelMargin( int margin ) {
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mSkipLabel.getLayoutParams();
        {
            params.setMargins(0, 50, margin, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.setMarginEnd(margin);
            }

            mSkipLabel.setLayoutParams(params);
        }
    }

    /**
     * Pass a skipDuration of zero or below, such as NO_SKIP_DURATION, to hide the skip label for
     * the whole video.
     */
    public static HLSVideoFragment newInstance(final String videoUrl, int videoDuration, int skipDuration) {

        final HLSVideoFragment videoFragment = new HLSVideoFragment();
        final Bundle args = new Bundle();
        {
            args.putString(VIDEO_URI, videoUrl);
            args.putInt(DURATION_SECONDS, videoDuration);
            args.putInt(DURATION_SKIP, skipDuration);
        }
        videoFragment.setArguments(args);

        return videoFragment;
    }
}
