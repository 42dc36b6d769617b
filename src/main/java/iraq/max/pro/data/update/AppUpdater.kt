/*
 * Checks a remote JSON manifest for a newer build, downloads the announced APK into an
 * app-specific updates folder, and hands the APK to the system package installer through a
 * FileProvider URI. Callers watch one progress StateFlow that moves through CHECKING, AVAILABLE or
 * UP_TO_DATE, DOWNLOADING, READY and ERROR. A second flow, updateInfo, holds the last parsed
 * manifest. checkForUpdateOnly fills updateInfo, and checkAndDownloadIfNeeded, the reuse check in
 * fetchApk and retryDownload later read its version and URL. An AtomicBoolean stops downloads from
 * overlapping. triggerInstall checks the file on disk again rather than relying on the READY
 * state.
 */
package iraq.max.pro.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * مدير التحديثات الشامل - يقوم بـ:
 * 1. فحص ملف JSON عن بُعد للحصول على معلومات التحديث ورابط ابك
 * 2. تحميل الملف الثنائي مباشرةً عند الحاجة
 * 3. تخزينه في مجلد خاص بالتطبيق
 * 4. استخدام FileProvider لتفعيل مثبت النظام
 */
class AppUpdater(private val context: Context) {

    companion object {
        private const val TAG = "AppUpdater"

        /**
         * Every download writes to this one name, so only one update APK exists at a time.
         * triggerInstall and retryDownload rebuild the same path to find it.
         */
        private const val APK_FILE_NAME = "iraqmaxpro_update.apk"

        /**
         * checkForUpdateOnly fetches this manifest and reads the keys versionCode, versionName,
         * changelog and apkUrl from it.
         */
        const val UPDATE_JSON_URL = "https://raw.githubusercontent.com/example-owner/example-updates/refs/heads/main/update.json"
        /**
         * Used whenever the manifest's apkUrl is missing or blank. Its github.com path with a
         * /raw/ segment is rewritten in fetchApk before the request.
         */
        private const val DEFAULT_APK_URL = "https://github.com/example-owner/example-app/raw/refs/heads/main/abb/app-release.apk"

        /**
         * Volatile so the unlocked first read in getInstance sees a fully published instance from
         * another thread.
         */
        @Volatile
        private var instance: AppUpdater? = null

        /**
         * Double-checked locking: the second null test inside synchronized makes sure two racing
         * threads create only one instance. It stores the application context, so the singleton
         * never holds the caller's own context.
         */
        fun getInstance(context: Context): AppUpdater {
            return instance ?: synchronized(this) {
                instance ?: AppUpdater(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Values move in the order set by checkAndDownloadIfNeeded, fetchApk and triggerInstall. ERROR
     * can replace any of them.
     */
    enum class State {
        IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, READY, ERROR
    }

    /**
     * Every update replaces the whole snapshot, so fields left out fall back to their defaults.
     * For example, an ERROR resets percent and the MB counts to 0.
     */
    data class DownloadProgress(
        val state: State = State.IDLE,
        val percent: Int = 0,
        val downloadedMb: Float = 0f,
        val totalMb: Float = 0f,
        val errorMessage: String? = null
    )

    data class UpdateInfo(
        val remoteVersionCode: Int = 0,
        val remoteVersionName: String = "",
        val changelog: String = "",
        val apkUrl: String = ""
    )

    /**
     * hasUpdate is false both when the app is up to date and when the check fails. Only
     * errorMessage tells the two cases apart.
     */
    data class CheckResult(
        val hasUpdate: Boolean,
        val remoteCode: Int = 0,
        val remoteName: String = "",
        val errorMessage: String? = null
    )

    private val _progress = MutableStateFlow(DownloadProgress())
    val progress: StateFlow<DownloadProgress> = _progress.asStateFlow()

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    /**
     * Changed only through compareAndSet in downloadApk and cleared in its finally block.
     */
    private val isDownloading = AtomicBoolean(false)

    /**
     * Allows 15 s to connect and 90 s between reads. Redirects are followed, including switches
     * between HTTP and HTTPS, so the APK URL may lead to another host.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * رقم الإصدار الحالي المثبت.
     */
    fun installedVersionCode(): Int {
        /**
         * Returns 0 if the package lookup fails, so any positive remote code then counts as an
         * update.
         */
        return try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            // From API 28 the long version code is narrowed to Int. Older releases read the
            // deprecated int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (e: Exception) {
            0
        }
    }

    fun installedVersionName(): String = try {
        val pm = context.packageManager
        val info = pm.getPackageInfo(context.packageName, 0)
        // A null versionName becomes an empty string.
        info.versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * الفحص الأولي السريع عن وجود تحديث دون تحميله.
     */
    suspend fun checkForUpdateOnly(): CheckResult = withContext(Dispatchers.IO) {
        // Network errors, Gson parse failures and a non-numeric versionCode all land in the catch
        // and are reported with the same connection message.
        try {
            // The no-cache headers ask caches along the way not to return a stale manifest.
            val request = Request.Builder()
                .url(UPDATE_JSON_URL)
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Returns without touching progress, so a state set by the caller, such as
                    // CHECKING, stays in place.
                    return@withContext CheckResult(hasUpdate = false, errorMessage = "تعذر الاتصال بخادم التحديث (${response.code})")
                }

                val body = response.body?.string()?.trim().orEmpty()
                if (body.isBlank()) {
                    return@withContext CheckResult(hasUpdate = false, errorMessage = "بيانات التحديث غير متوفرة حالياً")
                }

                val gson = Gson()
                // A body that is not a JSON object makes Gson throw, which the outer catch
                // handles.
                val jsonObj = gson.fromJson(body, JsonObject::class.java)

                // Each missing key falls back to a default. A manifest holding only versionCode 12
                // gives an empty name and changelog and the default APK URL.
                val remoteVersionCode = jsonObj.get("versionCode")?.asInt ?: 0
                val remoteVersionName = jsonObj.get("versionName")?.asString ?: ""
                val changelog = jsonObj.get("changelog")?.asString ?: ""
                var remoteApkUrl = jsonObj.get("apkUrl")?.asString?.trim() ?: ""

                if (remoteApkUrl.isBlank()) {
                    remoteApkUrl = DEFAULT_APK_URL
                }

                // Published before the version comparison, so updateInfo holds the latest manifest
                // even when no update is offered.
                _updateInfo.value = UpdateInfo(
                    remoteVersionCode = remoteVersionCode,
                    remoteVersionName = remoteVersionName,
                    changelog = changelog,
                    apkUrl = remoteApkUrl
                )

                val installed = installedVersionCode()
                // Strictly greater: with 12 installed, a remote 12 gives UP_TO_DATE and a remote
                // 13 gives AVAILABLE.
                val isUpdateAvailable = remoteVersionCode > installed

                if (isUpdateAvailable) {
                    _progress.value = DownloadProgress(state = State.AVAILABLE)
                } else {
                    _progress.value = DownloadProgress(state = State.UP_TO_DATE)
                }

                return@withContext CheckResult(
                    hasUpdate = isUpdateAvailable,
                    remoteCode = remoteVersionCode,
                    remoteName = remoteVersionName
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "checkForUpdateOnly error: ${e.message}", e)
            return@withContext CheckResult(
                hasUpdate = false,
                errorMessage = "تعذر الاتصال بالإنترنت لفحص التحديث"
            )
        }
    }

    /**
     * إذا وجد تحديث، ينفذ التحميل المباشر للملف الثنائي.
     */
    suspend fun checkAndDownloadIfNeeded(): Boolean {
        return withContext(Dispatchers.IO) {
            // Set before the network call. On success checkForUpdateOnly replaces it with
            // AVAILABLE or UP_TO_DATE.
            _progress.value = DownloadProgress(state = State.CHECKING)

            try {
                val checkResult = checkForUpdateOnly()
                if (!checkResult.hasUpdate) {
                    // A failed check leaves CHECKING for ERROR with its message.
                    checkResult.errorMessage?.let { _progress.value = DownloadProgress(state = State.ERROR, errorMessage = it) }
                    return@withContext false
                }

                val info = _updateInfo.value
                // Reads the URL that checkForUpdateOnly just stored, with the default as a second
                // fallback.
                val apkUrl = info?.apkUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_APK_URL

                downloadApk(apkUrl)
                // true means a download was attempted, not that it succeeded. downloadApk catches
                // its own errors, so the outcome shows up only as READY or ERROR in progress.
                return@withContext true
            } catch (e: Exception) {
                Log.e(TAG, "checkAndDownloadIfNeeded error: ${e.message}", e)
                _progress.value = DownloadProgress(
                    state = State.ERROR,
                    errorMessage = "خطأ في الاتصال: ${e.localizedMessage}"
                )
                return@withContext false
            }
        }
    }

    /**
     * يقوم بتحميل ملف ابك تلقائياً في الخلفية مباشر دون فتح أي متصفح خارجي.
     */
    suspend fun downloadApk(apkUrl: String) {
        withContext(Dispatchers.IO) {
            // A call made while a download is running returns at once and leaves the state
            // unchanged.
            if (!isDownloading.compareAndSet(false, true)) {
                return@withContext
            }

            try {
                fetchApk(apkUrl)
            } catch (e: Exception) {
                Log.e(TAG, "downloadApk error: ${e.message}", e)
                _progress.value = DownloadProgress(
                    state = State.ERROR,
                    errorMessage = "خطأ أثناء تنزيل التحديث: ${e.localizedMessage ?: "انقطع الاتصال"}"
                )
            } finally {
                // Cleared even after an exception, so retryDownload can start a new attempt.
                isDownloading.set(false)
            }
        }
    }

    private fun fetchApk(apkUrl: String) {
        _progress.value = DownloadProgress(state = State.DOWNLOADING)

        // getExternalFilesDir returns null when external storage is unavailable. The code then
        // falls back to internal filesDir, and triggerInstall and retryDownload repeat the same
        // choice.
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val downloadDir = File(baseDir, "updates")
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        val apkFile = File(downloadDir, APK_FILE_NAME)
        var targetUrl = apkUrl.trim()

        // تحويل رابط GitHub Raw العادي إلى رابط تحميل خام مباشر (raw.githubusercontent.com)
        if (targetUrl.startsWith("https://github.com/") && targetUrl.contains("/raw/")) {
            // The host github.com becomes raw.githubusercontent.com and every /raw/ segment is
            // removed, so owner/repo/raw/refs/heads/main/x.apk becomes
            // owner/repo/refs/heads/main/x.apk.
            targetUrl = targetUrl
                .replace("https://github.com/", "https://raw.githubusercontent.com/")
                .replace("/raw/", "/")
        }

        // فحص الملف الموجود مسبقاً: kept only when it is at least the announced version
        if (apkFile.exists() && apkFile.length() > 500_000) {
            // An existing file is reused only if it is over 500,000 bytes, belongs to this
            // package, and has a versionCode at least the announced one. With no manifest loaded,
            // the announced code is 0, so any file that passes the package check is kept. Any
            // other file is deleted.
            @Suppress("DEPRECATION")
            if (isArchiveOfThisApp(apkFile) && (context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)?.versionCode ?: 0) >= (_updateInfo.value?.remoteVersionCode ?: 0)) {
                val totalMb = apkFile.length() / (1024f * 1024f)
                _progress.value = DownloadProgress(
                    state = State.READY,
                    percent = 100,
                    downloadedMb = totalMb,
                    totalMb = totalMb
                )
                Log.d(TAG, "Existing valid update APK found: ${apkFile.absolutePath} (${totalMb} MB)")
                return
            } else {
                apkFile.delete()
            }
        }

        // Removes a file of 500,000 bytes or less that the block above skipped, so the write below
        // starts from an empty file.
        if (apkFile.exists()) {
            apkFile.delete()
        }

        val request = Request.Builder()
            .url(targetUrl)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            .header("Accept", "*/*")
            .header("Connection", "keep-alive")
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // No file is written here, and downloadApk's finally block still clears the
                // download flag.
                _progress.value = DownloadProgress(
                    state = State.ERROR,
                    errorMessage = "فشل الاتصال بسيرفر التحديث (${response.code})"
                )
                return
            }

            val responseBody = response.body
            if (responseBody == null) {
                _progress.value = DownloadProgress(state = State.ERROR, errorMessage = "ملف التحديث فارغ")
                return
            }

            // contentLength is -1 when the server sends no length. That changes how the percentage
            // is worked out below.
            val totalBytes = responseBody.contentLength()
            var downloadedBytes = 0L

            FileOutputStream(apkFile).use { outputStream ->
                responseBody.byteStream().use { inputStream ->
                    val buffer = ByteArray(32768)
                    var bytesRead: Int
                    // Starting at 0 makes the first chunk always publish progress.
                    var lastUpdateTime = 0L

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        val now = System.currentTimeMillis()
                        // Progress is published at most once every 100 ms, plus once on the final
                        // chunk when the length is known.
                        if (now - lastUpdateTime >= 100 || (totalBytes > 0 && downloadedBytes == totalBytes)) {
                            // Capped at 99, so 100 appears only after the file is checked and
                            // READY is set. For example, 10,000,000 of 20,000,000 bytes gives 50.
                            // With no length, the count is divided by a fixed 19,000,000, so
                            // 9,500,000 bytes gives 50 and any larger amount stays at 99.
                            val calculatedPercent = if (totalBytes > 0) {
                                ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 99)
                            } else {
                                ((downloadedBytes * 100) / 19_000_000L).toInt().coerceIn(0, 99)
                            }

                            // Values are in MiB, so 20,971,520 bytes shows as 20.0. The total
                            // stays 0 when the length is unknown.
                            val totalMb = if (totalBytes > 0) (totalBytes / (1024f * 1024f)) else 0f
                            val downloadedMb = (downloadedBytes / (1024f * 1024f))

                            _progress.value = DownloadProgress(
                                state = State.DOWNLOADING,
                                percent = calculatedPercent,
                                downloadedMb = downloadedMb,
                                totalMb = totalMb
                            )
                            lastUpdateTime = now
                        }
                    }
                    outputStream.flush()
                }
            }

            // This check needs at least 500,000 bytes, while the reuse check needs strictly more.
            // A short or foreign file is deleted, so the next attempt starts clean.
            if (apkFile.length() >= 500_000 && isArchiveOfThisApp(apkFile)) {
                val totalMb = apkFile.length() / (1024f * 1024f)
                _progress.value = DownloadProgress(state = State.READY, percent = 100, downloadedMb = totalMb, totalMb = totalMb)
                Log.d(TAG, "Download complete: ${apkFile.absolutePath} (${apkFile.length()} bytes)")
            } else {
                _progress.value = DownloadProgress(
                    state = State.ERROR,
                    errorMessage = "ملف التحديث غير مكتمل أو تالف، اضغط لإعادة المحاولة"
                )
                if (apkFile.exists()) {
                    apkFile.delete()
                }
            }
        }
    }

    /**
     * يفتح المثبت الأصلي لنظام أندرويد.
     */
    fun triggerInstall() {
        // Any exception, including one from FileProvider below, becomes an ERROR state instead of
        // a crash.
        try {
            val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
            val downloadDir = File(baseDir, "updates")
            val apkFile = File(downloadDir, APK_FILE_NAME)

            if (!apkFile.exists() || apkFile.length() < 500_000) {
                _progress.value = DownloadProgress(
                    state = State.ERROR,
                    errorMessage = "ملف التحديث غير موجود، يرجى إعادة المحاولة"
                )
                return
            }

            // A file that fails the package check is deleted, so the next download starts clean.
            if (!isArchiveOfThisApp(apkFile)) {
                apkFile.delete()
                _progress.value = DownloadProgress(
                    state = State.ERROR,
                    errorMessage = "ملف التحديث غير مكتمل أو تالف، اضغط لإعادة المحاولة"
                )
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the user must allow installs from this app. Without that, the
                // settings page for this package opens and the method returns without installing,
                // so triggerInstall must be called again afterwards. If neither settings screen
                // can open, the code falls through to the install intent.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    try {
                        val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = Uri.parse("package:${context.packageName}")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(settingsIntent)
                        return
                    } catch (e: Exception) {
                        try {
                            val fallbackIntent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(fallbackIntent)
                            return
                        } catch (ex: Exception) {}
                    }
                }
            }

            // getUriForFile throws when the authority or the file's directory is not covered by
            // the declared provider. The catch below turns that into ERROR.
            val apkUri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            // The read-URI grant lets the installer open the content URI. NEW_TASK is required
            // because the context here is not an Activity.
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            context.startActivity(installIntent)

        } catch (e: Exception) {
            Log.e(TAG, "triggerInstall error: ${e.message}", e)
            _progress.value = DownloadProgress(
                state = State.ERROR,
                errorMessage = "تعذر فتح مثبت الحزم: ${e.localizedMessage}"
            )
        }
    }

    /**
     * From API 28 it requires the archive's package name to match this app and checks each content
     * signer's raw X.509 certificate with hasSigningCertificate against the installed package.
     * Older releases compare only the package name. Any exception returns false.
     */
    private fun isArchiveOfThisApp(apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val signers = archive.signingInfo?.apkContentsSigners
                signers.isNullOrEmpty() || signers.all {
                    pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, 0) ?: return false
                archive.packageName == context.packageName
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Deletes the old file only after an ERROR. Otherwise the reuse check in fetchApk decides. It
     * does not fetch the manifest again, so after reset it uses the default URL and compares
     * against version 0.
     */
    suspend fun retryDownload() {
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val downloadDir = File(baseDir, "updates")
        val apkFile = File(downloadDir, APK_FILE_NAME)
        if (apkFile.exists() && _progress.value.state == State.ERROR) {
            apkFile.delete()
        }
        val url = _updateInfo.value?.apkUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_APK_URL
        downloadApk(url)
    }

    /**
     * Clears only the flows. The file and the download flag are left alone, so a download still
     * running keeps publishing progress after the reset.
     */
    fun reset() {
        _progress.value = DownloadProgress()
        _updateInfo.value = null
    }
}
