/*
 * Four states a live TV screen can show: loading, a channel list, an error message, or empty.
 */
package iraq.max.pro.ui.viewmodel

import iraq.max.pro.data.model.StreamItem

sealed interface LiveTvUiState {
    object Loading : LiveTvUiState
    data class Success(val channels: List<StreamItem>) : LiveTvUiState
    data class Error(val message: String) : LiveTvUiState
    object Empty : LiveTvUiState
}
