package model

/**
 * One entry of a campaign's idle playlist (JSON keys index, filename, type, file_url, duration).
 */
data class MediaItem(
    val index: String,
    val name: String,
    val type: String,
    val url: String,
    val duration: String
)
