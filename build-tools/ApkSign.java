import com.android.apksig.ApkSigner;
import java.io.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Build helper run by antrun (java single-file launch, apksig on the class path): signs the stand-in's
 * update APK with the stand-in's key (APK Signature Scheme v2/v3, as a device asks of targetSdk 30+),
 * so that AppUpdater's archive check reads a signer from it.
 * usage: java -cp apksig.jar ApkSign.java <keystore.p12> <password> <alias> <in.apk> <out.apk>
 */
public class ApkSign {
    public static void main(String[] a) throws Exception {
        char[] password = a[1].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[0])) { store.load(in, password); }
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder(a[2],
                (PrivateKey) store.getKey(a[2], password), List.of((X509Certificate) store.getCertificate(a[2]))).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(new File(a[3])).setOutputApk(new File(a[4]))
                .setMinSdkVersion(21).setV1SigningEnabled(false).build().sign();
    }
}
