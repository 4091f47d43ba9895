/*
 * Tells whether any of the app's activities is on screen by counting lifecycle callbacks. Each
 * resume adds one to a static counter and each pause adds one to another. The app counts as
 * visible while resumes outnumber pauses, and the other callbacks do nothing.
 */
package com.pelrivo.mobile.android.bll.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's resumed and paused activities, so the app knows whether it is on screen.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int mResumed;
    private static int mPaused;

    public static boolean isApplicationVisible() {
        // Example: A resumes (1 to 0), so the app is visible. When A pauses for B, the counts are
        // 1 to 1, and once B resumes they are 2 to 1, so the app is visible again.
        return mResumed > mPaused;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++mResumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++mPaused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
