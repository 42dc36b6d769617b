package iraq.max.pro.data.network

import android.util.Log
import iraq.max.pro.data.model.MatchServer
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.matches.MatchServersFetcher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Resolves the streaming servers of a match.
 *
 * Primary path: servers JSON delivered by MatchServersFetcher.
 * Fallback: local HTML parsing + albaplayer URL-based stream extraction.
 */
class YallaMatchesRepository {

    /**
     * Resolves servers for a given match.
     * 1. First tries the servers JSON from MatchServersFetcher.
     * 2. Falls back to local HTML parsing + albaplayer URLs.
     */
    suspend fun resolveServersForMatch(match: YallaMatch): Result<List<MatchServer>> {
        return try {
            val title = "${match.team1Name} VS ${match.team2Name}"

            // Primary: JSON with servers and stream URLs from MatchServersFetcher
            val jsonStr = kotlinx.coroutines.suspendCancellableCoroutine<String?> { cont ->
                MatchServersFetcher.fetchServers(
                    match.id,
                    title,
                    object : MatchServersFetcher.Callback {
                        override fun onServersReady(serversJson: String) {
                            // The isActive check drops callbacks that arrive after cancellation or
                            // after an earlier resume, since resuming twice would throw. An error
                            // resumes with null, so the HTML fallback runs instead of the whole
                            // call failing.
                            if (cont.isActive) cont.resume(serversJson) {}
                        }
                        override fun onError(message: String) {
                            if (cont.isActive) cont.resume(null) {}
                        }
                    }
                )
            }

            if (!jsonStr.isNullOrBlank()) {
                val root = JSONObject(jsonStr)
                // "data" is preferred over "servers". A missing or empty array falls through to
                // HTML parsing.
                val serversJson = root.optJSONArray("data") ?: root.optJSONArray("servers")
                if (serversJson != null && serversJson.length() > 0) {
                    val servers = mutableListOf<MatchServer>()
                    for (i in 0 until serversJson.length()) {
                        val obj = serversJson.getJSONObject(i)
                        // The default name counts from 1, so index 0 gets server number 1.
                        val name = obj.optString("name", "سيرفر ${i + 1}")
                        // "url" wins over "link". Entries whose resolved URL is blank are skipped.
                        val url = obj.optString("url", obj.optString("link", ""))
                        if (url.isNotBlank()) {
                            val urlWithHeaders = StringBuilder(url)

                            // Try "headers" object first
                            val headersObj = obj.optJSONObject("headers")
                            if (headersObj != null) {
                                val keys = headersObj.keys()
                                while (keys.hasNext()) {
                                    val key = keys.next()
                                    val value = headersObj.optString(key, "")
                                    if (value.isNotEmpty()) {
                                        urlWithHeaders.append("|$key=$value")
                                    }
                                }
                            } else {
                                // Fallback: flat fields like "User-Agent", "Referer"
                                val ua = obj.optString("user_agent", obj.optString("User-Agent", ""))
                                if (ua.isNotEmpty()) {
                                    urlWithHeaders.append("|User-Agent=$ua")
                                }
                                val ref = obj.optString("referer", obj.optString("Referer", ""))
                                if (ref.isNotEmpty()) {
                                    urlWithHeaders.append("|Referer=$ref")
                                }
                            }

                            val streamUrlWithHeaders = urlWithHeaders.toString()
                            // The same header-suffixed string serves as both the server URL and
                            // the stream URL.
                            servers.add(MatchServer(name, streamUrlWithHeaders, streamUrlWithHeaders))
                        }
                    }
                    // If every entry lacked a URL, control falls through to the HTML fallback
                    // rather than returning an empty success.
                    if (servers.isNotEmpty()) {
                        return Result.success(servers)
                    }
                }
            }

            // ---- Fallback: local HTML parsing ----

            val servers = mutableListOf<MatchServer>()
            // A linked set removes duplicates but keeps visit order: match page, albaplayer URL,
            // iframe sources, then anchor links.
            val visitedUrls = linkedSetOf<String>()

            if (isNavigableUrl(match.matchUrl)) {
                visitedUrls += match.matchUrl
            }

            val albaUrl = getAlbaplayerUrl(match).takeIf { it.isNotBlank() }
            if (albaUrl != null) {
                visitedUrls += albaUrl
            }

            val initialHtml = if (match.matchUrl.isNotBlank()) {
                fetchHtml(match.matchUrl)
            } else ""

            val dynamicUrls = run {
                val iframeSrcs = findHtmlElements(initialHtml, "iframe") { true }.mapNotNull { el ->
                    el.attributes["src"]?.takeIf { isNavigableUrl(it) }
                }
                val anchorHrefs = findHtmlElements(initialHtml, "a") { true }.mapNotNull { el ->
                    el.attributes["href"]
                }
                iframeSrcs.map { resolveRelativeUrl(match.matchUrl, it) } +
                        anchorHrefs.map { resolveRelativeUrl(match.matchUrl, it) }
            }
            visitedUrls += dynamicUrls

            for (pageUrl in visitedUrls) {
                // The already fetched match page is reused instead of being downloaded a second
                // time.
                val pageHtml = if (pageUrl == match.matchUrl) initialHtml else fetchHtml(pageUrl)
                if (pageHtml.isBlank()) continue

                val tabs = extractServerTabs(pageHtml, pageUrl)

                if (tabs.isEmpty()) {
                    val streamUrl = resolveStreamFromHtml(pageHtml, pageUrl)
                    if (streamUrl != null) {
                        servers += MatchServer("البث المباشر الأساسي", pageUrl, streamUrl)
                    }
                } else {
                    for (server in tabs) {
                        val streamUrl = resolveStreamFromUrl(server.serverUrl)
                        servers += MatchServer(server.name, server.serverUrl, streamUrl)
                    }
                }

                // When no tab produced a stream, the page itself is parsed. A stream already
                // listed is not added again.
                if (servers.none { !it.streamUrl.isNullOrBlank() }) {
                    val streamUrl = resolveStreamFromHtml(pageHtml, pageUrl)
                    if (streamUrl != null && servers.none { it.streamUrl == streamUrl }) {
                        servers += MatchServer("البث المباشر", pageUrl, streamUrl)
                    }
                }

                // Stop as soon as a playable stream was found
                if (servers.any { !it.streamUrl.isNullOrBlank() }) break
            }

            // The channel slug is the last resort and is tried only when every page visited
            // yielded no stream.
            if (servers.none { !it.streamUrl.isNullOrBlank() }) {
                val slug = mapChannelToSlug(match.channel)
                if (slug != null) {
                    val albaplayerUrl = "$MEDIA_BASE/albaplayer/$slug/"
                    val albaHtml = fetchHtml(albaplayerUrl)

                    val tabs = extractServerTabs(albaHtml, albaplayerUrl)

                    for (server in tabs) {
                        val streamUrl = resolveStreamFromUrl(server.serverUrl)
                        servers += MatchServer(server.name, server.serverUrl, streamUrl)
                    }

                    if (servers.none { !it.streamUrl.isNullOrBlank() }) {
                        val streamUrl = resolveStreamFromHtml(albaHtml, albaplayerUrl)
                        if (streamUrl != null) {
                            servers += MatchServer("البث المباشر", albaplayerUrl, streamUrl)
                        }
                    }
                }
            }

            // This can succeed with an empty list or with servers whose streamUrl is null.
            Result.success(servers)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of being
            // wrapped in Result.failure.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving servers for match: ${match.team1Name}", e)
            Result.failure(e)
        }
    }

}
