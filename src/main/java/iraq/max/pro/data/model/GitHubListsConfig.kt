/*
 * Describes a JSON playlist configuration that Gson maps through the serialized key names.
 */
package iraq.max.pro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent JSON keys leave version 1, auto update on and no lists.
 */
data class GitHubListsConfig(
    @SerializedName("version") val version: Int = 1,
    @SerializedName("auto_update") val autoUpdate: Boolean = true,
    @SerializedName("lists") val lists: List<PlaylistConfigItem> = emptyList()
)
