/*
 * Loads the match list for yesterday, today or tomorrow as a Result. For today it first asks
 * MatchRepository through a callback that is turned into a suspend call, then maps each item to
 * YallaMatch. A null or empty answer falls through to fetching the matches page under BASE_URL and
 * handing its HTML to parseMatchesHtml. HTTP errors, empty bodies and thrown exceptions become
 * Result.failure with an Arabic message, while cancellation is rethrown.
 */
package iraq.max.pro.data.network

import android.util.Log
import iraq.max.pro.data.model.YallaMatch
import iraq.max.pro.matches.MatchItem
import iraq.max.pro.matches.MatchRepository
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request

suspend fun YallaMatchesRepository.fetchMatchesForDate(dateType: String): Result<List<YallaMatch>> {
        // Any value outside the three keys becomes "today", so "lastweek" gets today's data.
        val safeDate = dateType.takeIf { it in setOf("yesterday", "today", "tomorrow") } ?: "today"

        // Primary source: the unified match repository.
        val unified = if (safeDate != "today") null else suspendCancellableCoroutine<List<MatchItem>?> { cont ->
            MatchRepository.fetchMatches(null, true, object : MatchRepository.MatchesCallback {
                // The isActive check skips resuming once the coroutine has been cancelled.
                override fun onSuccess(matches: List<MatchItem>) { if (cont.isActive) cont.resume(matches) }
                // An error resumes with null rather than failing, so the page fetch runs as a
                // fallback.
                override fun onError(errorMessage: String) { if (cont.isActive) cont.resume(null) }
            })
        }
        // A null result, from an error or a non-today date, and an empty list both lead to the
        // page fetch.
        if (!unified.isNullOrEmpty()) {
            return Result.success(unified.map { m ->
                YallaMatch(
                    id = m.id,
                    team1Name = m.team1Name,
                    team1Logo = m.team1Logo,
                    team2Name = m.team2Name,
                    team2Logo = m.team2Logo,
                    status = when {
                        // Live wins over finished, and statusText is used only when neither flag
                        // is set and it is not blank.
                        m.isLive -> "جارية الان"
                        m.isFinished -> "انتهت"
                        !m.statusText.isNullOrBlank() -> m.statusText
                        else -> "لم تبدأ بعد"
                    },
                    isLive = m.isLive,
                    time = m.timeText,
                    score = m.score,
                    channel = m.channel,
                    commentator = m.commentator,
                    tournament = m.championship,
                    matchUrl = "",
                    dateType = safeDate
                )
            })
        }

        // Fallback: fetch the matches page for the requested date directly.
        val path = "/matches-$safeDate/"
        val url = "$BASE_URL$path"

        return try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "ar,en-US;q=0.8,en;q=0.6")
                .build()

            // execute() blocks the calling thread, and use closes the response on every return
            // path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return Result.failure(Exception("تعذر تحميل جدول المباريات (HTTP ${response.code})"))
                }

                // A missing body counts as empty and is rejected just below.
                val html = response.body?.string() ?: ""

                if (html.isBlank()) {
                    return Result.failure(Exception("وصل رد فارغ من مصدر جدول المباريات"))
                }

                val matches = parseMatchesHtml(html, safeDate)
                Result.success(matches)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a network failure.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching matches for $safeDate", e)
            Result.failure(
                Exception(
                    "تعذر الاتصال بمصدر جدول المباريات: ${e.localizedMessage ?: "خطأ شبكة"}",
                    e,
                ),
            )
        }
    }
