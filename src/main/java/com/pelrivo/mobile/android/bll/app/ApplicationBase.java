/*
 * Keeps the running Application in a static field, set in onCreate, so static helpers can reach
 * the app context. onCreate also registers the handler that counts resumed and paused activities.
 * The Flutter screen is built on first request and then reused, and sendToFlutter goes through
 * that one instance.
 */
package com.pelrivo.mobile.android.bll.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.pelrivo.mobile.android.flutter.FlutterScreen;

/**
 * The app: a singleton that gives the app context, tracks which activities are visible and
 * holds the Flutter screen.
 */
public class ApplicationBase extends Application {

    protected static ApplicationBase mInstance;
    protected FlutterScreen mFlutterScreen;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static helpers below dereference getAppContext(), so they need onCreate to have run;
        // before that, getInstance and getAppContext return null.
        mInstance = this;
        registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
    }

    public static ApplicationBase getInstance() {
        return mInstance;
    }

    @Nullable
    public static Context getAppContext() {
        return (mInstance != null) ? mInstance.getApplicationContext() : null;
    }

    public static void showDeviceHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the start comes from the application context, not from an
        // activity.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(home);
    }

    public static boolean supportsTelephony() {
        return getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public FlutterScreen getFlutterScreen() {
        // Created on first request and then reused, so MainActivity's showFlutter and hideFlutter
        // add and remove the same view.
        if (mFlutterScreen == null) {
            mFlutterScreen = new FlutterScreen(this);
        }
        return mFlutterScreen;
    }

    /** Calls a method of the Flutter screen. */
    public void sendToFlutter(String method, String data) {
        getFlutterScreen().invokeMethod(method, data);
    }
}
