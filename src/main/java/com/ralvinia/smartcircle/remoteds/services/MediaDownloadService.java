/*
 * Runs one background thread that every 30 seconds groups the stored campaigns by ID, compares
 * what each campaign's events and idle playlist need with a record kept in its folder, downloads
 * what is missing, and writes the resulting media state back to the registry. Progress goes out as
 * local broadcasts carrying the campaign ID and a percent. The static finders let players look up
 * a campaign's files by event and orientation. onStartCommand or onBind starts the thread;
 * onDestroy interrupts it, and the loop stops at its next sleep or interrupt check.
 */
package com.ralvinia.smartcircle.remoteds.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.data.MediaItemPlaylistKt;

import campaign.CampaignFiles;
import helpers.CampaignFormatter;
import timber.log.Timber;
import model.MediaItem;
import registry.CampaignRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the media of the stored campaigns into one folder per campaign ID and records in the
 * registry which campaigns are ready to play. Layout of a campaign folder: intro, idle, lifted and
 * touched videos and pictures as "<event>.<ext>"; web content under web/ (a zip is unpacked there,
 * a page is stored as web/sc-<event>-index.html); idle playlist files under web/playlist/.
 */
public class MediaDownloadService extends Service {

    /**
     * Action of the broadcasts sendProgress sends; the extras are "campaignId" as a String and
     * "progress" from 0 to 100.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.ralvinia.smartcircle.remoteds.CAMPAIGN_DOWNLOAD_PROGRESS";

    /**
     * Pause after each pass; a pass's own run time adds to it, so passes start at least 30 seconds
     * apart.
     */
    private static final long CHECK_INTERVAL_MS = 30000L;
    /**
     * Name of the record file in each campaign folder, read by readRecord and rewritten by
     * writeRecord after each download pass.
     */
    private static final String RECORD_FILE = ".media";
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "webm", "mkv", "3gp", "mov", "m4v");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "webp", "bmp");

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Guarded by this service's monitor in startWorker and onDestroy; null while no worker runs.
     */
    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startWorker();
        // START_STICKY asks the system to recreate the service after it is killed, which starts
        // the worker again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startWorker();
        return new Binder() {};
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (worker != null) {
                // The interrupt ends runChecks at its next sleep, or makes checkCampaigns stop
                // before its next campaign.
                worker.interrupt();
                worker = null;
            }
        }
        super.onDestroy();
    }

    private synchronized void startWorker() {
        // Later calls from onStartCommand and onBind reuse the running thread; once onDestroy has
        // set it to null, a new one can start.
        if (worker == null) {
            worker = new Thread(this::runChecks, "MediaDownloadService");
            worker.start();
        }
    }

    private void runChecks() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // An exception ends only the current pass; it is logged and the next pass runs
                // after the sleep.
                checkCampaigns();
            } catch (Exception e) {
                Timber.e(e);
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The interrupt from onDestroy lands here while the thread sleeps; returning ends
                // the thread.
                return;
            }
        }
    }

    /**
     * One pass over the stored campaigns: downloads what is missing or changed and updates the
     * media state of every campaign ID. Media state of campaigns no longer stored is marked
     * deleted.
     */
    void checkCampaigns() {
        Context context = getApplicationContext();
        CampaignRegistry registry = CampaignRegistry.getInstance();
        // Raw map whose values are cast to CampaignPreferences below; a null map leaves byId
        // empty, so every known media state gets marked deleted.
        ConcurrentHashMap campaigns = registry.getCampaigns(context);
        ConcurrentHashMap<String, CampaignMediaPreferences> media = registry.getCampaignMedia(context);
        if (media == null) {
            media = new ConcurrentHashMap<>();
        }

        // The untargeted campaign and its targets share one ID and so one folder.
        Map<String, List<CampaignPreferences>> byId = new LinkedHashMap<>();
        if (campaigns != null) {
            for (Object value : campaigns.values()) {
                CampaignPreferences campaign = (CampaignPreferences) value;
                List<CampaignPreferences> list = byId.get(campaign.getID());
                if (list == null) {
                    list = new ArrayList<>();
                    byId.put(campaign.getID(), list);
                }
                list.add(campaign);
            }
        }

        for (Map.Entry<String, CampaignMediaPreferences> entry : media.entrySet()) {
            // Runs before any download, so removed campaigns are flagged even if the pass is
            // interrupted, and IDs stored again lose the flag.
            entry.getValue().setDeleted(!byId.containsKey(entry.getKey()));
        }
        for (Map.Entry<String, List<CampaignPreferences>> entry : byId.entrySet()) {
            // When interrupted, stops between campaigns; the states gathered so far are still
            // stored below.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            CampaignMediaPreferences state = media.get(entry.getKey());
            if (state == null) {
                state = new CampaignMediaPreferences();
                state.setID(entry.getKey());
                media.put(entry.getKey(), state);
            }
            // downloadCampaign stores the map itself only when it downloads; the store below also
            // covers campaigns that were already up to date.
            downloadCampaign(context, entry.getKey(), entry.getValue(), state, media);
        }
        registry.storeCampaignMedia(media, context);
    }

    private void downloadCampaign(Context context, String id, List<CampaignPreferences> entries,
                                  CampaignMediaPreferences state, ConcurrentHashMap<String, CampaignMediaPreferences> media) {
        // The default flag and the schedule end come from the first entry only, while disabled is
        // set only when no entry is active, e.g. two entries with one active give disabled false.
        CampaignPreferences first = entries.get(0);
        boolean active = false;
        for (CampaignPreferences campaign : entries) {
            active |= campaign.isActive();
        }
        state.setDisabled(!active);
        state.setDefault(first.isDefault());
        // A default campaign never expires; any other expires once the parsed scheduleTo lies in
        // the past.
        state.setExpired(!first.isDefault() && isScheduleOver(first.getScheduleTo()));

        File dir = getCampaignDirectory(context, id);
        // If the folder cannot be made, the state keeps its earlier download flags and only the
        // three flags above change.
        if (!dir.exists() && !dir.mkdirs()) {
            Timber.tag("campaign").w("Cannot create " + dir);
            return;
        }

        // What to fetch: the media of each event whose action plays a local file, and the idle
        // playlist.
        Map<File, String> downloads = new LinkedHashMap<>();
        List<MediaItem> playlist = new ArrayList<>();
        StringBuilder version = new StringBuilder();
        for (CampaignPreferences campaign : entries) {
            // The version is each entry's updatedAt followed by ';', e.g. two entries with times
            // t1 and t2 give "t1;t2;", so a change to either entry invalidates the whole record.
            version.append(campaign.getUpdatedAt()).append(';');
            addDownload(downloads, dir, "intro", campaign.getIntroAction(), campaign.getIntroUrl());
            addDownload(downloads, dir, "idle", campaign.getIdleAction(), campaign.getIdleUrl());
            addDownload(downloads, dir, "lifted", campaign.getLiftedAction(), campaign.getLiftedUrl());
            addDownload(downloads, dir, "touched", campaign.getTouchedAction(), campaign.getTouchedUrl());
            if (campaign.isIdlePlaylist()) {
                playlist.addAll(MediaItemPlaylistKt.parsePlaylistJson(campaign.getIdlePlayList()));
            }
        }

        // The folder's record holds the campaign version and one "file=url" line per file fetched
        // for it; a file stays while both still hold.
        String record = readRecord(dir);
        List<String> known = new ArrayList<>();
        // The record counts only when its first line equals the version; otherwise known stays
        // empty and every file counts as unknown.
        if (record != null && record.startsWith(version + "\n")) {
            known.addAll(Arrays.asList(record.split("\n")));
        }
        // Skipping needs a state already downloaded and complete, each target present as a file
        // with its exact line in the record, and each playlist item found.
        boolean upToDate = state.isDownloaded() && state.isComplete();
        for (Map.Entry<File, String> download : downloads.entrySet()) {
            // For example, intro.mp4 fetched from URL u is known by the line "intro.mp4=u"; a new
            // URL for the same file name forces a new download.
            upToDate &= download.getKey().isFile() && known.contains(download.getKey().getName() + "=" + download.getValue());
        }
        for (MediaItem item : playlist) {
            upToDate &= CampaignFiles.findMediaFile(dir, item, true) != null;
        }
        if (upToDate) {
            return;
        }

        Timber.tag("campaign").i("Downloading media of campaign %s", id);
        StringBuilder newRecord = new StringBuilder(version).append('\n');
        // total can be 0 when nothing needs fetching; it is used as a divisor only inside the
        // download loop or when the playlist is not empty, so never then.
        int total = downloads.size() + playlist.size();
        int done = 0;
        boolean complete = true;
        // Clears the previous error; fetch writes a new one on each failure, so the last failure
        // of the pass remains.
        state.setStatus("");
        sendProgress(context, id, 0);
        for (Map.Entry<File, String> download : downloads.entrySet()) {
            String line = download.getKey().getName() + "=" + download.getValue();
            // A file still present under an unchanged record line is kept with no request; the
            // short-circuit makes fetch run only otherwise.
            boolean fetched = (download.getKey().isFile() && known.contains(line)) || fetch(download.getValue(), download.getKey(), state);
            if (fetched) {
                newRecord.append(line).append('\n');
            }
            complete &= fetched;
            done++;
            // Integer percent, e.g. 2 of 3 items gives 66.
            sendProgress(context, id, done * 100 / total);
        }
        // Lists only files now in place, so a failed file has no line and is fetched again on the
        // next pass.
        writeRecord(dir, newRecord.toString());

        // Each check fetches or renames at most one missing playlist file.
        boolean playlistComplete = true;
        if (!playlist.isEmpty()) {
            try {
                // The playlist helper is keyed by a numeric ID; a non-numeric ID skips it and
                // marks the playlist incomplete.
                int number = Integer.parseInt(id);
                // Calls checkPlaylistFiles until it returns true, at most size + 1 times; each
                // false result advances progress by one item, capped at total.
                for (int i = 0; i <= playlist.size() && !MediaItemPlaylistKt.checkPlaylistFiles(number); i++) {
                    done = Math.min(done + 1, total);
                    sendProgress(context, id, done * 100 / total);
                }
                for (MediaItem item : playlist) {
                    // Completeness is judged by the files found afterwards, not by what
                    // checkPlaylistFiles returned.
                    playlistComplete &= CampaignFiles.findMediaFile(dir, item, true) != null;
                }
            } catch (NumberFormatException e) {
                Timber.tag("campaign").e(e);
                playlistComplete = false;
            }
        }

        // The campaign plays once its event media are there; missing playlist files are warnings.
        state.setDownloaded(complete);
        state.setReady(complete);
        // failed marks a campaign that can play but lacks playlist files; neededDownload is set
        // while anything, event media or playlist, is still missing.
        state.setFailed(complete && !playlistComplete);
        state.setNeededDownload(!complete || !playlistComplete);
        media.put(id, state);
        // Stored right away, so readers see this campaign's state without waiting for the rest of
        // the pass.
        CampaignRegistry.getInstance().storeCampaignMedia(media, context);
        // 100 is sent even when files failed; listeners must read the stored state for the
        // outcome.
        sendProgress(context, id, 100);
        Timber.tag("campaign").i("Media of campaign %s: downloaded %s, complete %s", id, complete, playlistComplete);
    }

    /**
     * Notes the file an event's media goes to; actions that play a remote page, an app or
     * nothing need no download.
     */
    private static void addDownload(Map<File, String> downloads, File dir, String event, String action, String url) {
        // A missing URL or action adds nothing; otherwise the URL's extension picks the file name.
        if (url == null || url.isEmpty() || action == null) {
            return;
        }
        // Only the last path segment counts, e.g. a segment clip.MP4 gives "mp4", so intro video
        // is saved as intro.mp4.
        String extension = extensionOf(url);
        if (action.equals("video")) {
            // Without an extension a video is saved with .mp4 and a picture with .png, e.g.
            // idle.mp4.
            downloads.put(new File(dir, event + "." + (extension.isEmpty() ? "mp4" : extension)), url);
        } else if (action.equals("pic")) {
            downloads.put(new File(dir, event + "." + (extension.isEmpty() ? "png" : extension)), url);
        } else if (action.startsWith("web")) {
            File web = new File(dir, "web");
            if (extension.equals("zip")) {
                downloads.put(new File(web, event + ".zip"), url);
            } else {
                downloads.put(new File(web, "sc-" + event + "-index.html"), url);
            }
        }
    }

    /**
     * Downloads the URL into the file through a temporary file, so a player never reads half a
     * file; other media of the same event are removed and a zip is unpacked next to it. A failure
     * is noted as the state's status.
     */
    private boolean fetch(String url, File file, CampaignMediaPreferences state) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File part = new File(file.getPath() + ".part");
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            // No .part file exists yet here; the status records the code, e.g. "HTTP 404".
            if (!response.isSuccessful() || response.body() == null) {
                Timber.tag("campaign").w("Download of " + url + " failed: " + response.code());
                state.setStatus("HTTP " + response.code());
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            Timber.tag("campaign").e(e, "Download of " + url + " failed");
            // A failure while reading deletes the partial file; the status is the exception
            // message, or its toString when the message is null.
            state.setStatus(e.getMessage() != null ? e.getMessage() : e.toString());
            part.delete();
            return false;
        }
        // Old media of the same event, e.g. intro.png when intro.jpg arrives, is removed first so
        // finders see one file per event; deleting an old target too lets renameTo succeed where
        // it fails on an existing file.
        removeOtherMedia(file);
        // A failed rename returns false, so the record gets no line for the file and the next pass
        // retries it.
        if (!part.renameTo(file)) {
            part.delete();
            return false;
        }
        if (file.getName().endsWith(".zip")) {
            // For a zip the result is that of unpacking it into web/; parent is set here because
            // every target is built inside a folder.
            return MediaItemPlaylistKt.unzipFile(file.getAbsolutePath(), parent.getAbsolutePath());
        }
        return true;
    }

    private static void removeOtherMedia(File file) {
        // Matches on the name before the last dot, e.g. idle.webm and idle.mp4 share "idle", while
        // idle_portrait.mp4 does not.
        String base = baseName(file.getName());
        File[] siblings = file.getParentFile().listFiles();
        if (siblings == null) {
            return;
        }
        for (File sibling : siblings) {
            if (sibling.isFile() && !sibling.getName().endsWith(".part") && baseName(sibling.getName()).equals(base)) {
                sibling.delete();
            }
        }
    }

    private static void sendProgress(Context context, String id, int progress) {
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra("campaignId", id);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static boolean isScheduleOver(String scheduleTo) {
        Date end = CampaignFormatter.Companion.parse(scheduleTo, CampaignFormatter.Companion.getDateFormat());
        // A null parse result counts as not over, so such a campaign never expires.
        return end != null && end.before(new Date());
    }

    private static String readRecord(File dir) {
        File file = new File(dir, RECORD_FILE);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Sized from the file length; if fewer bytes arrive, only those read are decoded.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return new String(data, 0, offset, "UTF-8");
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    private static void writeRecord(File dir, String record) {
        // Replaces the whole record; on a write error it is logged, and a short record only causes
        // downloads to repeat.
        try (OutputStream out = new FileOutputStream(new File(dir, RECORD_FILE))) {
            out.write(record.getBytes("UTF-8"));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private static String extensionOf(String url) {
        // Query and fragment are not part of the last path segment; a URL without a path gives an
        // empty extension.
        String path = Uri.parse(url).getLastPathSegment();
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        // The part after the last dot, lower-cased with a fixed locale, e.g. "Clip.Final.JPG"
        // gives "jpg".
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The folder of a campaign's media (not created here).
     */
    public static File getCampaignDirectory(Context context, String campaignId) {
        // files/campaigns/<id> in app-private storage, e.g. ID 42 gives campaigns/42.
        return new File(new File(context.getFilesDir(), "campaigns"), campaignId);
    }

    /**
     * The local page of an event's web content: web/sc-<name>-index.html, also inside an unpacked
     * folder below web/ (not among the playlist's files); null when there is none.
     */
    public static File findMedia(File dir, String name) {
        if (dir == null) {
            return null;
        }
        String page = "sc-" + name + "-index.html";
        File web = new File(dir, "web");
        File file = new File(web, page);
        if (file.isFile()) {
            return file;
        }
        File[] folders = web.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                // Each subfolder of web/ except playlist/ goes to the helper in listing order; the
                // first hit wins.
                if (folder.isDirectory() && !folder.getName().equals("playlist")) {
                    String found = MediaItemPlaylistKt.findFileInDirectory(folder.getAbsolutePath(), page);
                    if (found != null) {
                        return new File(found);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The picture of an event, preferring one made for the orientation ("<event>_<orientation>");
     * null when there is none.
     */
    public static File findImage(File dir, String event, String orientation) {
        return findFile(dir, event, orientation, IMAGE_EXTENSIONS);
    }

    /**
     * The video of an event ("intro", "idle", "lifted", "touched"), preferring one made for the
     * orientation; null when there is none.
     */
    public static File findVideo(File dir, String event, String orientation) {
        return findFile(dir, event, orientation, VIDEO_EXTENSIONS);
    }

    private static File findFile(File dir, String event, String orientation, List<String> extensions) {
        if (dir == null) {
            return null;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        File plain = null;
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // Skips folders, names without a dot and extensions outside the list, compared
            // lower-cased; IDLE.MP4 qualifies by extension, but its base IDLE does not equal
            // "idle".
            if (!file.isFile() || dot < 0 || !extensions.contains(name.substring(dot + 1).toLowerCase(Locale.US))) {
                continue;
            }
            String base = name.substring(0, dot);
            // An orientation match returns at once; a plain match is kept only until one turns up,
            // e.g. with idle.mp4 and idle_landscape.mp4 and orientation "landscape", the latter
            // wins.
            if (base.equals(event + "_" + orientation)) {
                return file;
            }
            if (base.equals(event)) {
                plain = file;
            }
        }
        return plain;
    }

    /**
     * True when the package is installed on this device.
     */
    public static boolean isAppInstalled(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            // Flag 0 asks for no extra package details; only NameNotFoundException is treated as
            // the package being absent.
            TheApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
