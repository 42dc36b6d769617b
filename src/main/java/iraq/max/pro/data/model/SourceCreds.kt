/*
 * Bundles one source's login fields with its latest check results as an immutable record, where
 * defaults cover fields that no check has filled yet.
 */
package iraq.max.pro.data.model

data class SourceCreds(
    val code: String,
    val status: String,
    val dns: String = "",
    val username: String = "",
    val password: String = "",
    val accountStatus: String = "Active",
    val expDate: String = "نشط",
    val serverName: String = "",
    val latencyMs: Long? = null,
    val checkedAt: Long = 0L,
    val message: String = "",
    val type: String = "xtream" // xtream, stalker
) {
    // دالة مساعدة لمعرفة هل الكود هو من نوع Stalker
    fun isStalker(): Boolean {
        // Type matches regardless of case, and a password equal to "stalker" also counts, even
        // when type keeps its default "xtream".
        return type.equals("stalker", ignoreCase = true) || password == "stalker"
    }
}
