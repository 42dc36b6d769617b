/*
 * Resolves an ok.ru video page on a fresh thread. It downloads the HTML and reads the first
 * element that has data-options. It then parses flashvars.metadata, which is a JSON string inside
 * that JSON, and prefers its HLS manifest, or else the last non-blank progressive video URL. Both
 * callbacks run on that worker thread, not the main thread.
 */
package iraq.max.pro.player

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Turns an ok.ru video page into its direct stream: the page's `data-options` JSON holds
 * flashvars.metadata, itself JSON with hlsManifestUrl or a list of progressive videos.
 */
object OkRuExtractor {

    interface ExtractionCallback {
        fun onSuccess(resolvedUrl: String, title: String)
        fun onFailure(e: Exception)
    }

    private val client by lazy { OkHttpClient() }

    fun extract(pageUrl: String, callback: ExtractionCallback) {
        Thread {
            try {
                // An unsuccessful response is not rejected here; its body simply fails the steps
                // below.
                val html = client.newCall(Request.Builder().url(pageUrl).build()).execute().use { it.body?.string().orEmpty() }
                val options = Jsoup.parse(html).selectFirst("[data-options]")?.attr("data-options")
                    ?: throw IllegalStateException("no player options on the page")
                val metadata = JSONObject(JSONObject(options).getJSONObject("flashvars").getString("metadata"))
                val title = metadata.optJSONObject("movie")?.optString("title").orEmpty()
                val videos = metadata.optJSONArray("videos")
                val url = metadata.optString("hlsManifestUrl").ifBlank {
                    // Walks videos from the last entry to the first. For example, with three
                    // entries where the last URL is blank, the second is used.
                    videos?.let { list -> (list.length() - 1 downTo 0).map { list.getJSONObject(it).optString("url") }.firstOrNull { it.isNotBlank() } }.orEmpty()
                }
                if (url.isBlank()) throw IllegalStateException("no stream in the page")
                callback.onSuccess(url, title)
            } catch (e: Exception) {
                // Network, parsing and missing-field errors all arrive here as the one exception.
                callback.onFailure(e)
            }
        }.start()
    }
}
