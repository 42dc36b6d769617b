/*
 * StreamItem holds one catalog entry's identity, artwork, detail text and stream links, and
 * resolvedSources turns those links into an ordered list of ChannelSource entries for playback. A
 * filled sources list is used as it stands; otherwise the primary URL, the backup URL and then
 * each alternate are added in that order. Duplicates are dropped, the kept entries are numbered
 * from 1, and each is typed "dash" when its URL contains ".mpd", otherwise "hls".
 */
package iraq.max.pro.data.model

/**
 * StreamItem - A list item for streamed content.
 */
data class StreamItem(
    val id: String,
    val rawId: String,
    val name: String,
    val categoryId: String,
    val streamType: String,
    val streamIcon: String = "",
    val rating: String = "",
    val added: String = "",
    val containerExtension: String = "m3u8",
    val sourceCode: String = "M1",
    // Main/default stream url
    var streamUrl: String = "",
    // Backup failover stream URL
    var backupUrl: String? = null,
    // Other alternative source links
    val alternateStreams: MutableList<String> = mutableListOf(),
    // All resolved playable sources with metadata
    val sources: MutableList<ChannelSource> = mutableListOf(),
    // Detail metadata
    val plot: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val director: String = "",
    val cast: String = "",
    val backdropPath: String = ""
) {
    /**
     * Returns the best list of playable sources.
     * If [sources] is already populated, we use that directly.
     * Otherwise we build a list from the streamUrl / backupUrl / alternateStreams fields,
     * skipping links whose part before '|' was already added.
     */
    val resolvedSources: List<ChannelSource>
        get() {
            // When sources has any entry it is returned unchanged and streamUrl, backupUrl and
            // alternateStreams are not read.
            if (sources.isNotEmpty()) return sources
            val result = mutableListOf<ChannelSource>()
            val seen = mutableSetOf<String>()
            // idx grows only when a source is added, so numbering stays gapless: if the backup
            // repeats the primary, the first alternate is named server 2.
            var idx = 1

            if (streamUrl.isNotBlank()) {
                // The key is the trimmed URL cut at the first '|', so "a.m3u8|x=1" and "a.m3u8"
                // count as the same link and only the first one seen is kept.
                val key = streamUrl.trim().substringBefore('|')
                if (seen.add(key)) {
                    result.add(
                        ChannelSource(
                            id = "src_primary_$idx",
                            name = "سيرفر ${idx} (رئيسي)",
                            url = streamUrl.trim(),
                            backupUrl = backupUrl,
                            streamType = if (streamUrl.contains(".mpd", ignoreCase = true)) "dash" else "hls",
                            qualityLabel = "تلقائي / HD"
                        )
                    )
                    idx++
                }
            }

            if (!backupUrl.isNullOrBlank()) {
                // backupUrl is a var property, so the earlier null check does not smart-cast it
                // and each read uses !!.
                val key = backupUrl!!.trim().substringBefore('|')
                if (seen.add(key)) {
                    result.add(
                        ChannelSource(
                            id = "src_backup_2",
                            name = "سيرفر ${idx} (احتياطي)",
                            url = backupUrl!!.trim(),
                            streamType = if (backupUrl!!.contains(".mpd", ignoreCase = true)) "dash" else "hls",
                            qualityLabel = "SD / بديل"
                        )
                    )
                    idx++
                }
            }

            alternateStreams.forEach { alt ->
                val trimmed = alt.trim()
                // A blank alternate is skipped before a key is taken, so it uses no number.
                if (trimmed.isBlank()) return@forEach
                val key = trimmed.substringBefore('|')
                if (seen.add(key)) {
                    result.add(
                        ChannelSource(
                            id = "src_alt_$idx",
                            name = "سيرفر ${idx} (سريع)",
                            url = trimmed,
                            streamType = if (trimmed.contains(".mpd", ignoreCase = true)) "dash" else "hls",
                            qualityLabel = "تلقائي"
                        )
                    )
                    idx++
                }
            }

            // The list is empty when all three URL fields are blank.
            return result
        }
}
