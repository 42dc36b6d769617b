/*
 * This repository merges live TV content from up to three places: the optional Zion and DramaLive
 * sources, and the API client keyed by the source mode stored in preferences. For "live", a
 * category id prefixed "zion_" or "drama_" goes to the matching optional source, any other
 * specific id goes to the API client alone, and "all" or blank combines all three. Every other
 * type goes straight to the API client. The fetching methods catch exceptions around each source,
 * so a failing source adds nothing instead of failing the call; the live non-live category fetch
 * is the exception. Invalidation reaches every source.
 */
package iraq.max.pro.data.repository

import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.SourceCreds
import iraq.max.pro.data.model.SourceStatus
import iraq.max.pro.data.model.SportsContentOrder
import iraq.max.pro.data.model.StreamItem
import iraq.max.pro.data.model.VodInfo
import iraq.max.pro.data.model.getSourceDisplayName
import iraq.max.pro.data.network.DramaLiveDataSource
import iraq.max.pro.data.network.PlaylistApiClient
import iraq.max.pro.data.network.ZionM3uSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * مستودع البيانات - يوفر واجهة موحدة للوصول للبيانات من مصادر IPTV.
 *
 * الاستخدام: [getInstance] يضمن instance واحد (Double-Check Locking).
 * استخدم دائماً [getInstance] بدلاً من الـ constructor المباشر.
 */
class PlaylistRepository(
    private val apiClient: PlaylistApiClient,
    private val prefs: PreferencesManager,
    private val zionSource: ZionM3uSource? = null,
    private val dramaSource: DramaLiveDataSource? = null
) {

    /**
     * جلب الكاش الثابت للفئات - يُعاد فوراً للـ UI.
     */
    suspend fun getCachedCategories(type: String): List<PlaylistCategory> =
        withContext(Dispatchers.IO) {
            // Only "live" adds the extra sources, in the order Zion, then DramaLive, then the API
            // client's cached categories; categories are not deduplicated, so an id present in two
            // sources appears twice.
            if (type == "live") {
                val zionCategories = zionSource?.getCachedCategories().orEmpty()
                val dramaLiveCategories = dramaSource?.getCachedCategories().orEmpty()
                val cached = apiClient.getCachedCategories(type, prefs.getSourceMode())
                zionCategories + dramaLiveCategories + cached
            } else {
                apiClient.getCachedCategories(type, prefs.getSourceMode())
            }
        }

    /**
     * جلب الكاش الثابت للبث - يُعاد فوراً للـ UI.
     */
    suspend fun getCachedStreams(type: String, categoryId: String = "all"): List<StreamItem> =
        withContext(Dispatchers.IO) {
            // The trimmed id only decides the route; the API client calls below receive the
            // original categoryId.
            val normalizedCategoryId = categoryId.trim()
            if (type == "live") {
                when {
                    // If the optional source is null, this returns an empty list rather than
                    // falling back to the API client.
                    normalizedCategoryId.startsWith("zion_") -> return@withContext zionSource?.getCachedStreams(normalizedCategoryId).orEmpty()
                    normalizedCategoryId.startsWith("drama_") -> return@withContext dramaSource?.getCachedStreams(normalizedCategoryId).orEmpty()
                    // Any other specific id, for example "12", reads only the API client's cache
                    // for that category.
                    normalizedCategoryId != "all" && normalizedCategoryId.isNotEmpty() ->
                        return@withContext apiClient.getCachedStreams(type, categoryId, prefs.getSourceMode())
                }

                // Reached only for "all" or a blank id, which both mean every source combined.
                val zionStreams = zionSource?.getCachedStreams("all").orEmpty()
                val dramaLiveStreams = dramaSource?.getCachedStreams("all").orEmpty()
                val cachedCombined = apiClient.getCachedStreams(type, "all", prefs.getSourceMode())

                // distinctBy keeps the first item for each id, so on a collision Zion wins over
                // DramaLive, which wins over the API client.
                return@withContext (zionStreams + dramaLiveStreams + cachedCombined).distinctBy { it.id }
            }

            // Non-live types ignore the optional sources entirely.
            return@withContext apiClient.getCachedStreams(type, categoryId, prefs.getSourceMode())
        }

    /** جلب فئات المحتوى (يستخدم المصدر المحدد) */
    suspend fun getCategories(type: String): List<PlaylistCategory> =
        withContext(Dispatchers.IO) {
            if (type == "live") {
                // Each source has its own try, so one failure empties only its own slice of the
                // result.
                val zionCategories = try {
                    zionSource?.getCategories() ?: emptyList()
                } catch (_: Exception) { emptyList() }
                val dramaLiveCategories = try {
                    dramaSource?.getCategories() ?: emptyList()
                } catch (_: Exception) { emptyList() }
                val sourceMode = prefs.getSourceMode()
                val xtreamCategories = try {
                    // Only the API client's categories are reordered; Zion and DramaLive keep
                    // their own order and stay in front.
                    SportsContentOrder.prioritizeCategories(
                        apiClient.getCategories(type, sourceMode)
                    )
                } catch (_: Exception) { emptyList() }

                zionCategories + dramaLiveCategories + xtreamCategories
            } else {
                // Unlike the live branch, an exception here reaches the caller.
                apiClient.getCategories(type, prefs.getSourceMode())
            }
        }

    /** جلب قائمة البث (يستخدم المصدر المحدد) */
    suspend fun getStreams(
        type: String,
        categoryId: String = "",
        search: String = "",
        onPartialResult: ((List<StreamItem>) -> Unit)? = null
    ): List<StreamItem> = withContext(Dispatchers.IO) {

        // The default categoryId "" falls through to the combined branch below.
        if (type == "live") {
            val normalizedCategoryId = categoryId.trim()
            when {
                normalizedCategoryId.startsWith("zion_") -> {
                    return@withContext try {
                        zionSource?.getStreams(normalizedCategoryId, search) ?: emptyList()
                    } catch (_: Exception) {
                        emptyList()
                    }
                }

                normalizedCategoryId.startsWith("drama_") -> {
                    return@withContext try {
                        // DramaLive streams are reordered; a null source passes an empty list
                        // through.
                        SportsContentOrder.prioritizeDramaLiveStreams(
                            dramaSource?.getStreams(normalizedCategoryId, search) ?: emptyList()
                        )
                    } catch (_: Exception) {
                        emptyList()
                    }
                }

                normalizedCategoryId != "all" && normalizedCategoryId.isNotEmpty() -> {
                    val sourceMode = prefs.getSourceMode()
                    return@withContext try {
                        // onPartialResult goes only to the API client, so partial results never
                        // include Zion or DramaLive streams.
                        apiClient.getStreams(type, categoryId, sourceMode, search, onPartialResult)
                            .distinctBy { it.id }
                    } catch (_: Exception) {
                        emptyList()
                    }
                }
            }

            // Same routing as getCachedStreams, but each fetch is guarded and search is forwarded
            // to every source.
            val zionStreams = try {
                zionSource?.getStreams("all", search) ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
            val dramaLiveStreams = try {
                dramaSource?.getStreams("all", search) ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
            val sourceMode = prefs.getSourceMode()
            val xtreamStreams = try {
                // In the combined path, partial results show the API streams alone, before the
                // other sources are merged in front of them.
                apiClient.getStreams(type, "all", sourceMode, search, onPartialResult)
                    .distinctBy { it.id }
            } catch (_: Exception) {
                emptyList()
            }

            // Deduplicated again across sources, keeping the Zion, DramaLive, API order of
            // precedence.
            return@withContext (zionStreams + dramaLiveStreams + xtreamStreams).distinctBy { it.id }
        }

        val sourceMode = prefs.getSourceMode()
        // Any failure becomes an empty list, so callers cannot tell an error from a category with
        // no content.
        try {
            apiClient.getStreams(type, categoryId, sourceMode, search, onPartialResult)
                .distinctBy { it.id }
        } catch(e: Exception) {
            emptyList()
        }
    }

    /** هل يوجد مصدر نشط للوضع الحالي (merged أو مصدر محدد)؟ */
    suspend fun hasActiveSourceForCurrentMode(): Boolean {
        // "merged" is matched case-insensitively and is true if any source succeeded with a
        // non-blank dns; any other mode checks only that one source code.
        val mode = prefs.getSourceMode()
        if (mode.equals("merged", ignoreCase = true)) {
            return apiClient
                .getSources(forceRefresh = false)
                .any { it.status == "success" && it.dns.isNotBlank() }
        }
        return apiClient
            .getSource(mode, forceRefresh = false)
            .let { it.status == "success" && it.dns.isNotBlank() }
    }

    /** كاش VodInfo بمفتاح المصدر والمعرف */
    private val vodInfoCache = ConcurrentHashMap<String, VodInfo>()

    /** جلب تفاصيل المسلسل */
    suspend fun getSeriesDetail(
        seriesId: String,
        sourceCode: String
    ): SeriesDetail? = apiClient.getSeriesDetail(seriesId, sourceCode)

    /**
     * جلب معلومات VOD مع الاحتفاظ بالنتيجة في الكاش
     */
    suspend fun getVodInfo(
        vodId: String,
        sourceCode: String
    ): VodInfo? {
        // For example, source "a" and id "12" give the key "a_12".
        val cacheKey = "${sourceCode}_$vodId"
        vodInfoCache[cacheKey]?.let { return it }
        // Null results are not stored, so a failed lookup is retried on the next call, and this
        // class never evicts entries.
        return apiClient.getVodInfo(vodId, sourceCode)?.also { vodInfoCache[cacheKey] = it }
    }
    suspend fun getSources(forceRefresh: Boolean = false): List<SourceCreds> {
        // A forced refresh clears the API client's whole cache first and also passes the flag on.
        if (forceRefresh) apiClient.invalidateCache()
        return apiClient.getSources(forceRefresh)
    }

    /**
     * Discovered codes are written to preferences, and the content cache is cleared only when that
     * write reports a change.
     */
    suspend fun discoverControlPanelCodes(forceRefresh: Boolean = false): List<String> = withContext(Dispatchers.IO) {
        val discoveredCodes = apiClient.discoverAvailableSourceCodes(forceRefresh = forceRefresh)

        // An empty discovery leaves the stored codes untouched.
        if (discoveredCodes.isNotEmpty()) {
            val changed = prefs.replaceDiscoveredSourceCodes(discoveredCodes)
            if (changed) {
                apiClient.invalidateContentCache()
            }
        }

        // Configured codes take priority; the discovered list is returned only when none are
        // configured.
        prefs.getConfiguredSourceCodes().ifEmpty { discoveredCodes }
    }

    suspend fun getSourceStatuses(forceRefresh: Boolean = false): List<SourceStatus> = withContext(Dispatchers.IO) {
        // Each source is mapped through toSourceStatus, which reads preferences again for every
        // item.
        apiClient.getSources(forceRefresh = forceRefresh).map { source -> toSourceStatus(source) }
    }

    suspend fun getSourceStatus(code: String, forceRefresh: Boolean = false): SourceStatus = withContext(Dispatchers.IO) {
        val source = apiClient.getSource(code, forceRefresh = forceRefresh)
        toSourceStatus(source)
    }

    /** يحوّل بيانات المصدر إلى حالة للعرض؛ المصدر النشط في وضع merged هو أول مصدر مُعد */
    private fun toSourceStatus(source: SourceCreds): SourceStatus {
        // A source is marked active when its code equals the mode exactly, or when the mode is
        // "merged" and it is the first configured code. For example, with mode "merged" and
        // configured ["b","c"], only "b" is active.
        val currentMode = prefs.getSourceMode()
        // Online needs status "success" and a non-empty dns; only offline sources carry a message,
        // falling back to the default text when theirs is empty.
        val isOnline = source.status == "success" && source.dns.isNotEmpty()
        return SourceStatus(
            source.code,
            getSourceDisplayName(source.code),
            isOnline,
            source.latencyMs,
            source.checkedAt,
            if (isOnline) null else source.message.ifEmpty { "غير متصل" },
            source.expDate,
            currentMode == source.code || (
                currentMode.equals("merged", ignoreCase = true) &&
                    source.code == prefs.getConfiguredSourceCodes().firstOrNull()
                )
        )
    }

    /** مسح الكاش (يشمل كاش DramaLive و Zion) */
    fun invalidateCache() {
        // The optional sources are cleared the same way here and in invalidateContentCache; the
        // two methods differ only in which API client cache they clear.
        dramaSource?.invalidateCache()
        zionSource?.invalidateCache()
        apiClient.invalidateCache()
    }

    /** مسح كاش المحتوى */
    fun invalidateContentCache() {
        // Only the API client's content cache is cleared, not its full cache.
        dramaSource?.invalidateCache()
        zionSource?.invalidateCache()
        apiClient.invalidateContentCache()
    }

    companion object {
        /**
         * Volatile makes an instance created by one thread visible to the unlocked read in other
         * threads.
         */
        @Volatile private var instance: PlaylistRepository? = null

        fun getInstance(
            apiClient: PlaylistApiClient,
            prefs: PreferencesManager,
            zionSource: ZionM3uSource? = null,
            dramaSource: DramaLiveDataSource? = null
        ): PlaylistRepository {
            // After the first call creates the instance, later calls return it and ignore their
            // own arguments, including different optional sources.
            return instance ?: synchronized(this) {
                instance ?: PlaylistRepository(
                    apiClient,
                    prefs,
                    zionSource,
                    dramaSource
                ).also { instance = it }
            }
        }
    }
}
