/*
 * Serves live categories and channels for one source from three tiers: in-memory lists, JSON files
 * in a private app directory, and network fetches through dramaClient, with a bundled asset
 * catalogue as the last resort. Construction starts a background IO load that fills memory from
 * disk or the seed. getCategories and getStreams go to the network once 30 minutes have passed
 * since lastSyncTime, and they write successful results back to disk. Per-topic channel lists are
 * kept in inMemoryChannelsByCat under "drama_"-prefixed keys, while the per-topic disk files use
 * the unprefixed ID. The getCached methods read only memory, disk and the seed, never the network.
 * invalidateCache zeroes lastSyncTime so that the next suspend call refetches.
 */
package iraq.max.pro.data.network

import android.content.Context
import android.util.Log
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.ChannelSource
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.util.SearchHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class DramaLiveDataSource(
    private val context: Context,
    private val prefs: PreferencesManager? = null,
    private val httpClient: OkHttpClient? = null
) {
    companion object {
        private const val TAG = "DramaLiveDataSource"
        /**
         * Stamped as sourceCode on every category and channel parsed from a catalogue, and used as
         * the key of the ID map that loadTopicsFromDisk rebuilds.
         */
        const val SOURCE_CODE = "DRAMA_LIVE"
        const val DEFAULT_FG_CODE = "202122"
        
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, compared against now − lastSyncTime in getCategories and
         * in the topic branch of getStreams.
         */
        private const val CACHE_TTL_MS = 30 * 60 * 1000L // 30 minutes
        /**
         * Only ever read, as the second fallback in loadCachedDataSilently; nothing here writes
         * it.
         */
        private const val DISK_CACHE_FILE = "dramalive_catalog_cached.json"
        /**
         * Written after each successful live category fetch and read first on startup, so a
         * previous run's topics win over the legacy file and the seed.
         */
        private const val DISK_TOPICS_FILE = "dramalive_topics_cache.json"
        private const val ASSET_SEED_FILE = "dramalive_catalog.json"
    }

    /**
     * These timeouts and redirect settings apply only when no client is passed in; a supplied
     * client is used exactly as given.
     */
    private val client = httpClient ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    internal val dramaClient = DramaLiveNativeClient.getInstance(client)

    /**
     * getDir returns a private directory under the app data, shared by the topics file, the legacy
     * file and every per-topic file.
     */
    private val diskCacheDir: File = context.applicationContext.getDir("iraqmax_content_cache", Context.MODE_PRIVATE)

    @Volatile private var inMemoryCategories: List<PlaylistCategory> = emptyList()
    @Volatile private var inMemoryChannels: List<StreamItem> = emptyList()
    /**
     * Keys are category IDs as stored: "drama_"-prefixed for topics fetched live or from disk, and
     * the raw category_id for groups built from a catalogue.
     */
    internal val inMemoryChannelsByCat = ConcurrentHashMap<String, List<StreamItem>>()
    /**
     * Zero means never synced; since now − 0 always exceeds the TTL, the next suspend call goes to
     * the network.
     */
    @Volatile private var lastSyncTime: Long = 0L

    /**
     * Guards only the one-time load; parseJsonCatalogue synchronizes on the instance, which is a
     * different monitor.
     */
    private val initLock = Any()

    /**
     * The scope is not tied to any lifecycle, and callers can reach the getters before it
     * finishes, so every getter also calls ensureCacheLoaded itself.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            ensureCacheLoaded()
        }
    }

    /**
     * Double-checked loading: the outer check skips the lock once categories exist, and the inner
     * one stops a second waiting thread from loading again. If disk and seed both give no
     * categories, every later call retries the load.
     */
    private fun ensureCacheLoaded() {
        if (inMemoryCategories.isEmpty()) {
            synchronized(initLock) {
                if (inMemoryCategories.isEmpty()) {
                    loadCachedDataSilently()
                }
            }
        }
    }

    /**
     * Keeps inMemoryCategories and inMemoryChannels, so the getCached methods still have something
     * to return. Clearing the per-topic map also makes the "all" branch of getStreams fetch its
     * top topics again.
     */
    fun invalidateCache() {
        lastSyncTime = 0L
        inMemoryChannelsByCat.clear()
        dramaClient.ensureSettings(true)
    }

    fun getCachedCategories(): List<PlaylistCategory> {
        if (inMemoryCategories.isEmpty()) {
            ensureCacheLoaded()
        }
        return inMemoryCategories
    }

    /**
     * Lookup order for a specific ID: the per-topic map, then the per-topic disk file (kept in the
     * map under the ID as given), then a filter over the flat channel list. Example:
     * "drama_hot_now" checks map key "drama_hot_now" and then file dramalive_topic_hot_now.json.
     */
    fun getCachedStreams(categoryId: String = "all"): List<StreamItem> {
        if (inMemoryCategories.isEmpty() && inMemoryChannels.isEmpty()) {
            ensureCacheLoaded()
        }
        val rawCatId = categoryId.trim()
        if (rawCatId == "all" || rawCatId.isEmpty()) {
            // distinctBy keeps the first channel seen for each id, in map iteration order. A flat
            // list is returned only when no group holds anything.
            val combined = inMemoryChannelsByCat.values.flatten().distinctBy { it.id }
            return if (combined.isEmpty()) inMemoryChannels else combined
        }
        val topicSpecific = inMemoryChannelsByCat[rawCatId]
        if (!topicSpecific.isNullOrEmpty()) return topicSpecific
        // removePrefix does nothing when the prefix is absent, so "sports" reads
        // dramalive_topic_sports.json.
        val cleanId = rawCatId.removePrefix("drama_")
        val diskFallback = loadTopicFromDisk(cleanId)
        if (diskFallback.isNotEmpty()) {
            inMemoryChannelsByCat[rawCatId] = diskFallback
            return diskFallback
        }
        // Case-insensitive match against each channel's categoryId, which for catalogue channels
        // is the raw category_id from the JSON.
        return inMemoryChannels.filter { it.categoryId.equals(rawCatId, ignoreCase = true) }
    }

    suspend fun getCategories(forceRefresh: Boolean = false): List<PlaylistCategory> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Example: with lastSyncTime 1,000,000 and now 2,000,000 the gap is 1,000,000 ms, below
        // 1,800,000, so the cached list returns with no request.
        if (!forceRefresh && inMemoryCategories.isNotEmpty() && now - lastSyncTime < CACHE_TTL_MS) {
            return@withContext inMemoryCategories
        }

        try {
            Log.i(TAG, "Fetching live topics from DramaLive API...")
            val liveTopics = dramaClient.fetchLiveCategories("tv")
            // An empty live result does not count as success: lastSyncTime stays as it was, so the
            // next call tries the network again.
            if (liveTopics.isNotEmpty()) {
                val prioritized = liveTopics.let(iraq.max.pro.data.model.SportsContentOrder::prioritizeDramaLiveCategories)
                inMemoryCategories = prioritized
                // Uses the time captured before the fetch, so the 30-minute window is measured
                // from the start of the request.
                lastSyncTime = now
                saveTopicsToDisk(prioritized)
                Log.i(TAG, "Successfully loaded ${prioritized.size} categories from DramaLive API")
                return@withContext prioritized
            }
        } catch (e: Exception) {
            Log.w(TAG, "Live DramaLive categories fetch failed (${e.message}), falling back to disk/seed", e)
        }

        // On failure, stale categories are kept as they are and lastSyncTime is not advanced. A
        // disk or seed reload happens only when memory is empty.
        if (inMemoryCategories.isEmpty()) {
            loadCachedDataSilently()
        }
        inMemoryCategories.let(iraq.max.pro.data.model.SportsContentOrder::prioritizeDramaLiveCategories)
    }

    suspend fun getStreams(categoryId: String = "all", search: String = ""): List<StreamItem> = withContext(Dispatchers.IO) {
        val rawCatId = categoryId.trim()
        // Only "drama_" IDs take the per-topic path. "all", blank and unprefixed IDs all get the
        // merged list, with no per-category filtering.
        val isTopicSpecific = rawCatId.startsWith("drama_")
        if (isTopicSpecific) {
            val cleanId = rawCatId.removePrefix("drama_")
            // Empty when categories have not been loaded yet or the ID is not among them; the name
            // is only passed on to the client.
            val catName = inMemoryCategories.find { it.categoryId == rawCatId }?.categoryName ?: ""

            val active = inMemoryChannelsByCat[rawCatId]
            // Freshness shares lastSyncTime with categories, and only getCategories sets it. A
            // topic list therefore counts as fresh only within 30 minutes of the last category
            // sync.
            if (active != null && active.isNotEmpty() && System.currentTimeMillis() - lastSyncTime < CACHE_TTL_MS) {
                return@withContext if (search.isNotBlank()) SearchHelper.filterAndSortStreams(search, active) else active
            }

            // The disk copy is read and stored before the request, so a failed or empty fetch
            // still leaves the topic in memory for this call and for getCachedStreams.
            val diskFallback = loadTopicFromDisk(cleanId)
            if (diskFallback.isNotEmpty()) {
                inMemoryChannelsByCat[rawCatId] = diskFallback
            }

            try {
                Log.i(TAG, "Fetching live channels for topic $cleanId from DramaLive API...")
                val liveCh = dramaClient.fetchChannelsForTopic(cleanId, catName)
                if (liveCh.isNotEmpty()) {
                    // A non-empty live result replaces the disk copy both in memory and on disk.
                    inMemoryChannelsByCat[rawCatId] = liveCh
                    saveTopicToDisk(cleanId, liveCh)
                    Log.i(TAG, "Loaded ${liveCh.size} live channels for topic $cleanId")
                    return@withContext if (search.isNotBlank()) SearchHelper.filterAndSortStreams(search, liveCh) else liveCh
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch live channels for topic $cleanId: ${e.message}")
            }

            // The map entry wins, even one older than the TTL. The flat-list filter is reached
            // only when the map has no entry and the disk file was empty.
            val finalRes = inMemoryChannelsByCat[rawCatId] ?: if (diskFallback.isEmpty()) {
                inMemoryChannels.filter { it.categoryId.equals(rawCatId, ignoreCase = true) }
            } else {
                diskFallback
            }
            return@withContext if (search.isNotBlank()) SearchHelper.filterAndSortStreams(search, finalRes) else finalRes
        } else {
            // Runs only when the map is empty, as on first use or after invalidateCache. If
            // ensureCacheLoaded parses a catalogue it fills the map, and only topic keys still
            // absent are then fetched.
            if (inMemoryChannelsByCat.isEmpty()) {
                ensureCacheLoaded()
                // Fetch a few key topics so the "all" view has channels to show
                val topTopics = listOf("live_matches", "hot_now", "arabic_sport")
                // The three fetches run one after another. A failure is swallowed per topic, so
                // one failing topic does not stop the rest.
                for (topic in topTopics) {
                    val tid = "drama_$topic"
                    if (!inMemoryChannelsByCat.containsKey(tid)) {
                        try {
                            val ch = dramaClient.fetchChannelsForTopic(topic, "")
                            if (ch.isNotEmpty()) {
                                inMemoryChannelsByCat[tid] = ch
                                saveTopicToDisk(topic, ch)
                            }
                        } catch (e: Exception) {}
                    }
                }
            }
            val combined = inMemoryChannelsByCat.values.flatten().distinctBy { it.id }
            val items = if (combined.isEmpty()) inMemoryChannels else combined
            return@withContext if (search.isNotBlank()) SearchHelper.filterAndSortStreams(search, items) else items
        }
    }

    /**
     * Overwrites the whole file on each call. Only the four scalar fields are written;
     * loadTopicsFromDisk rebuilds the ID map from categoryId. An error is logged and otherwise
     * ignored.
     */
    private fun saveTopicsToDisk(categories: List<PlaylistCategory>) {
        try {
            if (!diskCacheDir.exists()) diskCacheDir.mkdirs()
            val cacheFile = File(diskCacheDir, DISK_TOPICS_FILE)
            val arr = JSONArray()
            for (c in categories) {
                val obj = JSONObject()
                obj.put("categoryId", c.categoryId)
                obj.put("categoryName", c.categoryName)
                obj.put("streamCount", c.streamCount)
                obj.put("sourceCode", c.sourceCode)
                arr.put(obj)
            }
            FileOutputStream(cacheFile).use { it.write(arr.toString().toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save topics to disk: ${e.message}")
        }
    }

    /**
     * Files of 20 bytes or less count as empty, which covers "[]". Entries without an id or name
     * are dropped. The map is rebuilt from the ID, so "drama_hot_now" maps SOURCE_CODE to
     * "hot_now".
     */
    private fun loadTopicsFromDisk(): List<PlaylistCategory> {
        try {
            val cacheFile = File(diskCacheDir, DISK_TOPICS_FILE)
            if (!cacheFile.exists() || cacheFile.length() <= 20) return emptyList()
            val json = FileInputStream(cacheFile).use { String(it.readBytes(), Charsets.UTF_8) }
            val arr = JSONArray(json)
            val topics = mutableListOf<PlaylistCategory>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("categoryId", "")
                val name = obj.optString("categoryName", "")
                val count = obj.optInt("streamCount", 0)
                val code = obj.optString("sourceCode", SOURCE_CODE)
                if (id.isNotBlank() && name.isNotBlank()) {
                    topics.add(PlaylistCategory(id, name, code, count, mutableMapOf(SOURCE_CODE to id.removePrefix("drama_"))))
                }
            }
            return topics
        } catch (e: Exception) {
            Log.w(TAG, "Could not load topics from disk: ${e.message}")
        }
        return emptyList()
    }

    /**
     * One file per topic, named by the unprefixed ID. streamType, containerExtension,
     * alternateStreams and source backup URLs are not written, and loadTopicFromDisk restores the
     * first two as fixed values.
     */
    private fun saveTopicToDisk(topicId: String, channels: List<StreamItem>) {
        try {
            if (!diskCacheDir.exists()) diskCacheDir.mkdirs()
            val cacheFile = File(diskCacheDir, "dramalive_topic_$topicId.json")
            val arr = JSONArray()
            for (item in channels) {
                val obj = JSONObject()
                obj.put("id", item.id)
                obj.put("rawId", item.rawId)
                obj.put("name", item.name)
                obj.put("categoryId", item.categoryId)
                obj.put("streamIcon", item.streamIcon)
                obj.put("streamUrl", item.streamUrl)
                // Null is stored as an empty string, and loadTopicFromDisk turns an empty string
                // back into null.
                obj.put("backupUrl", item.backupUrl ?: "")
                obj.put("sourceCode", item.sourceCode)
                obj.put("genre", item.genre)
                val srcArr = JSONArray()
                for (s in item.sources) {
                    val sObj = JSONObject()
                    sObj.put("id", s.id)
                    sObj.put("name", s.name)
                    sObj.put("url", s.url)
                    sObj.put("streamType", s.streamType)
                    sObj.put("qualityLabel", s.qualityLabel)
                    val hdrsObj = JSONObject()
                    for ((k, v) in s.headers) {
                        hdrsObj.put(k, v)
                    }
                    sObj.put("headers", hdrsObj)
                    srcArr.put(sObj)
                }
                obj.put("sources", srcArr)
                arr.put(obj)
            }
            FileOutputStream(cacheFile).use { it.write(arr.toString().toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save topic $topicId to disk: ${e.message}")
        }
    }

    /**
     * Mirror of saveTopicToDisk. Missing fields fall back to defaults; rawId defaults to the id,
     * and source type and quality to "hls" and "Auto".
     */
    private fun loadTopicFromDisk(topicId: String): List<StreamItem> {
        try {
            val cacheFile = File(diskCacheDir, "dramalive_topic_$topicId.json")
            if (!cacheFile.exists() || cacheFile.length() <= 20) return emptyList()
            val json = FileInputStream(cacheFile).use { String(it.readBytes(), Charsets.UTF_8) }
            val arr = JSONArray(json)
            val channels = mutableListOf<StreamItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id", "")
                val rawId = obj.optString("rawId", id)
                val name = obj.optString("name", "")
                val cat = obj.optString("categoryId", "")
                val icon = obj.optString("streamIcon", "")
                val url = obj.optString("streamUrl", "")
                val backup = obj.optString("backupUrl", "").ifEmpty { null }
                val code = obj.optString("sourceCode", SOURCE_CODE)
                val genre = obj.optString("genre", "")
                val item = StreamItem(
                    id = id,
                    rawId = rawId,
                    name = name,
                    categoryId = cat,
                    streamType = "live",
                    streamIcon = icon,
                    streamUrl = url,
                    containerExtension = "m3u8",
                    sourceCode = code,
                    genre = genre,
                    backupUrl = backup
                )
                // Sources are appended to item.sources after construction, one per stored entry,
                // including entries with blank URLs.
                val srcArr = obj.optJSONArray("sources")
                if (srcArr != null) {
                    for (si in 0 until srcArr.length()) {
                        val sObj = srcArr.optJSONObject(si) ?: continue
                        val sId = sObj.optString("id", "")
                        val sName = sObj.optString("name", "")
                        val sUrl = sObj.optString("url", "")
                        val sType = sObj.optString("streamType", "hls")
                        val sQuality = sObj.optString("qualityLabel", "Auto")
                        val headers = mutableMapOf<String, String>()
                        val hObj = sObj.optJSONObject("headers")
                        if (hObj != null) {
                            val keys = hObj.keys()
                            while (keys.hasNext()) {
                                val k = keys.next()
                                headers[k] = hObj.optString(k)
                            }
                        }
                        item.sources.add(
                            ChannelSource(
                                id = sId,
                                name = sName,
                                url = sUrl,
                                streamType = sType,
                                qualityLabel = sQuality,
                                headers = headers
                            )
                        )
                    }
                }
                channels.add(item)
            }
            return channels
        } catch (e: Exception) {
            Log.w(TAG, "Could not load topic $topicId from disk: ${e.message}")
        }
        return emptyList()
    }

    /**
     * Fallback order: topics file, then legacy catalogue file, then asset seed, stopping at the
     * first that yields categories. The topics-file path fills categories only, so channels then
     * come from per-topic files or the network.
     */
    private fun loadCachedDataSilently() {
        val topicsOnly = loadTopicsFromDisk()
        if (topicsOnly.isNotEmpty()) {
            inMemoryCategories = topicsOnly.let(iraq.max.pro.data.model.SportsContentOrder::prioritizeDramaLiveCategories)
            Log.i(TAG, "Loaded ${topicsOnly.size} categories from disk topics cache")
            return
        }

        try {
            val cacheFile = File(diskCacheDir, DISK_CACHE_FILE)
            if (cacheFile.exists() && cacheFile.length() > 0) {
                val json = FileInputStream(cacheFile).use { String(it.readBytes(), Charsets.UTF_8) }
                // Only text that starts with "{" or "[" after leading whitespace is parsed. An
                // array root makes the JSONObject constructor throw inside parseJsonCatalogue,
                // which logs the error and leaves state unchanged.
                if (json.trimStart().startsWith("{") || json.trimStart().startsWith("[")) {
                    parseJsonCatalogue(json)
                    Log.i(TAG, "Loaded Drama Live from legacy disk cache: ${inMemoryCategories.size} categories, ${inMemoryChannels.size} channels")
                    // A file that gave no categories (malformed, or an array) falls through to the seed.
                    if (inMemoryCategories.isNotEmpty()) return
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not load legacy disk cache: ${e.message}")
        }

        try {
            // The seed is parsed with the same routine as the legacy file. A missing or bad asset
            // is logged, and memory stays empty.
            val assetJson = context.assets.open(ASSET_SEED_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
            parseJsonCatalogue(assetJson)
            Log.i(TAG, "Loaded Drama Live baseline from asset seed: ${inMemoryCategories.size} categories, ${inMemoryChannels.size} channels")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load Drama Live baseline asset seed: ${e.message}", e)
        }
    }

    /**
     * Builds everything in local collections and assigns shared state only at the end. A parse
     * error before that point leaves the previous categories, channels and map untouched.
     */
    @Synchronized
    private fun parseJsonCatalogue(jsonText: String) {
        try {
            val root = JSONObject(jsonText)
            // A missing "categories" or "channels" array is treated as empty rather than as an
            // error.
            val categoriesArray = root.optJSONArray("categories") ?: JSONArray()
            val channelsArray = root.optJSONArray("channels") ?: JSONArray()

            val parsedCategories = mutableListOf<PlaylistCategory>()
            val parsedStreams = mutableListOf<StreamItem>()
            val groupedByCategory = mutableMapOf<String, MutableList<StreamItem>>()

            for (i in 0 until categoriesArray.length()) {
                val obj = categoriesArray.optJSONObject(i) ?: continue
                val id = obj.optString("id", "").trim()
                val rawName = obj.optString("name", "").trim()
                val name = DramaLiveNativeClient.sanitizeCategoryName(rawName)
                if (id.isNotEmpty() && name.isNotEmpty()) {
                    parsedCategories.add(
                        PlaylistCategory(
                            categoryId = id,
                            categoryName = name,
                            sourceCode = SOURCE_CODE,
                            streamCount = 0
                        )
                    )
                    // Each accepted category gets a group up front, so a category with no channels
                    // still gets a map entry with an empty list and a count of 0.
                    groupedByCategory[id] = mutableListOf()
                }
            }

            for (i in 0 until channelsArray.length()) {
                val obj = channelsArray.optJSONObject(i) ?: continue
                val id = obj.optString("id", "").trim()
                val rawId = obj.optString("rawId", id).trim()
                val name = obj.optString("name", "").trim()
                val categoryId = obj.optString("category_id", "").trim()
                var streamUrl = obj.optString("url", "").trim()
                val backupUrlRaw = obj.optString("backup_url", "").trim()
                var backupUrl = backupUrlRaw.ifEmpty { null }
                val logo = obj.optString("logo", "").trim()
                val agentStr = obj.optString("agent", "").trim()

                // Channels without a name or URL are skipped entirely and counted nowhere.
                if (name.isNotEmpty() && streamUrl.isNotEmpty()) {
                    // Append the channel's user agent to URLs that carry no header suffix yet
                    if (agentStr.isNotBlank() && !streamUrl.contains("|")) {
                        // A URL u with agent A becomes u|User-Agent=A. A URL that already contains
                        // "|" is left as is, so an existing header suffix is never doubled.
                        streamUrl += "|User-Agent=" + agentStr
                    }
                    if (backupUrl != null && agentStr.isNotBlank() && !backupUrl.contains("|")) {
                        backupUrl += "|User-Agent=" + agentStr
                    }
                    // Example: "123" becomes "drama_123", while "drama_5" stays as it is.
                    // categoryId is not prefixed, so catalogue groups sit under raw keys.
                    val prefixedId = if (id.startsWith("drama_")) id else "drama_$id"
                    val allUrls = mutableListOf<String>()
                    // alternateStreams holds only the backup URL, with its agent suffix, or
                    // nothing when there is no backup.
                    if (backupUrl != null) allUrls.add(backupUrl)

                    val channel = StreamItem(
                        id = prefixedId,
                        rawId = rawId,
                        name = name,
                        categoryId = categoryId,
                        streamType = "live",
                        streamIcon = logo,
                        streamUrl = streamUrl,
                        sourceCode = SOURCE_CODE,
                        backupUrl = backupUrl,
                        alternateStreams = allUrls,
                        containerExtension = "m3u8"
                    )
                    
                    val sourcesArray = obj.optJSONArray("sources")
                    if (sourcesArray != null && sourcesArray.length() > 0) {
                        for (si in 0 until sourcesArray.length()) {
                            val sObj = sourcesArray.optJSONObject(si) ?: continue
                            // Defaults are 1-based: the entry at index 0 gets id "src_1", and its
                            // name is the escaped default text followed by 1.
                            val sId = sObj.optString("id", "src_${si + 1}")
                            val sName = sObj.optString("name", "\u0633\u064a\u0631\u0641\u0631 ${si + 1}")
                            var sUrl = sObj.optString("url", "").trim()
                            val sBackupRaw = sObj.optString("backup_url", "").trim()
                            val sBackup = sBackupRaw.ifEmpty { null }
                            // Used only when "type" is absent: a URL containing ".mpd" in any case
                            // gives "dash", anything else "hls". The check runs before the agent
                            // suffix is added.
                            val sType = sObj.optString("type", if (sUrl.contains(".mpd", ignoreCase = true)) "dash" else "hls")
                            val sQuality = sObj.optString("quality", "\u062a\u0644\u0642\u0627\u0626\u064a")
                            val sHeadersObj = sObj.optJSONObject("headers")
                            val mapHeaders = mutableMapOf<String, String>()
                            if (sHeadersObj != null) {
                                val keys = sHeadersObj.keys()
                                while (keys.hasNext()) {
                                    val k = keys.next()
                                    mapHeaders[k] = sHeadersObj.optString(k)
                                }
                            }
                            // Entries with a blank URL are dropped, so a channel can end up with
                            // fewer sources than its JSON array.
                            if (sUrl.isNotBlank()) {
                                if (agentStr.isNotBlank() && !sUrl.contains("|")) {
                                    sUrl += "|User-Agent=" + agentStr
                                }
                                var finalSBackup = sBackup
                                if (sBackup != null && agentStr.isNotBlank() && !sBackup.contains("|")) {
                                    finalSBackup = sBackup + "|User-Agent=" + agentStr
                                }
                                channel.sources.add(
                                    ChannelSource(
                                        id = sId,
                                        name = sName,
                                        url = sUrl,
                                        backupUrl = finalSBackup,
                                        streamType = sType,
                                        qualityLabel = sQuality,
                                        headers = mapHeaders
                                    )
                                )
                            }
                        }
                    }
                    
                    parsedStreams.add(channel)
                    // getOrPut creates a group for a category_id that no listed category declared,
                    // including "". Those channels appear in the map and the "all" view but in no
                    // category's count.
                    groupedByCategory.getOrPut(categoryId) { mutableListOf() }.add(channel)
                }
            }

            // Counts come from the grouping. Example: three kept channels with category_id "7"
            // give category "7" a streamCount of 3.
            val updatedCategories = parsedCategories.map { cat ->
                val items = groupedByCategory[cat.categoryId] ?: emptyList()
                cat.copy(streamCount = items.size)
            }

            inMemoryCategories = iraq.max.pro.data.model.SportsContentOrder.prioritizeDramaLiveCategories(updatedCategories)
            inMemoryChannels = iraq.max.pro.data.model.SportsContentOrder.prioritizeDramaLiveStreams(parsedStreams)
            // Clearing drops any per-topic lists fetched earlier, so after a parse the map holds
            // only catalogue groups under raw category IDs.
            inMemoryChannelsByCat.clear()
            groupedByCategory.forEach { (catId, list) ->
                inMemoryChannelsByCat[catId] = iraq.max.pro.data.model.SportsContentOrder.prioritizeDramaLiveStreams(list)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing Drama Live JSON catalogue: ${e.message}", e)
        }
    }

}
