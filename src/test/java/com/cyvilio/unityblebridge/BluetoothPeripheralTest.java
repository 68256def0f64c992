package com.cyvilio.unityblebridge;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPeripheralTest {
    static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID CUSTOM = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /** Advertising structures as a scan record holds them: flags, a name, a 16-bit and a 128-bit UUID list, zero padding. */
    static byte[] scanRecord() {
        byte[] record = new byte[62];
        byte[] structures = {
                0x02, 0x01, 0x06,
                0x06, 0x09, 'S', 'e', 'n', 's', 'e',
                0x05, 0x03, 0x0d, 0x18, 0x0f, 0x18,
                0x11, 0x07, (byte) 0x9e, (byte) 0xca, (byte) 0xdc, 0x24, 0x0e, (byte) 0xe5, (byte) 0xa9, (byte) 0xe0,
                (byte) 0x93, (byte) 0xf3, (byte) 0xa3, (byte) 0xb5, 0x01, 0x00, 0x40, 0x6e};
        System.arraycopy(structures, 0, record, 0, structures.length);
        return record;
    }

    @Test
    public void aScanResultKeepsItsDeviceAndParsesItsRecord() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        byte[] record = scanRecord();
        BluetoothPeripheral peripheral = new BluetoothPeripheral(device, -60, record);

        assertSame(device, peripheral.device);
        assertEquals(-60, peripheral.rssi);
        assertSame(record, peripheral.scanRecord);
        assertEquals("Sense", peripheral.advertisedData.name);
        assertEquals(Arrays.asList(HEART_RATE, BATTERY, CUSTOM), peripheral.advertisedData.uuids);
    }

    @Test
    public void aNullRecordLeavesNoAdvertisedData() {
        assertNull(new BluetoothPeripheral(null, -60, null).advertisedData);
    }

    @Test
    public void theShortenedNameIsTakenAndUnknownTypesAreSkipped() {
        byte[] record = {0x03, (byte) 0xff, 0x09, 0x09, 0x03, 0x08, 'S', 'e', 0x03, 0x02, 0x0f, 0x18, 0x00, 0x00};
        AdvertisedData data = Utils.parseAdertisedData(record);
        assertEquals("Se", data.name);
        assertEquals(Arrays.asList(BATTERY), data.uuids);
    }
}
