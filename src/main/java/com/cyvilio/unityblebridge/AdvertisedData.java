package com.cyvilio.unityblebridge;

import java.util.List;
import java.util.UUID;

/**
 * What a scan record advertises: the local name and the service UUIDs.
 */
public class AdvertisedData {
    public String name;
    public List<UUID> uuids;

    public AdvertisedData(String _name, List<UUID> _uuids) {
        name = _name;
        uuids = _uuids;
    }
}
