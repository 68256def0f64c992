/*
 * Wraps a platform camera object for calls from Unity. Settings are stored in public fields and
 * setters; startCamera then gets the current Unity activity by reflection, builds the camera
 * through AndroidCameraFactory, copies the settings into it and starts it. Every other method
 * forwards to that camera, or returns a fixed fallback until startCamera has created one. An
 * optional LightSensorReader supplies ambient brightness alongside the camera.
 */
package com.evmetor.nativecamera;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AndroidNativeCam {
	private AndroidCameraBase mAndroidCamera;
	private static final String LOG_TAG = AndroidNativeCam.class.getSimpleName();

	private Class<?> unityPlayerClass;
	private Field unityCurrentActivity;
	private Method unitySendMessage;
	/**
	 * Static, so every instance shares it; each startCamera overwrites it with Unity's current
	 * activity.
	 */
	public static Context mContext;
	public boolean useHWFaceDetection = false;
	public boolean useSWFaceDetection = false;
	public float faceDetectionPointX = 0.5f;
	public float faceDetectionPointY = 0.5f;
	public int mCameraPreviewWidth = 1280;
	public int mCameraPreviewHeight = 720;
	public boolean useLightEstimation = false;

	public boolean readBrightness = false;
	private LightSensorReader mLightSensorReader;

	/**
	 * Unlike the public settings, this is changed only through setFaceDetectionOverscan.
	 */
	private int faceDetectionOverscan = 0;



    /**
     * Settings changed after this call reach the camera only where a setter pushes them on (face
     * detection point and overscan); the rest need another startCamera. Returns the camera's own
     * start result, or -1 when a reflection lookup fails.
     */
    public int startCamera() {
		try {
			unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			unityCurrentActivity = unityPlayerClass.getField("currentActivity");
			unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
			// currentActivity is read as a static field, so the argument passed to get is ignored.
			mContext = (Context) unityCurrentActivity.get(unityPlayerClass);

			mAndroidCamera = AndroidCameraFactory.getAndroidCamera(mContext);
			mAndroidCamera.mUseHWFaceDetection = useHWFaceDetection;
			mAndroidCamera.mUseSWFaceDetection = useSWFaceDetection;

			mAndroidCamera.faceDetectionPointX = faceDetectionPointX;
			mAndroidCamera.faceDetectionPointY = faceDetectionPointY;
			mAndroidCamera.useLightEstimation = useLightEstimation;
			mAndroidCamera.prevWidth = mCameraPreviewWidth;
			mAndroidCamera.prevHeight = mCameraPreviewHeight;

			mAndroidCamera.faceDetectionOverscan = faceDetectionOverscan;

			if (readBrightness) {
				// Stopping the earlier reader first keeps a repeated start from leaving two
				// listeners registered.
				if (mLightSensorReader != null) {
					mLightSensorReader.stopSensor();
				}
				mLightSensorReader = new LightSensorReader();
				// The context must be an Activity; otherwise the cast throws ClassCastException,
				// which none of the catches below handle.
				mLightSensorReader.startSensor((Activity) mContext);
			}

			return mAndroidCamera.startCamera();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught reflection exceptions.
        return -1;

	}

	public void updateTexture(){
		if (mAndroidCamera != null){
			mAndroidCamera.updateTexture();
		}
	}

	public boolean getTextureChanged(){
		if (mAndroidCamera != null){
			return mAndroidCamera.getTextureChanged();
		}
		return false;
	}

	public void pauseCamera(){
		if (mAndroidCamera != null){
			mAndroidCamera.pauseCamera();
		}

		if (readBrightness && (mLightSensorReader != null)) {
			mLightSensorReader.pauseSensor();
		}
	}

	public void resumeCamera(){
		if (mAndroidCamera != null){
			mAndroidCamera.resumeCamera();
		}

		if (readBrightness && (mLightSensorReader != null)) {
			mLightSensorReader.resumeSensor();
		}
	}

	public void closeCamera(){
		if (mAndroidCamera != null){
			mAndroidCamera.closeCamera();
		}

		// Unlike pauseCamera, this ignores readBrightness. The reader is kept, so resumeCamera or
		// the next startCamera can reuse or replace it.
		if (mLightSensorReader != null) {
			mLightSensorReader.pauseSensor();
		}
	}
	
	public boolean isPointingHead(){
		if (mAndroidCamera != null){
			return mAndroidCamera.isPointingHead();
		}
		return false;
	}

	public boolean isInitialized(){
		if (mAndroidCamera != null){
			return mAndroidCamera.isInitialized;
		}
		return false;
	}
	/**
	 * Only read by startCamera, so a new size applies on the next start.
	 */
	public void setCameraPreviewSize(int sizeWidth, int sizeHeight){
		mCameraPreviewWidth = sizeWidth;
		mCameraPreviewHeight = sizeHeight;
	}

	public int getPreviewSizeWidth(){
		if (mAndroidCamera != null){
			return mAndroidCamera.getPreviewSizeWidth();
		}
		return 0;
	}

	public int getPreviewSizeHeight(){
		if (mAndroidCamera != null){
			return mAndroidCamera.getPreviewSizeHeight();
		}
		return 0;
	}

	public int getSensorOrientation(){
		if (mAndroidCamera != null){
			return mAndroidCamera.getSensorOrientation();
		}
		// Fixed fallback of 90 while no camera has been created.
		return 90;
	}

	public int getNativeTextureId(){
		if (mAndroidCamera != null){
			return mAndroidCamera.nativeTexturePointer;
		}
		return -1;
	}

	/**
	 * Like setLightEstimation and setReadBrightness, this only affects the next startCamera.
	 */
	public void setFaceDetection(boolean useHW, boolean useSW){
		useHWFaceDetection = useHW;
		useSWFaceDetection = useSW;
	}

	public void setFaceDetectionPoint(float x, float y){
		faceDetectionPointX = x;
		faceDetectionPointY = y;
		if (mAndroidCamera != null){
			mAndroidCamera.faceDetectionPointX = faceDetectionPointX;
			mAndroidCamera.faceDetectionPointY = faceDetectionPointY;
		}
	}

	public void setFaceDetectionOverscan(int overscan){
		faceDetectionOverscan = overscan;
		if (mAndroidCamera != null){
			mAndroidCamera.faceDetectionOverscan = faceDetectionOverscan;
		}
	}

	public void setLightEstimation(boolean useIt){
		useLightEstimation = useIt;
	}

	public float getCameraLuminance(){
		if (mAndroidCamera != null){
			return mAndroidCamera.getCameraLuminance();
		}
		return -1f;
	}

	public void setReadBrightness(boolean reBr){
		readBrightness = reBr;
	}

	// Light Sensor stuff
	public float getBrightness() {
		if (mLightSensorReader != null) {
			return mLightSensorReader.mCurrentLux;
		}

		return -1f;
	}

	public String getStats(){
		if (mAndroidCamera != null){
			return mAndroidCamera.getStats();
		}
		return "";
	}
}
