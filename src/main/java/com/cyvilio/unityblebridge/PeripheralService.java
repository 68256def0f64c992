package com.cyvilio.unityblebridge;

/**
 * A GATT service of a connected peripheral, kept in BluetoothPeripheral.services.
 */
public class PeripheralService {
}
