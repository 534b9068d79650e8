package registry;

import android.content.Context;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;
import com.ralvinia.smartcircle.remoteds.data.PreferencesLogFile;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The campaigns, their media state, the target devices, the target cache and the requested log
 * files, each kept as a serialized file in the app's files dir, so they survive a restart.
 * A getter returns null while nothing is stored.
 */
public final class CampaignRegistry {

    private static final String CAMPAIGNS = "campaigns.ser";
    private static final String CAMPAIGN_MEDIA = "campaign_media.ser";
    private static final String TARGETS = "targets.ser";
    private static final String TARGET_CACHE = "target_cache.ser";
    private static final String REQUESTED_FILES = "requested_files.ser";

    /**
     * Device models that need no overlay permission
     */
    private static final Set<String> OVERLAY_EXEMPT_MODELS = Collections.emptySet();

    private static final CampaignRegistry instance = new CampaignRegistry();

    private CampaignRegistry() {
    }

    public static CampaignRegistry getInstance() {
        return instance;
    }

    /**
     * Stored campaigns (CampaignPreferences by key), or null
     */
    public ConcurrentHashMap getCampaigns(Context context) {
        return (ConcurrentHashMap) read(context, CAMPAIGNS);
    }

    /**
     * Store the campaigns; null or empty clears them
     */
    public void storeCampaigns(ConcurrentHashMap campaigns, Context context) {
        write(context, CAMPAIGNS, campaigns == null || campaigns.isEmpty() ? null : campaigns);
    }

    /**
     * Media state by campaign ID, or null
     */
    @SuppressWarnings("unchecked")
    public ConcurrentHashMap<String, CampaignMediaPreferences> getCampaignMedia(Context context) {
        return (ConcurrentHashMap<String, CampaignMediaPreferences>) read(context, CAMPAIGN_MEDIA);
    }

    /**
     * Store the media state; null or empty clears it
     */
    public void storeCampaignMedia(ConcurrentHashMap<String, CampaignMediaPreferences> media, Context context) {
        write(context, CAMPAIGN_MEDIA, media == null || media.isEmpty() ? null : media);
    }

    /**
     * Keys of the target devices, or null
     */
    @SuppressWarnings("unchecked")
    public LinkedList<String> getTargets(Context context) {
        return (LinkedList<String>) read(context, TARGETS);
    }

    /**
     * Store the target keys; null or empty clears them
     */
    public void setTargets(LinkedList<String> targets, Context context) {
        write(context, TARGETS, targets == null || targets.isEmpty() ? null : targets);
    }

    /**
     * Cached details per target scid, or null
     */
    @SuppressWarnings("unchecked")
    public ConcurrentHashMap<String, HashMap<String, String>> getTargetCache(Context context) {
        return (ConcurrentHashMap<String, HashMap<String, String>>) read(context, TARGET_CACHE);
    }

    public void saveTargetCache(ConcurrentHashMap<String, HashMap<String, String>> cache, Context context) {
        write(context, TARGET_CACHE, cache);
    }

    /**
     * Store the log files the backend asked for
     */
    public void storeFiles(ConcurrentHashMap<Integer, PreferencesLogFile> files) {
        write(TheApp.getContext(), REQUESTED_FILES, files);
    }

    public boolean containsModel(String model) {
        return OVERLAY_EXEMPT_MODELS.contains(model);
    }

    private synchronized Object read(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    private synchronized void write(Context context, String name, Serializable value) {
        File file = new File(context.getFilesDir(), name);
        if (value == null) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
