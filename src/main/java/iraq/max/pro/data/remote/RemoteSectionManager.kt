/*
 * Keeps the app's ordered list of sections in a StateFlow, seeded from a JSON copy in
 * SharedPreferences or from the built-in defaults. Every change builds a new list and goes through
 * persistSections, which sorts it by order, writes the JSON and then publishes the list, so the
 * cache and the flow hold the same list. A remote sync downloads a JSON array over OkHttp and
 * passes it to applyRemoteJson, which replaces the whole list. getInstance shares one instance
 * built on the application context.
 */
package iraq.max.pro.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Manages Remote Section Management configurations.
 * It holds up-to-date section order, visibility (enabled/disabled),
 * custom Arabic titles, and syncs with remote server if available.
 */
class RemoteSectionManager(
    private val context: Context,
    private val httpClient: OkHttpClient? = null
) {
    /**
     * These are declared before the flow because its initial value calls loadCachedSections during
     * construction. If they were moved below it, they would still be null at that point.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * An injected client is used as given. Otherwise a client is built with a 10 s connect timeout
     * and a 15 s read timeout.
     */
    private val client: OkHttpClient = httpClient ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // StateFlow to track the active list of sections dynamically
    private val _sectionsFlow = MutableStateFlow<List<SectionConfig>>(loadCachedSections())
    val sectionsFlow: StateFlow<List<SectionConfig>> = _sectionsFlow.asStateFlow()

    init {
        // Trigger an asynchronous remote sync on initialization
        CoroutineScope(Dispatchers.IO).launch {
            syncWithRemoteIfAvailable()
        }
    }

    /**
     * Loads cached section configuration from SharedPreferences.
     */
    private fun loadCachedSections(): List<SectionConfig> {
        // A missing key, a parse failure and an empty or null list all fall back to
        // DEFAULT_SECTIONS.
        val json = prefs.getString(KEY_SECTIONS_JSON, null) ?: return DEFAULT_SECTIONS
        return try {
            // The TypeToken keeps the generic element type, so Gson builds SectionConfig objects
            // rather than maps.
            val type = object : TypeToken<List<SectionConfig>>() {}.type
            val list: List<SectionConfig>? = gson.fromJson(json, type)
            if (list.isNullOrEmpty()) DEFAULT_SECTIONS else list.sortedBy { it.order }
        } catch (e: Exception) {
            Log.w(TAG, "Failed parsing cached section config, using defaults", e)
            DEFAULT_SECTIONS
        }
    }

    /**
     * Saves the section configuration to local preferences and updates the flow.
     */
    private fun persistSections(sections: List<SectionConfig>) {
        // sortedBy is stable, so sections with equal order keep their list position. apply()
        // writes to disk asynchronously, while the flow gets the same sorted list at once.
        val sortedSections = sections.sortedBy { it.order }
        val json = gson.toJson(sortedSections)
        prefs.edit().putString(KEY_SECTIONS_JSON, json).apply()
        _sectionsFlow.value = sortedSections
    }

    /**
     * Gets the current active sections (only enabled ones, sorted by order).
     */
    fun getActiveSections(): List<SectionConfig> {
        // Disabled sections are dropped here but stay in the flow and in the cache.
        return _sectionsFlow.value.filter { it.enabled }.sortedBy { it.order }
    }

    /**
     * Updates or inserts a section configuration.
     */
    fun updateSection(id: String, enabled: Boolean, order: Int, customTitle: String? = null) {
        val currentList = _sectionsFlow.value.toMutableList()
        // The id match ignores case, so "Movies" updates the "movies" entry.
        val index = currentList.indexOfFirst { it.id.equals(id, ignoreCase = true) }
        if (index >= 0) {
            // A blank or whitespace-only customTitle clears the custom title, so displayTitle
            // falls back to defaultTitle.
            currentList[index] = currentList[index].copy(
                enabled = enabled,
                order = order,
                customTitle = customTitle?.trim()?.takeIf { it.isNotBlank() }
            )
        } else {
            // An unknown id is appended with the id itself as defaultTitle and with customTitle
            // untrimmed; the new entry keeps the caller's casing.
            currentList.add(
                SectionConfig(
                    id = id,
                    defaultTitle = id,
                    customTitle = customTitle,
                    enabled = enabled,
                    order = order
                )
            )
        }
        persistSections(currentList)
    }

    /**
     * Toggles visibility of a section.
     */
    fun toggleSection(id: String): Boolean {
        val currentList = _sectionsFlow.value.toMutableList()
        val index = currentList.indexOfFirst { it.id.equals(id, ignoreCase = true) }
        // Returns the new enabled state. An unknown id also returns false and persists nothing, so
        // false alone cannot tell "now hidden" from "not found".
        return if (index >= 0) {
            val newEnabled = !currentList[index].enabled
            currentList[index] = currentList[index].copy(enabled = newEnabled)
            persistSections(currentList)
            newEnabled
        } else {
            false
        }
    }

    /**
     * Resets sections list to default.
     */
    fun resetToDefaults() {
        persistSections(DEFAULT_SECTIONS)
    }

    /**
     * Parse and apply remote section config JSON configuration.
     */
    fun applyRemoteJson(jsonString: String): Boolean {
        return try {
            // A body that is not a JSON array, or an element without "id", throws and lands in the
            // catch, leaving the current list untouched.
            val array = JSONArray(jsonString)
            val loadedList = mutableListOf<SectionConfig>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Ids are lowercased so that they match the keys in DEFAULT_SECTIONS.
                val id = obj.getString("id").lowercase()
                val defaultTitle = obj.optString("title", "")
                val enabled = obj.optBoolean("enabled", true)
                // A missing order falls back to the element's index. For
                // [{"id":"Movies","order":5},{"id":"news"}], this yields movies=5 and news=1, so
                // after sorting, news comes first.
                val order = obj.optInt("order", i)

                // Get default Arabic title from standard defaults if exists
                val defaultConfigItem = DEFAULT_SECTIONS.firstOrNull { it.id == id }
                // Ids not in the defaults use the id itself as the title.
                val displayDefaultTitle = defaultConfigItem?.defaultTitle ?: id

                // The remote "title" becomes customTitle and is dropped when blank, while
                // defaultTitle always comes from the defaults or the id.
                loadedList.add(
                    SectionConfig(
                        id = id,
                        defaultTitle = displayDefaultTitle,
                        customTitle = defaultTitle.takeIf { it.isNotBlank() },
                        enabled = enabled,
                        order = order
                    )
                )
            }
            // An empty array keeps the current list rather than wiping it.
            if (loadedList.isNotEmpty()) {
                persistSections(loadedList)
                Log.i(TAG, "Applied ${loadedList.size} remote section configs successfully.")
                true
            } else false
        } catch (e: Exception) {
            Log.e(TAG, "Failed applying remote section config JSON: ${e.message}", e)
            false
        }
    }

    /**
     * Fetches section configuration JSON from [remoteUrl], if given, and applies it.
     */
    suspend fun syncWithRemoteIfAvailable(remoteUrl: String? = null): Boolean = withContext(Dispatchers.IO) {
        // With no URL, nothing is fetched and the result is false.
        if (remoteUrl == null) return@withContext false
        try {
            val request = Request.Builder().url(remoteUrl).build()
            // execute() blocks, so the call runs on the IO dispatcher.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body is treated as empty and gives false.
                val jsonStr = response.body?.string() ?: ""
                if (jsonStr.isNotBlank()) {
                    // The result of applyRemoteJson becomes the sync result. Non-2xx responses are
                    // closed and give false.
                    return@withContext applyRemoteJson(jsonStr)
                }
            } else response.close()
        } catch (e: Exception) {
            // Network and URL errors are only logged, so the sync reports false without throwing.
            Log.w(TAG, "Remote section sync skipped/failed: ${e.message}")
        }
        false
    }

    companion object {
        private const val TAG = "RemoteSectionManager"
        private const val PREFS_NAME = "iraq_max_pro_sections_prefs"
        private const val KEY_SECTIONS_JSON = "remote_sections_configuration"
        private const val KEY_LAST_SYNC_TIME = "remote_sections_last_sync"

        // Default section order with Arabic titles
        val DEFAULT_SECTIONS = listOf(
            SectionConfig(id = "live", defaultTitle = "مباشر", customTitle = null, enabled = true, order = 0),
            SectionConfig(id = "matches", defaultTitle = "المباريات", customTitle = null, enabled = true, order = 1),
            SectionConfig(id = "movies", defaultTitle = "أفلام", customTitle = null, enabled = true, order = 2),
            SectionConfig(id = "series", defaultTitle = "مسلسلات", customTitle = null, enabled = true, order = 3),
            SectionConfig(id = "settings", defaultTitle = "الإعدادات", customTitle = null, enabled = true, order = 4)
        )

        @Volatile
        private var INSTANCE: RemoteSectionManager? = null

        fun getInstance(context: Context): RemoteSectionManager {
            // Double-checked locking on the @Volatile field creates one instance. Only the
            // application context is stored, not the caller's context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RemoteSectionManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
