package iraq.max.pro.data.network

import android.net.Uri
import iraq.max.pro.data.model.EpisodeItem
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.data.model.SeasonInfo
import iraq.max.pro.data.model.SeriesDetail
import iraq.max.pro.data.model.SeriesInfo
import iraq.max.pro.data.model.StreamItem
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Client of a Stalker (MAG) middleware portal: `portal.php?type=…&action=…` with the box's MAC in
 * a cookie and the handshake token as a bearer header. Its items play through
 * `stalker://resolve?…` links, which ExoPlayerManager turns into stream URLs with create_link.
 */
class StalkerPortalClient private constructor(private val client: OkHttpClient) {

    private val tokens = ConcurrentHashMap<String, String>()

    companion object {
        @Volatile
        private var INSTANCE: StalkerPortalClient? = null

        // Double-checked singleton: the first call builds the client with an 8 s connect timeout
        // and a 15 s read timeout, and later calls return that same instance.
        fun getInstance(): StalkerPortalClient = INSTANCE ?: synchronized(this) {
            INSTANCE ?: StalkerPortalClient(
                OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
            ).also { INSTANCE = it }
        }
    }

    private fun base(portal: String): String {
        val uri = Uri.parse(portal.trim().let { if (it.contains("://")) it else "http://$it" })
        return "${uri.scheme}://${uri.authority}"
    }

    /**
     * Returns null when the status is not 2xx or the body is not a JSON object. A network failure
     * throws from execute(), so checkPortalOnlineSync catches it and the listing calls pass it on
     * to their callers.
     */
    private fun call(portal: String, mac: String, params: String, token: String? = null): JSONObject? {
        val request = Request.Builder()
            .url("${base(portal)}/portal.php?$params&JsHttpRequest=1-xml")
            .header("Cookie", "mac=${Uri.encode(mac)}; stb_lang=en")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null else runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
        }
    }

    /** Handshake then profile; the token is kept per portal and MAC. */
    private fun token(portal: String, mac: String, refresh: Boolean = false): String? {
        val key = base(portal) + "|" + mac
        // Unless refresh is set, a cached token is returned without any network call.
        if (!refresh) tokens[key]?.let { return it }
        // The handshake answers {"js":{"token":…}}; a missing or blank token ends here with null,
        // and nothing is cached.
        val token = call(portal, mac, "type=stb&action=handshake")?.optJSONObject("js")?.optString("token")
            ?.takeIf { it.isNotBlank() } ?: return null
        // The token is cached only after get_profile, sent with it, also returns a js object;
        // otherwise it is discarded.
        call(portal, mac, "type=stb&action=get_profile", token)?.optJSONObject("js") ?: return null
        tokens[key] = token
        return token
    }

    /**
     * Returns the raw js field, which is a JSONArray for category actions and a JSONObject for
     * list and create_link actions. It returns null when no token can be had or the call fails.
     */
    private fun js(portal: String, mac: String, params: String): Any? {
        val token = token(portal, mac) ?: return null
        return call(portal, mac, params, token)?.opt("js")
    }

    /**
     * A blank MAC gives false with no network call. Otherwise a fresh handshake and profile are
     * forced, so a successful check also replaces the cached token; any exception counts as
     * offline.
     */
    fun checkPortalOnlineSync(url: String, mac: String): Boolean =
        mac.isNotBlank() && runCatching { token(url, mac, refresh = true) != null }.getOrDefault(false)

    /**
     * A js value that is not an array yields an empty list. The id "*" is the value the list calls
     * send for a blank category, so it is left out of the real categories.
     */
    private fun categories(portal: String, mac: String, code: String, params: String): List<PlaylistCategory> {
        val array = js(portal, mac, params) as? JSONArray ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .filter { it.optString("id") != "*" }
            .map { PlaylistCategory(it.optString("id"), it.optString("title"), code) }
    }

    /**
     * The three category calls differ only in the type and action sent; code becomes the
     * sourceCode of each category.
     */
    fun getCategories(portal: String, mac: String, code: String) = categories(portal, mac, code, "type=itv&action=get_genres")
    fun getVodCategories(portal: String, mac: String, code: String) = categories(portal, mac, code, "type=vod&action=get_categories")
    fun getSeriesCategories(portal: String, mac: String, code: String) = categories(portal, mac, code, "type=series&action=get_categories")

    /**
     * Uri.Builder encodes each value, so the portal URL and cmd survive inside the query; extra
     * pairs follow cmd in the map's order.
     */
    private fun resolveLink(portal: String, mac: String, type: String, cmd: String, extra: Map<String, String> = emptyMap()): String =
        Uri.Builder().scheme("stalker").authority("resolve")
            .appendQueryParameter("type", type).appendQueryParameter("portal", base(portal))
            .appendQueryParameter("mac", mac).appendQueryParameter("cmd", cmd)
            .apply { extra.forEach { (k, v) -> appendQueryParameter(k, v) } }
            .build().toString()

    /** Every page of a `get_ordered_list`/`get_all_channels` answer. */
    private fun list(portal: String, mac: String, params: String): List<JSONObject> {
        // Items from every page are gathered here in portal order.
        val items = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            // Pages are numbered from 1; a failed or non-object answer ends the walk and keeps
            // what was already gathered.
            val js = js(portal, mac, "$params&p=$page") as? JSONObject ?: break
            val data = js.optJSONArray("data") ?: break
            (0 until data.length()).mapNotNullTo(items) { data.optJSONObject(it) }
            // For example, with total_items 35 and 14 per page, pages 1 to 3 give 14, 28 and 35
            // items and the walk stops. A missing total_items counts as 0, so only page 1 is read.
            if (data.length() == 0 || items.size >= js.optInt("total_items", 0)) break
            page++
        }
        return items
    }

    /**
     * Prefixing the portal code keeps ids unique across sources, e.g. code "s1" and id 42 give
     * "s1_42"; the icon falls back to screenshot_uri when logo is blank.
     */
    private fun item(obj: JSONObject, code: String, categoryId: String, type: String, url: String) = StreamItem(
        id = "${code}_${obj.optString("id")}",
        rawId = obj.optString("id"),
        name = obj.optString("name"),
        categoryId = categoryId,
        streamType = type,
        streamIcon = obj.optString("logo").ifBlank { obj.optString("screenshot_uri") },
        rating = obj.optString("rating_imdb"),
        sourceCode = code,
        streamUrl = url,
        plot = obj.optString("description"),
        genre = obj.optString("genres_str"),
        releaseDate = obj.optString("year"),
        director = obj.optString("director"),
        cast = obj.optString("actors")
    )

    /**
     * A blank category asks for "*", every genre. Each channel keeps its own tv_genre_id when
     * present, else the requested id.
     */
    fun getChannels(portal: String, mac: String, code: String, categoryId: String): List<StreamItem> =
        list(portal, mac, "type=itv&action=get_all_channels&genre=${Uri.encode(categoryId.ifBlank { "*" })}").map {
            item(it, code, it.optString("tv_genre_id", categoryId), "live", resolveLink(portal, mac, "ITV", it.optString("cmd")))
        }

    /**
     * VOD rows take category_id the same way and play through a VOD resolve link.
     */
    fun getVodStreams(portal: String, mac: String, code: String, categoryId: String): List<StreamItem> =
        list(portal, mac, "type=vod&action=get_ordered_list&category=${Uri.encode(categoryId.ifBlank { "*" })}").map {
            item(it, code, it.optString("category_id", categoryId), "vod", resolveLink(portal, mac, "VOD", it.optString("cmd")))
        }

    /**
     * Series rows keep the raw cmd as their URL; only their episodes get resolve links, in
     * getSeriesDetail.
     */
    fun getSeriesStreams(portal: String, mac: String, code: String, categoryId: String): List<StreamItem> =
        list(portal, mac, "type=series&action=get_ordered_list&category=${Uri.encode(categoryId.ifBlank { "*" })}").map {
            item(it, code, it.optString("category_id", categoryId), "series", it.optString("cmd"))
        }

    /** Seasons of a series are the rows of `get_ordered_list&movie_id=`; each lists its episode numbers. */
    fun getSeriesDetail(portal: String, mac: String, seriesId: String, code: String): SeriesDetail? {
        // With movie_id set, each row of the answer is one season of that series; no rows means no
        // detail and null.
        val seasons = list(portal, mac, "type=series&action=get_ordered_list&movie_id=${Uri.encode(seriesId)}")
        if (seasons.isEmpty()) return null
        val seasonInfos = mutableListOf<SeasonInfo>()
        val episodes = linkedMapOf<String, List<EpisodeItem>>()
        seasons.forEachIndexed { index, season ->
            val number = season.optInt("season_number", index + 1)
            // The "series" array lists episode numbers, e.g. [1,2,3] gives three episodes, and a
            // missing array gives a season with none.
            val numbers = season.optJSONArray("series") ?: JSONArray()
            val cmd = season.optString("cmd")
            seasonInfos.add(SeasonInfo(episodeCount = numbers.length(), id = season.optString("id"), name = season.optString("name"), seasonNumber = number))
            // Episodes are keyed by the season number as text in a linked map, which keeps the
            // portal's order; a repeated season number replaces the earlier episode list, while
            // seasonInfos keeps both rows.
            episodes[number.toString()] = (0 until numbers.length()).map { i ->
                val episode = numbers.optInt(i)
                // The episode id joins the season id and the episode number, e.g. "77_3".
                EpisodeItem(
                    id = "${season.optString("id")}_$episode",
                    episodeNum = episode,
                    title = "الحلقة $episode",
                    streamUrl = resolveLink(portal, mac, "SERIES", cmd, mapOf("id" to seriesId, "series" to episode.toString())),
                    sourceCode = code
                )
            }
        }
        // The name, cover and plot of the whole series are taken from the first season row.
        val first = seasons.first()
        return SeriesDetail(
            SeriesInfo(name = first.optString("name"), cover = first.optString("screenshot_uri"), plot = first.optString("description")),
            seasonInfos, episodes, code
        )
    }

    private fun createLink(portal: String, mac: String, type: String, cmd: String, extra: String = ""): String? {
        // cmd is encoded into the query, and extra is appended unencoded after it.
        val js = js(portal, mac, "type=$type&action=create_link&cmd=${Uri.encode(cmd)}$extra") as? JSONObject ?: return null
        return js.optString("cmd").trim().substringAfterLast(' ').takeIf { it.startsWith("http", ignoreCase = true) }
    }

    /**
     * Live channels use the itv type, while films and series episodes both use the vod type.
     */
    fun resolveChannelStreamUrl(portal: String, mac: String, cmd: String): String? = createLink(portal, mac, "itv", cmd)
    fun resolveVodStreamUrl(portal: String, mac: String, cmd: String): String? = createLink(portal, mac, "vod", cmd)
    /**
     * An episode is chosen by adding &series=<episode number> to the VOD create_link call.
     */
    fun resolveSeriesStreamUrl(portal: String, mac: String, cmd: String, id: String, episode: Int): String? =
        createLink(portal, mac, "vod", cmd, "&series=$episode")
}
