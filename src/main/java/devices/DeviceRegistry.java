package devices;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The peer devices heard on the LAN, keyed by scid (the keys of ConfigSettings.getLocations()).
 */
public final class DeviceRegistry {

    private static final DeviceRegistry instance = new DeviceRegistry();

    private final ConcurrentHashMap<String, Device> devices = new ConcurrentHashMap<>();

    private DeviceRegistry() {
    }

    public static DeviceRegistry getInstance() {
        return instance;
    }

    /**
     * While no peer is known the beacon is only sent every tenth tick
     */
    public static boolean shouldScan() {
        return instance.devices.isEmpty();
    }

    /**
     * The device with this scid, or null
     */
    public Device find(String key) {
        if (key == null) return null;
        return devices.get(key);
    }

    /**
     * Add a device, or replace the one with the same scid
     */
    public void put(Device device) {
        devices.put(device.getScid(), device);
    }

    public Collection<Device> getDeviceList() {
        return devices.values();
    }

    public int getDeviceCount() {
        return devices.size();
    }
}
