package iraq.max.pro.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import iraq.max.pro.data.model.PlaylistConfigItem
import iraq.max.pro.data.network.GitHubConfigValidator
import iraq.max.pro.data.network.withoutIdentityHeaders
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Repository that loads the remote playlist configuration and keeps it available.
 *
 * Requests go through an [OkHttpClient] passed through [withoutIdentityHeaders].
 * Additionally, it provides:
 * 1. A reactive [StateFlow] of the current playlists.
 * 2. In-memory throttling (15-minute cooldown) of network fetches.
 * 3. A disk cache used as a fallback when the network fails.
 * 4. Bundled fallback playlists used when nothing else is available.
 * 5. Lookup of playlists by numeric ID or by code.
 */
class GitHubConfigRepository(
    private val context: Context,
    customClient: OkHttpClient? = null
) {
    companion object {
        private const val TAG = "GitHubConfigRepo"
        private const val CACHE_FILE_NAME = "github_lists_cache.json"
        private const val CACHE_TTL_MS = 15 * 60 * 1000L // 15 minutes

        const val GITHUB_CONFIG_URL = "https://config.example/lists.json"

        // Lists used when neither the network nor the disk cache provides any
        val BUNDLED_FALLBACK_LISTS = listOf(
            PlaylistConfigItem(
                1,
                "\u0642\u0627\u0626\u0645\u0629 1",
                "m3u",
                true,
                "http://playlist-one.example:80/get.php?username=YOUR_USERNAME&password=YOUR_PASSWORD&type=m3u_plus&output=m3u8"
            ),
            PlaylistConfigItem(
                2,
                "\u0642\u0627\u0626\u0645\u0629 2",
                "m3u",
                true,
                "http://203.0.113.10:2095/get.php?username=YOUR_USERNAME&password=YOUR_PASSWORD&type=m3u_plus"
            )
        )

        @Volatile
        private var instance: GitHubConfigRepository? = null

        // Using double-checked locking to safely acquire a global repository singleton
        fun getInstance(
            context: Context,
            client: OkHttpClient? = null
        ): GitHubConfigRepository {
            return instance ?: synchronized(this) {
                // Stores the application context so the singleton holds no Activity. The client
                // argument only matters on the first call; later calls get the existing instance.
                instance ?: GitHubConfigRepository(context.applicationContext, client).also {
                    instance = it
                }
            }
        }
    }

    // Client built with identity headers stripped from requests
    private val httpClient: OkHttpClient = (customClient ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build())
        .newBuilder()
        .withoutIdentityHeaders()
        .build()

    private val gson = Gson()
    /**
     * Keep this declared above _playlistsFlow. That initializer reads the disk cache during
     * construction, and properties initialize in declaration order.
     */
    private val cacheFile by lazy { File(context.filesDir, CACHE_FILE_NAME) }

    // Time of the last successful network fetch
    private var lastFetchTimestamp: Long = 0L

    // Prevents overlapping network calls from competing and causing multiple downloads
    private val fetchMutex = Mutex()

    // Observable reactive state flow of validated playlists
    private val _playlistsFlow = MutableStateFlow<List<PlaylistConfigItem>>(loadInitialPlaylists())
    val playlistsFlow: StateFlow<List<PlaylistConfigItem>> = _playlistsFlow.asStateFlow()

    /**
     * Initial playlist configurations: reads from the disk cache
     * or defaults to the bundled fallback if the cache is empty or missing.
     */
    private fun loadInitialPlaylists(): List<PlaylistConfigItem> {
        val diskItems = readFromDiskCache()
        return if (diskItems.isNotEmpty()) {
            diskItems
        } else {
            BUNDLED_FALLBACK_LISTS
        }
    }

    /**
     * Returns the playlists, fetching from the network when forced, when none are held,
     * or when the last fetch is older than the TTL. On failure falls back to the disk cache,
     * then to the current value, then to the bundled lists.
     */
    suspend fun getPlaylists(forceRefresh: Boolean = false): List<PlaylistConfigItem> = withContext(Dispatchers.IO) {
        // The lock is held across the network call, so concurrent callers wait. Once the first
        // succeeds, the rest see a fresh timestamp and return the new value without downloading
        // again.
        fetchMutex.withLock {
            val now = System.currentTimeMillis()
            val currentFlowValue = _playlistsFlow.value

            // Return cached data if it's still fresh
            if (!forceRefresh && currentFlowValue.isNotEmpty() && (now - lastFetchTimestamp) < CACHE_TTL_MS) {
                return@withContext currentFlowValue
            }

            // Fetch from the network
            val freshItems = fetchFromNetwork()
            if (freshItems.isNotEmpty()) {
                // The timestamp is set only on success, so a failed fetch gets no cooldown and the
                // next call retries the network.
                lastFetchTimestamp = now
                saveToDiskCache(freshItems)
                _playlistsFlow.value = freshItems
                return@withContext freshItems
            }

            // Fall back to the disk cache
            val diskItems = readFromDiskCache()
            if (diskItems.isNotEmpty()) {
                // Serving disk data leaves lastFetchTimestamp unchanged, so the network is tried
                // again on the next call.
                _playlistsFlow.value = diskItems
                return@withContext diskItems
            }

            // Return whatever is already in memory or the bundled fallbacks
            if (currentFlowValue.isNotEmpty()) {
                return@withContext currentFlowValue
            }

            // Unlike the other branches, this one does not update the flow.
            return@withContext BUNDLED_FALLBACK_LISTS
        }
    }

    /**
     * Downloads and validates the remote playlist configuration; returns an empty list on failure.
     */
    private fun fetchFromNetwork(): List<PlaylistConfigItem> {
        return try {
            val request = Request.Builder()
                .url(GITHUB_CONFIG_URL)
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "IraqMaxPro-App/3.0.0")
                .build()

            // use() closes the response, including on the early returns below, which exit
            // fetchFromNetwork itself.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "GitHub config request failed: HTTP ${response.code}")
                    return emptyList()
                }

                // A null body becomes "", which is then treated as a failure.
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) {
                    return emptyList()
                }

                // An empty result from validation counts as failure, and callers then fall back.
                val parsed = GitHubConfigValidator.parseAndValidate(body)
                if (parsed.isNotEmpty()) {
                    Log.i(TAG, "Successfully loaded and validated ${parsed.size} playlists from GitHub")
                }
                parsed
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error fetching GitHub configuration (${e.javaClass.simpleName}): ${e.message}")
            emptyList()
        }
    }

    private fun readFromDiskCache(): List<PlaylistConfigItem> {
        return try {
            // An empty cache file is treated the same as a missing one.
            if (!cacheFile.exists() || cacheFile.length() == 0L) return emptyList()
            val raw = cacheFile.readText(Charsets.UTF_8)
            GitHubConfigValidator.parseAndValidate(raw)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read disk cache: ${e.message}")
            emptyList()
        }
    }

    private fun saveToDiskCache(items: List<PlaylistConfigItem>) {
        try {
            // Writing to a temp file and then renaming it keeps a crash mid-write from leaving a
            // partial cache file.
            val tmp = File(context.filesDir, "$CACHE_FILE_NAME.tmp")
            // This layout is read back through parseAndValidate, so it must stay in a shape that
            // function accepts.
            val root = mapOf(
                "version" to 1,
                "auto_update" to true,
                "lists" to items
            )
            val json = gson.toJson(root)
            tmp.writeText(json, Charsets.UTF_8)
            // If the rename fails, the contents are copied instead. That copy is a plain
            // overwrite, not a rename.
            if (!tmp.renameTo(cacheFile)) {
                cacheFile.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8)
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save disk cache: ${e.message}")
        }
    }

    /**
     * Retrieve matching playlist configuration item by numerical ID.
     */
    fun getPlaylistById(id: Int): PlaylistConfigItem? {
        // With duplicate IDs, the first item in list order wins.
        return _playlistsFlow.value.firstOrNull { it.id == id }
    }

    /**
     * Finds the playlist whose string ID equals the trimmed, upper-cased code,
     * or whose trimmed, upper-cased name does.
     */
    fun getPlaylistByCode(code: String): PlaylistConfigItem? {
        // For example, " ab12 " becomes "AB12". stringId is compared as stored, without trimming
        // or case folding.
        val cleanCode = code.trim().uppercase()
        return _playlistsFlow.value.firstOrNull { item ->
            item.stringId == cleanCode || item.name.trim().uppercase() == cleanCode
        }
    }
}
