/*
 * Converts playlist config items into SourceCreds and keeps the source selection stored in
 * preferences pointing at an enabled playlist. resolveCredentials sorts items by type: stalker
 * items use the URL as the server and the MAC as username; other items become Xtream when their
 * URL carries username and password query parameters, or plain M3U otherwise. Results are cached
 * per stringId until invalidateCache is called. getActivePlaylist and
 * validateAndAdjustSelectedSource rewrite the stored selection when it names a missing or disabled
 * playlist. getInstance returns one shared instance.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.PlaylistConfigItem
import iraq.max.pro.data.model.SourceCreds
import iraq.max.pro.data.repository.GitHubConfigRepository
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DynamicPlaylistManager(
    private val configRepository: GitHubConfigRepository,
    private val prefs: PreferencesManager
) {

    /**
     * Entries stay until invalidateCache, so a changed URL for the same stringId keeps returning
     * the old credentials until that call.
     */
    private val resolvedCredsMap = ConcurrentHashMap<String, SourceCreds>()

    fun resolveCredentials(item: PlaylistConfigItem): SourceCreds {
        val id = item.stringId
        resolvedCredsMap[id]?.let { return it }

        // Trimming and lowercasing lets " Stalker " match; any other type, including blank, takes
        // the else branch.
        val type = item.type.trim().lowercase()
        val rawUrl = item.resolvedUrl

        val creds = when (type) {
            "stalker" -> {
                val dns = cleanDns(rawUrl)
                // A null MAC becomes an empty username; the password is a fixed literal.
                SourceCreds(
                    code = item.stringId,
                    status = "success",
                    dns = dns,
                    username = item.mac ?: "",
                    password = "stalker",
                    expDate = "Active",
                    serverName = item.name.ifBlank { "سيرفر ${item.id}" },
                    message = "جاهز للاتصال",
                    type = "stalker"
                )
            }
            else -> {
                // Xtream credentials embedded in the URL's query parameters
                val xtreamCreds = parseXtreamFromM3uUrl(rawUrl)
                if (xtreamCreds != null) {
                    SourceCreds(
                        code = item.stringId,
                        status = "success",
                        dns = xtreamCreds.dns,
                        username = xtreamCreds.username,
                        password = xtreamCreds.password,
                        expDate = "Active",
                        serverName = item.name.ifBlank { "سيرفر ${item.id}" },
                        message = "جاهز للاتصال",
                        type = "xtream"
                    )
                } else {
                    // Raw M3U URL
                    val dns = cleanDns(rawUrl)
                    // The whole cleaned URL, including its path and query, is kept as dns, with
                    // empty credentials.
                    SourceCreds(
                        code = item.stringId,
                        status = "success",
                        dns = dns,
                        username = "",
                        password = "",
                        expDate = "Active",
                        serverName = item.name.ifBlank { "سيرفر ${item.id}" },
                        message = "جاهز للاتصال",
                        type = "m3u"
                    )
                }
            }
        }

        resolvedCredsMap[id] = creds
        return creds
    }

    private data class ParsedXtream(val dns: String, val username: String, val password: String)

    /**
     * Returns null when OkHttp cannot parse the URL or either parameter is missing or blank; the
     * path and query are dropped from dns.
     */
    private fun parseXtreamFromM3uUrl(rawUrl: String): ParsedXtream? {
        val httpUrl = rawUrl.toHttpUrlOrNull() ?: return null
        val username = httpUrl.queryParameter("username")
        val password = httpUrl.queryParameter("password")
        if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
            val scheme = httpUrl.scheme
            val host = httpUrl.host
            val port = httpUrl.port
            val portSuffix = when {
                scheme == "http" && port != 80 -> ":$port"
                scheme == "https" && port != 443 -> ":$port"
                // Keep an explicit :80 written in the raw URL
                rawUrl.contains(":80/") -> ":80"
                else -> ""
            }
            val dns = "$scheme://$host$portSuffix"
            return ParsedXtream(dns, username, password)
        }
        return null
    }

    private fun cleanDns(rawDns: String): String {
        var d = rawDns.trim()
        if (d.isEmpty()) return ""
        if (!d.startsWith("http://", ignoreCase = true) && !d.startsWith("https://", ignoreCase = true)) {
            d = "http://$d"
        }
        // Remove trailing slashes
        return d.trimEnd('/')
    }

    /**
     * Returns null in merged mode, matched case-insensitively, and also when no enabled playlist
     * exists. Before the config loads, the flow value may be empty, which gives null and leaves
     * the preference unchanged.
     */
    fun getActivePlaylist(): PlaylistConfigItem? {
        val selectedId = prefs.getSourceMode()
        if (selectedId.equals("merged", ignoreCase = true)) return null

        val playlists = configRepository.playlistsFlow.value
        val target = playlists.find { it.stringId == selectedId }
        if (target != null && target.enabled) return target

        // Fallback to first enabled playlist
        val fallback = playlists.find { it.enabled }
        if (fallback != null) {
            // Saving the fallback keeps later calls and validateAndAdjustSelectedSource in
            // agreement.
            prefs.setSourceMode(fallback.stringId)
            return fallback
        }

        return null
    }

    /**
     * Unlike getActivePlaylist, this writes "merged" when no playlist is enabled, and it checks
     * the list passed in instead of the repository flow.
     */
    fun validateAndAdjustSelectedSource(playlists: List<PlaylistConfigItem>) {
        val selectedId = prefs.getSourceMode()
        if (selectedId.equals("merged", ignoreCase = true)) return

        val found = playlists.find { it.stringId == selectedId && it.enabled }
        if (found != null) return

        // Revert to first enabled source or merged
        val firstEnabled = playlists.find { it.enabled }
        if (firstEnabled != null) {
            prefs.setSourceMode(firstEnabled.stringId)
        } else {
            prefs.setSourceMode("merged")
        }
    }

    fun invalidateCache() {
        resolvedCredsMap.clear()
    }

    companion object {
        @Volatile
        private var INSTANCE: DynamicPlaylistManager? = null

        fun getInstance(configRepository: GitHubConfigRepository, prefs: PreferencesManager): DynamicPlaylistManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DynamicPlaylistManager(configRepository, prefs).also { INSTANCE = it }
            }
        }
    }
}
