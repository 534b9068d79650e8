package app.discovery;

/**
 * Created lazily and shared. MainActivity makes sure it exists outside standalone mode.
 */
public final class ConfigDiscovery {

    private static ConfigDiscovery instance;

    private ConfigDiscovery() {
    }

    public static ConfigDiscovery getInstance() {
        if (instance == null) {
            instance = new ConfigDiscovery();
        }
        return instance;
    }
}
