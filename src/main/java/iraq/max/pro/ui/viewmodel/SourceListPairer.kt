/*
 * Combines a source mode and its code list into one pair.
 */
package iraq.max.pro.ui.viewmodel

private class SourceListPairer {
    suspend operator fun invoke(mode: String, codes: List<String>): Pair<String, List<String>> =
        mode to codes
}
