/*
 * Downloads, unpacks and assembles a campaign's idle playlist on local storage. Items parsed from
 * a JSON array are fetched over HTTP into the campaign's web/playlist folder, named after the item
 * with an extension chosen by its type, and web archives are extracted next to their zip.
 * buildPlaylistFile turns the sorted items into web/sc-idle-index.html, either by generating
 * swiper slides or by rewriting a given template, while toNativeItems maps the same files to
 * MediaSource entries. checkPlaylistFiles walks the configured playlist and returns false as soon
 * as it downloads or renames a missing item, so each call repairs at most one. Every downloaded or
 * renamed file name passes through fileInsideFolder, and each zip entry is checked against its
 * target folder.
 */
package com.ralvinia.smartcircle.remoteds.data

import registry.CampaignRegistry
import model.MediaItem
import campaign.CampaignFiles
import timber.log.Timber
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.lifecycleScope
import com.ralvinia.smartcircle.remoteds.TheApp
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.jsoup.Jsoup
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Runs the download on lifecycleScope with the IO dispatcher and reports back on the main thread.
 * onComplete gets the saved file, or null on any failure. If the lifecycle is destroyed first, the
 * coroutine is cancelled and onComplete may never run.
 */
fun AppCompatActivity.downloadItem(
    context: Context,
    mediaItem: MediaItem,
    idCampaign: Int,
    onComplete: (File?) -> Unit
) {
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            val fileUrl = mediaItem.url
            val outputDir = CampaignFiles.getCampaignDir(context, idCampaign)
            val outputPathWeb = File(outputDir, "web")
            val playlistPath = File(outputPathWeb, "playlist")

            // The folder must exist before fileInsideFolder resolves paths in it and the file is
            // written.
            if (!playlistPath.exists()) playlistPath.mkdirs()

            // The item type picks the extension. For example, type "pic" named "banner" is saved
            // as "banner.png". "Banner.PNG" is kept as is, because the check lowercases the name.
            // An unknown type keeps the name unchanged.
            val extension = when (mediaItem.type) {
                "pic" -> ".png"
                "web" -> ".zip"
                "video" -> ".mp4"
                else -> ""
            }
            val filename =
                if (extension.isNotEmpty()) {
                    if (mediaItem.name.lowercase()
                            .endsWith(extension)
                    ) mediaItem.name else "${mediaItem.name}$extension"
                } else mediaItem.name

            Timber.tag("campaign")
                .d("We'll download the file: $fileUrl to $playlistPath/$filename")

            val okHttpClient = OkHttpClient()
            val request = Request.Builder().url(fileUrl).build()
            // execute() blocks, which is acceptable only because this runs on the IO dispatcher.
            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                val file = fileInsideFolder(playlistPath, filename)
                // The output stream is opened even when the body is null, so a missing body leaves
                // an empty file behind that is still passed to onComplete.
                response.body?.byteStream().use { input ->
                    file.outputStream().use { fileOut ->
                        input?.copyTo(fileOut)
                    }
                }

                // The archive is unpacked here on the IO dispatcher, not on the main thread.
                if (file.name.contains(".zip")) {
                    // replace drops every ".zip" in the absolute path. For example,
                    // ".../playlist/promo.zip" becomes the folder ".../playlist/promo".
                    val folderName = file.absolutePath.replace(".zip", "")
                    val folderFile = File(folderName)
                    // The unzip result is only logged. onComplete still receives the zip file
                    // whether or not extraction worked.
                    val unzip = unzipMediaItem(file, folderFile, mediaItem)

                    if (unzip) {
                        Timber.tag("campaign").d("Unzip success for $file")
                    }
                }

                withContext(Dispatchers.Main) {
                    onComplete(file)
                }
            } else {
                response.close()
                // This is caught just below, so a non-2xx reply ends in onComplete(null).
                throw Exception("Failed: ${response.message}")
            }

        } catch (e: Exception) {
            Timber.tag("campaign").e(e)
            withContext(Dispatchers.Main) {
                onComplete(null)
            }
        }
    }
}

/**
 * This is the synchronous counterpart of downloadItem and blocks the calling thread for the whole
 * transfer and unzip. It returns null for an empty URL or any failure, and otherwise the saved
 * file.
 */
fun downloadMediaItem(context: Context, mediaItem: MediaItem, idCampaign: Int): File? {
    val client = OkHttpClient()
    val fileUrl = mediaItem.url
    if (fileUrl.isEmpty()) return null

    val request = Request.Builder().url(fileUrl).build()
    val outputDir = CampaignFiles.getCampaignDir(context, idCampaign)
    val outputPathWeb = File(outputDir, "web")
    val playlistPath = File(outputPathWeb, "playlist")

    if (!playlistPath.exists()) playlistPath.mkdirs()

    // Mapeo de extensiones
    val extension = when (mediaItem.type) {
        "pic" -> ".png"
        "web" -> ".zip"
        "video" -> ".mp4"
        else -> ""
    }
    val filename = if (extension.isNotEmpty()) {
        // Evitar duplicar extensión si ya viene en mediaItem.name
        if (mediaItem.name.lowercase().endsWith(extension)) mediaItem.name else "${mediaItem.name}$extension"
    } else mediaItem.name

    Timber.tag("campaign")
        .d("We'll download the file: $fileUrl to $playlistPath/$filename")

    try {
        // use closes the response on every path, including the throws and the early return inside.
        client.newCall(request).execute().use { response: Response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            val file = fileInsideFolder(playlistPath, filename)
            // Unlike downloadItem, a null body fails here before anything is written.
            val body = response.body ?: throw IOException("Empty response body")

            // okio streams the body straight to disk, so the whole file is never held in memory.
            body.source().use { source ->
                file.sink().buffer().use { sink -> sink.writeAll(source) }
            }

            // Descomprimir si es .zip
            if (file.extension == "zip") {
                // The folder is the zip's name without extension, in the same folder. For example,
                // "promo.zip" becomes "playlist/promo".
                val folderFile = File(file.parentFile, file.nameWithoutExtension)
                val unzip = unzipMediaItem(file, folderFile, mediaItem)

                if (unzip) {
                    Timber.tag("campaign").d("Unzip success for $file")
                    // Ask the player to refresh
                    val broadcastIntent = Intent("BROADCAST_PLAYER")
                    broadcastIntent.putExtra("message", "updatePlayerActivity")
                    // A broadcast is sent only after a web archive is unpacked. Picture and video
                    // downloads send none.
                    LocalBroadcastManager.getInstance(TheApp.app).sendBroadcast(broadcastIntent)
                } else {
                    Timber.tag("campaign").w("Unzip failed for $file")
                }
            }

            return file
        }

    } catch (e: Exception) {
        Timber.tag("campaign").e(e, "Error downloading file: $fileUrl")
        return null
    }
}

/**
 * Resolves name inside folder and rejects any name whose canonical path escapes it. For example,
 * "../x.png" resolves outside and throws IOException. A name that resolves to the folder itself is
 * rejected too, because the separator is required after the folder path.
 */
private fun fileInsideFolder(folder: File, name: String): File {
    val file = File(folder, name)
    val folderPath = folder.canonicalPath
    if (!file.canonicalPath.startsWith(folderPath + File.separator)) {
        throw IOException("Invalid file name: $name")
    }
    return file
}

/**
 * Wraps unzipFile so that any exception becomes false after being logged.
 */
fun unzipMediaItem(file: File, path: File, mediaItem: MediaItem): Boolean {
    try {
        Timber.tag("campaign").d("We'll unzip the file: $file to $path")
        return unzipFile(
            zipFilePath = file.absolutePath,
            targetDir = path.absolutePath
        )
    } catch (e: Exception) {
        Timber.tag("campaign").e(e)
        return false
    }
}

/**
 * Extracts every entry into targetDir and returns true only if at least one entry was not skipped.
 * On any error, targetDir is deleted recursively, which also removes anything that was already in
 * it.
 */
fun unzipFile(zipFilePath: String, targetDir: String): Boolean {
    val targetDirectory = File(targetDir)
    if (!targetDirectory.exists()) targetDirectory.mkdirs()

    try {
        var extracted = false

        ZipFile(zipFilePath).use { zip ->
            val entries = zip.entries()

            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // Backslashes are normalised so that Windows-style names become nested folders and
                // go through the same bounds check.
                val entryName = entry.name.replace("\\", "/")

                // Skip macOS metadata
                if (entryName.startsWith("__MACOSX/") || entryName.endsWith(".DS_Store")) continue

                // canonicalFile resolves "..". An entry "../evil" lands outside the target, fails
                // the check below, and the whole extraction is rolled back.
                val outFile = File(targetDirectory, entryName).canonicalFile
                val targetPath = targetDirectory.canonicalPath

                // Reject entries that would land outside the target folder
                if (outFile.path != targetPath && !outFile.path.startsWith(targetPath + File.separator)) {
                    throw IllegalArgumentException("ZIP file invalid: $entryName")
                }

                // Parents are created because a file entry can come before, or without, its
                // directory entry.
                outFile.parentFile?.mkdirs()

                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(outFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }

                // Directory entries count too, so an archive holding only folders still returns
                // true.
                extracted = true
            }
        }

        return extracted
    } catch (e: Exception) {
        Timber.tag("campaign").e(e)
        if (targetDirectory.exists()) targetDirectory.deleteRecursively()
        return false
    }
}

/**
 * Depth-first search that returns the first file named fileName. Subfolders are searched as they
 * are met, before later siblings, in whatever order listFiles returns. It returns null when the
 * root is missing, is not a folder, or has no match.
 */
fun findFileInDirectory(rootDir: String, fileName: String): String? {
    val directory = File(rootDir)

    if (!directory.exists() || !directory.isDirectory) {
        return null
    }

    directory.listFiles()?.forEach { file ->
        if (file.isDirectory) {
            val result = findFileInDirectory(file.absolutePath, fileName)
            if (result != null) {
                return result
            }
        } else if (file.isFile && file.name == fileName) {
            return file.absolutePath
        }
    }

    return null
}

/**
 * Writes web/sc-idle-index.html in one of two modes. With no content, a full swiper page is
 * generated from the items. With content, the items' src attributes are rewritten inside that
 * template, and slides for missing files are removed.
 */
fun buildPlaylistFile(listItems: List<MediaItem>, idCampaign: Int, content: String?): File {
    val contentSb = StringBuilder()
    val outputDir = MediaDownloadService.getCampaignDirectory(TheApp.app.applicationContext, idCampaign.toString())
    val playlistPath = File(outputDir, "web")
    // All replacements and removals are applied to this copy. It stays null or empty in generated
    // mode.
    var templateModified = content

    // The head and opening containers are written only in generated mode. The matching closing
    // tags are added after the loop.
    if (content.isNullOrEmpty()) {
        contentSb.append("<html lang=\"en\">")
        contentSb.append("<head>")
        contentSb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0 maximum-scale=1.0, user-scalable=no\">")
        contentSb.append("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src *; style-src 'self' http://* 'unsafe-inline' ; media-src * ; img-src * 'self' http://* 'unsafe-inline'; script-src 'self' http://* https://* 'unsafe-inline' 'unsafe-eval'\"/>")
        contentSb.append("<meta charset=\"UTF-8\">")
        contentSb.append("<title>SmartCircle</title>")
        contentSb.append("<link rel=\"stylesheet\" href=\"css/idle-playlist.css\">")
        contentSb.append("<script src=\"js/sc-playlist.js\"></script>")
        contentSb.append("</head>")
        contentSb.append("<body id=\"playlist\">")
        contentSb.append("<div class=\"swiper-container\">")
        contentSb.append("<div class=\"swiper-wrapper\">")
    }

    // Counts slides in list order, so the first item found gets class slide-1.
    var index = 0

    try {
        // The sort is numeric, so "10" comes after "2". A non-numeric index throws, which skips
        // the whole loop and leaves only the frame or the unchanged template.
        val listSortedItems = listItems.sortedBy {
            it.index.toInt()
        }

        listSortedItems.forEach { mediaItem ->
            val type = mediaItem.type
            val duration = mediaItem.duration

            Timber.tag("update_campaign").i("Finding file -> ${mediaItem.name}")

            val fileFinded = CampaignFiles.findMediaFile(outputDir!!, mediaItem, true)

            if (fileFinded != null && fileFinded.exists()) {
                when (type) {
                    "pic" -> {
                        index++

                        val regex = Regex("src=[\"']?playlist/${Regex.escape(mediaItem.name)}[\"']?")

                        if (regex.containsMatchIn(templateModified ?: "")) {
                            val newSrc = "src=\"playlist/${fileFinded.name}\""
                            Timber.tag("update_campaign").d("Replacing -> $regex with $newSrc")
                            templateModified = templateModified?.replace(regex, newSrc)
                        } else {
                            Timber.tag("update_campaign").i("Default HTML code")
                            contentSb.append("<div sc-timeout=\"$duration\" class=\"swiper-slide slide-$index\">")
                            contentSb.append("<img src=\"playlist/${fileFinded.name}\">")
                            contentSb.append("</div>")
                        }
                    }

                    "web" -> {
                        // Find the folder
                        var extractedFolder = fileFinded.absolutePath.replace(".zip", "")
                        val folderFile = File(extractedFolder)

                        // A web item whose folder is missing or empty is only unpacked on this
                        // pass. Its slide appears on a later build.
                        if (!folderFile.exists() || !folderFile.isDirectory || folderFile.listFiles()
                                .isNullOrEmpty()
                        ) {
                            // If have not the folder, we unzip it
                            unzipMediaItem(
                                fileFinded,
                                folderFile,
                                mediaItem
                            )

                            return@forEach
                        }

                        // The index page may sit at any depth inside the extracted archive, so it
                        // is searched for recursively.
                        val fileRealFolder = findFileInDirectory(folderFile.absolutePath, "sc-idle-index.html")

                        Timber.tag("campaign").d("We found the folder: $fileRealFolder")

                        // This takes the index page's folder below playlist/, e.g.
                        // ".../web/playlist/promo/site/sc-idle-index.html" gives "playlist/promo/site/".
                        // An archive without an index page is left out, as a missing file is.
                        val folder = fileRealFolder?.substringAfter("playlist/")?.substringBeforeLast("/") ?: return@forEach
                        val finalRealFolder = "playlist/$folder/"

                        Timber.tag("campaign").d("We found the folder2: $finalRealFolder")

                        index++

                        val regex = Regex("src=[\"']?playlist/${Regex.escape(mediaItem.name)}[\"']?")

                        if (regex.containsMatchIn(templateModified ?: "")) {
                            val newSrc = "src=\"playlist/${fileFinded.name}\""
                            templateModified = templateModified?.replace(regex, newSrc)
                        } else {
                            Timber.tag("update_campaign").i("Default HTML code")

                            contentSb.append("<div sc-timeout=$duration class=\"swiper-slide slide-$index\">")
                            contentSb.append("<iframe src=\"$finalRealFolder" + "sc-idle-index.html\" frameborder=\"0\"></iframe>")
                            contentSb.append("</div>")
                        }
                    }

                    "video" -> {
                        index++

                        val regex = Regex("src=[\"']?playlist/${Regex.escape(mediaItem.name)}[\"']?")

                        if (regex.containsMatchIn(templateModified ?: "")) {
                            val newSrc = "src=\"playlist/${fileFinded.name}\""
                            templateModified = templateModified?.replace(regex, newSrc)
                        } else {
                            Timber.tag("update_campaign").i("Default HTML code")

                            contentSb.append("<div sc-timeout=\"$duration\" class=\"swiper-slide slide-$index\">")
                            contentSb.append("<video class=\"video-item\" poster=\"noposter\" autoplay muted playsinline>")
                            contentSb.append("<source src=\"playlist/${fileFinded.name}\" type=\"video/mp4\">")
                            contentSb.append("</video>")
                            contentSb.append("</div>")
                        }
                    }
                }
            } else {
                // In template mode a missing file's slide is stripped from the template. In
                // generated mode nothing is appended, so the item is simply absent.
                if (!templateModified.isNullOrEmpty()) {
                    Timber.tag("update_campaign").i("We have not the file -> ${mediaItem.name} remove it from template")
                    templateModified = removeMediaFromHtml(templateModified, mediaItem.name)
                }
            }
        }
    } catch (e: Exception) {
        Timber.tag("update_campaign").e(e)
    }

    // The mode is decided by templateModified after the loop. In template mode, contentSb is
    // cleared, so any default slides appended for items that did not match the template are
    // dropped.
    if (templateModified.isNullOrEmpty()) {
        // No template: close the generated markup
        contentSb.append("</div></div></body></html>")
        Timber.tag("update_campaign").d("The HTML generated is: ${contentSb}")
    } else {
        // Template given: use it instead of the generated markup
        contentSb.clear()
        contentSb.append(templateModified)
        Timber.tag("update_campaign").d("The HTML replaced is: $templateModified")
    }

    val fileIndexHtml = File(playlistPath, "sc-idle-index.html")
    // Overwrites any previous page on each build.
    fileIndexHtml.writeText(contentSb.toString(), Charsets.UTF_8)

    return fileIndexHtml
}


/**
 * Parses the playlist array into MediaItems, with every field read as a string through getString.
 * A missing key or a bad element stops parsing, and the items read so far are returned. Invalid
 * JSON gives an empty list.
 */
fun parsePlaylistJson(jsonString: String): MutableList<MediaItem> {
    val list = mutableListOf<MediaItem>()

    try {
        val jsonArray = JSONArray(jsonString)

        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)

            val index = obj.getString("index")
            val name = obj.getString("filename")
            val type = obj.getString("type")
            val url = obj.getString("file_url")
            val duration = obj.getString("duration")

            list.add(
                MediaItem(
                    index = index,
                    name = name,
                    type = type,
                    url = url,
                    duration = duration
                )
            )
        }

    } catch (e: Exception) {
        Timber.tag("campaign").e(e)
    }

    return list
}

/**
 * Maps sorted items with existing files to native sources. Only "video" and "pic" are kept, so web
 * items are skipped. Picture durations are seconds turned into milliseconds, for example "8"
 * becomes 8000. A non-integer duration or index stops the loop, and the list built so far is
 * returned.
 */
fun toNativeItems(listItems: List<MediaItem>, idCampaign: Int): MutableList<MediaSource> {
    val outputDir = MediaDownloadService.getCampaignDirectory(TheApp.app.applicationContext, idCampaign.toString())
    val list = mutableListOf<MediaSource>()

    try {
        val listSortedItems = listItems.sortedBy {
            it.index.toInt()
        }

        listSortedItems.forEach { mediaItem ->
            val type = mediaItem.type
            val duration = mediaItem.duration

            Timber.tag("update_campaign").i("Finding file -> ${mediaItem.name}")

            val fileFinded = CampaignFiles.findMediaFile(outputDir!!, mediaItem, true)

            if (fileFinded != null && fileFinded.exists()) {
                if (type == "video") {
                    list.add(MediaSource.VideoSource(fileFinded))
                } else if (type == "pic") {
                    list.add(
                        MediaSource.ImageSource(
                            fileFinded,
                            duration.toInt() * 1000L
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        Timber.tag("update_campaign").e(e)
    }

    return list
}

/**
 * Removes the swiper slide that holds a media element pointing at playlist/filename. The quick
 * regex check requires quotes around the value, so an unquoted src leaves the HTML unchanged.
 */
fun removeMediaFromHtml(html: String?, filename: String): String? {
    if (html.isNullOrEmpty()) return html

    // 1. Check if the HTML contains the media element
    val regex = Regex("src=[\"']playlist/${Regex.escape(filename)}[\"']")
    if (!regex.containsMatchIn(html)) return html

    // 2. Parse the HTML into a Document object
    val doc = Jsoup.parse(html)

    // 3. Select the elements (source, img, iframe) whose src matches
    val sources = doc.select("[src=\"playlist/$filename\"]")

    // 4. Delete the parent .swiper-slide of each match found
    for (source in sources) {
        // .closest() finds the nearest parent/ancestor matching the CSS selector
        source.closest(".swiper-slide")?.remove()
    }

    // 5. Return the full modified HTML
    return doc.html()
}

/**
 * Returns true for a non-empty list whose types are all "video" or "pic", compared
 * case-insensitively, so a list of only pictures also returns true.
 */
fun hasOnlyVideos(listItems: List<MediaItem>, idCampaign: Int): Boolean {
    val allowedTypes = setOf("video", "pic")

    return !listItems.isNullOrEmpty() && listItems.all {
        it.type.lowercase() in allowedTypes
    }
}

/**
 * A fixed placeholder page showing animated grey bars and a loading label. trimIndent removes the
 * shared leading indentation.
 */
fun emptyPlaylistHtml() : String {
    return """
        <!DOCTYPE html>
        <html>
        <head>
        <meta name="viewport" content="width=device-width, initial-scale=1">
        
        <style>
        
        body{
            margin:0;
            background:#111;
            height:100vh;
            display:flex;
            justify-content:center;
            align-items:center;
            font-family:Arial;
        }
        
        .container{
            width:60%;
        }
        
        .shimmer{
            height:20px;
            margin-bottom:16px;
            border-radius:4px;
            background:linear-gradient(
                90deg,
                #222 25%,
                #333 50%,
                #222 75%
            );
            background-size:400% 100%;
            animation:loading 1.4s infinite;
        }
        
        .shimmer.large{
            height:160px;
        }
        
        @keyframes loading{
            0%{
                background-position:100% 0
            }
            100%{
                background-position:-100% 0
            }
        }
        
        .logo{
            position:absolute;
            bottom:40px;
            font-size:18px;
            color:#666;
        }
        
        </style>
        </head>
        
        <body>
        
        <div class="container">
            <div class="shimmer large"></div>
            <div class="shimmer"></div>
            <div class="shimmer"></div>
        </div>
        
        <div class="logo">
        Loading content...
        </div>
        
        </body>
        </html>
    """.trimIndent()
}

/**
 * Returns true when no idle playlist is configured or every item is present. It returns false when
 * the campaign folder is missing, when an outer step throws, or as soon as it downloads or renames
 * one item.
 */
fun checkPlaylistFiles(idCampaign: Int): Boolean {
    val mapCampaign = CampaignRegistry.getInstance().getCampaigns(TheApp.app.applicationContext)
    val config = CampaignFiles.loadPreferences(idCampaign, mapCampaign!!)

    if (config != null) {
        // Only idle playlists are checked. Any other config falls through to true.
        if (config.isIdlePlaylist) {
            try {
                val listItems = parsePlaylistJson(config.idlePlayList)
                val outputPath = CampaignFiles.getCampaignDir(TheApp.app, idCampaign)

                Timber.tag("campaign").d("Checking if we have to download the files for the playlist path %s", outputPath)

                // Without a campaign folder nothing is downloaded here.
                if (!outputPath.exists()) {
                    return false
                }

                // forEach is inline, so the return false statements below leave checkPlaylistFiles
                // itself. An exception for one item is logged by the inner catch, and the loop
                // moves on to the next item.
                listItems.forEach {
                    try {
                        val fileFinded = CampaignFiles.findMediaFile(outputPath, it, true)

                        // Check if the file have extension then continue with the next file
                        if (fileFinded != null) {
                            if (!fileFinded.exists()) {
                                Timber.tag("campaign").d("File not found: $fileFinded")

                                // The download runs synchronously on the calling thread and its
                                // result is ignored. The call returns false even if the download
                                // succeeded, so the next call checks again.
                                downloadMediaItem(TheApp.app, it, idCampaign)

                                return false
                            } else {
                                // Repairing a missing extracted folder does not stop the loop or
                                // change the result.
                                if (fileFinded.extension == "zip" && it.type == "web") {
                                    var folderPath = fileFinded.absolutePath.replace(".zip", "")
                                    var folderFile = File(folderPath)

                                    // Check if the file have the folder realMediaFile then continue with the next file
                                    if (!folderFile.exists() || !folderFile.isDirectory || folderFile.listFiles()
                                            .isNullOrEmpty()
                                    ) {
                                        // If have not the folder, we unzip it
                                        unzipMediaItem(
                                            fileFinded,
                                            folderFile,
                                            it
                                        )
                                    }
                                }
                            }
                        } else {
                            // The found file is renamed into web/playlist with the type extension.
                            // For example, a "pic" named "banner" becomes "banner.png". The result
                            // of renameTo is ignored, and the call still returns false.
                            var fileFound = CampaignFiles.findMediaFile(outputPath, it, false)
                            Timber.tag("campaign").d("File with no extension found: $fileFound")

                            if (fileFound != null && fileFound.exists()) {
                                val playlistPath = File(outputPath, "web")
                                val playlistFolder = File(playlistPath, "playlist")

                                val extension = when (it.type) {
                                    "pic" -> ".png"
                                    "web" -> ".zip"
                                    "video" -> ".mp4"
                                    else -> ""
                                }
                                val filenameWithExt =
                                    if (extension.isNotEmpty()) {
                                        if (it.name.lowercase()
                                                .endsWith(extension)
                                        ) it.name else "${it.name}$extension"
                                    } else it.name

                                fileFound.renameTo(fileInsideFolder(playlistFolder, filenameWithExt))
                            } else {
                                downloadMediaItem(TheApp.app, it, idCampaign)
                            }

                            return false
                        }
                    } catch (e: Exception) {
                        Timber.tag("campaign").e(e)
                    }
                }
            } catch (e: Exception) {
                // A failure outside the per-item handling, such as resolving the campaign folder,
                // also yields false.
                Timber.tag("campaign").e(e)
                return false
            }
        }
    }

    // Nothing left to download or unzip
    return true
}
