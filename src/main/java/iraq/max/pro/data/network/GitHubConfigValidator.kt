/*
 * Turns a JSON text into a filtered list of playlist config items. parseAndValidate accepts three
 * shapes: a top-level array, an object that wraps an array under one of several keys, or a single
 * config object. It deserializes the input with Gson and then passes the list to validateItems.
 * validateItems drops unusable entries, gives each kept entry a unique id and normalizes its
 * fields. Bad or unrecognized input returns an empty list rather than throwing.
 */
package iraq.max.pro.data.network

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import iraq.max.pro.data.model.PlaylistConfigItem

object GitHubConfigValidator {
    private val gson = Gson()

    fun parseAndValidate(jsonString: String): List<PlaylistConfigItem> {
        // Blank input returns early without invoking the parser.
        if (jsonString.isBlank()) return emptyList()
        
        return try {
            val elem = JsonParser.parseString(jsonString)
            val rawList = when {
                elem.isJsonArray -> {
                    val listType = object : TypeToken<List<PlaylistConfigItem>>() {}.type
                    gson.fromJson<List<PlaylistConfigItem>>(elem, listType) ?: emptyList()
                }
                elem.isJsonObject -> {
                    val obj = elem.asJsonObject
                    // Support both: {"lists": [...]} and a single playlist object {"type": "m3u", "url": "..."}
                    val arr = when {
                        // The first matching key wins: an object with both "lists" and "data"
                        // arrays uses "lists".
                        obj.has("lists") && obj["lists"].isJsonArray -> obj.getAsJsonArray("lists")
                        obj.has("playlists") && obj["playlists"].isJsonArray -> obj.getAsJsonArray("playlists")
                        obj.has("sources") && obj["sources"].isJsonArray -> obj.getAsJsonArray("sources")
                        obj.has("servers") && obj["servers"].isJsonArray -> obj.getAsJsonArray("servers")
                        obj.has("data") && obj["data"].isJsonArray -> obj.getAsJsonArray("data")
                        else -> null
                    }
                    if (arr != null) {
                        val listType = object : TypeToken<List<PlaylistConfigItem>>() {}.type
                        gson.fromJson<List<PlaylistConfigItem>>(arr, listType) ?: emptyList()
                    } else if (obj.has("type") || obj.has("portal") || obj.has("url")) {
                        // Single config object
                        val single = gson.fromJson(obj, PlaylistConfigItem::class.java)
                        if (single != null) listOf(single) else emptyList()
                    } else {
                        emptyList()
                    }
                }
                else -> emptyList()
            }
            validateItems(rawList)
        } catch (e: Exception) {
            // Malformed JSON or values Gson cannot map also end here, so callers see the same
            // empty list as for an empty config.
            emptyList()
        }
    }

    fun validateItems(rawItems: List<PlaylistConfigItem>?): List<PlaylistConfigItem> {
        // Accepts null because the parse step can hand it a Gson result directly.
        if (rawItems.isNullOrEmpty()) return emptyList()
        
        val validList = mutableListOf<PlaylistConfigItem>()
        var nextId = 1
        val usedIds = mutableSetOf<Int>()

        rawItems.forEach { item ->
            if (!item.enabled) return@forEach

            val resolvedUrl = item.resolvedUrl
            val isValidUrl = resolvedUrl
                .startsWith("http://", ignoreCase = true) ||
                resolvedUrl.startsWith("https://", ignoreCase = true)
            if (!isValidUrl) return@forEach

            // Type matching ignores case and surrounding spaces, so " M3U " is kept and stored as
            // "m3u".
            val normalizedType = item.type.trim().lowercase()
            val validTypes = setOf("m3u", "stalker", "xtream")
            if (normalizedType !in validTypes) return@forEach

            // A stalker entry is dropped only when it has a MAC that is blank; a missing MAC is kept
            if (normalizedType == "stalker" && item.mac?.isBlank() == true) return@forEach

            // Ids come from item.id when positive and from the counter otherwise, bumped past any
            // used value; ids [3, 0, 3] become 3, 4, 6.
            var candidateId = if (item.id > 0) item.id else nextId
            while (candidateId in usedIds) {
                candidateId = ++nextId
            }
            usedIds.add(candidateId)
            // Keeping nextId above the largest assigned id lets later zero-id entries skip an
            // explicit id without looping.
            if (candidateId >= nextId) nextId = candidateId + 1

            val cleanItem = item.copy(
                id = candidateId,
                name = item.name.trim().ifBlank { "سيرفر $candidateId" },
                type = normalizedType,
                url = resolvedUrl,
                mac = item.mac?.trim()
            )
            validList.add(cleanItem)
        }
        return validList
    }
}
