/*
 * Each state carries a fixed label in displayName for display to users.
 */
package iraq.max.pro.data.model

/**
 * حالة صحة سيرفر معين
 */
enum class SourceHealthStatus(val displayName: String) {
    WORKING("يعمل"),
    CHECKING("جارٍ الفحص"),
    UNAVAILABLE("غير متاح"),
    INCOMPATIBLE("غير متوافق"),
    UNKNOWN("غير مفحوص")
}
