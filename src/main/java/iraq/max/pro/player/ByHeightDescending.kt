/*
 * Orders stream qualities tallest first by swapping the arguments to compareValues, so heights 720
 * and 1080 sort 1080 first.
 */
package iraq.max.pro.player

import java.util.Comparator

private class ByHeightDescending : Comparator<StreamQuality> {
    override fun compare(a: StreamQuality, b: StreamQuality): Int =
        compareValues(b.height, a.height)
}
