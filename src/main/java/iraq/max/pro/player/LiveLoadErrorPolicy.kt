/*
 * Extends the default load error policy with stepped retry delays and a minimum retry count of
 * three for every data type.
 */
package iraq.max.pro.player

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class LiveLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val count = loadErrorInfo.errorCount
        // The first error waits 800 ms, the second waits 1500 ms, and every later error waits 3000
        // ms.
        return when {
            count <= 1 -> 800L
            count == 2 -> 1500L
            else -> 3000L
        }
    }

    override fun getMinimumLoadableRetryCount(dataType: Int): Int = 3
}
