/*
 * Lists the search filter tabs, each with an Arabic display title.
 */
package iraq.max.pro.ui.components

enum class SearchTab(val title: String) { ALL("الكل"), CHANNELS("القنوات"), MOVIES("الأفلام"), SERIES("المسلسلات"), FAVORITES("المفضلة") }
