package iraq.max.pro.data.model

// ─── Favorite Model ──────────────────────────────────────────────────────────

/**
 * FavoriteItem — عنصر في قائمة المفضلات المحلية
 */
data class FavoriteItem(
    val id: String,
    val type: String,
    val name: String,
    val iconUrl: String = "",
    val streamUrl: String = "",
    val backupUrl: String? = null,
    val alternateStreams: List<String> = emptyList(),
    val categoryName: String = "",
    val sourceCode: String = "M1",
    val addedAt: Long = System.currentTimeMillis()
)
