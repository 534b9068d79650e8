package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.data.PreferencesLogFile;

import app.campaign.ReportLocationKey;
import app.campaign.ReportManagersAround;
import app.discovery.ConfigSettings;
import registry.CampaignRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backend sync, started as RDSStateMachineService.startSupportServices starts it, against the
 * backend stand-in's data (stubs/backend/data): slot 300 of location 1 holds this device's SCID.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderServiceTest {

    /** SCID 456789ABCDEF, the MAC of slot 300 */
    private static final String ASSIGNED = "0123456789abcdef";
    /** SCID 000000000000, the MAC of the free slot 301 */
    private static final String UNSET = "0000000000000000";
    private static final Path REPORTS = Path.of("target/stubs/reports.jsonl");

    private final TestDevice device = new TestDevice();
    /** reports the stand-in kept before this test's sync started */
    private int oldReports;

    /**
     * Runs before every test, so each one begins from the settings that TestDevice.restartSettings
     * gives rather than those a previous test left.
     */
    @Before
    public void freshSettings() throws Exception {
        TestDevice.restartSettings();
    }

    @After
    public void stopSync() {
        // The lookup can come back null when the test never started the sync, so onDestroy is only
        // called on a service that exists.
        SettingsLoaderService sync = device.service(SettingsLoaderService.class);
        if (sync != null) sync.onDestroy();
    }

    @Test
    public void syncAppliesLocationTargetsConfigAndStoresCampaigns() throws Exception {
        startSync(ASSIGNED);
        runUntil(() -> campaigns() != null);

        // The checks use the instance restartSettings returns, so they see the values the sync
        // left for a settings load after a restart.
        ConfigSettings settings = TestDevice.restartSettings();
        assertEquals("Test Store", settings.getLocationName());
        assertEquals("LK-TEST-0001", settings.getLocationKey());
        assertEquals(1, settings.getLocationId());
        assertEquals(300, settings.getRemoteDsId());
        assertEquals(Arrays.asList("0A1B2C3D4E01", "0A1B2C3D4E02"), CampaignRegistry.getInstance().getTargets(device.app));
        assertTrue(settings.getUsbHubsData().contains("\"serialnumber\":\"CTL0001\""));
        assertEquals(1, settings.getManagedManConfigVer());
        assertEquals(1, settings.getManagedNomanConfigVer());
        List<String> stored = new ArrayList<>();
        for (CampaignPreferences c : campaigns().values()) {
            stored.add(c.getID() + " " + c.getDeviceBrand() + " " + c.getDeviceModel());
        }
        stored.sort(null);
        // Two spaces follow an ID when the stored campaign has an empty brand and model; campaign
        // 1001 appears twice, once with and once without a device.
        assertEquals(Arrays.asList("1001  ", "1001 Acme Phone X", "1002  "), stored);

        // a manager around makes the managed configuration the active one, and the player is told
        int[] updates = {0};
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("updatePlayerActivity".equals(intent.getStringExtra("message"))) updates[0]++;
            }
        }, new IntentFilter("BROADCAST_PLAYER"));
        // A count of 1 switches to the managed configuration: idle timeout 30, ExoPlayer on and
        // one updatePlayerActivity broadcast. A count of 0 at 379 switches back to the unmanaged
        // values, PIN 4321 and timeout 60.
        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(1));
        device.run(100);
        assertEquals(30, settings.getIdleTimeout());
        assertTrue(settings.isUseExoPlayer());
        assertEquals(1, updates[0]);
        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(0));
        assertEquals("4321", settings.getPin());
        assertEquals(60, settings.getIdleTimeout());

        // once the interval has passed the loop syncs again
        runUntil(() -> settings.getTimeBackendCall() > 0);
        // Puts the last backend call 600001 ms in the past; a second action-7 report then shows
        // that the loop ran another sync.
        settings.setTimeBackendCall(System.currentTimeMillis() - 600001L);
        runUntil(() -> reports("456789ABCDEF", 7).size() == 2);
    }

    @Test
    public void requestedFilesAreStored() throws Exception {
        startSync(ASSIGNED);
        runUntil(() -> requestedFiles() != null);
        assertEquals(1, requestedFiles().size());
        assertEquals("app.log", requestedFiles().get(1).name);
    }

    @Test
    public void campaignReportsArePosted() throws Exception {
        startSync(ASSIGNED);
        runUntil(() -> reports("456789ABCDEF", 7).size() > 0);
        runUntil(() -> reports("456789ABCDEF", 0).size() == 3);
        String model = Build.MODEL + "/" + Build.MANUFACTURER;
        // Campaign 1001 with a device reports that device's model and brand; the other reports
        // carry this build's MODEL/MANUFACTURER.
        assertEquals(Arrays.asList("1001 Phone X/Acme", "1001 " + model, "1002 " + model), reports("456789ABCDEF", 0));
        assertEquals(Arrays.asList(" " + model), reports("456789ABCDEF", 6));
        assertEquals(Arrays.asList(" " + model), reports("456789ABCDEF", 7));
    }

    @Test
    public void hashIsTheDigestOfKeyIdAndSlotInAsciiDigits() throws Exception {
        TestDevice.assign("Test Store", "LK-TEST-0001", 1, 300);
        Locale locale = Locale.getDefault();
        JSONObject request;
        try {
            // Under ar-EG, number formatting that follows the locale could give non-ASCII digits,
            // so the hash must still be built from ASCII digits. For key LK-TEST-0001, location 1
            // and slot 300, the digested string is "LK-TEST-0001" + "1" + "300".
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            request = new JSONObject(SettingsLoaderService.getHashJson());
        } finally {
            Locale.setDefault(locale);
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("LK-TEST-00011300".getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format(Locale.US, "%02x", b));
        }
        assertEquals(300, request.getInt("REMOTEDSID"));
        assertEquals(hash.toString(), request.getString("HASH"));
    }

    @Test
    public void refusedAndEmptyAnswersChangeNothingOrClear() throws Exception {
        startSync(UNSET);
        // set as a LAN manager sets it, with a key the backend does not know: the hash is refused and
        // so is the campaign request; nothing is stored and the next pass asks again
        TestDevice.assign("Test Store", "LK-UNKNOWN", 1, 301);
        // Two action-6 reports mean at least two passes ran with the unknown key, so the unchanged
        // state below is what remains after a retry, not before the first answer.
        runUntil(() -> reports("000000000000", 6).size() >= 2);
        ConfigSettings settings = ConfigSettings.getInstance();
        assertEquals(-1, settings.getTargetsConfigVer());
        assertEquals(-1, settings.getManagedManConfigVer());
        assertNull(campaigns());
        assertEquals(0L, settings.getTimeBackendCall());

        // the right key: slot 301 answers with no targets, no hubs and configuration ids 0
        TheApp.getNotifier().dispatch(ReportLocationKey.getInstance().setLocationKey("LK-TEST-0001"));
        runUntil(() -> campaigns() != null);
        assertEquals(1, settings.getTargetsConfigVer());
        assertNull(CampaignRegistry.getInstance().getTargets(device.app));
        assertEquals("", settings.getUsbHubsData());
        assertEquals(-1, settings.getManagedManConfigVer());
        assertEquals(-1, settings.getManagedNomanConfigVer());
        assertEquals(3, campaigns().size());
    }

    private void startSync(String androidId) throws Exception {
        // Counts the lines already in the file, or 0 if it does not exist yet, so that reports()
        // skips earlier runs.
        oldReports = Files.exists(REPORTS) ? Files.readAllLines(REPORTS).size() : 0;
        device.id(androidId);
        device.app.startService(new Intent(device.app, SettingsLoaderService.class));
    }

    @SuppressWarnings("unchecked")
    private Map<Object, CampaignPreferences> campaigns() {
        return CampaignRegistry.getInstance().getCampaigns(device.app);
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, PreferencesLogFile> requestedFiles() {
        // Any failure, including a file not yet written, returns null, which lets runUntil keep
        // polling.
        File file = new File(device.app.getFilesDir(), "requested_files.ser");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Map<Integer, PreferencesLogFile>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** "campaignid model/brand" of each report this test's sync posted for this scid and action, sorted */
    private List<String> reports(String scid, int action) {
        List<String> found = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(REPORTS);
            // Each matching line becomes "campaignid model/brand", for example "1001 Phone
            // X/Acme"; an empty campaignid gives a leading space.
            for (String line : lines.subList(oldReports, lines.size())) {
                JSONObject report = new JSONObject(line);
                if (report.getString("scid").equals(scid) && report.getInt("action") == action) {
                    found.add(report.getString("campaignid") + " " + report.getString("model") + "/" + report.getString("brand"));
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file returns what was found so far, unsorted, which is an
            // empty list when the file does not exist.
            return found;
        }
        found.sort(null);
        return found;
    }

    private void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 40000;
        // Steps the device 200 ms at a time for up to 40 s; the final assertion fails the test if
        // the condition never held.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            device.run(200);
        }
        assertTrue(done.getAsBoolean());
    }
}
