/*
 * Assigns channel and category names to one of five content tiers by substring matching against
 * marker lists, and uses those tiers to reorder stream and category lists for display. Every name
 * goes through normalize before any marker is compared, and the tier and Drama Live rank results
 * are memoized per raw name. The prioritize functions first pin ZION items, then DRAMA_LIVE items,
 * then everything else. ZION items keep their input order. DRAMA_LIVE items are ranked by the
 * English, beIN and sports checks. All other items are ranked by tier, with input order as the
 * tiebreak.
 */
package iraq.max.pro.data.model

import java.util.concurrent.ConcurrentHashMap

/**
 * Orders channels and categories by content tier: beIN, Arab sports, entertainment,
 * Arab countries, then foreign.
 *
 * Markers are normalized once at load time; per-name tier lookups are memoized.
 */
object SportsContentOrder {

    /**
     * rank is the sort key, so a lower value sorts earlier; the prioritize functions read rank and
     * never the enum's ordinal.
     */
    enum class ContentTier(val rank: Int, val label: String) {
        BEIN_SPORTS(0, "بين سبورت"),
        ARAB_SPORTS(1, "الرياضة العربية"),
        ENTERTAINMENT(2, "الترفيه والمسلسلات"),
        ARAB_COUNTRIES(3, "الدول العربية"),
        FOREIGN(4, "القنوات الأجنبية والمتنوعة")
    }

    /**
     * Marker lists are checked in a fixed order in getContentTier, so the first list that matches
     * decides the tier even when a later list would also match.
     */
    private val beinMarkers = listOf(
        "bein", "be in", "بي ان", "بيإن", "بي أن",
        "بين سبورت", "beinsport", "bein sport"
    )

    private val arabSportsMarkers = listOf(
        "ssc", "abu dhabi", "abudhabi", "ابو ظبي", "أبوظبي", "أبو ظبي",
        "alkass", "الكاس", "الكأس",
        "دبي الرياضة", "dubai sport", "on time", "ontime", "اون تايم", "أون تايم",
        "السعودية الرياضية", "ksa sport",
        "العراق الرياضية", "العراقية الرياضية", "الكويت الرياضية", "الشارقة الرياضية",
        "عمان الرياضية", "الرياضية", "رياض", "سبورت", "sport",
        "دوري", "كأس", "بطولة",
        "كرة القدم", "football", "soccer", "nba", "ufc", "dazn",
        "espn", "sky sports", "arena sport",
        "match", "wwe"
    )

    private val entertainmentMarkers = listOf(
        "mbc", "ام بي سي", "إم بي سي",
        "osn", "او اس ان", "أو إس إن",
        "shahid", "شاهد",
        "netflix", "نتفلكس", "نتفليكس",
        "rotana", "روتانا",
        "cinema", "سينما", "movies", "movie", "افلام", "أفلام",
        "series", "مسلسلات", "مسلسل", "drama", "دراما",
        "اطفال", "أطفال", "kids", "كرتون", "cartoon", "space toon", "spacetoon", "سبيستون", "سبيس تون",
        "ترفيه", "entertainment",
        "وثائقية", "documentary", "nat geo", "ناشونال",
        "fox", "زي الوان", "zee",
        "art", "حكايات",
        "موسيقى", "طرب", "مطبخ", "فود", "food"
    )

    private val arabCountriesMarkers = listOf(
        "العراق", "iraq", "بغداد", "دجلة", "الشرقية", "زاكروس",
        "السومرية", "الفلوجة", "الرابعة",
        "سورية", "سوريا", "syria", "شام",
        "مصر", "egypt", "القاهرة", "النهار", "سي بي سي",
        "لبنان", "lebanon", "بيروت", "mtv", "الجديد",
        "الخليج", "gulf", "السعودية", "saudi",
        "الامارات", "الإمارات", "uae",
        "الكويت", "kuwait", "قطر", "qatar", "الريان",
        "الاردن", "الأردن", "jordan",
        "فلسطين", "palestine", "القدس",
        "المغرب", "morocco", "تونس", "tunisia", "الجزائر", "algeria",
        "اليمن", "yemen", "عمان", "عُمان", "oman",
        "ليبيا", "libya", "السودان", "sudan",
        "عربية", "arabic"
    )

    /**
     * Folds the alef variants to bare alef, alef maqsura to ya, and ta marbuta to ha, then
     * collapses whitespace runs and trims. For example, "  beIN   Sport " becomes "bein sport",
     * which contains the normalized "bein" marker.
     */
    private fun normalize(value: String): String =
        value
            .lowercase()
            .replace('أ', 'ا')
            .replace('إ', 'ا')
            .replace('آ', 'ا')
            .replace('ى', 'ي')
            .replace('ة', 'ه')
            .replace(Regex("\\s+"), " ")
            .trim()

    // Markers are normalized once; lookups compare a single normalized haystack.
    private val normalizedBein = beinMarkers.map { normalize(it) }
    private val normalizedArabSports = arabSportsMarkers.map { normalize(it) }
    private val normalizedEntertainment = entertainmentMarkers.map { normalize(it) }
    private val normalizedArabCountries = arabCountriesMarkers.map { normalize(it) }

    // Memoized tier per raw name — sorting often re-evaluates the same strings.
    private val tierCache = ConcurrentHashMap<String, ContentTier>(4096)

    /**
     * The cache key is the raw name, so spelling variants that normalize the same are computed and
     * stored separately. Entries are only ever added, never removed.
     */
    fun getContentTier(name: String): ContentTier {
        return tierCache.computeIfAbsent(name) { rawName ->
            val n = normalize(rawName)
            // Names that are empty or whitespace-only after normalizing fall into FOREIGN without
            // scanning any marker list.
            if (n.isEmpty()) return@computeIfAbsent ContentTier.FOREIGN
            when {
                // Matching is by plain substring, so short markers can hit inside longer words.
                // For example, "Smart TV" contains "art" and becomes ENTERTAINMENT, while "Sports
                // Art" hits "sport" first and becomes ARAB_SPORTS.
                normalizedBein.any { n.contains(it) } -> ContentTier.BEIN_SPORTS
                normalizedArabSports.any { n.contains(it) } -> ContentTier.ARAB_SPORTS
                normalizedEntertainment.any { n.contains(it) } -> ContentTier.ENTERTAINMENT
                normalizedArabCountries.any { n.contains(it) } -> ContentTier.ARAB_COUNTRIES
                else -> ContentTier.FOREIGN
            }
        }
    }

    /**
     * True only for the two sports tiers, and it shares the tier cache with getContentTier.
     */
    fun isSportsName(value: String): Boolean {
        val tier = getContentTier(value)
        return tier == ContentTier.BEIN_SPORTS || tier == ContentTier.ARAB_SPORTS
    }

    /**
     * Tests for any character in the Unicode Arabic, Arabic Supplement or Arabic Extended-A
     * blocks.
     */
    fun hasArabicText(text: String): Boolean = text.any { c ->
        c in '\u0600'..'\u06FF' || c in '\u0750'..'\u077F' || c in '\u08A0'..'\u08FF'
    }

    /**
     * The prefixes that carry a trailing "|" or "-" are removed before the bare prefix; otherwise
     * the bare removal would leave the separator behind in the title.
     */
    private fun cleanCategoryTitle(name: String): String = name
        .replace("بث خاص |", "")
        .replace("بث خاص -", "")
        .replace("بث خاص", "")
        .replace("├──", "")
        .replace("—", "")
        .trim()

    /**
     * A cleaned title with no Arabic letters counts as English, including titles that are only
     * digits or punctuation, such as "123". A title with Arabic letters counts as English only
     * when it has an explicit English tag and lacks the excluded Arabic substring.
     */
    fun isEnglishCategory(name: String): Boolean {
        val clean = cleanCategoryTitle(name)
        if (clean.isBlank()) return false
        if (!hasArabicText(clean)) return true
        val lower = clean.lowercase()
        return (lower.contains("(en)") || lower.contains("[en]") ||
            lower.contains(" english") || lower.contains("- en")) &&
            !clean.contains("عرب")
    }

    /**
     * Drama Live group rank: 0 beIN, 1 Arab sports or matches, 2 other categories, 3 English.
     */
    fun getDramaLiveCategoryRank(name: String): Int {
        // The English check comes before the beIN check, so an all-Latin title like "beIN Sports
        // 1" ranks 3, not 0.
        if (isEnglishCategory(name)) return 3
        val n = normalize(name)
        if (normalizedBein.any { n.contains(it) }) return 0
        if (normalizedArabSports.any { n.contains(it) }) return 1
        // One extra word is accepted as rank 1 here that is not in the shared sports marker list.
        if (n.contains("مباريات")) return 1
        return 2
    }

    /**
     * Same test as isEnglishCategory but applied to the raw name, with no prefix stripping.
     */
    fun isEnglishStream(name: String): Boolean {
        if (name.isBlank()) return false
        if (!hasArabicText(name)) return true
        val lower = name.lowercase()
        return (lower.contains("(en)") || lower.contains("[en]") ||
            lower.contains(" english") || lower.contains("- en")) &&
            !name.contains("عرب")
    }

    /**
     * Cached by raw stream name, separately from tierCache, because Drama Live ranks use different
     * rules from content tiers.
     */
    private val dramaRankCache = ConcurrentHashMap<String, Int>(2048)

    /** Drama Live channels: beIN/sports shortcuts first, then other Arabic, English last. */
    fun getDramaLiveStreamRank(name: String): Int {
        return dramaRankCache.computeIfAbsent(name) { rawName ->
            when {
                // As with categories, English wins over beIN, so "beIN Sports 2 HD" ranks 3.
                isEnglishStream(rawName) -> 3
                normalizedBein.any { normalize(rawName).contains(it) } -> 0
                normalizedArabSports.any { normalize(rawName).contains(it) } -> 1
                else -> 2
            }
        }
    }

    /**
     * The index tiebreak keeps categories of equal rank in their input order. An empty input is
     * returned as the same list instance.
     */
    fun prioritizeDramaLiveCategories(categories: List<PlaylistCategory>): List<PlaylistCategory> {
        if (categories.isEmpty()) return categories
        return categories
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<PlaylistCategory>> { getDramaLiveCategoryRank(it.value.categoryName) }
                    .thenBy { it.index }
            )
            .map { it.value }
    }

    fun prioritizeDramaLiveStreams(streams: List<StreamItem>): List<StreamItem> {
        if (streams.isEmpty()) return streams
        return streams
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<StreamItem>> { getDramaLiveStreamRank(it.value.name) }
                    .thenBy { it.index }
            )
            .map { it.value }
    }

    /** ZION first, then DRAMA_LIVE; other providers follow with tier grouping. */
    fun prioritizeStreams(streams: List<StreamItem>): List<StreamItem> {
        if (streams.isEmpty()) return streams
        // sourceCode is compared exactly, so a differently cased code falls into the others group.
        val zionPinned = streams.filter { it.sourceCode == "ZION" }
        val drama = streams.filter { it.sourceCode == "DRAMA_LIVE" }
        val others = streams.filter { it.sourceCode != "DRAMA_LIVE" && it.sourceCode != "ZION" }
        val sortedDrama = prioritizeDramaLiveStreams(drama)
        // When every stream is ZION or DRAMA_LIVE, the tier sort is skipped entirely.
        if (others.isEmpty()) return zionPinned + sortedDrama
        val sortedOthers = others
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<StreamItem>> { getContentTier(it.value.name).rank }
                    .thenBy { it.index }
            )
            .map { it.value }
        return zionPinned + sortedDrama + sortedOthers
    }

    fun prioritizeCategories(
        categories: List<PlaylistCategory>,
        streams: List<StreamItem> = emptyList()
    ): List<PlaylistCategory> {
        if (categories.isEmpty()) return categories
        val zionPinned = categories.filter { it.sourceCode == "ZION" }
        val drama = categories.filter { it.sourceCode == "DRAMA_LIVE" }
        val others = categories.filter { it.sourceCode != "DRAMA_LIVE" && it.sourceCode != "ZION" }
        val sortedDrama = prioritizeDramaLiveCategories(drama)
        if (others.isEmpty()) return zionPinned + sortedDrama

        // Maps each stream's categoryId to the lowest tier rank among its streams. For example, a
        // category holding "Movies HD" (rank 2) and "beIN 1" (rank 0) ends with 0. Streams from
        // every source feed this map, but only non-pinned categories read it.
        val bestTierByCategory = mutableMapOf<String, Int>()
        if (streams.isNotEmpty()) {
            streams.forEach { stream ->
                val tier = getContentTier(stream.name).rank
                val current = bestTierByCategory[stream.categoryId]
                if (current == null || tier < current) {
                    bestTierByCategory[stream.categoryId] = tier
                }
            }
        }

        val sortedOthers = others
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<PlaylistCategory>> { indexed ->
                    val cat = indexed.value
                    // The category is lifted to its best stream's tier but never lowered. A name
                    // tier of 2 with a stream tier of 0 sorts at 0, while a name tier of 0 with a
                    // stream tier of 3 stays at 0.
                    val nameTier = getContentTier(cat.categoryName).rank
                    // Lookup falls back from the category's own id, to the first of its allIds
                    // values that has an entry, to its name. The name lookup hits only when some
                    // stream's categoryId equals that name.
                    val streamTier = bestTierByCategory[cat.categoryId]
                        ?: cat.allIds.values.firstNotNullOfOrNull { bestTierByCategory[it] }
                        ?: bestTierByCategory[cat.categoryName]
                    if (streamTier != null && streamTier < nameTier) streamTier else nameTier
                }.thenBy { it.index }
            )
            .map { it.value }
        // The pinned order is the same as in prioritizeStreams, so categories and streams line up
        // by source.
        return zionPinned + sortedDrama + sortedOthers
    }
}
