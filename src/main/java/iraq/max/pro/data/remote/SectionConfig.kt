package iraq.max.pro.data.remote

/**
 * Represents an app section with an order, visibility, and custom title.
 */
data class SectionConfig(
    val id: String,
    val defaultTitle: String,
    val customTitle: String? = null,
    val enabled: Boolean = true,
    val order: Int = 0
) {
    /**
     * A blank custom title falls back to defaultTitle, so "  " shows the default.
     */
    val displayTitle: String
        get() = customTitle?.takeIf { it.isNotBlank() } ?: defaultTitle
}
