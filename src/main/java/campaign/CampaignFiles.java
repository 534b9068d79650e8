package campaign;

import android.content.Context;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService;

import java.io.File;
import java.util.Map;

import model.MediaItem;

/**
 * Where the files of a campaign's idle playlist live: web/playlist/ in the campaign folder.
 */
public final class CampaignFiles {

    private CampaignFiles() {
    }

    /**
     * The campaign folder, the same one MediaDownloadService fills.
     */
    public static File getCampaignDir(Context context, int id) {
        return MediaDownloadService.getCampaignDirectory(context, String.valueOf(id));
    }

    /**
     * The downloaded file of a playlist item, or null while it is missing. With withExtension the
     * name carries the extension of the item's type (as downloads are stored); without it the bare
     * name is looked up in web/playlist/, then in the campaign folder.
     */
    public static File findMediaFile(File dir, MediaItem item, boolean withExtension) {
        File playlistDir = new File(new File(dir, "web"), "playlist");
        File file;
        if (withExtension) {
            String extension = extensionOf(item.getType());
            String name = item.getName();
            if (!extension.isEmpty() && !name.toLowerCase().endsWith(extension)) {
                name = name + extension;
            }
            file = new File(playlistDir, name);
        } else {
            file = new File(playlistDir, item.getName());
            if (!file.isFile()) {
                file = new File(dir, item.getName());
            }
        }
        return file.isFile() ? file : null;
    }

    /**
     * Absolute path of a campaign page, for a file:// URL; a relative path is taken from the
     * campaign folder.
     */
    public static String toLocalPath(String absPath, int id) {
        File file = new File(absPath);
        if (!file.isAbsolute()) {
            file = new File(getCampaignDir(TheApp.getContext(), id), absPath);
        }
        return file.getAbsolutePath();
    }

    /**
     * The stored campaign with this ID, or null.
     */
    public static CampaignPreferences loadPreferences(int id, Map campaigns) {
        String key = String.valueOf(id);
        for (Object value : campaigns.values()) {
            if (value instanceof CampaignPreferences && key.equals(((CampaignPreferences) value).getID())) {
                return (CampaignPreferences) value;
            }
        }
        return null;
    }

    private static String extensionOf(String type) {
        switch (type) {
            case "pic":
                return ".png";
            case "web":
                return ".zip";
            case "video":
                return ".mp4";
            default:
                return "";
        }
    }
}
