package iraq.max.pro.data.model

/**
 * حالة صحة مصدر معين
 */
data class SourceStatus(
    val code: String,
    val displayName: String,
    val isOnline: Boolean,
    val latencyMs: Long? = null,
    val lastCheckedTime: Long = 0,
    val errorMessage: String? = null,
    val expDate: String = "نشط",
    val isPrimary: Boolean = false
)
