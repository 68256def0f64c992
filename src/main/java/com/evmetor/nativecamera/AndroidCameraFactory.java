package com.evmetor.nativecamera;

import android.content.Context;

/**
 * Makes the camera that AndroidNativeCam drives. Camera2 is the one implementation.
 */
public class AndroidCameraFactory {
    public static AndroidCameraBase getAndroidCamera(Context context) {
        return new AndroidCameraAPI2(context);
    }
}
