/*
 * Supplies a saved item's progressPercent as a lambda, read on each invocation.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.data.local.WatchProgressItem

internal class ProgressPercentProvider(
    private val epProgress: WatchProgressItem,
) : () -> Float {
    override fun invoke(): Float {
        return epProgress.progressPercent
    }
}
