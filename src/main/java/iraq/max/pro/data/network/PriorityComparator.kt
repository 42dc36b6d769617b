package iraq.max.pro.data.network

import iraq.max.pro.data.model.SourceCreds

// Codes missing from the priority list sort after the listed ones.
private class PriorityComparator(private val priority: List<String>) : Comparator<SourceCreds> {
    override fun compare(a: SourceCreds, b: SourceCreds): Int {
        // Unlisted codes all rank 99 and compare equal to each other, so a stable sort keeps their
        // input order.
        val ai = priority.indexOf(a.code).let { if (it < 0) 99 else it }
        val bi = priority.indexOf(b.code).let { if (it < 0) 99 else it }
        return ai.compareTo(bi)
    }
}
