/*
 * Describes one playlist category with its stream count, defaulting its source code to "merged".
 */
package iraq.max.pro.data.model

/**
 * Default map and list are built anew per construction, so instances never share them, though
 * copy() passes the same references along.
 */
data class PlaylistCategory(
    val categoryId: String,
    val categoryName: String,
    val sourceCode: String = "merged",
    val streamCount: Int = 0,
    val allIds: MutableMap<String, String> = mutableMapOf(), // SourceCode -> Category ID
    val sourceCodes: MutableList<String> = mutableListOf()
)
