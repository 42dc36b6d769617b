/*
 * Describes one playlist source read from JSON through Gson, holding its type, enabled flag,
 * address fields, optional mac and per-content toggles, with resolvedUrl choosing the usable
 * address.
 */
package iraq.max.pro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor, which Gson
 * can use so that missing JSON keys keep these defaults.
 */
data class PlaylistConfigItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String = "m3u",
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("url") val url: String = "",
    @SerializedName("portal") val portal: String = "",
    @SerializedName("mac") val mac: String? = null,
    // تصنيفات مفعّلة
    @SerializedName("live") val live: Boolean = true,
    @SerializedName("movies") val movies: Boolean = true,
    @SerializedName("series") val series: Boolean = true,
) {
    /** معرّف نصي */
    val stringId: String get() = id.toString()
    /**
     * Falls back to portal only when url is blank, then trims; url "  " with portal " p " yields
     * "p".
     */
    val resolvedUrl: String get() = url.ifBlank { portal }.trim()
}
