package iraq.max.pro.ui.screens

import iraq.max.pro.data.model.YallaMatch

/** Grid item key: the match id followed by its index. */
internal object MatchKey : (Int, YallaMatch) -> Any {
    /**
     * Adding the index keeps keys unique when ids repeat, e.g. "42_3".
     */
    override fun invoke(i: Int, match: YallaMatch) = "${match.id}_$i"
}
