/*
 * Holds the settings screen's state: it exposes preference values as flows, writes changes back
 * through the preferences manager and runs a source diagnostics pass. Changes to the source mode
 * or drama live code also clear the repository's content cache. Diagnostics first refresh the
 * configured source codes. They then check each source's status in small parallel batches and
 * publish results one at a time into a sorted list. A status-text flow and a loading flag track
 * progress.
 */
package iraq.max.pro.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import iraq.max.pro.data.local.PreferencesManager
import iraq.max.pro.data.model.SourceStatus
import iraq.max.pro.data.model.getSourceDisplayName
import iraq.max.pro.data.repository.PlaylistRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: PlaylistRepository,
    private val prefs: PreferencesManager
) : ViewModel() {

    /**
     * These flows come straight from the preferences manager; the setters below write through
     * prefs and never touch these flows directly.
     */
    val sourceMode: StateFlow<String> = prefs.sourceModeFlow
    val playerTheme: StateFlow<String> = prefs.playerThemeFlow
    val configuredSourceCodes: StateFlow<List<String>> = prefs.configuredSourceCodesFlow
    val channelViewMode: StateFlow<String> = prefs.channelViewModeFlow
    val deviceMode: StateFlow<String> = prefs.deviceModeFlow
    val dramaLiveCode: StateFlow<String> = prefs.dramaLiveCodeFlow

    private val _sourceStatuses = MutableStateFlow<List<SourceStatus>>(emptyList())
    val sourceStatuses: StateFlow<List<SourceStatus>> = _sourceStatuses.asStateFlow()

    private val _isLoadingDiagnostics = MutableStateFlow(false)
    val isLoadingDiagnostics: StateFlow<Boolean> = _isLoadingDiagnostics.asStateFlow()

    private val _diagnosticsStage = MutableStateFlow("")
    val diagnosticsStage: StateFlow<String> = _diagnosticsStage.asStateFlow()

    fun discoverControlPanelCodes(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            try {
                repository.discoverControlPanelCodes(forceRefresh)
            } catch (_: Exception) {
                // Discovery failures are ignored.
            }
        }
    }

    fun setSourceMode(mode: String) {
        // Only an exact case-insensitive "merged" is kept in lowercase, and it is not trimmed
        // first; any other value is trimmed and uppercased, so " ab " becomes "AB".
        val normalized = if (mode.equals("merged", true)) {
            "merged"
        } else {
            mode.trim().uppercase()
        }
        // The comparison ignores case, so choosing "ab" while "AB" is stored returns early without
        // clearing the cache.
        val shouldInvalidate = !prefs.getSourceMode().equals(normalized, true)
        if (!shouldInvalidate) return
        // The cache is cleared before the new mode is saved.
        repository.invalidateContentCache()
        prefs.setSourceMode(normalized)
    }

    fun setPlayerTheme(theme: String) {
        prefs.setPlayerTheme(theme)
    }

    fun setChannelViewMode(mode: String) {
        prefs.setChannelViewMode(mode)
    }

    fun setDeviceMode(mode: String) {
        prefs.setDeviceMode(mode)
    }

    fun setDramaLiveCode(code: String) {
        // Unlike setSourceMode, this always clears the cache, even when the code is unchanged.
        prefs.setDramaLiveCode(code)
        repository.invalidateContentCache()
    }

    fun syncDramaLive() {
        viewModelScope.launch {
            repository.invalidateContentCache()
        }
    }

    fun refreshDiagnostics(forceRefresh: Boolean = true) {
        // All state is set synchronously before launching, so a second call made right after the
        // first returns here rather than starting a parallel run.
        if (_isLoadingDiagnostics.value) return

        _isLoadingDiagnostics.value = true
        // Old results are cleared, and the list then fills in again one source at a time as each
        // check finishes.
        _sourceStatuses.value = emptyList()
        _diagnosticsStage.value = "جارٍ تحديث القوائم من GitHub..."

        viewModelScope.launch {
            try {
                // Codes are read only after discovery finishes, so the checks use the refreshed
                // list.
                repository.discoverControlPanelCodes(forceRefresh = forceRefresh)
                val codes = prefs.getConfiguredSourceCodes()

                _diagnosticsStage.value = "جارٍ فحص استجابة القوائم..."
                // Sources are checked three at a time.
                val chunks = codes.chunked(3)
                // For example, seven codes form batches of 3, 3 and 1, and each batch must finish
                // before the next one starts.
                for (chunk in chunks) {
                    coroutineScope {
                        chunk.map { code ->
                            async {
                                val status = try {
                                    repository.getSourceStatus(code, forceRefresh = forceRefresh)
                                } catch (cancellation: CancellationException) {
                                    // Cancellation is rethrown so that leaving the screen stops
                                    // the batch instead of recording the source as offline.
                                    throw cancellation
                                } catch (_: Exception) {
                                    SourceStatus(
                                        code = code,
                                        displayName = getSourceDisplayName(code),
                                        isOnline = false,
                                        errorMessage = "تعذّر فحص السيرفر"
                                    )
                                }
                                // Any earlier entry with the same code is replaced, and the list
                                // is re-sorted by configured position. An entry whose code is not
                                // in codes gets index -1 and sorts first.
                                _sourceStatuses.update { current ->
                                    current
                                        .filterNot { it.code.equals(code, ignoreCase = true) }
                                        .plus(status)
                                        .sortedBy { statusItem -> codes.indexOfFirst { configured -> configured.equals(statusItem.code, ignoreCase = true) } }
                                }
                            }
                        }.forEach { it.await() }
                    }
                }

                _diagnosticsStage.value = if (codes.isEmpty()) {
                    "لا توجد قوائم متاحة"
                } else {
                    "اكتمل فحص القوائم ✓"
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                _diagnosticsStage.value = "تعذّر إكمال الفحص؛ تحقق من اتصال الإنترنت"
            } finally {
                // The flag is cleared on success, failure and cancellation alike, so later
                // refreshes are not blocked.
                _isLoadingDiagnostics.value = false
            }
        }
    }
}
