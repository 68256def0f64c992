package com.evmetor.nativecamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.FaceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests and the example: Unity's activity, a back camera and a
 * light sensor. Robolectric's capture session delivers no capture results and its ImageReader
 * images have no planes, so the shadows below keep the callbacks that the camera code registers
 * and this class calls them as a camera would.
 */
public class CameraDevicePlayer {
    static CameraCaptureSession.CaptureCallback captureCallback;
    static Handler captureHandler;
    static ImageReader.OnImageAvailableListener imageListener;
    static Handler imageHandler;
    static ImageReader imageReader;
    static Image nextImage;
    static SurfaceTexture frameTexture;
    static SurfaceTexture.OnFrameAvailableListener frameListener;

    /** Unity's activity as UnityPlayer.currentActivity, with the CAMERA permission granted. */
    public static Activity startUnityActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** A camera with a 4000x3000 active array; a null preview size leaves out its stream configuration map. */
    public static void addCamera(Context context, String id, int facing, int orientation, int maxFaceCount, Size previewSize) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        if (previewSize != null) {
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(previewSize).build());
        }
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, maxFaceCount);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    public static Sensor addLightSensor(Context context) {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    public static void sendLux(Context context, Sensor sensor, float lux) {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{lux}).build());
    }

    /** Runs what the camera's threads have queued: opening, session set-up, callbacks. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** A capture result whose STATISTICS_FACES holds faces with the given bounds. */
    public static void sendCaptureResult(Rect... faceBounds) {
        Face[] faces = new Face[faceBounds.length];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = FaceBuilder.newBuilder().setBounds(faceBounds[i]).setScore(100).build();
        }
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.STATISTICS_FACES, faces).build();
        captureHandler.post(() -> captureCallback.onCaptureCompleted(null, null, result));
        settle();
    }

    /** A camera image whose Y plane holds the given bytes, rows packed at the image width. */
    public static Image yImage(final byte[] y, final int width, final int height) {
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() {
                return new Plane[]{new Plane() {
                    public int getRowStride() { return width; }
                    public int getPixelStride() { return 1; }
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
                }};
            }
            public void close() { }
        };
    }

    /** Hands a camera image to the reader's listener, as the camera does for each frame. */
    public static void sendImage(byte[] y, int width, int height) {
        nextImage = yImage(y, width, height);
        imageHandler.post(() -> imageListener.onImageAvailable(imageReader));
        settle();
    }

    public static void sendFrame() {
        frameListener.onFrameAvailable(frameTexture);
    }

    /** Robolectric's device posts to a null handler; a real one uses the calling thread's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class ShadowDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            captureCallback = callback;
            captureHandler = handler;
            return 1;
        }
    }

    @Implements(ImageReader.class)
    public static class ShadowReader extends ShadowImageReader {
        @RealObject ImageReader realReader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            imageReader = realReader;
            imageListener = listener;
            imageHandler = handler;
        }

        @Implementation
        protected Image acquireLatestImage() {
            return nextImage;
        }
    }

    @Implements(SurfaceTexture.class)
    public static class ShadowTexture {
        @RealObject SurfaceTexture realTexture;

        @Implementation
        protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
            frameTexture = realTexture;
            frameListener = listener;
        }
    }
}
