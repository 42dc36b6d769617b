package iraq.max.pro.data.network

import iraq.max.pro.data.model.PlaylistCategory
import java.util.Comparator

/**
 * Orders case-insensitively, ignoring surrounding spaces; such names compare equal.
 */
private class CategoryNameComparator : Comparator<PlaylistCategory> {
    // .trim() قبل المقارنة لإزالة الفراغات الزائدة من أسماء الفئات
    override fun compare(a: PlaylistCategory, b: PlaylistCategory): Int =
        nameKey(a.categoryName) compareTo nameKey(b.categoryName)

    private fun nameKey(value: String): String = value.trim().lowercase()
}
