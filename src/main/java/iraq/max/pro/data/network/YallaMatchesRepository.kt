/*
 * Resolves the list of streaming servers for a match and parses match cards out of a matches page.
 * resolveServersForMatch first waits on MatchServersFetcher for a servers JSON and turns its
 * entries into MatchServer objects, appending each entry's headers to its URL. If that gives
 * nothing, it collects candidate pages in order: the match page, its albaplayer link, and the
 * iframes and anchors found on it. It visits each page, reading server tabs or stream links
 * matched by STREAM_URL, and stops at the first playable stream. As a last resort it tries an
 * albaplayer page built from the match channel. All page loads go through fetchHtml, which turns
 * any failure into an empty string, so the scraping helpers treat blank HTML as "nothing found".
 */
package iraq.max.pro.data.network

import android.util.Log
import iraq.max.pro.data.model.MatchServer
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.matches.MatchServersFetcher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import java.net.URL
import java.util.concurrent.TimeUnit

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
            // The title is passed to the fetcher together with the match id, and the coroutine
            // stays suspended until the callback resumes cont.
            val title = "${match.team1Name} VS ${match.team2Name}"

            // Primary: JSON with servers and stream URLs from MatchServersFetcher
            val jsonStr = kotlinx.coroutines.suspendCancellableCoroutine<String?> { cont ->
                MatchServersFetcher.fetchServers(
                    match.id,
                    title,
                    ServersJsonCallback(cont)
                )
            }

            // A null or blank answer skips straight to scraping. Malformed JSON makes JSONObject
            // throw, which the generic catch below turns into a failed Result without trying the
            // scraping path.
            if (!jsonStr.isNullOrBlank()) {
                val root = JSONObject(jsonStr)
                // "data" is preferred over "servers". A missing or empty array falls through to
                // scraping.
                val serversJson = root.optJSONArray("data") ?: root.optJSONArray("servers")
                if (serversJson != null && serversJson.length() > 0) {
                    val servers = mutableListOf<MatchServer>()
                    for (i in 0 until serversJson.length()) {
                        val obj = serversJson.getJSONObject(i)
                        // Unnamed entries are numbered from 1, so index 0 is labelled with server
                        // number 1.
                        val name = obj.optString("name", "سيرفر ${i + 1}")
                        // "url" wins over "link". An entry with neither yields "" and is skipped.
                        val url = obj.optString("url", obj.optString("link", ""))
                        if (url.isNotBlank()) {
                            val urlWithHeaders = StringBuilder(url)

                            // Try "headers" object first
                            val headersObj = obj.optJSONObject("headers")
                            // When a "headers" object is present, the flat header fields are
                            // ignored, even if the object is empty. Empty header values are
                            // dropped.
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
                            // The same composed string serves as both the server URL and the
                            // stream URL.
                            servers.add(MatchServer(name, streamUrlWithHeaders, streamUrlWithHeaders))
                        }
                    }
                    // If every entry lacked a URL, the list is empty and resolution continues with
                    // scraping.
                    if (servers.isNotEmpty()) {
                        return Result.success(servers)
                    }
                }
            }

            // ---- Fallback: local HTML parsing ----

            val servers = mutableListOf<MatchServer>()
            // An insertion-ordered set keeps visiting order (match page, albaplayer page, iframes,
            // anchors) and visits a URL that appears twice only once.
            val visitedUrls = linkedSetOf<String>()

            if (isNavigableUrl(match.matchUrl)) {
                visitedUrls += match.matchUrl
            }

            // getAlbaplayerUrl loads the match page with its own request, separate from the one on
            // the next lines.
            val albaUrl = getAlbaplayerUrl(match).takeIf { it.isNotBlank() }
            if (albaUrl != null) {
                visitedUrls += albaUrl
            }

            // For a non-http matchUrl, fetchHtml still returns "", so initialHtml is blank and no
            // links are found.
            val initialHtml = if (match.matchUrl.isNotBlank()) {
                fetchHtml(match.matchUrl)
            } else ""

            val dynamicUrls = run {
                // Iframe sources must already be absolute http(s) URLs. Anchors are kept as
                // written and resolved against matchUrl, and any that stay non-http later fetch as
                // "" and are skipped.
                val iframeSrcs = findHtmlElements(initialHtml, "iframe") { true }.mapNotNull { el ->
                    el.attributes["src"]?.takeIf { isNavigableUrl(it) }
                }
                val anchorHrefs = findHtmlElements(initialHtml, "a") { true }.mapNotNull { el ->
                    el.attributes["href"]
                }
                iframeSrcs.map { resolveRelativeUrl(match.matchUrl, it) } +
                        anchorHrefs.map { resolveRelativeUrl(match.matchUrl, it) }
            }
            // Every anchor on the match page becomes a candidate, so many pages may be requested.
            // The early break after a playable stream bounds this.
            visitedUrls += dynamicUrls

            for (pageUrl in visitedUrls) {
                // The match page is reused rather than fetched a second time.
                val pageHtml = if (pageUrl == match.matchUrl) initialHtml else fetchHtml(pageUrl)
                if (pageHtml.isBlank()) continue

                val tabs = extractServerTabs(pageHtml, pageUrl)

                // A page without server tabs is scanned directly for a stream link.
                if (tabs.isEmpty()) {
                    val streamUrl = resolveStreamFromHtml(pageHtml, pageUrl)
                    if (streamUrl != null) {
                        servers += MatchServer("البث المباشر الأساسي", pageUrl, streamUrl)
                    }
                } else {
                    for (server in tabs) {
                        // Each tab costs one or two requests. A tab whose page yields no link is
                        // still listed, with a null stream URL.
                        val streamUrl = resolveStreamFromUrl(server.serverUrl)
                        servers += MatchServer(server.name, server.serverUrl, streamUrl)
                    }
                }

                // Tabs that gave no playable link get a second chance from the page itself.
                if (servers.none { !it.streamUrl.isNullOrBlank() }) {
                    val streamUrl = resolveStreamFromHtml(pageHtml, pageUrl)
                    // This guard stops a stream already listed under a tab from being added twice.
                    if (streamUrl != null && servers.none { it.streamUrl == streamUrl }) {
                        servers += MatchServer("البث المباشر", pageUrl, streamUrl)
                    }
                }

                // Stop as soon as a playable stream was found
                if (servers.any { !it.streamUrl.isNullOrBlank() }) break
            }

            // This path is reached only when no candidate page produced a playable stream.
            if (servers.none { !it.streamUrl.isNullOrBlank() }) {
                // For example, "Bein Sports 1" maps to the slug "bein-sports-1".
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

            // Success can hold an empty list, or servers whose streamUrl is null.
            Result.success(servers)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine is cancelled rather than reported as a
            // failed Result. On the JVM, kotlinx's CancellationException is this same class.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving servers for match: ${match.team1Name}", e)
            Result.failure(e)
        }
    }

    companion object {
        internal const val MEDIA_BASE = "https://yallshot.com"
        private val STREAM_URL = Regex("""https?://[^"'\s<>]+?\.(?:m3u8|mpd|mp4)(?:\?[^"'\s<>]*)?""")
    }

    internal val TAG = "YallaMatchesRepository"
    internal val BASE_URL = MEDIA_BASE

    /** One element of a page: its attributes and its text. */
    class HtmlElement(val attributes: Map<String, String>, val text: String)

    /**
     * One client is shared by all page loads, with a 10 s connect timeout and a 15 s read timeout.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The date lookup runs on the IO dispatcher.
     */
    suspend fun fetchMatches(dateType: String): Result<List<YallaMatch>> =
        withContext(Dispatchers.IO) { fetchMatchesForDate(dateType) }

    /** Match cards (class AY_Match) of a matches page, as MatchRepository reads the same markup. */
    internal fun parseMatchesHtml(html: String, dateType: String): List<YallaMatch> =
        Jsoup.parse(html, BASE_URL).getElementsByClass("AY_Match").mapNotNull { card ->
            if (!MatchBlockPredicate(card.attributes().associate { it.key to it.value })) return@mapNotNull null
            // Cards with fewer than two team blocks are dropped.
            val teams = card.select(".MT_Team")
            if (teams.size < 2) return@mapNotNull null
            // The logo reads data-src first, then src, and becomes "" when the team has no logo
            // image.
            val logo = { i: Int -> teams[i].selectFirst(".TM_Logo img")?.let { img ->
                val lookup = ImageAttributeLookup(HtmlElement(img.attributes().associate { it.key to it.value }, ""))
                lookup("data-src") ?: lookup("src")
            }.orEmpty() }
            val badge = card.selectFirst(".MT_Badge")?.text().orEmpty()
            // If a card is both live and finished, the status shows it as live.
            val isLive = card.hasClass("live") || badge.contains("مباشر")
            val isFinished = card.hasClass("finished") || badge.contains("انتهت")
            // With two or more goal spans, the score is their texts joined by " - ", for example
            // "2 - 1". Otherwise the result element's text is used.
            val goals = card.select("span").filter { GoalsClassPredicate(it.attributes().associate { a -> a.key to a.value }) }
            // absUrl resolves relative hrefs against BASE_URL, which was given to the parser.
            val link = card.selectFirst("a[href]")?.absUrl("href").orEmpty()
            // The id comes from data-id, else from the value after "m=" up to '&'
            // (".../x?m=123&y=1" gives "123"), else from the whole link.
            YallaMatch(
                id = card.attr("data-id").ifBlank { link.substringAfter("m=", "").substringBefore('&').ifBlank { link } },
                team1Name = teams[0].selectFirst(".TM_Name")?.text().orEmpty(),
                team1Logo = logo(0),
                team2Name = teams[1].selectFirst(".TM_Name")?.text().orEmpty(),
                team2Logo = logo(1),
                status = when { isLive -> "جارية الان"; isFinished -> "انتهت"; else -> "لم تبدأ بعد" },
                isLive = isLive,
                time = card.selectFirst(".MT_Time")?.text().orEmpty(),
                score = if (goals.size >= 2) goals.joinToString(" - ") { it.text() } else card.selectFirst(".MT_Result")?.text().orEmpty(),
                channel = card.attr("data-channel"),
                commentator = card.attr("data-venue"),
                tournament = card.selectFirst(".MT_League")?.text().orEmpty(),
                matchUrl = link,
                dateType = dateType
            )
        }

    /**
     * The scheme check ignores case.
     */
    internal fun isNavigableUrl(url: String?): Boolean =
        url != null && (url.startsWith("http://", true) || url.startsWith("https://", true))

    /**
     * Non-http URLs, non-2xx responses and any thrown error all give "", so callers never see a
     * network exception from here.
     */
    internal suspend fun fetchHtml(url: String): String = withContext(Dispatchers.IO) {
        if (!isNavigableUrl(url)) return@withContext ""
        runCatching {
            client.newCall(Request.Builder().url(url).header("Accept-Language", "ar,en-US;q=0.8").build()).execute()
                .use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
        }.getOrDefault("")
    }

    /**
     * Blank HTML returns an empty list without parsing. Each element's attributes are copied into
     * a plain map before the predicate is applied.
     */
    internal fun findHtmlElements(html: String, tag: String, predicate: (Map<String, String>) -> Boolean): List<HtmlElement> =
        if (html.isBlank()) emptyList() else Jsoup.parse(html).getElementsByTag(tag)
            .map { el -> HtmlElement(el.attributes().associate { it.key to it.value }, el.text()) }
            .filter { predicate(it.attributes) }

    internal fun resolveRelativeUrl(base: String, href: String): String =
        runCatching { URL(URL(base), href.trim()).toString() }.getOrDefault(href)

    /** The albaplayer page that the match page links to, or "" when it names none. */
    internal suspend fun getAlbaplayerUrl(match: YallaMatch): String =
        findHtmlElements(fetchHtml(match.matchUrl), "a", AlbaPlayerHrefFilter).firstNotNullOfOrNull { el ->
            el.attributes["href"]?.let { resolveRelativeUrl(match.matchUrl, it) }
        }.orEmpty()

    /**
     * The fallback number counts every anchor that passed the filter, including ones without href.
     */
    internal fun extractServerTabs(html: String, pageUrl: String): List<MatchServer> =
        findHtmlElements(html, "a", ServerTabAnchorFilter).mapIndexedNotNull { i, el ->
            el.attributes["href"]?.let { MatchServer(el.text.ifBlank { "سيرفر ${i + 1}" }, resolveRelativeUrl(pageUrl, it)) }
        }

    /** A stream link written in the page, else one in its first player frame. */
    internal suspend fun resolveStreamFromHtml(html: String, pageUrl: String): String? {
        // A link written directly in the page wins, and only one level of iframe is followed.
        STREAM_URL.find(html)?.let { return MatchResultValue(it) }
        val frame = findHtmlElements(html, "iframe", ResolveStreamIframeFilter).firstNotNullOfOrNull { it.attributes["src"] }
            ?: return null
        return STREAM_URL.find(fetchHtml(resolveRelativeUrl(pageUrl, frame)))?.let(MatchResultValue)
    }

    /**
     * A failed fetch gives "", and blank HTML resolves to null.
     */
    suspend fun resolveStreamFromUrl(url: String): String? = resolveStreamFromHtml(fetchHtml(url), url)

    /**
     * Runs of characters other than lowercase ASCII letters and digits become "-". A purely Arabic
     * name reduces to "" and returns null.
     */
    internal fun mapChannelToSlug(channel: String): String? =
        channel.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { null }
}
