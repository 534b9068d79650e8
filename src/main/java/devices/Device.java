/*
 * Mutable holder for one peer's reported values. UDPReceiverService looks it up in the
 * DeviceRegistry by scid and overwrites most fields on each beacon. version, soundOn, muted,
 * screenOn, override and the Descriptor are not touched by that receiver.
 */
package devices;

import java.net.InetAddress;

/**
 * A peer device on the LAN as its UDP beacons describe it; UDPReceiverService fills it and keeps
 * it in the DeviceRegistry.
 */
public class Device {

    /**
     * What the device tells about itself beyond brand and model (type 2 devices name their model
     * here).
     */
    public static class Descriptor {
        /**
         * Starts empty rather than null, so readers need no null check.
         */
        public String model = "";
    }

    /**
     * Final and created with the Device, so getDescriptor returns the same instance each time;
     * callers change it through its public field.
     */
    private final Descriptor descriptor = new Descriptor();
    /**
     * The registry key: DeviceRegistry.put files the device under getScid, so changing it after
     * put leaves the device under the old key.
     */
    private String scid = "";
    /**
     * Kept apart from scid, although the receiver sets both to the same beacon value.
     */
    private String id = "";
    /**
     * Taken from the first byte of a beacon record, so 0-255; stays 0 until set.
     */
    private int deviceType;
    private String brand = "";
    private String model = "";
    private String locationKey = "";
    private String appVersion = "";
    private String appBuild = "";
    /**
     * Null until set; the receiver fills it from the beacon's address record or the packet's
     * source.
     */
    private InetAddress address;
    private int version;
    /**
     * Milliseconds from System.currentTimeMillis as the receiver sets it; 0 until the first beacon
     * with a mode record.
     */
    private long lastEventTime;
    /**
     * Taken from bits 0x01, 0x02 and 0x04 of the beacon mode, and compared before each update to
     * decide whether lastEventTime moves.
     */
    private boolean idle, lifted, touched;
    private boolean armed, soundOn, muted, connected, screenOn, override;

    /**
     * Leaves scid empty, so DeviceRegistry.put would file such a device under the empty key.
     */
    public Device() {
    }

    public Device(String scid) {
        this.scid = scid;
    }

    public String getScid() {
        return scid;
    }

    /**
     * Does not re-key a device already in the registry.
     */
    public void setScid(String scid) {
        this.scid = scid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public String getLocationKey() {
        return locationKey;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppBuild() {
        return appBuild;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    /**
     * The device's config version
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * When the device last reported a lift, touch or idle change (ms)
     */
    public long getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public boolean isLifted() {
        return lifted;
    }

    public void setLifted(boolean lifted) {
        this.lifted = lifted;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public boolean isArmed() {
        return armed;
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The receiver sets it true on each beacon and false after more than ten silent seconds.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public void setScreenOn(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }
}
