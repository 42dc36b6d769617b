package iraq.max.pro

import android.content.pm.PackageManager
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer

/*
 * Host fixes, not app code: what a device's package manager does when the app checks a downloaded APK,
 * which Robolectric leaves out. With these (and java.io opened in the pom), the framework's own parser
 * verifies the archive's signature for real. Use with @Config(shadows = [...]) on the tests that need it.
 */

/** The framework's signature verifier maps the archive through java.nio.DirectByteBuffer, which the JVM keeps from android-all: read the same bytes instead. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ReadingDataSource {
    @RealObject
    private lateinit var realObject: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val start = field("mFilePosition") as Long + offset
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        }
        buffer.flip()
        val consume = Class.forName("android.util.apk.DataDigester", true, realObject.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
        try { consume.invoke(digester, buffer) } catch (e: InvocationTargetException) { throw e.targetException }
    }

    private fun field(name: String): Any = realObject.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(realObject)!!
}

/** Robolectric's default SigningInfo shadow drops the signers that the framework read: the real SigningInfo answers. */
@Implements(android.content.pm.SigningInfo::class)
class RealSigningInfo

/** hasSigningCertificate, which Robolectric does not support: answered from the installed package's signatures. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SigningCertificatePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    @Suppress("DEPRECATION")
    fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val installed = getInternalMutablePackageInfo(packageName) ?: return false
        return type == PackageManager.CERT_INPUT_RAW_X509 &&
            installed.signatures.orEmpty().any { it.toByteArray().contentEquals(certificate) }
    }
}
