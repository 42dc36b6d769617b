/*
 * Talks to player-API style playlist servers and to Stalker portals through shared OkHttp clients,
 * and keeps source lists, categories and streams in memory and disk caches. Source codes come from
 * preferences or are discovered through GitHubConfigRepository. fetchSingleSource then resolves
 * and probes each code into a SourceCreds that carries a status. Stream, VOD and series requests
 * pick successful sources through getActiveSourcesForMode or getContentSource, call player_api.php
 * and parse the JSON into StreamItem, VodInfo and SeriesDetail objects, with playback URLs built
 * here. In merged mode, streams from several sources are folded into one list with alternate URLs,
 * and much of the loading is delegated to helper objects that receive this client instance.
 */
package iraq.max.pro.data.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SeasonInfo
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.SeriesInfo
import iraq.max.pro.data.model.SourceCreds
import iraq.max.pro.data.model.SportsContentOrder
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.model.VodInfo
import iraq.max.pro.data.repository.GitHubConfigRepository
import iraq.max.pro.util.SearchHelper
import java.io.File
import java.lang.reflect.Type
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Both constructor arguments are optional. Without a context, the GitHub repository, dynamic
 * manager, preferences and disk cache are all null. Discovery then falls back to the configured
 * codes, fetchSingleSource reports every code as unavailable, and nothing is written to disk.
 */
class PlaylistApiClient(
    customClient: OkHttpClient? = null,
    context: Context? = null
) {
    /**
     * Base client: the injected one if given, otherwise one with an 8-connection idle pool kept
     * alive 5 minutes, a 22-second call limit and retry on connection failure. Either way it is
     * rebuilt through withoutIdentityHeaders. Every client below is derived from this result with
     * newBuilder, so they share its connection pool and inherit that configuration.
     */
    private val httpClient = (customClient ?: OkHttpClient.Builder()
        .connectionPool(
            ConnectionPool(
                8,
                5,
                TimeUnit.MINUTES
            )
        )
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(22, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()).newBuilder().withoutIdentityHeaders().build()

    /**
     * Used by the reachability probe in fetchSingleSource. The 8-second call cap and disabled
     * connection retry stop one dead server from stalling a source check for long.
     */
    private val sourceProbeClient = httpClient.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Copy of the base client with a 10-second connect limit, a 15-second call cap and connection
     * retry enabled.
     */
    private val contentGatewayClient = httpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Client for content payloads such as get_vod_info and get_series_info. Its read and call
     * limits come from CONTENT_READ_TIMEOUT_SECONDS (20 s) and CONTENT_CALL_TIMEOUT_SECONDS (25
     * s).
     */
    internal val contentDataClient = httpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(CONTENT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(CONTENT_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    internal val gson = Gson()

    /**
     * Private app directory for the disk cache. It is null without a context, which makes
     * writeDiskCache do nothing and readDiskCache return null.
     */
    private val diskCacheDirectory = context?.applicationContext
        ?.getDir("iraqmax_content_cache", Context.MODE_PRIVATE)

    /**
     * A single daemon thread runs all disk-cache writes. Writes therefore happen in submission
     * order, never block the caller, and do not keep the process alive at exit.
     */
    private val cacheWriteExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "iraqmax-cache-writer").apply { isDaemon = true }
    }

    // مستودع الإعدادات من GitHub
    private val gitHubRepo = context?.let { GitHubConfigRepository.getInstance(it, httpClient) }
    
    // مدير القوائم الديناميكي
    private val dynamicManager = context?.let {
        DynamicPlaylistManager.getInstance(gitHubRepo ?: GitHubConfigRepository.getInstance(it, httpClient), PreferencesManager.getInstance(it))
    }

    // عميل بوابة الستالكر (Stalker Portal Gateway Client)
    internal val stalkerClient = StalkerPortalClient.getInstance()

    // التخزين المؤقت لبيانات المصادر المستخدمة لجلب المحتوى لكل كود
    internal val contentSourceCache = ConcurrentHashMap<String, Pair<SourceCreds, Long>>()
    internal val contentSourceLocks = ConcurrentHashMap<String, Mutex>()
    internal val fetchedStalkerCounts = ConcurrentHashMap<String, Int>()
    internal val fetchedProviderCounts = ConcurrentHashMap<String, Int>()
    internal val categoryMappings = ConcurrentHashMap<String, String>()

    /**
     * Last full result of getSources, with its load time in cachedSourcesTime. Both are volatile
     * so that a reset from another thread is seen by the next reader.
     */
    @Volatile
    internal var cachedSources: List<SourceCreds>? = null

    @Volatile
    private var cachedSourcesTime = 0L

    /**
     * MAX_CONCURRENT_PLAYLIST_REQUESTS sizes both the shared playlistRequestSemaphore and the
     * per-call semaphores in getSources and getActiveSourcesForMode.
     */
    companion object {
        private const val MAX_CONCURRENT_PLAYLIST_REQUESTS = 4
        private const val CONTENT_READ_TIMEOUT_SECONDS = 20L
        private const val CONTENT_CALL_TIMEOUT_SECONDS = 25L
    }

    /**
     * Null without a context. In that case configured codes fall back to defaultSourceCodes, and
     * discovery neither reads nor stores anything.
     */
    private val codePreferences = context?.applicationContext?.getSharedPreferences("", Context.MODE_PRIVATE)
    private val defaultSourceCodes = listOf("1", "2")
    private val discoveryMutex = Mutex()
    /**
     * Discovered codes are reused for 10 minutes (600,000 ms) after the last successful discovery.
     */
    private val codeDiscoveryTtlMs = TimeUnit.MINUTES.toMillis(10)
    private val discoveredCodesKey = "source_codes_discovered_cache"
    private val lastDiscoveryAttemptKey = "source_codes_last_discovery_attempt"
    private val sourcesMutex = Mutex()
    /**
     * Per-code credentials keyed by uppercased code, each paired with the time of the getSources
     * batch that filled it.
     */
    internal val sourceCacheByCode = ConcurrentHashMap<String, Pair<SourceCreds, Long>>()
    internal val sourceLocks = ConcurrentHashMap<String, Mutex>()
    internal val categoryCache = ConcurrentHashMap<String, Pair<List<PlaylistCategory>, Long>>()
    internal val streamCache = ConcurrentHashMap<String, Pair<List<StreamItem>, Long>>()
    /**
     * Shared across all calls, unlike the semaphores created inside getSources and
     * getActiveSourcesForMode, so at most four holders run at once for the whole client.
     */
    internal val playlistRequestSemaphore = Semaphore(MAX_CONCURRENT_PLAYLIST_REQUESTS)

    /**
     * Five minutes in milliseconds. getSources reuses cachedSources only while they are younger
     * than this.
     */
    val CACHE_TTL = 300_000L

    /**
     * Reads the pipe-separated code list from preferences, or defaultSourceCodes when there is no
     * stored value or no preferences. Entries are trimmed, anything other than letters, digits and
     * underscores is dropped, duplicates are removed, and the rest is ordered by
     * SourceCodeComparator. Example: " 2|1|x-y|1" keeps 1 and 2 in comparator order and drops x-y.
     * A stored empty string yields an empty list, not the defaults.
     */
    private fun configuredSourceCodes(): List<String> {
        val raw = codePreferences?.getString("iptv_source_codes", null)
        return (raw?.split('|') ?: defaultSourceCodes)
            .map { it.trim() }
            .filter { it.matches("^[A-Za-z0-9_]+$".toRegex()) }
            .distinct()
            .let(::sortSourceCodes)
    }

    /**
     * Returns the enabled playlist codes, serialised by discoveryMutex. A stored list is returned
     * when the call is not forced, the list is non-empty and it is younger than the TTL; otherwise
     * the repository is asked. A non-empty result is stored both as the discovered cache and as
     * the configured codes that configuredSourceCodes reads. With no repository, the stored list
     * is returned, or the configured codes when nothing is stored.
     */
    suspend fun discoverAvailableSourceCodes(forceRefresh: Boolean = false): List<String> = withContext(Dispatchers.IO) {
        discoveryMutex.withLock {
            val preferences = codePreferences
            val now = System.currentTimeMillis()
            val stored = parseStoredCodes(preferences?.getString(discoveredCodesKey, null))
            val lastAttempt = preferences?.getLong(lastDiscoveryAttemptKey, 0L) ?: 0L
            if (!forceRefresh && stored.isNotEmpty() && now - lastAttempt < codeDiscoveryTtlMs) {
                return@withLock stored
            }

            val repository = gitHubRepo ?: return@withLock stored.ifEmpty { configuredSourceCodes() }
            val playlists = repository.getPlaylists(forceRefresh)
            // Only enabled playlists count. Their stringId serves as the code, sorted the same way
            // as configured codes.
            val discovered = sortSourceCodes(playlists
                .filter { it.enabled }
                .map { it.stringId }
            )

            if (discovered.isNotEmpty()) {
                preferences?.edit()
                    ?.putString(discoveredCodesKey, discovered.joinToString("|"))
                    ?.putString("iptv_source_codes", discovered.joinToString("|"))
                    ?.putLong(lastDiscoveryAttemptKey, now)
                    ?.apply()

                // The fresh playlist set is handed to validateAndAdjustSelectedSource. Cached
                // content credentials for each discovered code are then dropped, so the next
                // content request resolves them again.
                dynamicManager?.validateAndAdjustSelectedSource(playlists)
                discovered.forEach(contentSourceCache::remove)
                return@withLock discovered
            }

            // Discovery found nothing. lastDiscoveryAttemptKey is not updated, so the next call
            // asks the repository again instead of waiting out the TTL.
            stored.ifEmpty { configuredSourceCodes() }
        }
    }

    /**
     * Parses the stored discovery cache like configuredSourceCodes, but also drops the labels ALL
     * and MERGED (exact case). It keeps the stored order without sorting, and a null value gives
     * an empty list.
     */
    private fun parseStoredCodes(value: String?): List<String> {
        if (value == null) return emptyList()
        return value.split('|')
            .map { it.trim() }
            .filter { it.matches("^[A-Za-z0-9_]+$".toRegex()) && it !in setOf("ALL", "MERGED") }
            .distinct()
    }

    /**
     * Removes duplicates before sorting; the order itself comes from SourceCodeComparator.
     */
    private fun sortSourceCodes(codes: List<String>): List<String> =
        codes.distinct().sortedWith(SourceCodeComparator)

    /**
     * Cache-key part for a source mode. Any casing of merged maps to lowercase merged; every other
     * mode is trimmed and uppercased, so " a1 " and "A1" share entries.
     */
    internal fun cacheModeKey(sourceMode: String): String =
        if (sourceMode.equals("merged", ignoreCase = true)) "merged" else sourceMode.trim().uppercase()

    /**
     * Full in-memory reset of source lists, per-code credentials, content credentials, categories
     * and streams. Disk cache files and the codes stored in preferences are left untouched.
     */
    fun invalidateCache() {
        cachedSources = null
        cachedSourcesTime = 0L
        sourceCacheByCode.clear()
        contentSourceCache.clear()
        categoryCache.clear()
        streamCache.clear()
    }

    /**
     * Lighter reset that clears categories, streams and the source list. It keeps
     * sourceCacheByCode and contentSourceCache, so per-code credentials survive.
     */
    fun invalidateContentCache() {
        categoryCache.clear()
        streamCache.clear()
        cachedSources = null
        cachedSourcesTime = 0L
    }

    /**
     * Returns credentials for every configured code under sourcesMutex, so only one refresh runs
     * at a time. Results come from fetchSourceResults inside coroutineScope, so a failing or
     * cancelled child aborts the whole call before any cache field is updated.
     */
    suspend fun getSources(forceRefresh: Boolean = false): List<SourceCreds> = withContext(Dispatchers.IO) {
        sourcesMutex.withLock {
            val now = System.currentTimeMillis()
            val codesSnapshot = configuredSourceCodes()
            // A cache hit needs all of these: the call is not forced, a cached list exists, the
            // cached codes uppercased equal the current snapshot in the same order, and the list
            // is younger than CACHE_TTL. Adding, removing or reordering a code in preferences
            // therefore forces a refresh.
            val cached = cachedSources

            // استخدام الكاش للحصول على استجابة فورية دون انتظار الإنترنت
            if (!forceRefresh && cached != null && cached.map { it.code.uppercase() } == codesSnapshot && now - cachedSourcesTime < CACHE_TTL) {
                return@withContext cached
            }

            // A fresh semaphore for this call, sized by MAX_CONCURRENT_PLAYLIST_REQUESTS and
            // handed to fetchSourceResults.
            val contextsSemaphore = Semaphore(MAX_CONCURRENT_PLAYLIST_REQUESTS)
            val results = coroutineScope {
                fetchSourceResults(codesSnapshot, contextsSemaphore, this@PlaylistApiClient, forceRefresh)
            }

            // One timestamp covers the whole batch, so every per-code entry and the list itself
            // age together.
            val loadedAt = System.currentTimeMillis()
            results.forEach { creds ->
                sourceCacheByCode[creds.code.uppercase()] = creds to loadedAt
            }

            cachedSources = results
            cachedSourcesTime = loadedAt
            results
        }
    }

    /**
     * Single-code lookup; the work happens in getSourceLocked on the IO dispatcher.
     */
    suspend fun getSource(code: String, forceRefresh: Boolean = false): SourceCreds = withContext(Dispatchers.IO) {
        getSourceLocked(code, forceRefresh)
    }

    fun cleanDns(rawDns: String): String {
        val trimmed = rawDns.trim()
        if (trimmed.isEmpty()) return ""
        val prefixed = if (!trimmed.startsWith("http://", ignoreCase = true) && 
                           !trimmed.startsWith("https://", ignoreCase = true)) {
            "http://$trimmed"
        } else {
            trimmed
        }
        return prefixed.trimEnd(*charArrayOf())
    }

    fun buildPlayerApiUrl(
        dns: String,
        username: String,
        password: String,
        action: String? = null,
        extraParams: Map<String, String> = emptyMap()
    ): String {
        val cleanDnsUrl = cleanDns(dns)
        val baseHttpUrl = cleanDnsUrl.toHttpUrlOrNull() ?: return ""
        val builder = baseHttpUrl.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        if (!action.isNullOrEmpty()) {
            builder.addQueryParameter("action", action)
        }
        extraParams.forEach { (k, v) ->
            if (v.isNotEmpty()) {
                builder.addQueryParameter(k, v)
            }
        }
        return builder.build().toString()
    }

    /**
     * Returns live/<user>/<password>/<streamId> under the server address, without an extension.
     * Any empty input or an unparseable address gives an empty string. Credentials are
     * form-encoded, with + turned into %20, then added as already-encoded segments so OkHttp does
     * not encode them twice; the user "a b" becomes a%20b.
     */
    fun buildLiveStreamUrl(source: SourceCreds, streamId: String): String {
        if (streamId.isEmpty() || source.dns.isEmpty() || source.username.isEmpty() || source.password.isEmpty()) return ""
        val cleanDnsUrl = cleanDns(source.dns)
        val baseHttpUrl = cleanDnsUrl.toHttpUrlOrNull() ?: return ""
        val encodedUser = URLEncoder.encode(source.username, "UTF-8").replace("+", "%20")
        val encodedPass = URLEncoder.encode(source.password, "UTF-8").replace("+", "%20")
        
        return baseHttpUrl.newBuilder()
            .addPathSegment("live")
            .addEncodedPathSegment(encodedUser)
            .addEncodedPathSegment(encodedPass)
            .addPathSegment("$streamId")
            .build()
            .toString()
    }

    /**
     * Same layout under movie/, with the last segment streamId.extension. An empty extension
     * leaves a trailing dot, so id 55 gives 55. and extension mkv gives 55.mkv.
     */
    fun buildVodStreamUrl(source: SourceCreds, streamId: String, extension: String = ""): String {
        if (streamId.isEmpty() || source.dns.isEmpty() || source.username.isEmpty() || source.password.isEmpty()) return ""
        val cleanDnsUrl = cleanDns(source.dns)
        val baseHttpUrl = cleanDnsUrl.toHttpUrlOrNull() ?: return ""
        val ext = extension.trimStart(*charArrayOf())
        val encodedUser = URLEncoder.encode(source.username, "UTF-8").replace("+", "%20")
        val encodedPass = URLEncoder.encode(source.password, "UTF-8").replace("+", "%20")
        
        return baseHttpUrl.newBuilder()
            .addPathSegment("movie")
            .addEncodedPathSegment(encodedUser)
            .addEncodedPathSegment(encodedPass)
            .addPathSegment("$streamId.${ext}")
            .build()
            .toString()
    }

    /**
     * Episode URLs use the series/ prefix, with the same encoding and extension rules as
     * buildVodStreamUrl.
     */
    fun buildSeriesStreamUrl(source: SourceCreds, episodeId: String, extension: String = ""): String {
        if (episodeId.isEmpty() || source.dns.isEmpty() || source.username.isEmpty() || source.password.isEmpty()) return ""
        val cleanDnsUrl = cleanDns(source.dns)
        val baseHttpUrl = cleanDnsUrl.toHttpUrlOrNull() ?: return ""
        val ext = extension.trimStart(*charArrayOf())
        val encodedUser = URLEncoder.encode(source.username, "UTF-8").replace("+", "%20")
        val encodedPass = URLEncoder.encode(source.password, "UTF-8").replace("+", "%20")
        
        return baseHttpUrl.newBuilder()
            .addPathSegment("series")
            .addEncodedPathSegment(encodedUser)
            .addEncodedPathSegment(encodedPass)
            .addPathSegment("$episodeId.${ext}")
            .build()
            .toString()
    }

    /**
     * Returns the trimmed text of the first key whose value is a non-null primitive with non-blank
     * text. Objects, arrays and blank strings are skipped, and an empty string comes back when no
     * key matches. Example: {"name": "  ", "title": "X"} with keys name, title gives X. Numbers
     * and booleans come back as their text.
     */
    fun getSafeString(obj: JsonObject, vararg keys: String): String {
        for (key in keys) {
            if (obj.has(key) && !obj.get(key).isJsonNull) {
                val elem = obj.get(key)
                if (elem.isJsonPrimitive) {
                    val str = elem.asString.trim()
                    if (str.isNotEmpty()) return str
                }
            }
        }
        return ""
    }

    /**
     * Reads an int that may arrive as a number or as a numeric string. A missing key, JSON null,
     * object or array gives the default.
     */
    fun getSafeInt(obj: JsonObject, key: String, default: Int = 0): Int {
        if (obj.has(key) && !obj.get(key).isJsonNull) {
            val elem = obj.get(key)
            if (elem.isJsonPrimitive) {
                // asInt handles numbers and parseable strings. When it throws, the text is tried
                // once more with toIntOrNull, so values like "abc" or true end at the default.
                return try {
                    elem.asInt
                } catch (e: Exception) {
                    elem.asString.toIntOrNull() ?: default
                }
            }
        }
        return default
    }

    // فحص خادم واحد بناءً على كوده
    fun fetchSingleSource(code: String): SourceCreds {
        // Resolves one code into checked credentials and blocks the calling thread on network I/O.
        // The playlist must exist and be enabled, and the dynamic manager must resolve its
        // credentials; otherwise an unsuccess result holding only the code is returned. Stalker
        // playlists are checked through the portal client, and player-API playlists with address,
        // username and password set are probed. Anything else is marked success without a request.
        val now = System.currentTimeMillis()
        val dbPlaylist = gitHubRepo?.getPlaylistByCode(code)
        if (dbPlaylist != null && dbPlaylist.enabled) {
            val creds = dynamicManager?.resolveCredentials(dbPlaylist)
            if (creds != null) {
                val type = dbPlaylist.type.trim().lowercase()
                // The type check is trimmed and case-insensitive. A Stalker playlist returns from
                // this block in every case, so the player-API probe below never runs for it.
                // Latency is measured around the portal check, and an exception gives unsuccess
                // with no latency.
                if (type == "stalker") {
                    val startTime = System.currentTimeMillis()
                    return try {
                        val connected = stalkerClient.checkPortalOnlineSync(dbPlaylist.url, dbPlaylist.mac ?: "")
                        val latency = System.currentTimeMillis() - startTime
                        if (connected) {
                            creds.copy(
                                status = "success",
                                latencyMs = latency,
                                message = "متصل وجاهز",
                                checkedAt = now
                            )
                        } else {
                            creds.copy(
                                status = "unsuccess",
                                latencyMs = latency,
                                message = "تعذر تسجيل الدخول للبوابة (الماك غير مفعّل أو السيرفر غير مستجيب)",
                                checkedAt = now
                            )
                        }
                    } catch (e: Exception) {
                        creds.copy(
                            status = "unsuccess",
                            latencyMs = null,
                            message = "تعذر الاتصال ببوابة Stalker: ${e.message}",
                            checkedAt = now
                        )
                    }
                }
                
                if (creds.dns.isNotBlank() && creds.username.isNotBlank() && creds.password.isNotBlank()) {
                    val startTime = System.currentTimeMillis()
                    return try {
                        val probeUrl = buildPlayerApiUrl(creds.dns, creds.username, creds.password)
                        if (probeUrl.isNotEmpty()) {
                            val request = Request.Builder().url(probeUrl).build()
                            // use closes the response on every path, including the non-local
                            // returns made from inside the body block.
                            sourceProbeClient.newCall(request).execute().use { response ->
                                val latency = System.currentTimeMillis() - startTime
                                if (response.isSuccessful) {
                                    // A response without a body returns the resolved credentials
                                    // unchanged, with no new status or checkedAt.
                                    response.body?.let { body ->
                                        val rawInputStream = body.byteStream()
                                        val reader = java.io.InputStreamReader(rawInputStream)
                                        val json = try {
                                            gson.fromJson(reader, JsonObject::class.java)
                                        } catch (e: Exception) {
                                            null
                                        }
                                        // Login counts as accepted when user_info.auth is 1,
                                        // whether sent as a number or as the string "1". A missing
                                        // user_info counts as not authenticated.
                                        val userInfo = json?.getAsJsonObject("user_info")
                                        val serverInfo = json?.getAsJsonObject("server_info")
                                        val isAuth = userInfo?.let { userInfoObj ->
                                            getSafeInt(userInfoObj, "auth", 0) == 1 || getSafeString(userInfoObj, "auth") == "1"
                                        } ?: false
                                        val rawStatus = userInfo?.let { getSafeString(it, "status") }.orEmpty()
                                        
                                        // The account is rejected when it is not authenticated, or
                                        // when a non-blank status is anything other than Active in
                                        // any casing; an empty status alone does not reject. The
                                        // stored account status falls back to Inactive, and the
                                        // message depends on whether user_info was present at all.
                                        if (!isAuth || (rawStatus.isNotBlank() && !rawStatus.equals("Active", ignoreCase = true))) {
                                            return creds.copy(
                                                status = "unsuccess",
                                                accountStatus = rawStatus.ifBlank { "Inactive" },
                                                latencyMs = latency,
                                                message = if (userInfo == null) "استجابة غير متوافقة" else "الحساب غير نشط أو منتهي الصلاحية",
                                                checkedAt = now
                                            )
                                        }
                                        
                                        // exp_date is read as Unix seconds. Zero, negative or
                                        // non-numeric values leave the date empty. Other values
                                        // are multiplied by 1000 and formatted as yyyy-MM-dd in
                                        // the device's default time zone.
                                        var expDate = ""
                                        if (userInfo != null && userInfo.has("exp_date")) {
                                            val expVal = getSafeString(userInfo, "exp_date").toLongOrNull()
                                            if (expVal != null && expVal > 0L) {
                                                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                                expDate = dateFormat.format(Date(expVal * 1000L))
                                            }
                                        }
                                        
                                        // The display name falls back from server_info.server_name
                                        // to server_info.url, then to the playlist name, then to
                                        // the code itself.
                                        var serverName = serverInfo?.let { getSafeString(it, "server_name", "url") }
                                        if (serverName.isNullOrEmpty()) {
                                            serverName = dbPlaylist.name.ifBlank { code }
                                        }
                                        
                                        return creds.copy(
                                            status = "success",
                                            accountStatus = rawStatus.ifEmpty { "Active" },
                                            expDate = expDate,
                                            serverName = serverName,
                                            latencyMs = latency,
                                            message = "متصل وجاهز",
                                            checkedAt = now
                                        )
                                    } ?: return creds
                                }
                                // Reached only for non-2xx responses; the HTTP status code goes
                                // into the message.
                                creds.copy(
                                    status = "unsuccess",
                                    latencyMs = latency,
                                    message = "استجابة غير صالحة من السيرفر (${response.code})",
                                    checkedAt = now
                                )
                            }
                        } else {
                            // buildPlayerApiUrl returned an empty string because the address did
                            // not parse, so no request is made.
                            creds.copy(
                                status = "unsuccess",
                                message = "رابط المصدر غير صالح",
                                checkedAt = now
                            )
                        }
                    } catch (e: Exception) {
                        // Timeouts and connection errors end here with no latency. The exception's
                        // message, or a fallback text, goes into the message.
                        creds.copy(
                            status = "unsuccess",
                            latencyMs = null,
                            message = "تعذر الاتصال بالسيرفر (${e.localizedMessage ?: "مهلة الاتصال"})",
                            checkedAt = now
                        )
                    }
                }
                // Non-Stalker playlists that lack an address, username or password are reported
                // successful without any request.
                return creds.copy(
                    status = "success",
                    message = "متصل وجاهز",
                    checkedAt = now
                )
            }
            // The playlist is enabled, but resolveCredentials returned null for it.
            return SourceCreds(code = code, status = "unsuccess", message = "تعذر تحليل إعدادات القائمة", checkedAt = now)
        }
        // There is no repository, no playlist with this code, or the playlist is disabled.
        return SourceCreds(code = code, status = "unsuccess", message = "القائمة غير متوفرة أو معطلة", checkedAt = now)
    }

    /**
     * Delegates to a CachedCategoriesLoader built for this type and mode, invoked with the current
     * coroutine scope on the IO dispatcher.
     */
    suspend fun getCachedCategories(type: String, sourceMode: String): List<PlaylistCategory> = withContext(Dispatchers.IO) {
        CachedCategoriesLoader(type, this@PlaylistApiClient, sourceMode)(this)
    }

    /**
     * Same pattern as getCachedCategories, with a CachedStreamsLoader that also receives the
     * category id.
     */
    suspend fun getCachedStreams(
        type: String,
        categoryId: String,
        sourceMode: String
    ): List<StreamItem> = withContext(Dispatchers.IO) {
        CachedStreamsLoader(type, this@PlaylistApiClient, sourceMode, categoryId)(this)
    }

    /**
     * Maps any cache key to <sha256-hex>.json inside the cache directory, so characters in the key
     * never reach the file name. Each digest byte becomes two lowercase hex digits, giving a
     * 64-character name. Returns null when there is no cache directory.
     */
    private fun diskCacheFile(key: String): File? {
        val directory = diskCacheDirectory ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(key.toByteArray(Charsets.UTF_8)).joinToString("") { byte ->
            "%02x".format(byte)
        }
        return File(directory, "$hash.json")
    }

    /**
     * Queues serialisation and writing on the writer thread and returns at once. The value is
     * turned into JSON only when the task runs, so callers must not mutate it afterwards. Write
     * failures and a rejected submission are each logged with only the exception class name.
     */
    internal fun writeDiskCache(key: String, value: Any) {
        if (diskCacheDirectory == null) return
        runCatching {
            cacheWriteExecutor.execute {
                val target = diskCacheFile(key) ?: return@execute
                runCatching {
                    target.parentFile?.mkdirs()
                    // Writes to <name>.tmp first and renames it over the target, so a reader never
                    // sees a half-written file when the rename succeeds. If the rename fails, the
                    // text is copied into the target directly and the temporary file is deleted.
                    val temporary = File(target.parentFile, "${target.name}.tmp")
                    temporary.writeText(gson.toJson(value), Charsets.UTF_8)
                    if (!temporary.renameTo(target)) {
                        target.writeText(temporary.readText(Charsets.UTF_8), Charsets.UTF_8)
                        temporary.delete()
                    }
                }.onFailure { error ->
                    Log.w("", "Unable to save content cache (${error.javaClass.simpleName})")
                }
            }
        }.onFailure { error ->
            Log.w("", "Unable to queue content cache (${error.javaClass.simpleName})")
        }
    }

    /**
     * Returns the parsed entry, or null when there is no directory, the file is missing or empty,
     * or parsing fails. The caller passes the Gson Type that matches T, and the result is not
     * type-checked against it.
     */
    internal fun <T> readDiskCache(key: String, type: Type): T? {
        val file = diskCacheFile(key) ?: return null
        if (!file.isFile || file.length() <= 0L) return null
        return runCatching {
            gson.fromJson<T>(file.readText(Charsets.UTF_8), type)
        }.onFailure { error ->
            Log.w("", "Ignoring invalid content cache (${error.javaClass.simpleName})")
            // A file that fails to parse is deleted so later reads do not hit it again; a failed
            // delete is ignored.
            runCatching { file.delete() }
        }.getOrNull()
    }

    /**
     * Content credentials for one code from getContentSourceLocked, or null, run on the IO
     * dispatcher.
     */
    internal suspend fun getContentSource(code: String): SourceCreds? = withContext(Dispatchers.IO) {
        getContentSourceLocked(code)
    }

    /**
     * Delegates to getCategoriesCached on the IO dispatcher.
     */
    suspend fun getCategories(type: String, sourceMode: String): List<PlaylistCategory> = withContext(Dispatchers.IO) {
        getCategoriesCached(type, sourceMode)
    }

    /**
     * The default mode merges all sources. The search text and onPartialResult are passed through
     * to loadStreams unchanged.
     */
    suspend fun getStreams(
        type: String,
        categoryId: String = "",
        sourceMode: String = "merged",
        search: String = "",
        onPartialResult: ((List<StreamItem>) -> Unit)? = null
    ): List<StreamItem> = withContext(Dispatchers.IO) {
        loadStreams(type, sourceMode, categoryId, search, onPartialResult)
    }

    /**
     * Turns one source's player-API stream array into StreamItems. Non-object entries are skipped,
     * as are entries without an id (stream_id, then series_id) or a name (name, then title). Ids
     * are prefixed with the source code, so stream 55 from source 1 becomes 1_55 while rawId keeps
     * 55; this keeps ids from different sources apart once lists are combined.
     */
    internal fun parseSourceStreams(source: SourceCreds, array: JsonArray, type: String): List<StreamItem> {
        val streams = ArrayList<StreamItem>(array.size())
        for (el in array) {
            if (!el.isJsonObject) continue
            val obj = el.asJsonObject
            
            val id = getSafeString(obj, "stream_id", "series_id")
            if (id.isEmpty()) continue
            
            val name = getSafeString(obj, "name", "title")
            if (name.isEmpty()) continue
            
            val catId = getSafeString(obj, "category_id")
            val ext = if (type == "live") "" else getSafeString(obj, "container_extension")
            
            // Only live and vod get a primary URL here; any other type leaves it empty.
            val primaryUrl = when (type) {
                "live" -> buildLiveStreamUrl(source, id)
                "vod" -> buildVodStreamUrl(source, id, ext)
                else -> ""
            }
            
            val alternates = mutableListOf<String>()
            // VOD items also get the mkv URL and the bare-dot URL as alternates, each only when it
            // differs from the primary. Example: extension mp4 for id 55 gives primary 55.mp4 with
            // alternates 55.mkv and 55.
            if (type == "vod") {
                val mkvUrl = buildVodStreamUrl(source, id, "mkv")
                val fallbackUrl = buildVodStreamUrl(source, id, "")
                if (primaryUrl != mkvUrl && mkvUrl.isNotEmpty()) alternates.add(mkvUrl)
                if (primaryUrl != fallbackUrl && fallbackUrl.isNotEmpty()) alternates.add(fallbackUrl)
            }
            
            // The first non-blank image field is normalised. Backslashes become slashes, a
            // protocol-relative //host/x.png gets https:, and a root-relative /img/x.png is
            // appended to the source's raw dns value. Spaces become %20.
            val logo = getSafeString(obj, "stream_icon", "cover", "cover_big", "movie_image", "logo", "", "icon", "poster", "series_image").let { value ->
                if (value.isBlank()) return@let ""
                val trimmed = value.trim().replace('\\', '/')
                when {
                    trimmed.startsWith("//") -> "https:" + trimmed
                    trimmed.startsWith("/") && source.dns.isNotBlank() -> source.dns.trimEnd(*charArrayOf()) + trimmed
                    else -> trimmed
                }.replace(" ", "%20")
            }
            
            // Descriptive fields each try several alternative keys and become empty strings when
            // none of them has text.
            val plot = getSafeString(obj, "plot", "description", "overview", "story", "storyline", "synopsis", "summary", "about", "info", "notes")
            val genre = getSafeString(obj, "genre", "genres", "category_name")
            val releaseDate = getSafeString(obj, "releaseDate", "release_date", "year", "date")
            val rating = getSafeString(obj, "rating", "", "score")
            val added = getSafeString(obj, "added")
            val director = getSafeString(obj, "director", "directors")
            val cast = getSafeString(obj, "cast", "actors", "starring")
            
            streams.add(
                StreamItem(
                    id = "${source.code}_${id}",
                    rawId = id,
                    name = name,
                    categoryId = catId,
                    streamType = type,
                    streamIcon = logo,
                    rating = rating,
                    added = added,
                    containerExtension = ext,
                    sourceCode = source.code,
                    streamUrl = primaryUrl,
                    alternateStreams = alternates,
                    plot = plot,
                    genre = genre,
                    releaseDate = releaseDate,
                    director = director,
                    cast = cast
                )
            )
        }
        return streams
    }

    /**
     * Combines per-source results in the order of activeSources. In merged mode, items are keyed
     * by type, whitespace-normalised lowercase name and category id; the first item wins, and
     * later matches only add URLs. Other modes concatenate the items as they come. Both paths then
     * drop repeated ids, keeping the first.
     */
    internal fun combineSourceStreams(
        activeSources: List<SourceCreds>,
        streamsBySource: Map<String, List<StreamItem>>,
        type: String,
        sourceMode: String
    ): List<StreamItem> {
        val isMerged = sourceMode.equals("merged", ignoreCase = true)
        val uniqueMap = linkedMapOf<String, StreamItem>()
        val comboList = mutableListOf<StreamItem>()

        for (activeSource in activeSources) {
            val responsePayload = streamsBySource[activeSource.code].orEmpty()
            for (item in responsePayload) {
                // Example: "News  One " and "news one" in category 5 of type live both give
                // live_news one_5 and collapse into one entry. The same name in different
                // categories stays separate.
                val normalizedName = item.name.trim().lowercase().replace(Regex("\\s+"), " ")
                val smartKey = "${type}_${normalizedName}_${item.categoryId}"

                val existing = if (isMerged) uniqueMap[smartKey] else null
                if (existing != null) {
                    // copy is given a fresh mutable list, so appending does not change the list
                    // held by the earlier item. A later URL becomes backupUrl when none is set
                    // yet. Each new primary or alternate URL is then appended once.
                    val updated = existing.copy(alternateStreams = existing.alternateStreams.toMutableList())
                    if (updated.backupUrl == null && item.streamUrl.isNotEmpty()) {
                        updated.backupUrl = item.streamUrl
                    }
                    if (item.streamUrl.isNotEmpty() && !updated.alternateStreams.contains(item.streamUrl)) {
                        updated.alternateStreams.add(item.streamUrl)
                    }
                    item.alternateStreams.forEach { alt ->
                        if (!updated.alternateStreams.contains(alt)) {
                            updated.alternateStreams.add(alt)
                        }
                    }
                    uniqueMap[smartKey] = updated
                } else {
                    if (isMerged) {
                        uniqueMap[smartKey] = item
                    } else {
                        comboList.add(item)
                    }
                }
            }
        }

        // Items whose name or category differ keep separate keys even when their ids match, and
        // non-merged mode folds nothing. This id pass keeps only the first item for each id.
        val merged = if (isMerged) ArrayList(uniqueMap.values) else comboList
        val deduplicated = ArrayList<StreamItem>()
        val seenIds = HashSet<String>()
        for (item in merged) {
            if (seenIds.add(item.id)) {
                deduplicated.add(item)
            }
        }
        // Live lists are reordered by SportsContentOrder.prioritizeStreams; other types keep the
        // combined order.
        return if (type == "live") SportsContentOrder.prioritizeStreams(deduplicated) else deduplicated
    }

    /**
     * Blank or whitespace-only search returns the input list itself. Otherwise the trimmed text is
     * handed to SearchHelper, which filters and orders the list.
     */
    internal fun filterStreamsBySearch(streams: List<StreamItem>, search: String): List<StreamItem> {
        val normalizedSearch = search.trim()
        if (normalizedSearch.isEmpty()) return streams
        return SearchHelper.filterAndSortStreams(normalizedSearch, streams)
    }

    /**
     * Loads movie details from the requested source. If that source is missing, unsuccessful or
     * has no address, the first successful source in merged mode is used instead. Network, HTTP
     * and parse failures give null.
     */
    suspend fun getVodInfo(vodId: String, sourceCode: String): VodInfo? = withContext(Dispatchers.IO) {
        var source = getContentSource(sourceCode)
        if (source == null || source.status != "success" || source.dns.isBlank()) {
            val activeSources = getActiveSourcesForMode("merged")
            source = activeSources.firstOrNull { it.status == "success" && it.dns.isNotBlank() }
        }
        val activeSource = source ?: return@withContext null
        
        // Strips the source prefix added in parseSourceStreams by cutting at the first underscore,
        // so 1_55 becomes 55.
        val actualVodId = if (vodId.contains("_")) vodId.substringAfter("_") else vodId
        
        // Stalker sources get a fixed VodInfo, with an empty title and a notice text, instead of a
        // request.
        if (activeSource.isStalker()) {
            return@withContext VodInfo(
                "",
                "مشاهدة الفيلم عبر بوابة Stalker"
            )
        }

        try {
            val url = buildPlayerApiUrl(activeSource.dns, activeSource.username, activeSource.password, action = "get_vod_info", extraParams = mapOf("" to actualVodId))
            if (url.isEmpty()) return@withContext null
            val request = Request.Builder().url(url).build()
            
            contentDataClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body ?: return@withContext null
                val rawInputStream = body.byteStream()
                val reader = java.io.InputStreamReader(rawInputStream)
                val json = try {
                    gson.fromJson(reader, JsonObject::class.java)
                } catch (e: Exception) {
                    null
                } ?: return@withContext null
                
                val infoObj = if (json.has("info") && json.get("info").isJsonObject) json.getAsJsonObject("info") else null
                val movieData = if (json.has("movie_data") && json.get("movie_data").isJsonObject) json.getAsJsonObject("movie_data") else null
                
                // Plot is taken from info, then movie_data, then the top level, moving on only
                // when the previous result is empty.
                var plot = infoObj?.let { getSafeString(it, "plot", "description", "overview", "story", "storyline", "synopsis", "summary", "about", "notes") } ?: ""
                if (plot.isEmpty()) {
                    plot = movieData?.let { getSafeString(it, "plot", "description", "overview", "story", "storyline", "synopsis", "summary", "about", "notes") }
                        ?: getSafeString(json, "plot", "description", "overview", "story", "storyline", "synopsis", "summary", "about", "notes")
                }
                
                // The title follows the same info, movie_data, top-level chain. All other fields
                // come from info alone and are empty when info is absent.
                return@withContext VodInfo(
                    infoObj?.let { getSafeString(it, "name", "title", "o_name") }?.ifEmpty { null } ?: movieData?.let { getSafeString(it, "name", "title") }?.ifEmpty { null } ?: getSafeString(json, "name", "title"),
                    plot,
                    infoObj?.let { getSafeString(it, "cast", "actors", "starring") }.orEmpty(),
                    infoObj?.let { getSafeString(it, "director", "directors") }.orEmpty(),
                    infoObj?.let { getSafeString(it, "genre", "genres") }.orEmpty(),
                    infoObj?.let { getSafeString(it, "release_date", "releaseDate", "year") }.orEmpty(),
                    infoObj?.let { getSafeString(it, "rating", "", "score") }.orEmpty(),
                    infoObj?.let { getSafeString(it, "duration", "duration_secs", "episode_run_time") }.orEmpty(),
                    infoObj?.let { getSafeString(it, "backdrop_path", "cover_big", "movie_image") }.orEmpty()
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Loads a series and its episodes, with the same source fallback as getVodInfo. Stalker
     * sources are answered by the portal client instead of player_api.php.
     */
    suspend fun getSeriesDetail(seriesId: String, sourceCode: String): SeriesDetail? = withContext(Dispatchers.IO) {
        var source = getContentSource(sourceCode)
        if (source == null || source.status != "success" || source.dns.isBlank()) {
            val activeSources = getActiveSourcesForMode("merged")
            source = activeSources.firstOrNull { it.status == "success" && it.dns.isNotBlank() }
        }
        val activeSource = source ?: return@withContext null
        
        // Cuts at the last underscore, so 1_120 gives 120. Unlike getVodInfo, an id with several
        // underscores keeps only its final part.
        val actualSeriesId = if (seriesId.contains("_")) seriesId.substringAfterLast("_") else seriesId
        
        if (activeSource.isStalker()) {
            return@withContext stalkerClient.getSeriesDetail(activeSource.dns, activeSource.username, actualSeriesId, activeSource.code)
        }

        try {
            val url = buildPlayerApiUrl(activeSource.dns, activeSource.username, activeSource.password, action = "get_series_info", extraParams = mapOf("series_id" to actualSeriesId))
            if (url.isEmpty()) return@withContext null
            val request = Request.Builder().url(url).build()
            
            contentDataClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body ?: return@withContext null
                val rawInputStream = body.byteStream()
                val reader = java.io.InputStreamReader(rawInputStream)
                val json = try {
                    gson.fromJson(reader, JsonObject::class.java)
                } catch (e: Exception) {
                    null
                } ?: return@withContext null
                
                val infoObj = if (json.has("info") && json.get("info").isJsonObject) json.getAsJsonObject("info") else null
                
                // Each field prefers the info object and falls back to top-level keys when info is
                // absent or its value is empty.
                val seriesInfo = SeriesInfo(
                    name = infoObj?.let { getSafeString(it, "name", "title") }?.ifEmpty { null } ?: getSafeString(json, "name", "title"),
                    cover = infoObj?.let { getSafeString(it, "cover", "cover_big", "stream_icon", "movie_image", "series_image") }?.ifEmpty { null } ?: getSafeString(json, "cover", "cover_big"),
                    plot = infoObj?.let { getSafeString(it, "plot", "description", "overview", "story", "storyline", "synopsis", "summary", "about", "notes") }
                        ?.ifEmpty { getSafeString(json, "plot", "description", "overview", "story", "storyline", "synopsis", "summary", "about", "notes") }
                        ?: getSafeString(json, "plot", "description", "overview", "story", "storyline", "synopsis", "summary", "about", "notes"),
                    cast = infoObj?.let { getSafeString(it, "cast", "actors", "starring") }?.ifEmpty { null } ?: getSafeString(json, "cast", "actors"),
                    director = infoObj?.let { getSafeString(it, "director", "directors") }?.ifEmpty { null } ?: getSafeString(json, "director"),
                    genre = infoObj?.let { getSafeString(it, "genre", "genres") }?.ifEmpty { null } ?: getSafeString(json, "genre"),
                    releaseDate = infoObj?.let { getSafeString(it, "releaseDate", "release_date", "year") }?.ifEmpty { null } ?: getSafeString(json, "releaseDate", "release_date"),
                    rating = infoObj?.let { getSafeString(it, "rating", "", "score") }?.ifEmpty { null } ?: getSafeString(json, "rating")
                )
                
                val seasons = mutableListOf<SeasonInfo>()
                // Season number defaults to 1 and episode count to 0 when those fields are missing
                // or not numeric. An unnamed season gets a label built from its number.
                if (json.has("seasons") && json.get("seasons").isJsonArray) {
                    val seasonsArray = json.getAsJsonArray("seasons")
                    for (seasonEl in seasonsArray) {
                        if (!seasonEl.isJsonObject) continue
                        val sObj = seasonEl.asJsonObject
                        val sNum = getSafeInt(sObj, "season_number", 1)
                        val sName = getSafeString(sObj, "name").ifEmpty { "الموسم $sNum" }
                        val sEpCount = getSafeInt(sObj, "episode_count", 0)
                        val sCover = getSafeString(sObj, "cover")
                        seasons.add(SeasonInfo(episodeCount = sEpCount, name = sName, seasonNumber = sNum, cover = sCover))
                    }
                }
                
                val episodesMap = mutableMapOf<String, List<EpisodeItem>>()
                // episodes is an object keyed by season. Keys are kept exactly as given, and
                // values that are not arrays are skipped.
                if (json.has("episodes") && json.get("episodes").isJsonObject) {
                    val epsObj = json.getAsJsonObject("episodes")
                    for (k in epsObj.keySet()) {
                        val epList = epsObj.get(k)
                        if (epList == null || !epList.isJsonArray) continue
                        val epsInSeason = mutableListOf<EpisodeItem>()
                        val epArray = epList.asJsonArray
                        for (epEl in epArray) {
                            if (!epEl.isJsonObject) continue
                            val epObj = epEl.asJsonObject
                            
                            // Entries without any id are dropped. The extension may be empty,
                            // which gives a URL ending in a dot.
                            val epId = getSafeString(epObj, "", "stream_id", "episode_id")
                            if (epId.isEmpty()) continue
                            
                            val ext = getSafeString(epObj, "container_extension")
                            val epNum = getSafeInt(epObj, "episode_num", 1)
                            val epTitle = getSafeString(epObj, "title").ifEmpty { "الحلقة $epNum" }
                            
                            val epUrl = buildSeriesStreamUrl(activeSource, epId, ext)
                            
                            // Alternates are the mkv and bare-dot URLs, minus empty ones and any
                            // equal to the primary, as for VOD streams.
                            val fallbackEps = listOf(
                                buildSeriesStreamUrl(activeSource, epId, "mkv"),
                                buildSeriesStreamUrl(activeSource, epId, "")
                            ).filter { it.isNotEmpty() && it != epUrl }
                            
                            val epInfoObj = if (epObj.has("info") && epObj.get("info").isJsonObject) epObj.getAsJsonObject("info") else null
                            // When an info object exists, its duration is used even if empty; the
                            // episode's own duration key is read only when there is no info. Plot,
                            // by contrast, falls back to the episode keys whenever the info value
                            // is empty.
                            val epDuration = epInfoObj?.let { getSafeString(it, "duration", "duration_secs") } ?: getSafeString(epObj, "duration")
                            
                            val epPlot = epInfoObj?.let { getSafeString(it, "plot", "description", "overview", "story", "synopsis", "summary", "about", "notes") }
                                ?.ifEmpty { getSafeString(epObj, "plot", "description", "overview", "story", "synopsis", "summary", "about", "notes") }
                                ?: getSafeString(epObj, "plot", "description", "overview", "story", "synopsis", "summary", "about", "notes")
                                
                            epsInSeason.add(
                                EpisodeItem(
                                    id = epId,
                                    episodeNum = epNum,
                                    title = epTitle,
                                    containerExtension = ext,
                                    streamUrl = epUrl,
                                    alternateStreams = fallbackEps,
                                    sourceCode = activeSource.code,
                                    duration = epDuration,
                                    plot = epPlot
                                )
                            )
                        }
                        // A season key with no usable episodes still maps to an empty list.
                        episodesMap[k] = epsInSeason
                    }
                }
                
                return@withContext SeriesDetail(seriesInfo, seasons, episodesMap, activeSource.code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns successful sources that have an address. Any mode other than merged is treated as a
     * single source code and yields at most one entry.
     */
    suspend fun getActiveSourcesForMode(mode: String): List<SourceCreds> {
        if (!mode.equals("merged", ignoreCase = true)) {
            val singleSource = getContentSource(mode)
            return if (singleSource != null && singleSource.status == "success" && singleSource.dns.isNotBlank()) {
                listOf(singleSource)
            } else {
                emptyList()
            }
        }

        // Merged mode resolves every configured code through SourcesFetcher inside coroutineScope,
        // with its own semaphore. It then drops null and unsuccessful results and orders the rest
        // by position in the snapshot. A code missing from the snapshot gets index -1 and sorts
        // first.
        val codesSnapshot = configuredSourceCodes()
        val contextsSemaphore = Semaphore(MAX_CONCURRENT_PLAYLIST_REQUESTS)
        val activeSources = coroutineScope {
            SourcesFetcher(codesSnapshot, contextsSemaphore, this@PlaylistApiClient)(this)
        }
        return activeSources.filterNotNull()
            .filter { it.status == "success" && it.dns.isNotBlank() }
            .sortedBy { codesSnapshot.indexOf(it.code) }
    }
}
