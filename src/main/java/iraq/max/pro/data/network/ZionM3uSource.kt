/*
 * Fetches an M3U playlist over HTTP, parses it into categories and live stream items, and serves
 * them from memory, with a disk copy as backup. fetchAndParseNetwork tries two URLs in turn,
 * parses the bytes and only then writes them to disk. parseM3u is the single place that replaces
 * the shared in-memory lists. At construction a background coroutine fills memory from the disk
 * file, and the getCached methods run the same load on demand while memory is empty. The suspend
 * getters refetch when memory is empty or older than the time-to-live, and fall back to the disk
 * copy when every URL fails and memory holds nothing.
 */
package iraq.max.pro.data.network

import android.content.Context
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.StreamItem
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads the Zion M3U playlist from the network, backed by an in-memory and a disk cache.
 */
class ZionM3uSource(
    private val context: Context?,
    private val httpClient: OkHttpClient? = null
) {
    companion object {
        private const val TAG = "ZionM3uSource"
        const val SOURCE_CODE = "ZION"
        const val ZION_URL = "https://media-one.example/zion.m3u"
        const val PRIMARY_ZION_URL = "https://media-one.example/zion.m3u"
        const val FALLBACK_ZION_URL = "https://media-two.example/zion.m3u"

        /**
         * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes, measured from lastFetchTime, and
         * only a successful network load sets that value.
         */
        private const val IN_MEMORY_TTL_MS = 30 * 60 * 1000L
        private const val CACHE_FILE_NAME = "zion_playlist_cached.m3u"
    }

    /**
     * An injected client is used unchanged; otherwise one is built with 10 s connect, 20 s read
     * and 10 s write timeouts.
     */
    private val client: OkHttpClient = httpClient ?: (OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)).withoutIdentityHeaders()
            .build()

    /**
     * Null when no context is given, and then saveToDiskCache and loadFromDiskCacheSilently return
     * early, so the source works from memory only.
     */
    private val diskCacheDir: File? = context?.applicationContext?.getDir("iraqmax_content_cache", Context.MODE_PRIVATE)

    /**
     * parseM3u swaps these volatile lists as whole objects, so readers see either the old list or
     * the new one, never a half-built list.
     */
    @Volatile private var inMemoryCategories: List<PlaylistCategory> = emptyList()
    @Volatile private var inMemoryChannels: List<StreamItem> = emptyList()
    private val inMemoryChannelsByCat = ConcurrentHashMap<String, List<StreamItem>>()
    /**
     * Zero means never fetched or invalidated, so any age check against it counts as expired.
     */
    @Volatile private var lastFetchTime: Long = 0L
    /**
     * Guards only the disk load in ensureCacheLoaded; parseM3u serializes separately on the
     * instance monitor.
     */
    private val initLock = Any()

    /**
     * Runs on a scope that nothing holds, so the constructor returns at once and callers can see
     * empty lists until the disk read finishes.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            ensureCacheLoaded()
        }
    }

    /**
     * The unlocked check skips locking once data exists, and the recheck inside the lock stops a
     * second disk read when two threads arrive together, such as the init coroutine and a first UI
     * call.
     */
    private fun ensureCacheLoaded() {
        if (inMemoryCategories.isNotEmpty()) return
        synchronized(initLock) {
            if (inMemoryCategories.isEmpty()) {
                loadFromDiskCacheSilently()
            }
        }
    }

    /**
     * Can block the calling thread on the disk read, or on initLock while the init coroutine holds
     * it, and returns an empty list when no disk copy exists.
     */
    fun getCachedCategories(): List<PlaylistCategory> {
        if (inMemoryCategories.isEmpty()) ensureCacheLoaded()
        return inMemoryCategories
    }

    /**
     * Both "all" and a blank id return every stream. Map keys are the prefixed, sanitized ids that
     * parseM3u builds. An unknown key falls back to a case-insensitive filter on categoryId, which
     * gives an empty list when nothing matches.
     */
    fun getCachedStreams(categoryId: String = "all"): List<StreamItem> {
        if (inMemoryChannels.isEmpty()) ensureCacheLoaded()
        val cat = categoryId.trim()
        return when {
            cat == "all" -> inMemoryChannels
            cat.isEmpty() -> inMemoryChannels
            else -> inMemoryChannelsByCat[cat] ?: inMemoryChannels.filter { it.categoryId.equals(cat, ignoreCase = true) }
        }
    }

    /**
     * Example: after a fetch at minute 0, a call at minute 29 returns memory, while a call at
     * minute 31 (or any call with forceRefresh) goes to the network.
     */
    suspend fun getCategories(forceRefresh: Boolean = false): List<PlaylistCategory> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()

        val isCacheValid = inMemoryCategories.isNotEmpty() && (now - lastFetchTime < Companion.IN_MEMORY_TTL_MS)
        if (!forceRefresh && isCacheValid) {
            return@withContext inMemoryCategories
        }

        // This throws only when every URL failed and memory is still empty, so the disk copy is
        // read only in that case.
        try {
            fetchAndParseNetwork()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Network fetch failed for Zion M3U (${e.message}), checking disk cache", e)
            if (inMemoryCategories.isEmpty()) {
                loadFromDiskCacheSilently()
            }
        }
        inMemoryCategories
    }

    suspend fun getStreams(
        categoryId: String = "all",
        search: String = ""
    ): List<StreamItem> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Unlike getCategories there is no force flag; a refetch happens when the channel list is
        // empty or its age has reached the time-to-live.
        if (inMemoryChannels.isEmpty() || (now - lastFetchTime >= Companion.IN_MEMORY_TTL_MS)) {
            try {
                fetchAndParseNetwork()
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Network fetch failed for Zion streams (${e.message})", e)
                if (inMemoryChannels.isEmpty()) {
                    loadFromDiskCacheSilently()
                }
            }
        }

        // Blank search text returns the category's list as it is; any other text is handed to
        // SearchHelper along with that list.
        val cached = getCachedStreams(categoryId)
        if (search.isNotBlank()) {
            return@withContext iraq.max.pro.util.SearchHelper.filterAndSortStreams(search, cached)
        }
        cached
    }

    /**
     * Per URL, a non-2xx status, a null body or a parse failure throws and is caught, and the loop
     * moves on to the next URL. An empty body is skipped without being recorded as an error.
     */
    internal fun fetchAndParseNetwork() {
        val urls = listOf(PRIMARY_ZION_URL, FALLBACK_ZION_URL)
        var lastError: Exception? = null

        for (url in urls) {
            try {
                android.util.Log.i(TAG, "Fetching Zion playlist from network: $url")
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36")
                    .header("Accept", "*/*")
                    .build()

                // use closes the response whether the body is read or an exception is thrown.
                val responseBytes = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw java.io.IOException("Zion M3U HTTP ${response.code} from $url")
                    }
                    val body = response.body ?: throw java.io.IOException("Empty Zion M3U response body from $url")
                    body.bytes()
                }

                if (responseBytes.isEmpty()) {
                    continue
                }

                // Written after parsing, so bytes that fail to parse or hold no stream line (a
                // page that is no playlist) leave the disk copy and move on to the next URL.
                parseM3u(responseBytes)
                saveToDiskCache(responseBytes)
                // The only place that sets the fetch time, so disk loads leave the data counted as
                // expired.
                lastFetchTime = System.currentTimeMillis()
                android.util.Log.i(TAG, "Successfully loaded Zion M3U from $url: ${inMemoryCategories.size} packages, ${inMemoryChannels.size} channels")
                return
            } catch (e: Exception) {
                lastError = e
                android.util.Log.w(TAG, "Attempt failed for Zion URL $url: ${e.message}")
            }
        }

        // When memory already holds data, failures return quietly without touching lastFetchTime,
        // so the next getter call tries the network again. If every body was empty, lastError
        // stays null and nothing is thrown.
        if (lastError != null && inMemoryCategories.isEmpty()) {
            throw lastError
        }
    }

    /**
     * Overwrites the whole file. Write errors are logged and swallowed, so they never undo a
     * network load that has already parsed.
     */
    private fun saveToDiskCache(bytes: ByteArray) {
        try {
            val dir = diskCacheDir ?: return
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, CACHE_FILE_NAME)
            FileOutputStream(file).use { fos -> fos.write(bytes) }
            android.util.Log.d(TAG, "Cached Zion M3U to disk (${bytes.size} bytes)")
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed to cache Zion M3U to disk: ${e.message}")
        }
    }

    /**
     * Any failure, including a parse that finds no stream lines, leaves memory as it was.
     * lastFetchTime is not set here, so the next suspend getter still tries the network.
     */
    internal fun loadFromDiskCacheSilently() {
        try {
            val dir = diskCacheDir ?: return
            val file = File(dir, CACHE_FILE_NAME)
            if (!file.exists() || file.length() <= 0L) return

            val bytes = file.inputStream().use { it.readBytes() }
            parseM3u(bytes)
            android.util.Log.i(TAG, "Loaded Zion M3U from disk cache: ${inMemoryCategories.size} packages, ${inMemoryChannels.size} channels")
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Error loading Zion M3U from disk cache: ${e.message}")
        }
    }

    /**
     * Serializes parses coming from the init load, the disk fallbacks and network fetches on
     * different threads.
     */
    @Synchronized
    private fun parseM3u(bytes: ByteArray) {
        if (bytes.isEmpty()) return

        val reader = BufferedReader(InputStreamReader(bytes.inputStream(), StandardCharsets.UTF_8), 16384)
        val newCategories = ArrayList<PlaylistCategory>()
        val newCategoryChannels = LinkedHashMap<String, MutableList<StreamItem>>()
        val allChannels = ArrayList<StreamItem>()

        // Title, logo and headers belong to one entry. The group carries across entries until
        // another group-title or #EXTGRP changes it. channelIndex counts emitted streams starting
        // at 1.
        var currentTitle = ""
        var currentLogo = ""
        var currentGroup = "قنوات العراق"
        var currentHeaders = LinkedHashMap<String, String>()
        var channelIndex = 1

        var line: String?
        while (reader.readLine().also { line = it } != null) {
            val trimmed = line!!.trim()
            if (trimmed.isEmpty()) continue

            if (trimmed.startsWith("#EXTINF:", ignoreCase = true)) {
                // Each #EXTINF starts a new entry, so #EXTVLCOPT or #EXTHTTP lines placed before
                // it are dropped; only those between it and the URL line apply.
                currentHeaders.clear()
                currentTitle = ""
                currentLogo = ""

                // The result is discarded.
                extractAttribute(trimmed, "tvg-id")
                val tvgName = extractAttribute(trimmed, "tvg-name")
                if (tvgName != null) {
                    currentTitle = tvgName
                }

                val tvgLogo = extractAttribute(trimmed, "tvg-logo")
                // A logo that is only a bare scheme is ignored, and the logo stays empty.
                if (tvgLogo != null && !tvgLogo.equals("http://", ignoreCase = true) && !tvgLogo.equals("https://", ignoreCase = true)) {
                    currentLogo = tvgLogo
                }

                val groupTitle = extractAttribute(trimmed, "group-title")
                if (groupTitle != null && groupTitle.isNotBlank()) {
                    currentGroup = groupTitle.trim()
                }

                // These keys are applied in order, so user-agent overrides http-user-agent and
                // referer overrides http-referrer when both appear.
                val httpUserAgent = extractAttribute(trimmed, "http-user-agent")
                if (httpUserAgent != null) currentHeaders["User-Agent"] = httpUserAgent

                val userAgent = extractAttribute(trimmed, "user-agent")
                if (userAgent != null) currentHeaders["User-Agent"] = userAgent

                val httpReferrer = extractAttribute(trimmed, "http-referrer")
                if (httpReferrer != null) currentHeaders["Referer"] = httpReferrer

                val referer = extractAttribute(trimmed, "referer")
                if (referer != null) currentHeaders["Referer"] = referer

                val origin = extractAttribute(trimmed, "origin")
                if (origin != null) currentHeaders["Origin"] = origin

                // Example: #EXTINF:-1 tvg-name="A",Channel B gives the title "Channel B", because
                // text after the last comma beats tvg-name. With no comma, or a comma at the end,
                // the tvg-name or a numbered default stays.
                val commaIndex = trimmed.lastIndexOf(',')
                if (commaIndex != -1 && commaIndex < trimmed.length - 1) {
                    currentTitle = trimmed.substring(commaIndex + 1).trim()
                } else if (currentTitle.isBlank()) {
                    currentTitle = "قناة $channelIndex"
                }
            } else if (trimmed.startsWith("#EXTGRP:", ignoreCase = true)) {
                val group = trimmed.substring("#EXTGRP:".length).trim()
                if (group.isNotBlank()) {
                    currentGroup = group
                }
            } else if (trimmed.startsWith("#EXTVLCOPT:", ignoreCase = true)) {
                val opt = trimmed.substring("#EXTVLCOPT:".length).trim()
                val eqIdx = opt.indexOf('=')
                if (eqIdx > 0) {
                    val key = opt.substring(0, eqIdx).trim().removePrefix("http-")
                    val value = opt.substring(eqIdx + 1).trim()
                    if (key.equals("user-agent", ignoreCase = true)) {
                        currentHeaders["User-Agent"] = value
                    } else if (key.equals("referer", ignoreCase = true) || key.equals("referrer", ignoreCase = true)) {
                        currentHeaders["Referer"] = value
                    } else if (key.equals("origin", ignoreCase = true)) {
                        currentHeaders["Origin"] = value
                    } else {
                        currentHeaders[key] = value
                    }
                }
            } else if (trimmed.startsWith("#EXTHTTP:", ignoreCase = true)) {
                val jsonOpt = trimmed.substring("#EXTHTTP:".length).trim()
                // Only object-shaped JSON is read. Each non-empty value becomes a header under its
                // raw key, and malformed JSON is ignored.
                if (jsonOpt.startsWith("{") && jsonOpt.endsWith("}")) {
                    try {
                        val jsonObj = org.json.JSONObject(jsonOpt)
                        val keys = jsonObj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = jsonObj.optString(key, "")
                            if (value.isNotEmpty()) {
                                currentHeaders[key] = value
                            }
                        }
                    } catch (ignored: Exception) {}
                }
            } else if (!trimmed.startsWith("#")) {
                // Other non-comment lines are skipped and leave the pending entry waiting for a
                // real URL.
                if (trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true) ||
                    trimmed.startsWith("rtmp://", ignoreCase = true) ||
                    trimmed.startsWith("rtsp://", ignoreCase = true)
                ) {
                    // Append collected headers to the URL in "url|Key=Value" form unless it already carries some
                    val finalUrl = if (trimmed.contains("|") || currentHeaders.isEmpty()) {
                        trimmed
                    } else {
                        val sb = StringBuilder(trimmed)
                        for ((k, v) in currentHeaders) {
                            sb.append("|").append(k).append("=").append(v)
                        }
                        sb.toString()
                    }

                    val categoryName = if (currentGroup.isNotBlank()) currentGroup else "قنوات العراق"
                    val safeCatId = "zion_" + sanitizeCatId(categoryName)
                    // The hash is taken from the raw URL without headers, and the index keeps two
                    // identical URLs from sharing an id.
                    val uniqueId = "zion_" + channelIndex + "_" + Math.abs(trimmed.hashCode())
                    val channelTitle = if (currentTitle.isNotBlank()) currentTitle else "قناة $channelIndex"

                    // containerExtension is "ts" when the URL contains ".ts" anywhere; otherwise
                    // it is "m3u8".
                    val streamItem = StreamItem(
                        id = uniqueId,
                        rawId = "zion_$channelIndex",
                        name = channelTitle,
                        categoryId = safeCatId,
                        streamType = "live",
                        streamIcon = currentLogo,
                        plot = "",
                        cast = "",
                        containerExtension = if (trimmed.contains(".ts", ignoreCase = true)) "ts" else "m3u8",
                        sourceCode = SOURCE_CODE,
                        streamUrl = finalUrl,
                        backupUrl = null,
                        alternateStreams = ArrayList()
                    )

                    // The LinkedHashMap keeps groups in first-seen order, and that order becomes
                    // the category order.
                    allChannels.add(streamItem)
                    newCategoryChannels.getOrPut(categoryName) { ArrayList() }.add(streamItem)
                    // Headers and title are then reset so they do not carry over to the next URL.
                    // Group and logo stay, so a second URL with no new #EXTINF reuses them and
                    // gets a numbered title.
                    channelIndex++

                    currentHeaders.clear()
                    currentTitle = ""
                }
            }
        }

        // streamCount is the size of the group's list.
        for ((name, channels) in newCategoryChannels) {
            val catId = "zion_" + sanitizeCatId(name)
            newCategories.add(
                PlaylistCategory(
                    categoryId = catId,
                    categoryName = name,
                    sourceCode = SOURCE_CODE,
                    streamCount = channels.size,
                    allIds = mutableMapOf(SOURCE_CODE to catId)
                )
            )
        }

        // The lists are replaced only after the whole file has parsed, so an exception mid-parse
        // leaves the previous data in place, and so does a file with no stream URLs.
        if (allChannels.isEmpty()) throw java.io.IOException("No stream lines in the Zion M3U")
        // Between the clear and the refill the map is briefly empty, and during that gap
        // getCachedStreams falls back to filtering the full list.
        inMemoryCategories = newCategories
        inMemoryChannels = allChannels
        inMemoryChannelsByCat.clear()
        for ((name, channels) in newCategoryChannels) {
            val catId = "zion_" + sanitizeCatId(name)
            inMemoryChannelsByCat[catId] = channels
        }

        android.util.Log.i(TAG, "Successfully parsed Zion M3U: ${newCategories.size} packages, ${allChannels.size} channels")
    }

    private fun extractAttribute(line: String, attrName: String): String? {
        val doubleQuotedPrefix = attrName + "=\""
        var startIdx = line.indexOf(doubleQuotedPrefix, ignoreCase = true)
        if (startIdx != -1) {
            val endIdx = line.indexOf('"', startIdx + doubleQuotedPrefix.length)
            if (endIdx != -1) {
                return line.substring(startIdx + doubleQuotedPrefix.length, endIdx).trim()
            }
        }

        val singleQuotedPrefix = attrName + "='"
        startIdx = line.indexOf(singleQuotedPrefix, ignoreCase = true)
        if (startIdx != -1) {
            val endIdx = line.indexOf('\'', startIdx + singleQuotedPrefix.length)
            if (endIdx != -1) {
                return line.substring(startIdx + singleQuotedPrefix.length, endIdx).trim()
            }
        }

        return null
    }

    /**
     * Example: "Sports HD!" cleans to "Sports_HD" and yields "Sports_HD_" plus the hex hash of the
     * trimmed name, while "***" yields "cat_" plus its hash. The hash keeps names that clean to
     * the same text, such as "A B" and "A-B", apart. \p{L} keeps letters of any script.
     */
    private fun sanitizeCatId(name: String): String {
        val raw = name.trim()
        val fallbackSuffix = Math.abs(raw.hashCode()).toString(16)
        val cleaned = raw.replace(Regex("[^\\p{L}0-9_]+"), "_").trim('_')
        val prefix = if (cleaned.isNotBlank()) cleaned.take(30) + "_" else "cat_"
        return prefix + fallbackSuffix
    }

    /**
     * Only the timestamp is cleared. The lists stay, so the getCached methods keep serving old
     * data, and the next suspend getter refetches because now - 0 is at least the time-to-live.
     */
    fun invalidateCache() {
        lastFetchTime = 0L
    }
}
