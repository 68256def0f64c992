/*
 * Holds one scanned Bluetooth device with its signal strength, raw scan record and parsed
 * advertisement, plus a GATT connection and services keyed by string.
 */
package com.cyvilio.unityblebridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.HashMap;

public class BluetoothPeripheral {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;
    public AdvertisedData advertisedData;
    public BluetoothGatt gatt;
    public HashMap<String, PeripheralService> services = new HashMap<>();

    public BluetoothPeripheral(BluetoothDevice _device, int _rssi, byte[] _scanRecord) {
        device = _device;
        rssi = _rssi;
        scanRecord = _scanRecord;
        // With a null scan record advertisedData stays null.
        if(scanRecord != null )
            advertisedData = Utils.parseAdertisedData(scanRecord);
    }
}
