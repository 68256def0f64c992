package com.evmetor.nativecamera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * State shared by the bridge and the camera: the settings AndroidNativeCam copies in, the preview
 * texture and the latest detection and luminance results.
 */
public abstract class AndroidCameraBase implements SurfaceTexture.OnFrameAvailableListener {
    protected Context mContext;

    public boolean mUseHWFaceDetection = false;
    public boolean mUseSWFaceDetection = false;
    public boolean mHasHWFaceDetection = false;
    public float faceDetectionPointX = 0.5f;
    public float faceDetectionPointY = 0.5f;
    public int faceDetectionOverscan = 0;
    public boolean useLightEstimation = false;
    public int prevWidth;
    public int prevHeight;

    public boolean isInitialized = false;
    public int nativeTexturePointer = -1;
    public SurfaceTexture texture;
    // Only 270 is told apart; anything else is handled as 90.
    public int mCameraOrientation = 90;

    public boolean mIsPointingHeadHW = false;
    public boolean mIsPointingHeadSW = false;
    public float mMeanCameraLuminance = -1f;

    private boolean mFrameAvailable = false;

    public AndroidCameraBase(Context context) {
        mContext = context;
    }

    public abstract int startCamera();

    public abstract void pauseCamera();

    public abstract void resumeCamera();

    public abstract void closeCamera();

    public abstract void destroy();

    public abstract int getPreviewSizeWidth();

    public abstract int getPreviewSizeHeight();

    /**
     * One external texture for the camera preview, sampled linearly and clamped at the edges.
     */
    protected int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
    }

    public boolean getTextureChanged() {
        return mFrameAvailable;
    }

    /**
     * Latches the newest frame into the texture. Called on the thread that owns the GL context.
     */
    public void updateTexture() {
        texture.updateTexImage();
        mFrameAvailable = false;
    }

    public boolean isPointingHead() {
        return mIsPointingHeadHW || mIsPointingHeadSW;
    }

    public int getSensorOrientation() {
        return mCameraOrientation;
    }

    public float getCameraLuminance() {
        return mMeanCameraLuminance;
    }

    public String getStats() {
        return "Preview: " + prevWidth + "x" + prevHeight
                + " Orientation: " + mCameraOrientation
                + " HW face detection: " + mHasHWFaceDetection
                + " Head HW: " + mIsPointingHeadHW
                + " Head SW: " + mIsPointingHeadSW
                + " Luminance: " + mMeanCameraLuminance;
    }
}
