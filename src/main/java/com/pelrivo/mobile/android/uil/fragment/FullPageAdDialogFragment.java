/*
 * Shows an HTML ad in a full-screen dialog that can't be cancelled, closes it on its own after a
 * set time, and reports through the audio service whether the ad was clicked. newInstance packs
 * the HTML and duration into the fragment arguments. onCreateDialog reads them and hands the web
 * view and menu anchor to CustomizationController, which renders the HTML. onStart queues the
 * timed dismiss, and onDismiss sends FullPageAdDismissedEvent with the click flag the controller
 * recorded.
 */
package com.pelrivo.mobile.android.uil.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.event.AfAppMsgs;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.colleagues.CustomizationController;

public class FullPageAdDialogFragment extends DialogFragment {

    public static final String TAG = FullPageAdDialogFragment.class.getSimpleName();


    public static final String ARG_HTML="fullPageAdHtml";
    public static final String ARG_DURATION="fullPageAdDurationMs";

    protected Dialog mDialog;
    protected WebView mFullPageAdWebView;
    protected Handler mHandler = new Handler();
    protected int mFullPageAdDurationMs;
    protected String mFullPageAdHtml;
    protected View mMenuAnchorView;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new Dialog(getActivity());
        // Don't show the title bar
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_fragment_full_page_ad);
        // This so it stretches the entire screen
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Prevent this from being cancelled
        setCancelable(false);

        mFullPageAdWebView = (WebView) mDialog.findViewById(R.id.fullPageAdWebView);
        mMenuAnchorView = mDialog.findViewById(R.id.menuAnchorView);


        Bundle arguments = getArguments();
        if (arguments != null && arguments.getString(ARG_HTML) != null) {
            mFullPageAdHtml = arguments.getString(ARG_HTML);
            // The default is 2000 ms, which the next line raises to 3000; a value of 5000 becomes
            // 6000. If the HTML argument is missing, this block is skipped, the duration stays 0
            // and the timed dismiss in onStart fires almost at once.
            mFullPageAdDurationMs = arguments.getInt(ARG_DURATION, 2*1000);
            mFullPageAdDurationMs += 1000; // Add one second to avoid closing a bit early

        }

        CustomizationController.get().setFullPageHtmlAdViews(mFullPageAdWebView, mMenuAnchorView).showHtml(mFullPageAdHtml);

        return mDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs again on every onStart, replacing the one queued before.
        mHandler.removeCallbacksAndMessages(null);
        // The handler was created with the fragment, so the dismiss is posted to the thread that
        // created it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDialog.dismiss();
            }
        }, mFullPageAdDurationMs);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The click state comes from the controller that rendered the ad into the views passed to
        // it in onCreateDialog.
        boolean adIsClicked = CustomizationController.get().wasFullPageAdClicked();
        AFAudioService.api().outMsgs().send(new AfAppMsgs.FullPageAdDismissedEvent(adIsClicked));
    }

    /**
     * Arguments go into a Bundle rather than fields, so onCreateDialog can still read them if the
     * system recreates the fragment.
     */
    public static FullPageAdDialogFragment newInstance(@NonNull String fullPageAdHtml, int fullPageAdDurationMs) {

        FullPageAdDialogFragment fragment = new FullPageAdDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HTML, fullPageAdHtml);
        args.putInt(ARG_DURATION, fullPageAdDurationMs);
        fragment.setArguments(args);
        return fragment;

    }
}
