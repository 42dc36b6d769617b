package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.StreamItem

/**
 * يمثّل حالة شاشة المسلسلات.
 * ── هذا ملف UI فقط ──
 * لا يحتوي على منطق تحميل أو شبكة.
 */
sealed interface SeriesUiState {
    object Loading : SeriesUiState
    data class Success(val seriesList: List<StreamItem>) : SeriesUiState
    data class Error(val message: String) : SeriesUiState
    /**
     * Empty is its own object, a different state from Success holding an empty list.
     */
    object Empty : SeriesUiState
}
