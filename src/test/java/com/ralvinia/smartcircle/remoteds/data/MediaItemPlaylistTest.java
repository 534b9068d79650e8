/*
 * Tests the playlist helpers: parsing playlist JSON into MediaItems, writing the idle HTML page,
 * unzipping archives, and turning items into native media sources. Files are written under
 * web/playlist in the campaign directory that MediaDownloadService gives for a campaign id. Items
 * name files without an extension, and the helpers find them by name on disk.
 */
package com.ralvinia.smartcircle.remoteds.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaItemPlaylistTest {

    @Test
    public void playlistJsonIsReadUpToTheFirstBrokenItem() {
        // The first item is complete, and its numbers come back as strings ("3", "5"). The second
        // lacks type, url and duration, so parsing stops there and the complete third item is
        // dropped. Text that is not a JSON array gives an empty list rather than an exception.
        List<MediaItem> items = MediaItemPlaylistKt.parsePlaylistJson("["
                + "{\"index\":3,\"filename\":\"a\",\"type\":\"pic\",\"file_url\":\"https://h/a.png\",\"duration\":5},"
                + "{\"index\":\"4\",\"filename\":\"b\"},"
                + "{\"index\":\"5\",\"filename\":\"c\",\"type\":\"pic\",\"file_url\":\"https://h/c.png\",\"duration\":\"5\"}]");
        assertEquals(Arrays.asList(new MediaItem("3", "a", "pic", "https://h/a.png", "5")), items);
        assertTrue(MediaItemPlaylistKt.parsePlaylistJson("{not a list").isEmpty());
    }

    @Test
    public void thePageHoldsThePresentItemsInIndexOrder() throws Exception {
        File playlist = new File(MediaDownloadService.getCampaignDirectory(TheApp.getContext(), "7"), "web/playlist");
        playlist.mkdirs();
        write(new File(playlist, "clip.mp4"), "video");
        write(new File(playlist, "shot.png"), "png");
        // One archive has an index page at its root, one in a subfolder and one has none.
        zip(new File(playlist, "promo.zip"), "sc-idle-index.html");
        zip(new File(playlist, "deep.zip"), "site/sc-idle-index.html");
        zip(new File(playlist, "bare.zip"), "readme.html");
        // Items are listed out of index order, and "gone" has no file on disk.
        List<MediaItem> items = Arrays.asList(
                new MediaItem("3", "promo", "web", "", "8"),
                new MediaItem("2", "shot", "pic", "", "5"),
                new MediaItem("1", "clip", "video", "", "10"),
                new MediaItem("4", "gone", "pic", "", "5"),
                new MediaItem("5", "deep", "web", "", "8"),
                new MediaItem("6", "bare", "web", "", "8"));

        // A web item is unpacked on the first pass and shown from the next one.
        String first = read(MediaItemPlaylistKt.buildPlaylistFile(items, 7, null));
        assertFalse(first.contains("<iframe"));
        // With an empty template the page is written as sc-idle-index.html beside the playlist
        // folder.
        File page = MediaItemPlaylistKt.buildPlaylistFile(items, 7, "");
        assertEquals(new File(playlist.getParentFile(), "sc-idle-index.html"), page);
        String html = read(page);
        // The positions must rise with item index (clip 1, shot 2, promo 3), not follow list
        // order. The item with no file is left out.
        int clip = html.indexOf("<source src=\"playlist/clip.mp4\"");
        int shot = html.indexOf("<img src=\"playlist/shot.png\">");
        int promo = html.indexOf("<iframe src=\"playlist/promo/sc-idle-index.html\"");
        assertTrue(html, 0 < clip && clip < shot && shot < promo);
        assertFalse(html.contains("gone"));
        // an index page in a subfolder is framed from there; an archive without one is left out
        assertTrue(html, html.contains("<iframe src=\"playlist/deep/site/sc-idle-index.html\""));
        // The "null" check catches an absent index path being written into the page as text.
        assertFalse(html, html.contains("bare") || html.contains("null"));

        // A template gets the stored names, and the slide of a missing item is taken out.
        String template = "<div class=\"swiper-slide\"><img src=\"playlist/shot\"></div>"
                + "<div class=\"swiper-slide\"><video><source src=\"playlist/gone\"></video></div>";
        String filled = read(MediaItemPlaylistKt.buildPlaylistFile(items, 7, template));
        assertTrue(filled, filled.contains("<img src=\"playlist/shot.png\">"));
        assertFalse(filled, filled.contains("playlist/gone"));
    }

    @Test
    public void unzippingStaysInsideItsFolder() throws Exception {
        File dir = new File(TheApp.getContext().getFilesDir(), "zips");
        dir.mkdirs();
        // The macOS metadata entry and the .DS_Store entry are skipped during extraction, and the
        // real file is written.
        zip(new File(dir, "good.zip"), "site/index.html", "__MACOSX/site/._index.html", "site/.DS_Store");
        assertTrue(MediaItemPlaylistKt.unzipFile(new File(dir, "good.zip").getPath(), new File(dir, "good").getPath()));
        assertTrue(new File(dir, "good/site/index.html").isFile());
        assertFalse(new File(dir, "good/__MACOSX").exists());
        assertFalse(new File(dir, "good/site/.DS_Store").exists());

        // An entry name that climbs out of the target folder makes unzip return false, and nothing
        // appears outside it.
        zip(new File(dir, "evil.zip"), "../../evil.html");
        assertFalse(MediaItemPlaylistKt.unzipFile(new File(dir, "evil.zip").getPath(), new File(dir, "evil").getPath()));
        assertFalse(new File(TheApp.getContext().getFilesDir(), "evil.html").exists());

        // An archive whose only entries are skipped metadata also returns false.
        zip(new File(dir, "meta.zip"), "__MACOSX/._x");
        assertFalse(MediaItemPlaylistKt.unzipFile(new File(dir, "meta.zip").getPath(), new File(dir, "meta").getPath()));
    }

    @Test
    public void onlyVideosAndPicturesPlayNatively() throws Exception {
        File playlist = new File(MediaDownloadService.getCampaignDirectory(TheApp.getContext(), "8"), "web/playlist");
        playlist.mkdirs();
        write(new File(playlist, "clip.mp4"), "video");
        write(new File(playlist, "shot.png"), "png");
        MediaItem shot = new MediaItem("2", "shot", "Pic", "", "5");
        MediaItem clip = new MediaItem("1", "clip", "video", "", "10");
        MediaItem gone = new MediaItem("3", "gone", "pic", "", "5");
        // Pictures and videos count (type matched regardless of case, as "Pic" shows) and missing
        // items are ignored. Any web item, or an empty list, gives false.
        assertTrue(MediaItemPlaylistKt.hasOnlyVideos(Arrays.asList(shot, clip, gone), 8));
        assertFalse(MediaItemPlaylistKt.hasOnlyVideos(Arrays.asList(clip, new MediaItem("3", "promo", "web", "", "8")), 8));
        assertFalse(MediaItemPlaylistKt.hasOnlyVideos(Arrays.<MediaItem>asList(), 8));

        // Items come back in index order (clip 1 before shot 2) and missing files are dropped.
        // Picture durations go from seconds to milliseconds, so "5" becomes 5000L.
        List<MediaSource> sources = MediaItemPlaylistKt.toNativeItems(
                Arrays.asList(new MediaItem("2", "shot", "pic", "", "5"), clip, gone), 8);
        assertEquals(Arrays.asList(new MediaSource.VideoSource(new File(playlist, "clip.mp4")),
                new MediaSource.ImageSource(new File(playlist, "shot.png"), 5000L)), sources);
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Every entry gets the same small HTML body; only the entry names matter to these tests.
     */
    private static void zip(File file, String... names) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
