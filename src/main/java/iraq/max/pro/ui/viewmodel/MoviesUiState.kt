package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.StreamItem

/**
 * يمثّل حالة شاشة الأفلام.
 * ── هذا ملف UI فقط ──
 * لا يحتوي على منطق تحميل أو شبكة.
 */
sealed interface MoviesUiState {
    /**
     * Sealed, so a when over these four states needs no else branch.
     */
    object Loading : MoviesUiState
    data class Success(val movies: List<StreamItem>) : MoviesUiState
    data class Error(val message: String) : MoviesUiState
    object Empty : MoviesUiState
}
