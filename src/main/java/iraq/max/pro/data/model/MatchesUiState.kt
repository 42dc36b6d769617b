/*
 * Models three exclusive screen states: loading, success carrying matches with their date type and
 * filter, or an error message.
 */
package iraq.max.pro.data.model

sealed interface MatchesUiState {
        object Loading : MatchesUiState
        data class Success(val matches: List<YallaMatch>, val dateType: String, val filter: String) : MatchesUiState
        data class Error(val message: String) : MatchesUiState
    }
