package iraq.max.pro.data.network

import android.net.Uri
import iraq.max.pro.IraqMaxProApplication
import iraq.max.pro.data.model.ChannelSource
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.StreamItem
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the DramaLive service: live topics, the channels of a topic, the sources of a channel
 * and the resolution of an embed page to a direct stream. The service's base URL is the
 * drama_live_sync_url preference, or [DEFAULT_BASE_URL] while that is blank.
 */
class DramaLiveNativeClient private constructor(private val client: OkHttpClient) {

    @Volatile
    private var baseUrl: String? = null

    companion object {
        const val DEFAULT_BASE_URL = "https://api.dramalive.example"

        @Volatile
        private var INSTANCE: DramaLiveNativeClient? = null

        fun getInstance(client: OkHttpClient = OkHttpClient()): DramaLiveNativeClient = INSTANCE ?: synchronized(this) {
            INSTANCE ?: DramaLiveNativeClient(client).also { INSTANCE = it }
        }

        /** An embed page that has to be resolved to its stream before it can play. */
        @JvmStatic
        fun isEmbedUrl(url: String): Boolean = url.contains("/embed/", ignoreCase = true)

        @JvmStatic
        fun sanitizeCategoryName(name: String): String = name.replace(Regex("\\s+"), " ").trim()
    }

    /** Reads the base URL again from the preferences when [force] is set or it was never read. */
    fun ensureSettings(force: Boolean) {
        if (!force && baseUrl != null) return
        baseUrl = runCatching { IraqMaxProApplication.instance.preferencesManager.getDramaLiveSyncUrl() }
            .getOrNull()?.trim()?.trimEnd('/')?.ifBlank { null } ?: DEFAULT_BASE_URL
    }

    private fun get(path: String): String? {
        ensureSettings(false)
        val request = Request.Builder().url(baseUrl + path).build()
        return client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    private fun objects(json: String?): List<JSONObject> {
        val array = json?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    fun fetchLiveCategories(platform: String): List<PlaylistCategory> =
        objects(get("/topics?platform=${Uri.encode(platform)}")).map {
            PlaylistCategory("drama_" + it.optString("id"), sanitizeCategoryName(it.optString("name")), DramaLiveDataSource.SOURCE_CODE)
        }.filter { it.categoryName.isNotEmpty() }

    fun fetchChannelsForTopic(topicId: String, topicName: String): List<StreamItem> =
        objects(get("/topics/${Uri.encode(topicId)}/channels")).map {
            StreamItem(
                id = "drama_" + it.optString("id"),
                rawId = it.optString("id"),
                name = it.optString("name"),
                categoryId = "drama_$topicId",
                streamType = "live",
                streamIcon = it.optString("logo"),
                sourceCode = DramaLiveDataSource.SOURCE_CODE,
                streamUrl = it.optString("url"),
                backupUrl = it.optString("backup_url").ifBlank { null },
                genre = topicName
            )
        }

    fun resolveAllSourcesForChannel(channelId: String): List<ChannelSource> =
        objects(runCatching { get("/channels/${Uri.encode(channelId)}/sources") }.getOrNull()).map { obj ->
            val headers = obj.optJSONObject("headers")
            ChannelSource(
                id = obj.optString("id"),
                name = obj.optString("name"),
                url = obj.optString("url"),
                backupUrl = obj.optString("backup_url").ifBlank { null },
                streamType = obj.optString("type", "hls"),
                qualityLabel = obj.optString("quality", "Auto"),
                headers = headers?.keys()?.asSequence()?.associateWith { headers.optString(it) } ?: emptyMap()
            )
        }.filter { it.url.isNotBlank() }

    /** The direct stream behind [url] with the headers it needs, or a blank URL when none is found. */
    fun resolveServerStream(channelId: String, url: String, mode: String): Pair<String, Map<String, String>> {
        val json = runCatching {
            get("/resolve?channel=${Uri.encode(channelId)}&url=${Uri.encode(url)}&mode=${Uri.encode(mode)}")
        }.getOrNull()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return "" to emptyMap()
        val headers = json.optJSONObject("headers")
        return json.optString("url") to (headers?.keys()?.asSequence()?.associateWith { headers.optString(it) } ?: emptyMap())
    }
}
