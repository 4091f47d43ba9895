package com.pelrivo.mobile.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the Android host (not one of the tests): stubs/run-app runs
 * it with the boxes file the user gives and the portal stand-in running. It starts the app,
 * runs it for some seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppHarness {

    @Test
    public void run() throws Exception {
        launch(null);
        runFor(Double.parseDouble(System.getProperty("run.seconds", "6")));
        System.out.println("---- screen ----");
        for (String line : screen()) System.out.println(line);
    }
}
