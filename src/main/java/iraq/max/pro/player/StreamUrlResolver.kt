/*
 * Parses header-carrying stream links and turns the parsed headers into a Media3 OkHttp data
 * source. resolve is called first, and its result is passed to createDataSourceFactory. All
 * streams share one lazily built client.
 */
package iraq.max.pro.player

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Splits a `url|Header=Value|Header2=Value2` link (pairs may also be joined with '&') into the
 * stream URL and the request headers it names, and builds the data source that sends them.
 */
object StreamUrlResolver {

    /**
     * Headers with a known meaning get their own fields; any other header lands in extraHeaders
     * under its name as written.
     */
    class ResolvedStream(val streamUrl: String) {
        var userAgent: String? = null
        var referer: String? = null
        var origin: String? = null
        var cookie: String? = null
        var authorization: String? = null
        val extraHeaders: MutableMap<String, String> = mutableMapOf()
    }

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
    }

    fun resolve(url: String): ResolvedStream {
        val parts = url.trim().split('|')
        val resolved = ResolvedStream(parts.first().trim())
        parts.drop(1).flatMap { it.split('&') }.forEach { pair ->
            val key = pair.substringBefore('=', "").trim()
            // Only the first '=' splits a pair, so "Cookie=a=b" keeps "a=b" as the value.
            val value = pair.substringAfter('=', "").trim()
            // A pair missing '=', a name or a value is skipped, and a repeated name keeps its last
            // value.
            if (key.isEmpty() || value.isEmpty()) return@forEach
            // Header names match case-insensitively, and both spellings of user agent and referrer
            // are accepted.
            when (key.lowercase()) {
                "user-agent", "useragent" -> resolved.userAgent = value
                "referer", "referrer" -> resolved.referer = value
                "origin" -> resolved.origin = value
                "cookie" -> resolved.cookie = value
                "authorization" -> resolved.authorization = value
                else -> resolved.extraHeaders[key] = value
            }
        }
        return resolved
    }

    fun createDataSourceFactory(context: Context, resolved: ResolvedStream): DataSource.Factory {
        val headers = LinkedHashMap<String, String>()
        resolved.referer?.let { headers["Referer"] = it }
        resolved.origin?.let { headers["Origin"] = it }
        resolved.cookie?.let { headers["Cookie"] = it }
        resolved.authorization?.let { headers["Authorization"] = it }
        // The extra headers are added after the named ones and sent on every request the source
        // makes.
        headers.putAll(resolved.extraHeaders)
        return OkHttpDataSource.Factory(client)
            .setUserAgent(resolved.userAgent)
            .setDefaultRequestProperties(headers)
    }
}
