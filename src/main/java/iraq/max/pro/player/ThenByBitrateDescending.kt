/*
 * Wraps another comparator and breaks its ties by bitrate, highest first.
 */
package iraq.max.pro.player

import java.util.Comparator

private class ThenByBitrateDescending(
    private val comparator: Comparator<StreamQuality>
) : Comparator<StreamQuality> {
    override fun compare(a: StreamQuality, b: StreamQuality): Int {
        var cmp = comparator.compare(a, b)
        // Only ties reach this step, so bitrates of 3000 and 5000 put 5000 first.
        if (cmp == 0) {
            cmp = compareValues(b.bitrate, a.bitrate)
        }
        return cmp
    }
}
