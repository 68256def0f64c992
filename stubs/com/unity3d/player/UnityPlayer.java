/*
 * Stand-in for Unity's player class, the host program that loads the plug-ins. It holds only what
 * AndroidNativeCam looks up by reflection: the current activity and UnitySendMessage.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
