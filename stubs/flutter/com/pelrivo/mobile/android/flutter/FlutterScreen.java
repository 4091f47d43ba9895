/*
 * Stand-in for the Flutter engine and its screen, which are not in this project: a plain view
 * that the app shows over the player and that shows the last method the app sent it.
 */
package com.pelrivo.mobile.android.flutter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class FlutterScreen extends TextView {

    public FlutterScreen(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        setTextColor(Color.WHITE);
        setTextSize(24);
    }

    /** A call on the app's method channel: the screen shows the method, e.g. "discoFailed". */
    public void invokeMethod(String method, String data) {
        setText(method);
    }
}
