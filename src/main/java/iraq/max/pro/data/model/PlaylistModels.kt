/*
 * Decides whether a stream item belongs to a selected category and turns source codes into display
 * labels. Category matching trims ids and compares them case-insensitively with the target id,
 * then with the category's own id, then with its allIds keys and values.
 */
package iraq.max.pro.data.model

fun isChannelInCategory(
        channel: StreamItem,
        category: PlaylistCategory?,
        targetCategoryId: String
): Boolean {
    val catIdTrimmed = targetCategoryId.trim()
    // Only lowercase "all" or a blank target accepts every channel, with or without a category.
    if (catIdTrimmed == "all" || catIdTrimmed.isBlank()) return true

    val chCat = channel.categoryId.trim()
    // Direct match first
    if (chCat.equals(catIdTrimmed, ignoreCase = true)) return true

    if (category != null) {
        if (chCat.equals(category.categoryId.trim(), ignoreCase = true)) return true
        // Both values and keys of allIds count, so a channel id "sports" matches a key " Sports ".
        category.allIds.values.forEach { id -> if (id.trim().equals(chCat, ignoreCase = true)) return true }
        category.allIds.keys.forEach { id -> if (id.trim().equals(chCat, ignoreCase = true)) return true }
    }
    return false
}

fun getSourceDisplayName(code: String): String {
    val cleanCode = code.trim().uppercase()
    return when (cleanCode) {
        "GIT", "ZION", "GITHUB" -> "أقسام عراق ماكس برو"
        "MERGED", "ALL" -> "الوضع المدمج (تجميع السيرفرات)"
        "DRAMA_LIVE", "SPECIAL_LIVE" -> "بث خاص"
        "1", "M1", "Q1" -> "سيرفر 1"
        "2", "M2", "Q2" -> "سيرفر 2"
        "3", "M3", "Q3" -> "سيرفر 3"
        "4", "M4", "Q4" -> "سيرفر 4"
        "5", "M5", "Q5" -> "سيرفر 5"
        "6", "M6", "Q6" -> "سيرفر 6"
        else -> {
            // Derive the server number from prefixed codes, otherwise show the raw code
            val num = cleanCode.removePrefix("M").removePrefix("Q").removePrefix("SERVER").toIntOrNull()
            // E.g. "server7" becomes 7 and a server-7 label; "X9" fails to parse and shows the
            // untrimmed original code.
            if (num != null) "سيرفر $num" else "سيرفر $code"
        }
    }
}
