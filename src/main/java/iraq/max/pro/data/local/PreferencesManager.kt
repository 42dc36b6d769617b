/*
 * Persists user settings in one private SharedPreferences file and mirrors most of them in
 * StateFlows so observers see each change as soon as it is written. Each setter follows the same
 * pattern: normalize the input, write it with apply(), then publish the same value to its flow, so
 * the flow and the stored value stay equal. Every flow is seeded from storage when the object is
 * built. Favorites are kept as a Gson-encoded JSON list, and source codes as a '|'-joined string.
 * Per-channel values use keys built from the channel id.
 */
package iraq.max.pro.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import iraq.max.pro.data.model.FavoriteItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PreferencesManager(context: Context) {
    companion object {
        private const val PREFS_NAME = ""
        private const val KEY_FAVORITES = "user_favorites"
        private const val KEY_SOURCE_MODE = "source_mode"
        private const val KEY_CONFIGURED_SOURCE_CODES = "iptv_source_codes"
        private const val KEY_DISCOVERED_SOURCE_CODES = "source_codes_discovered_cache"
        private const val KEY_TELEGRAM_SUBSCRIBED = "telegram_mandatory_channel_joined"
        private const val KEY_INTRO_SEEN = "telegram_intro_seen_v2"
        private const val KEY_PLAYER_THEME = "player_ui_theme"
        private const val KEY_CHANNEL_VIEW_MODE = "channel_display_view_mode"

        private const val KEY_DEVICE_MODE = "app_device_mode"
        private const val KEY_DEVICE_MODE_SELECTED = "app_device_mode_selected"
        private const val KEY_DRAMA_LIVE_CODE = "drama_live_activation_code"
        private const val KEY_DRAMA_LIVE_SYNC_URL = "drama_live_sync_url"

        private val DEFAULT_SOURCE_CODES = listOf("1", "2")
        private val SOURCE_CODE_PATTERN = Regex("""^[A-Za-z0-9_]+$""")
        private val RESERVED_SOURCE_CODES = setOf("ALL", "MERGED")

        @Volatile
        private var INSTANCE: PreferencesManager? = null
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one. The
         * instance keeps the application context, not the context passed in.
         */
        fun getInstance(context: Context): PreferencesManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: PreferencesManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
    }

    /**
     * prefs and gson must stay declared above every flow, because Kotlin runs property
     * initializers top-down and the flow initializers read storage through them.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    private val _favoritesFlow = MutableStateFlow(loadFavorites())
    val favoritesFlow: StateFlow<List<FavoriteItem>> = _favoritesFlow.asStateFlow()

    private fun loadFavorites(): List<FavoriteItem> {
        // A missing key, JSON that decodes to null, or any parse exception all yield an empty
        // list, so a damaged favorites value never stops construction.
        val json = prefs.getString(KEY_FAVORITES, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<FavoriteItem>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Checks the in-memory flow value, not storage, so it reflects the latest toggle immediately.
     */
    fun isFavorite(id: String): Boolean = _favoritesFlow.value.any { it.id == id }

    /**
     * Returns true when the item was added and false when an entry with the same id was removed.
     * New items go to index 0, so the list runs newest first.
     */
    fun toggleFavorite(item: FavoriteItem): Boolean {
        val current = _favoritesFlow.value.toMutableList()
        val existingIndex = current.indexOfFirst { it.id == item.id }
        val isAdded = if (existingIndex >= 0) {
            current.removeAt(existingIndex)
            false
        } else {
            current.add(0, item)
            true
        }
        val json = gson.toJson(current)
        prefs.edit().putString(KEY_FAVORITES, json).apply()
        _favoritesFlow.value = current
        return isAdded
    }

    fun removeFavorite(id: String) {
        val current = _favoritesFlow.value.toMutableList()
        // Removes every entry with this id. An unknown id still rewrites the same list and
        // re-emits it.
        current.removeAll { it.id == id }
        val json = gson.toJson(current)
        prefs.edit().putString(KEY_FAVORITES, json).apply()
        _favoritesFlow.value = current
    }

    fun clearAllFavorites() {
        prefs.edit().remove(KEY_FAVORITES).apply()
        _favoritesFlow.value = emptyList()
    }

    private val _sourceModeFlow = MutableStateFlow(getSourceMode())
    val sourceModeFlow: StateFlow<String> = _sourceModeFlow.asStateFlow()

    /**
     * Defaults to the lowercase "merged" mode when nothing has been stored.
     */
    fun getSourceMode(): String = prefs.getString(KEY_SOURCE_MODE, "merged") ?: "merged"

    fun setSourceMode(mode: String) {
        // The "merged" check ignores case and always stores it lowercase. Any other mode is
        // trimmed and uppercased, so "q1" is stored as "Q1".
        val normalized = if (mode.equals("merged", ignoreCase = true)) {
            "merged"
        } else {
            mode.trim().uppercase()
        }
        prefs.edit().putString(KEY_SOURCE_MODE, normalized).apply()
        _sourceModeFlow.value = normalized
    }

    private val _configuredSourceCodesFlow = MutableStateFlow(getConfiguredSourceCodes())
    val configuredSourceCodesFlow: StateFlow<List<String>> = _configuredSourceCodesFlow.asStateFlow()

    /**
     * The discovered cache takes priority over the user-configured value, and the two defaults
     * apply only when neither key exists. Entries are trimmed, filtered to letters, digits and
     * underscores, de-duplicated and sorted. For example, a cached "10|M3|abc|2" yields [2, M3,
     * 10, abc].
     */
    fun getConfiguredSourceCodes(): List<String> {
        val cachedDiscovered = prefs.getString(KEY_DISCOVERED_SOURCE_CODES, null)
        val userConfigured = prefs.getString(KEY_CONFIGURED_SOURCE_CODES, null)
        val raw = cachedDiscovered?.split('|') ?: userConfigured?.split('|') ?: DEFAULT_SOURCE_CODES
        return raw.asSequence()
            .map { it.trim() }
            .filter { SOURCE_CODE_PATTERN.matches(it) }
            .distinct()
            .sortedWith(sourceCodeComparator())
            .toList()
    }

    /**
     * Unlike the getter, this also drops the reserved codes ALL and MERGED. An input left empty
     * after filtering returns false and writes nothing, so the stored list is never cleared this
     * way.
     */
    fun replaceDiscoveredSourceCodes(rawCodes: List<String>): Boolean {
        val normalized = rawCodes.asSequence()
            .map { it.trim() }
            .filter { SOURCE_CODE_PATTERN.matches(it) && it !in RESERVED_SOURCE_CODES }
            .distinct()
            .sortedWith(sourceCodeComparator())
            .toList()
        if (normalized.isEmpty()) return false
        // Computed before the flow is overwritten. The result reports whether the list differs
        // from the current one, even though both keys are rewritten in either case.
        val changed = _configuredSourceCodesFlow.value != normalized
        prefs.edit()
            .putString(KEY_CONFIGURED_SOURCE_CODES, normalized.joinToString("|"))
            .putString(KEY_DISCOVERED_SOURCE_CODES, normalized.joinToString("|"))
            .apply()
        _configuredSourceCodesFlow.value = normalized

        // A specific source mode that is no longer among the codes would select nothing, so the
        // mode falls back to merged. This goes through setSourceMode, so the mode flow is updated
        // as well.
        val currentMode = _sourceModeFlow.value
        if (!currentMode.equals("merged", ignoreCase = true) &&
            normalized.none { it.equals(currentMode, ignoreCase = true) }
        ) {
            setSourceMode("merged")
        }
        return changed
    }

    // Codes with a numeric value sort first by that number, the rest alphabetically.
    private fun sourceCodeComparator(): Comparator<String> = Comparator { left, right ->
        val leftNumber = left.toLongOrNull()
            ?: Regex("""^[MQ](\d+)$""", RegexOption.IGNORE_CASE).matchEntire(left)?.groupValues?.get(1)?.toLongOrNull()
        // A code counts as numeric when it is all digits, or when it is M or Q followed by digits
        // in either case. "3" and "m3" both become 3 and compare equal, and the stable sort keeps
        // ties in their input order.
        val rightNumber = right.toLongOrNull()
            ?: Regex("""^[MQ](\d+)$""", RegexOption.IGNORE_CASE).matchEntire(right)?.groupValues?.get(1)?.toLongOrNull()
        when {
            leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
            // Any numeric code sorts before any non-numeric one, whatever their text.
            leftNumber != null -> -1
            rightNumber != null -> 1
            else -> left.compareTo(right)
        }
    }

    private val _telegramSubscribedFlow = MutableStateFlow(isTelegramSubscribed())
    val telegramSubscribedFlow: StateFlow<Boolean> = _telegramSubscribedFlow.asStateFlow()

    private val _introSeenFlow = MutableStateFlow(isIntroSeen())
    val introSeenFlow: StateFlow<Boolean> = _introSeenFlow.asStateFlow()

    private val _playerThemeFlow = MutableStateFlow(getPlayerTheme())
    val playerThemeFlow: StateFlow<String> = _playerThemeFlow.asStateFlow()

    private val _channelViewModeFlow = MutableStateFlow(getChannelViewMode())
    val channelViewModeFlow: StateFlow<String> = _channelViewModeFlow.asStateFlow()

    private val _deviceModeFlow = MutableStateFlow(getDeviceMode())
    val deviceModeFlow: StateFlow<String> = _deviceModeFlow.asStateFlow()

    fun isTelegramSubscribed(): Boolean = prefs.getBoolean(KEY_TELEGRAM_SUBSCRIBED, false)
    fun setTelegramSubscribed(subscribed: Boolean) {
        prefs.edit().putBoolean(KEY_TELEGRAM_SUBSCRIBED, subscribed).apply()
        _telegramSubscribedFlow.value = subscribed
    }

    fun isIntroSeen(): Boolean = prefs.getBoolean(KEY_INTRO_SEEN, false)
    fun setIntroSeen(seen: Boolean) {
        prefs.edit().putBoolean(KEY_INTRO_SEEN, seen).apply()
        _introSeenFlow.value = seen
    }

    fun getPlayerTheme(): String = prefs.getString(KEY_PLAYER_THEME, "classic") ?: "classic"
    fun setPlayerTheme(theme: String) {
        prefs.edit().putString(KEY_PLAYER_THEME, theme).apply()
        _playerThemeFlow.value = theme
    }

    fun getChannelViewMode(): String = prefs.getString(KEY_CHANNEL_VIEW_MODE, "list") ?: "list"
    fun setChannelViewMode(mode: String) {
        // Any value outside the four known modes is stored as "list", so observers only ever
        // receive one of those four.
        val safe = when (mode) {
            "compact", "wide", "grid" -> mode
            else -> "list"
        }
        prefs.edit().putString(KEY_CHANNEL_VIEW_MODE, safe).apply()
        _channelViewModeFlow.value = safe
    }

    fun isDeviceModeSelected(): Boolean = prefs.getBoolean(KEY_DEVICE_MODE_SELECTED, false)
    fun getDeviceMode(): String = prefs.getString(KEY_DEVICE_MODE, "phone") ?: "phone"
    fun setDeviceMode(mode: String) {
        // Anything other than "tv", in any case, becomes "phone".
        val safe = if (mode.equals("tv", ignoreCase = true)) "tv" else "phone"
        // The selected flag is written in the same edit, so isDeviceModeSelected turns true the
        // first time any mode is set, even when it is the default "phone".
        prefs.edit()
            .putString(KEY_DEVICE_MODE, safe)
            .putBoolean(KEY_DEVICE_MODE_SELECTED, true)
            .apply()
        _deviceModeFlow.value = safe
    }

    private val _dramaLiveCodeFlow = MutableStateFlow(getDramaLiveCode())
    val dramaLiveCodeFlow: StateFlow<String> = _dramaLiveCodeFlow.asStateFlow()

    fun getDramaLiveCode(): String = prefs.getString(KEY_DRAMA_LIVE_CODE, "") ?: ""
    fun setDramaLiveCode(code: String) {
        // The code is trimmed before it is stored, and the flow receives the trimmed value.
        val clean = code.trim()
        prefs.edit().putString(KEY_DRAMA_LIVE_CODE, clean).apply()
        _dramaLiveCodeFlow.value = clean
    }

    fun getDramaLiveSyncUrl(): String = prefs.getString(KEY_DRAMA_LIVE_SYNC_URL, "") ?: ""
    /**
     * Unlike the other settings, this value has no flow, so readers must call the getter again to
     * see a change.
     */
    fun setDramaLiveSyncUrl(url: String) {
        prefs.edit().putString(KEY_DRAMA_LIVE_SYNC_URL, url.trim()).apply()
    }

    /** Records when the channel [id] was last opened. */
    fun updateLastAccess(name: String, id: String) {
        // Blank ids are skipped so that all of them do not share the single key "last_access_".
        // The timestamp is wall-clock milliseconds, stored under one key per id.
        if (id.isBlank()) return
        prefs.edit().putLong("last_access_$id", System.currentTimeMillis()).apply()
    }

    fun getLastSuccessfulSource(channelId: String): String? {
        if (channelId.isBlank()) return null
        return prefs.getString("last_working_src_$channelId", null)
    }

    /**
     * Both ids must be non-blank. Later calls for the same channel overwrite the previous source.
     */
    fun setLastSuccessfulSource(channelId: String, sourceId: String) {
        if (channelId.isBlank() || sourceId.isBlank()) return
        prefs.edit().putString("last_working_src_$channelId", sourceId).apply()
    }
}
