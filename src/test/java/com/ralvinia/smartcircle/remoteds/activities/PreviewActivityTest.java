package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Only one test here reaches the FileProvider: it keeps the files folder of the first test that
 * asks it for a URI.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void showsALocalPageThroughTheFileProvider() throws Exception {
        TestDevice device = new TestDevice();
        // The page sits under files/campaigns/1001/web, the path that appears again inside the
        // expected content URI.
        File page = new File(MediaDownloadService.getCampaignDirectory(device.app, "1001"), "web/sc-idle-index.html");
        page.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("<html><body>idle</body></html>".getBytes("UTF-8"));
        }

        Activity preview = device.start(new Intent(device.app, PreviewActivity.class)
                .putExtra("url", "file://" + page.getAbsolutePath()));
        WebView web = preview.findViewById(R.id.webview);
        assertEquals("content://com.ralvinia.smartcircle.remoteds.fileprovider/files/campaigns/1001/web/sc-idle-index.html",
                shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        preview.findViewById(R.id.backButton).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aMissingFileIsToldAndTheScreenCloses() {
        TestDevice device = new TestDevice();
        // Nothing is written at this path, so the file lookup fails.
        Activity preview = device.start(new Intent(device.app, PreviewActivity.class)
                .putExtra("url", "file:///nowhere/page.html"));
        assertEquals(device.app.getString(R.string.preview_file_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }
}
