/*
 * Stand-in for the Unity engine's player, a host that is not rebuilt: a plain view that records
 * the activity it runs in, and a UnitySendMessage that logs what reaches the game's scripts
 * (tag "Unity", as gameObject.method(message)).
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
