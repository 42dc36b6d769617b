package iraq.max.pro.data.network

import iraq.max.pro.matches.MatchServersFetcher
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ServersJsonCallback internal constructor(
	private val cont: CancellableContinuation<String?>
) : MatchServersFetcher.Callback {
	/**
	 * Only the first callback resumes the continuation; later calls, or calls after cancellation,
	 * are ignored.
	 */
	override fun onSuccess(jsonResult: String) {
		if (cont.isActive) cont.resume(jsonResult)
	}
	// Errors are reported to the caller as a null result.
	override fun onError(errorMessage: String) {
		if (cont.isActive) cont.resume(null)
	}
}
