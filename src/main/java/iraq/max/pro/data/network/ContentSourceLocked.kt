/*
 * Returns credentials for a trimmed, uppercased code, serializing lookups per code with its own
 * mutex so concurrent callers share one fetch and its cached result.
 */
package iraq.max.pro.data.network

import iraq.max.pro.data.model.SourceCreds
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun PlaylistApiClient.getContentSourceLocked(code: String): SourceCreds {
    val key = code.trim().uppercase()
    val lock = contentSourceLocks.getOrPut(key) { Mutex() }
    lock.withLock {
        val now = System.currentTimeMillis()
        val cached = contentSourceCache[key]
        if (cached != null && now - cached.second < CACHE_TTL) return cached.first

        // A failure becomes an "unsuccess" record that is cached like a success, so it is returned
        // for CACHE_TTL without retrying.
        val fresh = try {
            getSource(key, false)
        } catch (e: Exception) {
            SourceCreds(
                code = key,
                status = "unsuccess",
                message = "المصدر غير متاح: ${e.message}",
            )
        }
        contentSourceCache[key] = fresh to now
        return fresh
    }
}
