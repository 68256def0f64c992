package com.evmetor.nativecamera;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.Sensor;
import android.util.Size;

import com.cyvilio.unityblebridge.BluetoothPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;

/**
 * The example: Unity's part, run under Robolectric as the Android host. CameraDevicePlayer plays
 * the device (a back camera and a light sensor); the calls below are those a Unity script makes.
 * Run with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        Activity unityActivity = CameraDevicePlayer.startUnityActivity();
        CameraDevicePlayer.addCamera(unityActivity, "0", LENS_FACING_BACK, 90, 5, new Size(640, 480));
        Sensor light = CameraDevicePlayer.addLightSensor(unityActivity);

        AndroidNativeCam cam = new AndroidNativeCam();
        cam.setCameraPreviewSize(640, 480);
        cam.setFaceDetection(true, true);
        cam.setFaceDetectionPoint(0.5f, 0.5f);
        cam.setLightEstimation(true);
        cam.setReadBrightness(true);
        System.out.println("startCamera: " + cam.startCamera());

        // The device: the camera opens and delivers a frame, the light sensor reads 250 lux.
        CameraDevicePlayer.settle();
        CameraDevicePlayer.sendCaptureResult();
        byte[] yPlane = new byte[640 * 480];
        Arrays.fill(yPlane, (byte) 90);
        CameraDevicePlayer.sendImage(yPlane, 640, 480);
        CameraDevicePlayer.sendFrame();
        CameraDevicePlayer.sendLux(unityActivity, light, 250f);

        System.out.println("getNativeTextureId: " + cam.getNativeTextureId());
        System.out.println("isInitialized: " + cam.isInitialized());
        System.out.println("getTextureChanged: " + cam.getTextureChanged());
        cam.updateTexture();
        System.out.println("getPreviewSize: " + cam.getPreviewSizeWidth() + "x" + cam.getPreviewSizeHeight());
        System.out.println("getSensorOrientation: " + cam.getSensorOrientation());
        System.out.println("isPointingHead: " + cam.isPointingHead());
        System.out.println("getCameraLuminance: " + cam.getCameraLuminance());
        System.out.println("getBrightness: " + cam.getBrightness());
        System.out.println("getStats: " + cam.getStats());

        cam.pauseCamera();
        System.out.println("pauseCamera, isInitialized: " + cam.isInitialized());
        cam.resumeCamera();
        CameraDevicePlayer.settle();
        CameraDevicePlayer.sendCaptureResult();
        System.out.println("resumeCamera, isInitialized: " + cam.isInitialized());
        cam.closeCamera();
        System.out.println("closeCamera, isInitialized: " + cam.isInitialized());

        // The BLE bridge: one scan result with its advertised name and service UUIDs.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        byte[] scanRecord = {0x06, 0x09, 'S', 'e', 'n', 's', 'e', 0x03, 0x03, 0x0d, 0x18,
                0x11, 0x07, (byte) 0x9e, (byte) 0xca, (byte) 0xdc, 0x24, 0x0e, (byte) 0xe5, (byte) 0xa9, (byte) 0xe0,
                (byte) 0x93, (byte) 0xf3, (byte) 0xa3, (byte) 0xb5, 0x01, 0x00, 0x40, 0x6e, 0x00, 0x00};
        BluetoothPeripheral peripheral = new BluetoothPeripheral(device, -58, scanRecord);
        System.out.println("BluetoothPeripheral " + peripheral.device.getAddress() + " rssi " + peripheral.rssi
                + ": name " + peripheral.advertisedData.name + ", UUIDs " + peripheral.advertisedData.uuids);
    }
}
