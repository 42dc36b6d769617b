package iraq.max.pro.util

import iraq.max.pro.data.model.StreamItem

/**
 * SearchHelper — smart and forgiving Arabic/English search engine.
 *
 * Combines Arabic text normalization, a synonym/alias dictionary,
 * partial token matching and secondary-field matching.
 */
object SearchHelper {

    // Precompiled regexes
    private val TASHKEEL_REGEX = Regex("[\u064B-\u0652\u0670]")
    private val TATWEEL_REGEX = Regex("\u0640")
    private val DECORATIVE_REGEX = Regex("[^\\p{L}\\p{N}\\s]")
    private val MULTI_SPACE_REGEX = Regex("\\s+")

    // Noise tags ignored when tokenizing titles
    private val NOISE_TAGS = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", ""
    )

    /**
     * Dictionary of common Arabic/English synonyms and aliases.
     */
    private val SYNONYMS = mapOf(
        // beIN Sports
        "bein" to listOf("", "", ""),
        "" to listOf("", "", ""),
        "" to listOf("bein", ""),
        "sport" to listOf("", "", ""),
        "sports" to listOf("", "", ""),
        "" to listOf("sport", "sports"),
        "" to listOf("sport", "sports"),
        "" to listOf("sport", "sports"),

        // MBC
        "" to listOf("\u0627\u0645 \u0628\u064a \u0633\u064a", ""),
        "\u0627\u0645 \u0628\u064a \u0633\u064a" to listOf(""),
        "" to listOf(""),

        // OSN
        "" to listOf("\u0627\u0648 \u0627\u0633 \u0627\u0646", ""),
        "\u0627\u0648 \u0627\u0633 \u0627\u0646" to listOf(""),

        // Shahid & Netflix Streaming
        "netflix" to listOf("", ""),
        "" to listOf("netflix"),
        "" to listOf("netflix"),
        "shahid" to listOf(""),
        "" to listOf("shahid"),

        // Alkass (Al-Kass) Premium Sports
        "alkass" to listOf("", "", ""),
        "" to listOf("alkass", "kass"),
        "" to listOf("alkass", "kass"),
        "" to listOf("alkass", "kass"),

        // Abu Dhabi
        "abu dhabi" to listOf("\u0627\u0628\u0648 \u0638\u0628\u064a", ""),
        "\u0627\u0628\u0648 \u0638\u0628\u064a" to listOf("abu dhabi", "abudhabi"),
        "" to listOf("abu dhabi", "abudhabi"),

        // SSC
        "" to listOf("\u0627\u0633 \u0627\u0633 \u0633\u064a", ""),

        // Cinema & Series & Movies
        "movie" to listOf("", ""),
        "movies" to listOf("", ""),
        "film" to listOf("", ""),
        "" to listOf("movie", "movies", "film"),
        "" to listOf("movie", "movies", "film"),

        "series" to listOf("", ""),
        "" to listOf("series"),
        "" to listOf("series"),

        "drama" to listOf(""),
        "" to listOf("drama"),

        // Kids & Cartoon Channels
        "kids" to listOf("", ""),
        "cartoon" to listOf("", ""),
        "" to listOf("kids", "cartoon"),
        "" to listOf("kids", "cartoon")
    )

    /**
     * Normalizes Arabic spelling variations to a consistent form, strips Tashkeel and decorative features.
     */
    fun normalize(input: String?): String {
        if (input.isNullOrBlank()) return ""
        var text = input
        
        // 1. Remove Tashkeel (diacritics)
        text = text.replace(TASHKEEL_REGEX, "")
        
        // 2. Remove Tatweel (Kashida)
        text = text.replace(TATWEEL_REGEX, "")
        
        // 3. Unify character variants
        text = text.replace('أ', 'ا')
            .replace('إ', 'ا')
            .replace('آ', 'ا')
            .replace('ٱ', 'ا')
            .replace('ة', 'ه') // Ta Marbuta to Ha
            .replace('ى', 'ي') // Alef Maqsura to Ya
            .replace('ؤ', 'و') // Hamza over Waw to Waw
            .replace('ئ', 'ي') // Hamza over Ya to Ya
            .replace('ء', ' ') // Standalone Hamza replaced with space
        
        // 4. Replace decorative characters with spaces
        text = text.replace(DECORATIVE_REGEX, " ")
        
        // 5. Trim, lowercase and collapse repeated spaces
        return text.trim().lowercase().replace(MULTI_SPACE_REGEX, " ")
    }

    /**
     * Returns the token together with its synonyms, if any.
     */
    private fun getExpandedTokens(token: String): List<String> {
        val expanded = mutableListOf(token)
        val synonyms = SYNONYMS[token]
        if (synonyms != null) {
            expanded.addAll(synonyms)
        }
        return expanded
    }

    /**
     * Smart & Forgiving Scoring Match.
     * Returns a high score if there is an exact or alias/abbreviation match, plus dynamic fuzzy token matching.
     */
    fun scoreMatch(query: String?, title: String?, vararg otherFields: String?): Int {
        if (query.isNullOrBlank()) return 1
        val normQuery = normalize(query)
        if (normQuery.isBlank()) return 1

        val normTitle = normalize(title)
        val searchableSecondary = otherFields.filterNotNull().joinToString(" ") { normalize(it) }

        // 1. Full Exact Match (Highest Priority) -> Score: 1000
        if (normTitle == normQuery) return 1000
        
        // 2. StartsWith Match -> Score: 700
        if (normTitle.startsWith(normQuery)) return 700
        
        // 3. Exact Substring Search -> Score: 500
        if (normTitle.contains(normQuery)) return 500

        // 4. Synonym & fragmented token matching
        // A multi-word key such as "abu dhabi" is looked up whole, before the query is split,
        // and its aliases are matched as phrases in the title.
        if (SYNONYMS[normQuery].orEmpty().any { it.isNotBlank() && normTitle.contains(it) }) return 400
        // Split query into words
        val queryTokens = normQuery.split(' ').filter { it.isNotBlank() }
        val titleTokens = normTitle.split(' ').filter { it.isNotBlank() && it !in NOISE_TAGS }
        
        if (queryTokens.isNotEmpty()) {
            var matchedCount = 0
            for (qToken in queryTokens) {
                val synonyms = getExpandedTokens(qToken)
                if (synonyms.isEmpty()) continue

                var found = false
                for (syn in synonyms) {
                    // Substring or frontmatch inside any token of the title?
                    val hasMatch = titleTokens.any { 
                        it == syn || it.startsWith(syn) || it.contains(syn) 
                    }
                    if (hasMatch) {
                        found = true
                        break
                    }
                    
                    // Or simple mixed-language fallback check:
                    if (!searchableSecondary.isBlank() && synonyms.any { searchableSecondary.contains(it) }) {
                        found = true
                        break
                    }
                }

                if (found) {
                    matchedCount++
                }
            }

            // Return score based on the percentage of tokens successfully matched.
            if (matchedCount == queryTokens.size) {
                // All tokens matched
                return 400
            }
            
            if (matchedCount > 0) {
                val ratio = matchedCount.toFloat() / queryTokens.size
                if (ratio >= 0.5f) {
                    return (200 * ratio).toInt() // between 100 and 200
                }
            }
        }

        // 5. Secondary search fields -> Score: 100
        if (searchableSecondary.isNotBlank() && searchableSecondary.contains(normQuery)) {
            return 100
        }

        return 0
    }

    /**
     * Forgiving boolean check: true when the score is above zero.
     */
    fun matches(query: String?, vararg fields: String): Boolean {
        if (query.isNullOrBlank()) return true
        val normQuery = normalize(query)
        if (normQuery.isBlank()) return true
        
        val primary = fields.firstOrNull() ?: ""
        val secondary = if (fields.size > 1) fields.slice(1 until fields.size).toTypedArray() else emptyArray()
        
        return scoreMatch(query, primary, *secondary) > 0
    }

    /**
     * Filters a list of live streams and sorts them by search relevance. 
     * Top matches (Exact/StartsWith) are placed at the top.
     */
    fun filterAndSortStreams(query: String?, streams: List<StreamItem>): List<StreamItem> {
        if (query.isNullOrBlank()) return streams
        val normQuery = normalize(query)
        if (normQuery.isBlank()) return streams

        // Calculate scores for all live streams
        val scoredList = streams.map { stream ->
            val score = scoreMatch(query, stream.name, stream.genre, stream.plot)
            stream to score
        }

        // Filter out zero-score results and sort by score descending
        return scoredList.filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /**
     * Extracts search suggestions from the given pool based on the current query.
     */
    fun getAutocompleteSuggestions(query: String?, pool: List<String>, limit: Int = 8): List<String> {
        if (query.isNullOrBlank()) return emptyList()
        val normQuery = normalize(query)
        if (normQuery.isBlank()) return emptyList()

        return pool.asSequence()
            .filter { it.isNotBlank() }
            .distinct()
            .map { raw ->
                val norm = normalize(raw)
                raw to when {
                    norm == normQuery -> 100
                    norm.startsWith(normQuery) -> 80
                    norm.contains(normQuery) -> 50
                    else -> 0
                }
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
            .toList()
    }
}
