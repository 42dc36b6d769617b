/*
 * Returns source credentials per normalized code under a per-code mutex, using the cache unless
 * forced or older than CACHE_TTL.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.SourceCreds
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun PlaylistApiClient.getSourceLocked(code: String, forceRefresh: Boolean): SourceCreds {
    val key = code.trim().uppercase()
    val lock = sourceLocks.getOrPut(key) { Mutex() }
    lock.withLock {
        val now = System.currentTimeMillis()
        val cached = sourceCacheByCode[key]
        if (!forceRefresh && cached != null && now - cached.second < CACHE_TTL) {
            return cached.first
        }
        val fresh = fetchSingleSource(key)
        sourceCacheByCode[key] = fresh to System.currentTimeMillis()
        // Keeps the cached full source list in step by swapping in the fresh entry, matching codes
        // case-insensitively; a null list stays null.
        cachedSources = cachedSources?.map { if (it.code.equals(key, true)) fresh else it }
        return fresh
    }
}
