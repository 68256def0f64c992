package com.cyvilio.unityblebridge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Utils {

    /**
     * Parses a BLE scan record: advertising structures of one length byte, then a type byte and
     * its data. A zero length ends the record, since Android pads it with zeros.
     */
    public static AdvertisedData parseAdertisedData(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        String name = null;
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) break;

            int type = buffer.get() & 0xFF;
            int dataLength = length - 1;
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (dataLength >= 2) {
                        int uuid16 = buffer.getShort() & 0xFFFF;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                        dataLength -= 2;
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (dataLength >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        dataLength -= 16;
                    }
                    break;
                case 0x08: // Shortened local name
                case 0x09: // Complete local name
                    byte[] nameBytes = new byte[dataLength];
                    buffer.get(nameBytes);
                    name = new String(nameBytes, StandardCharsets.UTF_8);
                    dataLength = 0;
                    break;
            }
            buffer.position(buffer.position() + dataLength);
        }
        return new AdvertisedData(name, uuids);
    }
}
