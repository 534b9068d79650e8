package app.discovery;

import app.campaign.ReportDisplaysAround;
import app.campaign.ReportManagersAround;

import com.ralvinia.smartcircle.remoteds.TheApp;

import devices.Device;
import devices.DeviceRegistry;

import timber.log.Timber;

import java.util.LinkedList;

/**
 * Created lazily and shared. MainActivity makes sure it exists outside standalone mode. Once a second
 * it counts the connected peers in the DeviceRegistry and tells the hub when a count changes:
 * ReportDisplaysAround carries the displays around (peers beaconing the display type),
 * ReportManagersAround the managers around (peers of any other type that are not this display's
 * targets).
 */
public final class ConfigDiscovery implements Runnable {

    // the type displays beacon (UDPBroadcastService) and report as devicetype to the backend
    private static final int DISPLAY_TYPE = 8;

    private static ConfigDiscovery instance;

    private int displays = -1;
    private int managers = -1;

    private ConfigDiscovery() {
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public static ConfigDiscovery getInstance() {
        if (instance == null) {
            instance = new ConfigDiscovery();
        }
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            try {
                LinkedList<String> targets = ConfigSettings.getInstance().getLocations();
                int displayCount = 0;
                int managerCount = 0;
                for (Device device : DeviceRegistry.getInstance().getDeviceList()) {
                    if (!device.isConnected()) continue;
                    if (device.getDeviceType() == DISPLAY_TYPE) displayCount++;
                    else if (targets == null || !targets.contains(device.getScid())) managerCount++;
                }
                if (displayCount != displays) {
                    displays = displayCount;
                    TheApp.getNotifier().dispatch(ReportDisplaysAround.getInstance().setCount(displayCount));
                }
                if (managerCount != managers) {
                    managers = managerCount;
                    TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(managerCount));
                }
            } catch (Exception e) {
                Timber.e(e);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignored.
            }
        }
    }
}
