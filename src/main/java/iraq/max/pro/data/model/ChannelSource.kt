package iraq.max.pro.data.model

/**
 * ChannelSource — مصدر بديل لنفس القناة
 */
data class ChannelSource(
    val id: String,
    val name: String,
    val url: String,
    val backupUrl: String? = null,
    val streamType: String = "hls",
    val qualityLabel: String = "Auto",
    val headers: Map<String, String> = emptyMap(),
    val isAuthorized: Boolean = true,
    var healthStatus: SourceHealthStatus = SourceHealthStatus.WORKING
)
