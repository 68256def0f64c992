/*
 * Opens the first camera that is not front-facing through the Camera2 API and streams its preview
 * into a SurfaceTexture built on a native external texture. It can also feed a YUV ImageReader for
 * mean-luminance estimation and software face detection, while hardware face results arrive
 * through the capture callback. startCamera creates the texture and two handler threads, then
 * openCamera picks the camera and takes the open/close semaphore. The device state callback
 * releases that permit and builds the preview session, whose onConfigured starts the repeating
 * request. closeCamera reverses this: it closes the session and device under the semaphore, then
 * stops the threads and the reader, and resumeCamera reopens the camera on the same texture.
 */
package com.evmetor.nativecamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import android.view.Surface;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AndroidCameraAPI2 extends AndroidCameraBase {

    private static final String LOG_TAG = AndroidCameraAPI2.class.getSimpleName();

    /**
     * Seperate thread for Camera Open / Closing.
     */
    private HandlerThread mBackgroundThread;
    /**
     * Carries device state callbacks and capture-result callbacks. It is created in
     * startBackgroundThread and cleared in stopBackgroundThread, so openCamera must run after
     * startBackgroundThread.
     */
    private Handler mBackgroundHandler;
    /**
     * Set only in onConfigured, and closed before the device in closeCamera.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Set in onOpened and nulled on disconnect, error or close. onConfigured checks it to drop a
     * session that finished after the camera went away.
     */
    private CameraDevice mCameraDevice;
    /**
     * Chosen by setUpCameraOutputs. If no camera qualifies, it keeps its previous value, which is
     * null on the first open.
     */
    private String mCameraId;
    private CaptureRequest mPreviewRequest;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * The AF mode applied in onConfigured, used only when manual sensor control is unsupported.
     */
    private int mFocusMode;
    /**
     * When true, onConfigured turns AF off and pins the focus distance instead of using
     * mFocusMode.
     */
    private boolean mSupportsManualSensor;
    /**
     * The sensor active-array rectangle, which is the coordinate space of hardware face bounds.
     * While it is null, process skips the hardware face test.
     */
    private Rect mSensorArrayRect;
    /**
     * Built lazily on the first software detection, on the ImageReader callback thread.
     */
    FaceDetector faceDetector;
    /**
     * Exists only while a session was built with light estimation or software face detection on.
     * closeCamera closes it and sets it to null.
     */
    ImageReader mImageReader;

    /**
     * Semaphore to prevent the app from exiting before closing the camera.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    public AndroidCameraAPI2(Context context)
    {
        super(context);
    }

    /**
     * Each of the three callbacks releases the permit that openCamera took with tryAcquire;
     * otherwise closeCamera's acquire would block forever. Only onOpened keeps the device and goes
     * on to build the preview session.
     */
    @SuppressLint("NewApi")
	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.i(LOG_TAG,"onOpened " + cameraDevice.getId());
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i(LOG_TAG,"onDisconnected: " + cameraDevice.getId());
            mCameraOpenCloseLock.release();
            // After a disconnect or error the device is unusable, so it is closed here and the
            // field is cleared so closeCamera skips it.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.i(LOG_TAG,"onError: " + error + " Device:" + cameraDevice.getId());
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

    };

    /**
     * Runs on mBackgroundHandler for both partial and total results. The first result marks the
     * camera initialized. process then checks whether any hardware-detected face, widened by the
     * overscan, contains the detection point expressed in sensor active-array pixels.
     */
    @SuppressLint("NewApi")
	private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback(){
        private void process(CaptureResult result) {
            isInitialized = true;
            boolean detectionResult = false;
            if(mUseHWFaceDetection && mSensorArrayRect != null) {
                Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                if(faces != null) {
                    // The detection point is a fraction of the array. For example, width 4000 and
                    // faceDetectionPointX 0.5 give x = 2000.
                    int detectPointX = (int)(mSensorArrayRect.width() * faceDetectionPointX);
                    int detectPointY = (int)(mSensorArrayRect.height() * faceDetectionPointY);

                    // A sensor mounted at 270 degrees mirrors both axes. For example, a fraction
                    // of 0.3 becomes 0.7 of the width.
                    if(mCameraOrientation == 270) {
                        detectPointX = (int)(mSensorArrayRect.width() * (1.0f - faceDetectionPointX));
                        detectPointY = (int)(mSensorArrayRect.height() * (1.0f - faceDetectionPointY));
                    }

                    // The overscan is given in preview pixels and is scaled by array width over
                    // prevWidth. For example, 20 px with prevWidth 640 and an array width of 3200
                    // gives 100. The vertical value on the next line uses the same width ratio, so
                    // both insets are equal.
                    int hOverscan = (int)((float)faceDetectionOverscan / prevWidth * mSensorArrayRect.width());
                    int vOverscan = (int)((float)faceDetectionOverscan / prevWidth * mSensorArrayRect.width());

                    for (Face f : faces) {
                        if (f != null) {
                            Rect faceRect = f.getBounds();
                            // A negative inset grows the rectangle by the overscan on every side.
                            faceRect.inset(-hOverscan, -vOverscan);
                            boolean inside = faceRect.contains(detectPointX, detectPointY);
                            detectionResult |= inside;
                            // One face covering the point is enough, so the loop stops at the
                            // first hit.
                            if(detectionResult) break;
                        }
                    }
                }
            }
            // This is written on every result and is false when hardware detection is off or no
            // face matched. The image listener reads it to skip software detection while the
            // hardware already sees a face.
            mIsPointingHeadHW = detectionResult;
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult){
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }
    };

    /**
     * Called from onOpened on the background thread. It sizes the texture to the preview size and
     * wraps it in a Surface. When luminance or software face detection is wanted, it adds a YUV
     * ImageReader surface both as a request target and as a session output, because a request may
     * only target surfaces configured in its session. The session callback gets a null handler, so
     * it is delivered on the calling thread's looper, which here is the background thread.
     */
    @TargetApi(21)
    private void createCameraPreviewSession() {
        try {
            assert texture != null;
            texture.setDefaultBufferSize(prevWidth, prevHeight);
            Surface surface = new Surface(texture);
            Surface readerSurface = null;
            if(useLightEstimation || mUseSWFaceDetection) {
                // Up to 8 images can be held by the reader. The listener closes each image it
                // acquires, which returns the buffer to the reader.
                mImageReader = ImageReader.newInstance(prevWidth,prevHeight, ImageFormat.YUV_420_888, 8);
                readerSurface = mImageReader.getSurface();
                mImageReader.setOnImageAvailableListener(mImageAvailListener, mCameraHandler);
            }
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            if(useLightEstimation || mUseSWFaceDetection) {
                mPreviewRequestBuilder.addTarget(readerSurface);
            }

            List<Surface> outputs = Arrays.asList(surface);
            if(useLightEstimation || mUseSWFaceDetection) {
                outputs = Arrays.asList(surface, readerSurface);
            }

            mCameraDevice.createCaptureSession(outputs,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera may have been closed while the session was still
                            // configuring.
                            if (null == mCameraDevice) {
                                return;
                            }
                            mCaptureSession = cameraCaptureSession;
                            try {
                                if(mSupportsManualSensor) {
                                    // With manual sensor control, AF is switched off and focus
                                    // distance 0.0 diopters, which means infinity, is set.
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                                    mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
                                } else {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mFocusMode);
                                }
                                // Face statistics are requested only if the caller asked for them
                                // and setUpCameraOutputs found the device reports a nonzero face
                                // count.
                                if(mUseHWFaceDetection && mHasHWFaceDetection) {
                                    mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                                }
                                mPreviewRequest = mPreviewRequestBuilder.build();
                                // The repeating request delivers results to mCaptureCallback on
                                // the background thread until the session is closed.
                                mCaptureSession.setRepeatingRequest(mPreviewRequest,
                                        mCaptureCallback, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * ImageReader callbacks run on this handler, so luminance and software face detection stay off
     * the thread that carries device and capture callbacks.
     */
    private Handler mCameraHandler;
    private HandlerThread mCameraHandlerThread;

    /**
     * Each call creates fresh threads. It runs from startCamera and resumeCamera, always before
     * openCamera, which needs mBackgroundHandler.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundThread.setPriority(Thread.MAX_PRIORITY);
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        mCameraHandlerThread = new HandlerThread("mCameraHandlerThread");
        mCameraHandlerThread.start();
        mCameraHandler = new Handler(mCameraHandlerThread.getLooper());
    }

    @Override
    public int getPreviewSizeWidth()
    {
        return prevWidth;
    }

    @Override
    public int getPreviewSizeHeight()
    {
        return prevHeight;
    }

    @Override
    public void destroy() {
    }

    /**
     * createExternalTexture supplies the GL texture id that backs the SurfaceTexture, and this
     * object is registered for its frame-available events. The camera opens asynchronously, so the
     * returned id is valid before any frame arrives. mSupportsManualSensor is reset here and
     * recomputed by setUpCameraOutputs.
     */
    @Override
    public int startCamera(){
        Log.i(LOG_TAG, "startCamera ThreadID=" + Thread.currentThread().getId() );
        mSupportsManualSensor = false;
        nativeTexturePointer = createExternalTexture();
        texture = new SurfaceTexture(nativeTexturePointer);
        texture.setOnFrameAvailableListener(this);

        startBackgroundThread();
        openCamera();
        return nativeTexturePointer;

    }

    /**
     * Returns without opening anything if the CAMERA permission is missing. Otherwise it selects
     * the camera, then waits up to 2.5 s for the open/close permit. That permit is held until one
     * of the device state callbacks releases it, so closeCamera cannot run in the middle of an
     * open.
     */
    @TargetApi(21)
    private void openCamera(){
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        setUpCameraOutputs();
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // A timeout means a previous open or close still holds the permit.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // No device callback follows a failed open (or a missing camera id), so the permit is
            // released here.
            mCameraOpenCloseLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Walks the camera ids, skipping front-facing cameras and any without a stream configuration
     * map. The first camera that remains is configured and chosen, and the method returns. The
     * logged size and format lists are informational only: the preview size comes from prevWidth
     * and prevHeight. A NullPointerException inside the loop ends the search through the empty
     * catch.
     */
    @TargetApi(21)
    private void setUpCameraOutputs(){
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            for(String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (orientation != null) {
                    // Only 270 is kept; any other reported angle, such as 0 or 180, is treated as
                    // 90.
                    mCameraOrientation = orientation == 270 ? 270 : 90;
                    Log.i(LOG_TAG, "Sensor Orientation: " + orientation);
                } else {
                    Log.i(LOG_TAG, "Sensor Orientation not available");
                }

                if(isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)) {
                    Log.i(LOG_TAG, "Supports Full Hardware Camera2 API Functionality");
                } else {
                    Log.i(LOG_TAG, "Supports Partially Camera2 API");
                }

                // Focus choice runs in order: AF off if manual sensor is supported, else
                // continuous video if listed, else plain auto.
                mSupportsManualSensor = supportsCapability(characteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
                if(mSupportsManualSensor) {
                    mFocusMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                } else {
                    if(supportsFocusMode(characteristics, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                        mFocusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                    } else {
                        mFocusMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
                    }
                }
                Log.i(LOG_TAG, "Focus Mode: " + mFocusMode);

                String previewFacts = "supported Camera Sizes: \n";
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                for(int j=0;j<sizes.length;j++) {
                    previewFacts += sizes[j].getWidth();
                    previewFacts += "x";
                    previewFacts += sizes[j].getHeight();
                    previewFacts += "\n";
                }

                // getInputFormats and getValidOutputFormatsForInput need API 23, so they are
                // logged only from that level up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int[] inFormats = map.getInputFormats();
                    previewFacts += "\nFormats:";
                    for (int j = 0; j < inFormats.length; j++) {
                        previewFacts += "\nIN: ";
                        previewFacts += inFormats[j];
                        previewFacts += ": ";
                        int[] outFormats = map.getValidOutputFormatsForInput(inFormats[j]);
                        previewFacts += "Output: ";
                        for (int q = 0; q < outFormats.length; q++) {
                            previewFacts += outFormats[q];
                            previewFacts += "; ";
                        }
                    }
                }

                int[] outFormats = map.getOutputFormats();
                previewFacts += "\nOutput Formats:\n";
                for(int j=0;j<outFormats.length;j++) {
                    previewFacts += outFormats[j];
                    previewFacts += ":  ";
                    Size[] sizesOut = map.getOutputSizes(outFormats[j]);
                    for(int q=0;q<sizesOut.length;q++) {
                       previewFacts += sizesOut[q].getWidth();
                       previewFacts += "x";
                       previewFacts += sizesOut[q].getHeight();
                       // The minimum frame duration is in nanoseconds, so 1e9 divided by it gives
                       // the FPS. For example, 33,333,333 ns gives 30.
                       long minframe = map.getOutputMinFrameDuration(outFormats[j],sizesOut[q]);
                       if(minframe>0) {
                           previewFacts += "x";
                           previewFacts += (1000000000 / minframe) ;
                           previewFacts += "FPS; ";
                       } else {
                           previewFacts += "; ";
                       }
                   }
                   previewFacts += "\n";
                }

                previewFacts += "\nSelected Preview size: ";
                previewFacts += prevWidth;
                previewFacts += "x";
                previewFacts += prevHeight;
                Log.i(LOG_TAG, previewFacts);

                // A max face count of 0 turns off both hardware face flags, so onConfigured never
                // requests face statistics. Otherwise the active-array rectangle is stored for the
                // coordinate math in process.
                if(mUseHWFaceDetection) {
                    int maxFaceCount = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
                    if(maxFaceCount == 0) {
                        mUseHWFaceDetection = false;
                        mHasHWFaceDetection = false;
                        Log.i(LOG_TAG, "Facedetection: Not available");
                    } else {
                        mHasHWFaceDetection = true;
                        Log.i(LOG_TAG, "Facedetection: available");
                        int[] faceModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                        mSensorArrayRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        Log.i(LOG_TAG, "Facedetection. Sensor Array: " + mSensorArrayRect);
                        Log.i(LOG_TAG, "Facedetection. mHasHWFaceDetection: " + mHasHWFaceDetection + " maxFaceCount: " + maxFaceCount + " faceModes: " + faceModes);
                    }
                }


                // The first qualifying camera wins; later ids are never examined.
                mCameraId = cameraId;
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        }
    }

    /**
     * The texture from startCamera survives a pause. resumeCamera only restarts the threads and
     * reopens the device.
     */
    @Override
    public void pauseCamera() {
        closeCamera();
   }

    @Override
    public void resumeCamera() {
        startBackgroundThread();
        openCamera();
    }

    /**
     * acquire blocks without a timeout until any pending open has reported through the state
     * callback. The session is closed before the device. Threads are stopped and the reader is
     * closed only after the device is closed. Clearing isInitialized marks that no capture result
     * has arrived until the next one sets it again.
     */
    @Override
    @TargetApi(21)
    public void closeCamera() {
        Log.i(LOG_TAG,"Closing Camera");
        try {
            mCameraOpenCloseLock.acquire();
            if(mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if(null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
        stopBackgroundThread();
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        isInitialized = false;
    }


    /**
     * quitSafely lets messages already queued run before each looper ends, and join waits for both
     * threads to finish. Only the background thread's references are cleared.
     */
    @TargetApi(21)
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        mCameraHandlerThread.quitSafely();
        try {
            mBackgroundThread.join();
            mCameraHandlerThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return true if the device supports the required hardware level, or better.
     *
     * <p>Valid levels are ordered numerically from worst to best.</p>
     */
    @TargetApi(21)
    boolean isHardwareLevelSupported(CameraCharacteristics c, int requiredLevel) {
        int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // LEGACY has the value 2, above LIMITED 0 and FULL 1, so it cannot be compared
        // numerically. For example, a LEGACY device asked for FULL returns false.
        if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return requiredLevel == deviceLevel;
        }
        // deviceLevel is not LEGACY, can use numerical sort
        return requiredLevel <= deviceLevel;
    }

    /**
     * A linear scan of the capability list. Null characteristics or a null list give false.
     */
    @TargetApi(21)
    private boolean supportsCapability(CameraCharacteristics cameraCharacteristics, int capability) {
        boolean result = false;

        if(cameraCharacteristics != null) {
            int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (capabilities != null) {
                for (int cap : capabilities) {
                    if (cap == capability) {
                        result =  true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The same scan over the available AF modes. Null characteristics or a null list give false.
     */
    @TargetApi(21)
    private boolean supportsFocusMode(CameraCharacteristics cameraCharacteristics, int focusMode) {
        boolean result = false;

        if(cameraCharacteristics != null) {
            int[] focusModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (focusModes != null) {
                for (int cap : focusModes) {
                    if (cap == focusMode) {
                        result =  true;
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Runs on mCameraHandler. acquireLatestImage skips older queued frames and may return null.
     * The image is closed on every path so the reader's 8 buffers are not exhausted. Software
     * detection is skipped while the hardware result already reports a face.
     */
    @SuppressLint("NewApi")
    ImageReader.OnImageAvailableListener mImageAvailListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            Image image = reader.acquireLatestImage();
            if (image != null) {
                if(useLightEstimation) {
                    updateMeanLuminance(image);
                }

                if(mUseSWFaceDetection && !mIsPointingHeadHW) {
                    performeCVFaceDetection(image);
                }
                image.close();
            }
        }
    };

    /**
     * A reusable 100×100 direct buffer holding the luma square handed to the face detector. It is
     * allocated lazily and rewound on each search.
     */
    private ByteBuffer mFaceBuffer = null;
    private int mFaceBufferSize = 100;

    /**
     * Searches around the detection point with square crops of 100, 50 and then 25 preview pixels,
     * each brought to 100×100 px, and stops at the first hit. Smaller crops are upscaled more, so
     * a smaller face gets a larger size in the detector's input. A NoSuchFieldError disables
     * software detection for the rest of the object's life.
     */
    private void performeCVFaceDetection(Image image) {
        if(image != null) {
            try {
                if(faceDetector == null) {
                    faceDetector = new FaceDetector.Builder(mContext)
                            .setTrackingEnabled(false)
                            .setLandmarkType(0)
                            .build();
                }

                if(mFaceBuffer == null) {
                   mFaceBuffer = ByteBuffer.allocateDirect(mFaceBufferSize * mFaceBufferSize);
                }

                boolean result = searchFaceInImage(image, mFaceBuffer, mFaceBufferSize, 100);
                if(!result) result = searchFaceInImage(image, mFaceBuffer, mFaceBufferSize, 50);
                if(!result) result = searchFaceInImage(image, mFaceBuffer, mFaceBufferSize, 25);
                mIsPointingHeadSW = result;
            }
            catch (NoSuchFieldError e) {
                Log.e(LOG_TAG, "Error performing FaceDetection: " + e.getLocalizedMessage());
                mIsPointingHeadSW = false;
                mUseSWFaceDetection = false;
            }
        }
    }

    /**
     * Samples every 13th byte of the Y plane by linear index across prevWidth×prevHeight, then
     * multiplies sum/size by 13 to approximate the mean over the samples, giving a value between 0
     * and 255. For example, 640×480 = 307200 bytes gives 23631 samples, and sum/307200×13 ≈
     * sum/23631.
     */
    private void updateMeanLuminance(Image image)  {
        if(image != null) {
            Image.Plane Y = image.getPlanes()[0];
            ByteBuffer yBuffer = Y.getBuffer();

            yBuffer.rewind();
            int subSampling = 13;
            int size = prevHeight * prevWidth;
            float sum = 0;
            for (int index = 0; index < size; index = index + subSampling) {
                sum += yBuffer.get(index) & 0xFF;
            }
            mMeanCameraLuminance =  sum / size * subSampling;
        }
    }

    /**
     * Places the detection point in preview pixels and clamps the crop so it fits around that
     * point. Top and bottom are measured from the X coordinate against prevWidth, and left and
     * right from the Y coordinate against prevHeight. For example, 640×480 with point (0.5, 0.5)
     * gives X = 320 and Y = 240, margins of 239 and 319, and maxCropArea 478. A 100 crop then
     * becomes Rect(270, 190, 370, 290).
     */
    private boolean searchFaceInImage(Image image, ByteBuffer dstBuffer, int dstSize, int srcSize) {
        dstBuffer.rewind();
        boolean foundFace = false;

        int detectPointX = (int)(prevWidth * faceDetectionPointX);
        int detectPointY = (int)(prevHeight * faceDetectionPointY);

        if(mCameraOrientation == 270) {
            detectPointX = (int)(prevWidth * (1.0f- faceDetectionPointX));
            detectPointY = (int)(prevHeight * (1.0f - faceDetectionPointY));
        }

        int left = detectPointY-1;
        int right = prevHeight- detectPointY-1;
        int top = detectPointX-1;
        int bottom = prevWidth - detectPointX-1;
        int maxV = Math.min(left, right);
        int maxH = Math.min(top, bottom);
        int maxCropArea = Math.min(maxV,maxH)*2;

        if(srcSize > maxCropArea) srcSize = maxCropArea;
        // An odd size loses a pixel. For example, 25 gives a half of 12, so the rectangle is 24
        // wide, differs from dstSize, and goes through the scaling path.
        int cropHalfArea = (srcSize/2);

        Rect cropRegion = new Rect(detectPointX-cropHalfArea, detectPointY-cropHalfArea,detectPointX+cropHalfArea,detectPointY+cropHalfArea );
        if(dstSize == srcSize) {
            YUV_420_888toCroppedY(image, cropRegion, dstBuffer);
        } else {
            YUV_420_888toScaledY(image, cropRegion, dstBuffer, dstSize, srcSize);
        }
        // The luma square is wrapped as a dstSize×dstSize YV12 frame, one of the formats
        // Frame.Builder accepts for raw image data.
        Frame frame = new Frame.Builder().setImageData(dstBuffer, dstSize, dstSize, ImageFormat.YV12).build();
        SparseArray<com.google.android.gms.vision.face.Face> faces = faceDetector.detect(frame);

        int numFaces = faces.size();
        for(int i=0;i<numFaces;i++) {
            com.google.android.gms.vision.face.Face f = faces.valueAt(i);
            int x = (int)f.getPosition().x;
            int y = (int)f.getPosition().y;
            int width = (int)f.getWidth();
            int height = (int)f.getHeight();
            Rect faceRect = new Rect(x,y, (x+width), (y+height));
            // Face bounds are in destination pixels. The overscan widens them before testing the
            // centre, which is (50, 50) for a 100 buffer.
            faceRect.inset(-faceDetectionOverscan,-faceDetectionOverscan);

            boolean inside = faceRect.contains(dstSize/2, dstSize/2);
            foundFace |= inside;

            if(foundFace) {
                break;
            }
        }
        return foundFace;
    }

    /**
     * Copies the crop's rows from the Y plane, using the row stride, into out. The result is
     * width×height bytes, for example 10000 for 100×100, which fills mFaceBuffer. For orientation
     * 270, rows top+1 through bottom are written from bottom to top, so the image is flipped
     * vertically while columns keep their order.
     */
    public void YUV_420_888toCroppedY(Image image, Rect cropRect, ByteBuffer out)
    {
        if(cropRect != null) {
            out.position(0);
            Image.Plane Y = image.getPlanes()[0];
            ByteBuffer yBuffer = Y.getBuffer();
            int rowStride = Y.getRowStride();
            byte[] rowBytes = new byte[cropRect.width()];

            if(mCameraOrientation == 270) {
                for (int y = cropRect.bottom; y > (cropRect.bottom -cropRect.height()); y--) {
                    int bufferIndex = (y * rowStride) + cropRect.left;
                    yBuffer.position(bufferIndex);
                    yBuffer.get(rowBytes, 0, cropRect.width());
                    out.put(rowBytes, 0, cropRect.width());
                }
            } else {
                for (int y = cropRect.top; y < (cropRect.top +cropRect.height()); y++) {
                    int bufferIndex = (y * rowStride) + cropRect.left;
                    yBuffer.position(bufferIndex);
                    yBuffer.get(rowBytes, 0, cropRect.width());
                    out.put(rowBytes, 0, cropRect.width());
                }
            }
        }
    }

    /**
     * Bilinearly resamples a srcSize square of the Y plane into dstSize×dstSize. Each destination
     * index maps to a source position of index/dstSize×srcSize, and the fractional part weights
     * two neighbouring rows and columns. For example, with srcSize 50 and dstSize 100, r = 3 gives
     * srF 1.5 and sR 1, an equal mix of rows 1 and 2.
     */
    public void YUV_420_888toScaledY(Image image, Rect cropRect, ByteBuffer dstBuffer, int dstSize, int srcSize){
        if(cropRect != null) {
            dstBuffer.position(0);
            Image.Plane yPlane = image.getPlanes()[0];

            ByteBuffer yBuffer = yPlane.getBuffer();
            int yRowStride = yPlane.getRowStride();
            int reverseIndex = dstSize * dstSize - 1;

            for(int r=0;r<dstSize;r++) {
                float srF = ((float)r/dstSize * srcSize);
                int sR = (int)Math.floor(srF);
                float sRFactor = 1.0f-(srF-sR);
                for(int c=0;c<dstSize;c++) {
                    float scF = ((float)c/dstSize * srcSize);
                    int sC = (int)Math.floor(scF);
                    float sCFactor = 1.0f-(scF-sC);

                    // The four neighbours are the pixel, the one to its right and the two in the
                    // next row, one row stride further on.
                    int q11I = (cropRect.top+ sR) * yRowStride + cropRect.left + sC;
                    int Q11 = yBuffer.get(q11I) & 0xFF;
                    int Q21 = yBuffer.get(q11I + 1) & 0xFF;
                    int Q12 = yBuffer.get(q11I + yRowStride) & 0xFF;
                    int Q22 = yBuffer.get(q11I + yRowStride + 1) & 0xFF;

                    float R1 = Q11 * sCFactor + (1.0f - sCFactor) * Q21;
                    float R2 = Q12 * sCFactor + (1.0f - sCFactor) * Q22;

                    int P = (int)(sRFactor * R1 + (1.0f-sRFactor)*R2);
                    byte PB = (byte) P;

                    // For orientation 270, absolute puts fill the buffer from its last index
                    // backwards without moving the position. This reverses both rows and columns,
                    // a 180° turn, unlike the row-only flip in the cropped copy.
                    if(mCameraOrientation == 270) {
                        dstBuffer.put(reverseIndex, PB);
                        reverseIndex--;
                    } else {
                        dstBuffer.put(PB);
                    }
                }
            }
        }
    }
}
