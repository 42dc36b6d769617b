package iraq.max.pro

import java.io.File
import java.net.Socket

/** Starts stubs/StandIn.java once per test JVM, as its own process, and waits until it listens. */
object StandIn {
    const val HTTP_PORT = 18765
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (process?.isAlive == true || listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val stubs = File(System.getProperty("stubs.dir", "target/stubs"))
        process = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), "stubs/StandIn.java",
            "stubs/catalog.json", File(stubs, "standin.p12").path, "standin", File(stubs, "update.apk").path
        ).redirectErrorStream(true).redirectOutput(File(stubs, "standin.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (!listening()) {
            check(process!!.isAlive && System.currentTimeMillis() < deadline) { "stand-in did not start, see ${stubs}/standin.log" }
            Thread.sleep(200)
        }
    }

    private fun listening(): Boolean = runCatching { Socket("127.0.0.1", HTTP_PORT).close(); Socket("127.0.0.1", 443).close() }.isSuccess
}

/** The test's application with the stand-ins running and the playlist config read, as MainScreen does at start. */
fun standInApp(): IraqMaxProApplication {
    StandIn.start()
    val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<IraqMaxProApplication>()
    kotlinx.coroutines.runBlocking { app.repository.discoverControlPanelCodes(true) }
    return app
}

/** The installed app as a device would hold it: older than the stand-in's version 1, signed with [signer] (the stand-in's key by default). */
@Suppress("DEPRECATION")
fun installOlderVersion(
    app: IraqMaxProApplication,
    signer: android.content.pm.Signature = android.content.pm.Signature(
        java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(File(System.getProperty("stubs.dir", "target/stubs"), "standin.crt").inputStream()).encoded
    )
) {
    org.robolectric.Shadows.shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
        versionCode = 0; longVersionCode = 0; signatures = arrayOf(signer)
    }
}
