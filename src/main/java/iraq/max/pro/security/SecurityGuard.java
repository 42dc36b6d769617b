package iraq.max.pro.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Debug;

import iraq.max.pro.util.DeviceUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

/**
 * Environment checks (package, signature, debugger, hooks, network interception) and
 * decoding of the obfuscated endpoints and cache encryption used by the app.
 */
public class SecurityGuard {

    /**
     * Returned by resolveSecureStream instead of the decoded text whenever isCallerLegitimate
     * rejects the current call stack, so a rejected caller gets a well-formed string rather than
     * an exception or an empty result.
     */
    private static final String HONEYPOT_DECOY = "https" + "://" + "cdn.placeholder." + "example/live/edge-01.m3u";

    /**
     * Local mirror of DeviceUtils.SecurityMode; getActiveSecurityMode maps TV_NO_SECURITY_MODE
     * across and sends every other DeviceUtils value to MOBILE_SECURITY_MODE, the mode with all
     * checks enabled.
     */
    public enum SecurityMode {
        MOBILE_SECURITY_MODE,
        TV_NO_SECURITY_MODE
    }

    /**
     * Levels stored in sCurrentRisk. isAuthorized and evaluateLiveTvSecurity write HIGH_RISK on
     * failure, and getRiskState writes SUSPICIOUS for an attached debugger on a non-debuggable
     * build. Only evaluateLiveTvSecurity writes NORMAL back.
     */
    public enum SecurityRiskState {
        NORMAL,
        SUSPICIOUS,
        HIGH_RISK
    }

    /**
     * Falls back to the context saved by init when given null; if init has not run either, null
     * goes on to DeviceUtils.getSecurityMode as is. Every result other than TV_NO_SECURITY_MODE
     * maps to the mobile mode, so the checks stay on unless DeviceUtils positively reports TV.
     */
    public static SecurityMode getActiveSecurityMode(Context context) {
        Context actualCtx = context;
        if (actualCtx == null) {
            actualCtx = sAppContext;
        }
        DeviceUtils.SecurityMode mode = DeviceUtils.getSecurityMode(actualCtx);
        if (mode == DeviceUtils.SecurityMode.TV_NO_SECURITY_MODE) {
            return SecurityMode.TV_NO_SECURITY_MODE;
        }
        return SecurityMode.MOBILE_SECURITY_MODE;
    }

    // Volatile state cache tracking environment guards
    private static volatile SecurityRiskState sCurrentRisk = SecurityRiskState.NORMAL;

    /**
     * Application-wide context set by init and, through it, by buildSecureHttpClient. The
     * no-argument overloads read it, so before either has run they see null and take their null
     * paths. It is volatile so a value stored on one thread is visible to checks running on
     * another.
     */
    private static volatile Context sAppContext;

    /**
     * Stores getApplicationContext rather than the passed context, so a short-lived component
     * handed in here is not kept alive by the static field. A null argument leaves the previous
     * value in place instead of clearing it.
     */
    public static void init(Context context) {
        if (context != null) {
            sAppContext = context.getApplicationContext();
        }
    }

    /**
     * Runs three gates in a fixed order and stops at the first failure, marking sCurrentRisk
     * HIGH_RISK: package name, then signing certificate, then bundled asset. The plain string
     * comparison runs first, so the PackageManager and asset lookups happen only for a matching
     * package. An exception anywhere returns false without touching sCurrentRisk. Success never
     * lowers the stored level, so an earlier HIGH_RISK persists. TV mode skips all three gates.
     */
    public static boolean isAuthorized(Context context) {
        Context ctx = (context != null) ? context : sAppContext;
        if (ctx == null) return false;

        if (getActiveSecurityMode(ctx) == SecurityMode.TV_NO_SECURITY_MODE) {
            return true;
        }
        try {
            // 1. STRICT MOBILE GUARD: Package Shield check
            String pkgName = ctx.getPackageName();
            // Only the two package names listed pass; an install under any other name fails here
            // before any certificate work is done.
            if (!"com.fedbak.myno.feedpak".equals(pkgName) && !"iraq.max.pro".equals(pkgName)) {
                sCurrentRisk = SecurityRiskState.HIGH_RISK;
                return false;
            }

            // 2. STRICT MOBILE GUARD: Runtime signing verification
            if (!verifyAppSignature(ctx)) {
                sCurrentRisk = SecurityRiskState.HIGH_RISK;
                return false;
            }

            // 3. STRICT MOBILE GUARD: Asset presence eligibility
            if (!verifyAssetIntegrity(ctx)) {
                sCurrentRisk = SecurityRiskState.HIGH_RISK;
                return false;
            }

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Depends entirely on init having run; while sAppContext is still null this overload returns
     * false.
     */
    public static boolean isAuthorized() {
        return isAuthorized(sAppContext);
    }

    /**
     * With no context available, returns the stored sCurrentRisk as is, whatever an earlier call
     * left there. Otherwise it reruns isAuthorized, which may itself write HIGH_RISK, and then
     * adds the debugger signal. It never writes NORMAL, so when the debugger check is clean the
     * previously stored level is returned.
     */
    public static SecurityRiskState getRiskState(Context context) {
        Context ctx = (context != null) ? context : sAppContext;
        if (ctx == null) return sCurrentRisk;

        if (getActiveSecurityMode(ctx) == SecurityMode.TV_NO_SECURITY_MODE) {
            return SecurityRiskState.NORMAL;
        }

        // Mirrors the HIGH_RISK that isAuthorized already stored, so the return value and the
        // stored state agree even on the exception path, where isAuthorized leaves sCurrentRisk
        // untouched.
        if (!isAuthorized(ctx)) {
            sCurrentRisk = SecurityRiskState.HIGH_RISK;
            return SecurityRiskState.HIGH_RISK;
        }


        // Check for weak/suspicious signals
        try {
            boolean isDebugger = android.os.Debug.isDebuggerConnected();
            boolean isDebuggableApp = (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            // A debugger on a build flagged debuggable counts as ordinary development and changes
            // nothing. Only an attached debugger on a non-debuggable build triggers this, and it
            // writes SUSPICIOUS over whatever level was stored before, HIGH_RISK included.
            if (isDebugger && !isDebuggableApp) {
                sCurrentRisk = SecurityRiskState.SUSPICIOUS;
            }
        } catch (Throwable ignored) {}

        return sCurrentRisk;
    }

    public static SecurityRiskState getRiskState() {
        return getRiskState(sAppContext);
    }

    // =========================================================================
    // Endpoint decoding
    // =========================================================================

    private static final int SEED_CACHE = 1049320722;

    /**
     * XORs each input byte with a keystream from a 32-bit linear congruential generator. Each step
     * multiplies by 1664525, adds 1013904223 and wraps on int overflow; the top 8 bits of the
     * state are then mixed with i * 37. Because of XOR, the same seed maps plain bytes to the
     * table and back. Worked start with a seed of 0: the state becomes 1013904223, its top byte is
     * 60 and i is 0, so the first byte is XORed with 60. A wrong seed yields garbled UTF-8 text,
     * not an error.
     */
    private static String synthesizeEndpoint(byte[] salted, int seed) {
        byte[] clean = new byte[salted.length];
        int state = seed;
        for (int i = 0; i < salted.length; i++) {
            state = state * 1664525 + 1013904223;
            // For i of 7 or more, i * 37 passes 255 (7 * 37 = 259), so keyByte can be wider than a
            // byte. Only its low 8 bits survive the cast on the next line, so the higher bits
            // never affect the output.
            int keyByte = (state >>> 24) ^ (i * 37);
            clean[i] = (byte) (keyByte ^ salted[i]);
        }
        return new String(clean, StandardCharsets.UTF_8);
    }

    /**
     * Walks the current thread's stack and fails as soon as any frame's class name contains one of
     * the listed markers. This includes reflective Method invocation, so a call routed through
     * reflection or a hooking framework is rejected even when app frames are present. Otherwise it
     * passes only if at least one frame belongs to one of the two app package prefixes. An
     * exception or an empty stack counts as failure.
     */
    private static boolean isCallerLegitimate() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            if (st == null || st.length == 0) return false;
            boolean legit = false;
            for (StackTraceElement elem : st) {
                String cls = elem.getClassName();
                if (cls == null) continue;
                if (cls.contains("java.lang.reflect.Method")
                        || cls.contains("de.robv.android.xposed")
                        || cls.contains("io.github.lsposed")
                        || cls.contains("me.weishu") || cls.contains("sandhook")
                        || cls.contains("epic") || cls.contains("pine")
                        || cls.contains("frida") || cls.contains("gumjs")) {
                    return false;
                }
                // Setting the flag does not end the loop, because the frames further down must
                // still be screened for markers.
                if (cls.startsWith("com.fedbak.myno.feedpak.") || cls.startsWith("iraq.max.pro.")) {
                    legit = true;
                }
            }
            return legit;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Hashes a fixed string with SHA-256, so every call on every device yields the same 32-byte
     * key, independent of context or install. If SHA-256 were unavailable a 32-byte array is
     * returned instead, which keeps keyLen in resolveSecureStream nonzero so its modulo never
     * divides by zero.
     */
    private static byte[] deriveStreamKey() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String material = "com.fedbak.myno.feedpak" + ":" + "CORE_V5_STREAM_CIPHER" + ":" + "9b47e2a1";
            return md.digest(material.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new byte[32];
        }
    }

    /**
     * Concatenates the two byte tables into one ciphertext and decrypts it with an RC4-style
     * cipher. The key schedule also folds in bytes of deltaKey, and decryption is followed by a
     * per-byte unmasking and a chaining step. For example, MATRIX_A1 (13 bytes) and
     * MATRIX_A1_FOLLOWUP (14 bytes) give 27 bytes. The stack check runs before any work, so a
     * rejected caller gets HONEYPOT_DECOY and the key is never derived. The output depends only on
     * the three arguments.
     */
    private static String resolveSecureStream(byte[] matrixA, byte[] matrixB, int deltaKey) {
        if (!isCallerLegitimate()) {
            return HONEYPOT_DECOY;
        }

        final int total = matrixA.length + matrixB.length;
        final byte[] cipherBlob = new byte[total];
        System.arraycopy(matrixA, 0, cipherBlob, 0, matrixA.length);
        System.arraycopy(matrixB, 0, cipherBlob, matrixA.length, matrixB.length);

        byte[] keySeed = deriveStreamKey();

        // RC4-style initialisation: the permutation starts as the identity 0 to 255 and is then
        // shuffled once per index.
        int[] sBox = new int[256];
        for (int i = 0; i < 256; i++) sBox[i] = i;

        int keyLen = keySeed.length;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            int keyByte = keySeed[i % keyLen] & 0xFF;
            // Adds one byte of deltaKey per round, shifted by i % 24, so the shift runs 0 to 23
            // and wraps; round 30, for example, uses deltaKey >>> 6. The same key material
            // therefore gives a different permutation for each deltaKey constant.
            int saltShard = (deltaKey >>> (i % 24)) & 0xFF;
            j = (j + sBox[i] + keyByte + saltShard) & 0xFF;
            int tmp = sBox[i];
            sBox[i] = sBox[j];
            sBox[j] = tmp;
        }

        final byte[] scratch = new byte[total];
        // Chaining state, seeded from the low byte of deltaKey XOR 0x5A. After each byte, the next
        // state is that output byte plus 0x37 mod 256, so an output of 0x10 sets it to 0x47. A
        // wrong byte therefore also changes how the following byte is unmasked.
        int streamState = (deltaKey ^ 0x5A) & 0xFF;

        int indexI = 0;
        int indexJ = 0;
        for (int n = 0; n < total; n++) {
            indexI = (indexI + 1) & 0xFF;
            indexJ = (indexJ + sBox[indexI]) & 0xFF;
            int swap = sBox[indexI];
            sBox[indexI] = sBox[indexJ];
            sBox[indexJ] = swap;

            // The keystream byte is drawn after the swap, from the table entry at the sum of the
            // two swapped values mod 256.
            int k = sBox[(sBox[indexI] + swap) & 0xFF];

            // Undoes the per-byte masking of the table: XOR with 0x6C, then an 8-bit rotate left
            // by 5, which equals a rotate right by 3. Worked rotation: a plain value of 0x81
            // becomes 0x20 | 0x10 = 0x30.
            int plain = (cipherBlob[n] ^ 0x6C) & 0xFF;
            int rev = ((plain << 5) & 0xFF) | (plain >>> 3);
            rev = rev & 0xFF;

            int masked = ((k ^ rev) & 0xFF);
            int finalByte = ((masked ^ streamState) & 0xFF);

            scratch[n] = (byte) finalByte;
            streamState = (finalByte + 0x37) & 0xFF;
        }

        // Bytes are read as UTF-8; a mismatched table or constant gives garbled text, not an
        // exception.
        return new String(scratch, StandardCharsets.UTF_8);
    }

    /**
     * First half of the ciphertext used by getCdnChannelsUrl and getServer1Url. It is always
     * paired with MATRIX_A1_FOLLOWUP and DELTA_POLY_1, and the pair is concatenated in that order,
     * so swapping the two arrays changes the result.
     */
    private static final byte[] MATRIX_A1 = {
            (byte)0xE6, (byte)0x21, (byte)0x29, (byte)0xCF, (byte)0x85, (byte)0x98, (byte)0x1B,
            (byte)0x66, (byte)0x61, (byte)0x73, (byte)0x4E, (byte)0x82, (byte)0xAE
    };
    /**
     * Feeds both the key schedule and the initial chaining state in resolveSecureStream, so a
     * change here alters every decoded byte, not just part of the string.
     */
    private static final int DELTA_POLY_1 = 1250827675;

    /**
     * Result depends only on the constants passed, so it is always the same string getServer1Url
     * returns.
     */
    public static String getCdnChannelsUrl(Context ctx) {
        return resolveSecureStream(MATRIX_A1, MATRIX_A1_FOLLOWUP, DELTA_POLY_1);
    }
    public static String getCdnChannelsUrl() {
        return getCdnChannelsUrl(sAppContext);
    }

    /**
     * Declared below its first use in getCdnChannelsUrl, which works because static field
     * initialisers all run when the class loads, before any outside call reaches these methods.
     */
    private static final byte[] MATRIX_A1_FOLLOWUP = {
            (byte)0x06, (byte)0x5E, (byte)0x6F, (byte)0x6F, (byte)0xC1, (byte)0x98,
            (byte)0xCB, (byte)0x91, (byte)0x77, (byte)0x4D, (byte)0x98, (byte)0x3A,
            (byte)0xFF, (byte)0xAE
    };

    /**
     * First half of the second ciphertext pair, used by getSecondaryChannelsUrl, getServer2Url and
     * getServer2ArabicUrl, which therefore all return the same string.
     */
    private static final byte[] MATRIX_B1 = {
            (byte)0xD3, (byte)0x0F, (byte)0x86, (byte)0x63, (byte)0x49, (byte)0x35, (byte)0xE7,
            (byte)0x02, (byte)0xAA, (byte)0x02, (byte)0xDE, (byte)0xB7, (byte)0x08
    };
    private static final byte[] MATRIX_B1_FOLLOWUP = {
            (byte)0x4E, (byte)0xE8, (byte)0x45, (byte)0xC2, (byte)0x24, (byte)0x68,
            (byte)0xEB, (byte)0x89, (byte)0x41, (byte)0x2B, (byte)0xD3, (byte)0x57,
            (byte)0x96, (byte)0x4A
    };
    /**
     * Must stay matched to MATRIX_B1 and MATRIX_B1_FOLLOWUP; the tables decode correctly only
     * together with this constant.
     */
    private static final int DELTA_POLY_2 = 2133564526;

    public static String getSecondaryChannelsUrl(Context ctx) {
        return resolveSecureStream(MATRIX_B1, MATRIX_B1_FOLLOWUP, DELTA_POLY_2);
    }
    public static String getSecondaryChannelsUrl() {
        return getSecondaryChannelsUrl(sAppContext);
    }

    public static String getServer1Url(Context ctx) {
        return resolveSecureStream(MATRIX_A1, MATRIX_A1_FOLLOWUP, DELTA_POLY_1);
    }
    public static String getServer1Url() {
        return getServer1Url(sAppContext);
    }

    public static String getServer2Url(Context ctx) {
        return resolveSecureStream(MATRIX_B1, MATRIX_B1_FOLLOWUP, DELTA_POLY_2);
    }
    public static String getServer2Url() {
        return getServer2Url(sAppContext);
    }

    public static String getServer2ArabicUrl(Context ctx) {
        return resolveSecureStream(MATRIX_B1, MATRIX_B1_FOLLOWUP, DELTA_POLY_2);
    }
    public static String getServer2ArabicUrl() {
        return getServer2ArabicUrl(sAppContext);
    }

    /**
     * Decoded with SEED_CACHE by getCacheFileName; the 18 bytes here give 18 bytes of UTF-8
     * output.
     */
    private static final byte[] ENC_CACHE = {
            (byte)0x64, (byte)0xED, (byte)0xA9, (byte)0x79, (byte)0xD6, (byte)0x59,
            (byte)0xF1, (byte)0x86, (byte)0xEF, (byte)0x61, (byte)0xA6, (byte)0xD7,
            (byte)0x3B, (byte)0x67, (byte)0x08, (byte)0x86, (byte)0x32, (byte)0x33
    };

    /**
     * Needs neither a context nor authorization, so the name is available before init and after a
     * failed install check.
     */
    public static String getCacheFileName(Context ctx) {
        return synthesizeEndpoint(ENC_CACHE, SEED_CACHE);
    }
    public static String getCacheFileName() {
        return getCacheFileName(sAppContext);
    }

    private static final int SEED_TELEGRAM = 712789649;
    /**
     * Decoded with SEED_TELEGRAM through synthesizeEndpoint; each table only makes sense with the
     * seed declared next to it.
     */
    private static final byte[] ENC_TELEGRAM = {
            (byte)0xF0, (byte)0x67, (byte)0xD3, (byte)0x3E, (byte)0xB3, (byte)0xA3,
            (byte)0xB8, (byte)0x9F, (byte)0xB9, (byte)0x41, (byte)0x73, (byte)0x2B,
            (byte)0xFA, (byte)0x98, (byte)0xC1, (byte)0x97, (byte)0xDD, (byte)0x1B,
            (byte)0x72, (byte)0xE4
    };

    /**
     * Not gated on isAuthorized, so the string is returned whatever the install checks say.
     */
    public static String getTelegramUrl(Context ctx) {
        return synthesizeEndpoint(ENC_TELEGRAM, SEED_TELEGRAM);
    }
    public static String getTelegramUrl() {
        return getTelegramUrl(sAppContext);
    }

    private static final int SEED_UPDATE = 1847434066;
    private static final byte[] ENC_UPDATE = {
            (byte)0xA2, (byte)0xA5, (byte)0x57, (byte)0x13, (byte)0x35, (byte)0x7D,
            (byte)0x8A, (byte)0xC4, (byte)0x84, (byte)0xB7, (byte)0x2E, (byte)0x4D,
            (byte)0xD0, (byte)0x1A, (byte)0xBA, (byte)0x8E, (byte)0xF1, (byte)0xB8,
            (byte)0x4A, (byte)0xA6, (byte)0xB4, (byte)0xCF, (byte)0x9D, (byte)0x1F,
            (byte)0x4F, (byte)0x3C, (byte)0xA2, (byte)0x35, (byte)0x24, (byte)0x6F,
            (byte)0x2C, (byte)0x27, (byte)0x1E, (byte)0x02, (byte)0xBF, (byte)0x09,
            (byte)0x6C, (byte)0xDA, (byte)0x0C, (byte)0xEA, (byte)0xCC, (byte)0x11,
            (byte)0xD2, (byte)0x97, (byte)0xE8, (byte)0x1F, (byte)0xD4, (byte)0x20,
            (byte)0x38, (byte)0x5B, (byte)0x82, (byte)0x8D, (byte)0x86, (byte)0x2B,
            (byte)0x7F, (byte)0xFB, (byte)0xCC, (byte)0x97, (byte)0xED, (byte)0xF1,
            (byte)0x0E, (byte)0x7E, (byte)0xA5, (byte)0x2F, (byte)0xF2, (byte)0xB7,
            (byte)0x74, (byte)0x07, (byte)0xA3, (byte)0x0B, (byte)0xAE, (byte)0x86,
            (byte)0x6F, (byte)0x78, (byte)0xA5, (byte)0xB5, (byte)0x82, (byte)0x37
    };
    /**
     * Also ungated, like getCacheFileName; the result does not depend on isAuthorized or on the TV
     * mode.
     */
    public static String getUpdateUrl(Context ctx) {
        return synthesizeEndpoint(ENC_UPDATE, SEED_UPDATE);
    }
    public static String getUpdateUrl() {
        return getUpdateUrl(sAppContext);
    }

    private static final int SEED_JASON = -1942005225;
    private static final byte[] ENC_JASON = {
            (byte)0x0D, (byte)0x36, (byte)0x6B, (byte)0xB6, (byte)0x64, (byte)0x70,
            (byte)0x8C, (byte)0xD8, (byte)0x7B, (byte)0xDC, (byte)0xE9, (byte)0x15,
            (byte)0x76, (byte)0xF7, (byte)0xE1, (byte)0xAC, (byte)0x11, (byte)0xD7,
            (byte)0xEF, (byte)0x38, (byte)0x6E, (byte)0x85, (byte)0xDD, (byte)0x90,
            (byte)0x08, (byte)0x94, (byte)0xF2, (byte)0x3D, (byte)0xC2
    };

    /**
     * One of the two decoders gated on isAuthorized. A failed check returns an empty string, so
     * callers must treat an empty string as having no URL. On mobile each call repeats the
     * package, certificate and asset checks.
     */
    public static String getJasonUrl(Context ctx) {
        if (!isAuthorized(ctx)) return "";
        return synthesizeEndpoint(ENC_JASON, SEED_JASON);
    }
    /**
     * Uses sAppContext, so before init this returns an empty string, because isAuthorized has no
     * context to check.
     */
    public static String getJasonUrl() {
        return getJasonUrl(sAppContext);
    }

    private static final int SEED_VOD_HOST = 1294700129;
    private static final byte[] ENC_VOD_HOST = {
            (byte)0x01, (byte)0xED, (byte)0x66, (byte)0x7D, (byte)0xE4, (byte)0x27,
            (byte)0x52, (byte)0x02, (byte)0x10, (byte)0xA8, (byte)0x39, (byte)0xAD,
            (byte)0xBD, (byte)0x22, (byte)0x21, (byte)0x38, (byte)0x71, (byte)0xEE,
            (byte)0x9A
    };
    /**
     * Ungated. The no-argument overload passes null rather than sAppContext, and the result is the
     * same either way because the decoding uses only the table and seed.
     */
    public static String getVodServerHost(Context ctx) {
        return synthesizeEndpoint(ENC_VOD_HOST, SEED_VOD_HOST);
    }
    public static String getVodServerHost() {
        return getVodServerHost(null);
    }

    private static final int SEED_VOD_USER = 1553930811;
    private static final byte[] ENC_VOD_USER = {
            (byte)0x8C, (byte)0xE9, (byte)0xE6, (byte)0x20, (byte)0x2A, (byte)0x6A
    };
    /**
     * Decoded from its own table and seed like the host and password, without an isAuthorized
     * gate; the 6 input bytes give 6 output bytes.
     */
    public static String getVodUsername(Context ctx) {
        return synthesizeEndpoint(ENC_VOD_USER, SEED_VOD_USER);
    }
    public static String getVodUsername() {
        return getVodUsername(null);
    }

    private static final int SEED_VOD_PASS = 982351407;
    private static final byte[] ENC_VOD_PASS = {
            (byte)0x83, (byte)0xD7, (byte)0xAE, (byte)0xCD, (byte)0xCD, (byte)0x67,
            (byte)0x94, (byte)0x9D
    };
    /**
     * Same scheme with its own 8-byte table and seed; ungated, so it is available even when
     * isAuthorized would fail.
     */
    public static String getVodPassword(Context ctx) {
        return synthesizeEndpoint(ENC_VOD_PASS, SEED_VOD_PASS);
    }
    public static String getVodPassword() {
        return getVodPassword(null);
    }

    private static final int SEED_WEATHER = -1692512920;
    private static final byte[] ENC_WEATHER = {
            (byte)0xD6, (byte)0x89, (byte)0x4A, (byte)0x02, (byte)0xB9, (byte)0x24,
            (byte)0xC7, (byte)0x33, (byte)0xD3, (byte)0x3E, (byte)0xCD, (byte)0x1E,
            (byte)0x4C, (byte)0x85, (byte)0x71, (byte)0xC7, (byte)0xD7, (byte)0x87,
            (byte)0x75, (byte)0xB7, (byte)0xF7, (byte)0xB1, (byte)0xB9, (byte)0x5C,
            (byte)0x3B, (byte)0x65, (byte)0x05, (byte)0x9F, (byte)0x75, (byte)0x06,
            (byte)0x25, (byte)0xF3, (byte)0xD4, (byte)0x2C, (byte)0x93, (byte)0xE1,
            (byte)0x00, (byte)0xD2, (byte)0xC5, (byte)0xFE, (byte)0xB8, (byte)0x0C,
            (byte)0x7A, (byte)0x67, (byte)0x2A, (byte)0xE7, (byte)0xFF, (byte)0x22,
            (byte)0xB1, (byte)0x8B, (byte)0x88, (byte)0x01, (byte)0xB2, (byte)0x92,
            (byte)0xC2, (byte)0xD8, (byte)0x75, (byte)0x59, (byte)0x05, (byte)0xAF,
            (byte)0x4B, (byte)0x27, (byte)0x5F, (byte)0xF4, (byte)0xE1, (byte)0x64,
            (byte)0xB3, (byte)0x87, (byte)0xBB, (byte)0x24, (byte)0xE6, (byte)0x0C,
            (byte)0x2A, (byte)0xB9, (byte)0xE0, (byte)0xA6, (byte)0x86, (byte)0xFC,
            (byte)0xF7, (byte)0xD1, (byte)0xF1, (byte)0xED, (byte)0xDC, (byte)0x42,
            (byte)0xA3, (byte)0x6B, (byte)0xE6, (byte)0xFC, (byte)0x7E, (byte)0x09,
            (byte)0x0B, (byte)0x4E, (byte)0xD6, (byte)0xFE, (byte)0xB8, (byte)0x9D,
            (byte)0x1F, (byte)0x69, (byte)0x3B, (byte)0x44, (byte)0x65, (byte)0x61,
            (byte)0x6E, (byte)0x8B, (byte)0xD7, (byte)0x2F, (byte)0x6C, (byte)0x1F,
            (byte)0x75, (byte)0x98, (byte)0xDA, (byte)0xD3, (byte)0x8A, (byte)0xD9,
            (byte)0xC0, (byte)0xC4, (byte)0x6E, (byte)0x90, (byte)0x46, (byte)0x38,
            (byte)0x8E, (byte)0x66, (byte)0xEA, (byte)0x31, (byte)0xAB, (byte)0xBE,
            (byte)0x33, (byte)0x0A, (byte)0xAA, (byte)0x1D, (byte)0xBE, (byte)0x3D,
            (byte)0x03, (byte)0xF3, (byte)0x2A, (byte)0xC0, (byte)0x7F, (byte)0xF1,
            (byte)0x54, (byte)0x2B, (byte)0x0B, (byte)0xEE, (byte)0x59, (byte)0x77,
            (byte)0xA0, (byte)0xD2, (byte)0xC1, (byte)0x08, (byte)0xC3, (byte)0x97,
            (byte)0x04, (byte)0x1A, (byte)0x02, (byte)0xF1, (byte)0x43, (byte)0xED,
            (byte)0x35, (byte)0xC3, (byte)0x48
    };
    /**
     * Ungated like the other plain decoders; the output length in bytes equals the length of
     * ENC_WEATHER.
     */
    public static String getWeatherApiUrl(Context ctx) {
        return synthesizeEndpoint(ENC_WEATHER, SEED_WEATHER);
    }
    public static String getWeatherApiUrl() {
        return getWeatherApiUrl(sAppContext);
    }

    /**
     * One seed per fallback table; SEED_FBn decodes only ENC_FBn, and getFallbackChannelUrl keeps
     * each pair aligned by index.
     */
    private static final int SEED_FB0 = 287454020;
    private static final int SEED_FB1 = 573785173;
    private static final int SEED_FB2 = 860116326;
    private static final int SEED_FB3 = 1146447479;
    private static final int SEED_FB4 = 1432778632;
    private static final int SEED_FB5 = 1719109785;
    private static final int SEED_FB6 = 2005440938;

    private static final byte[] ENC_FB0 = {
            (byte)0xD5, (byte)0x65, (byte)0x05, (byte)0xC5, (byte)0xB8, (byte)0xAA,
            (byte)0xFB, (byte)0x5C, (byte)0xE0, (byte)0xDA, (byte)0x60, (byte)0x12,
            (byte)0xF4, (byte)0x58, (byte)0x88, (byte)0x36, (byte)0xC8, (byte)0xFA,
            (byte)0x57, (byte)0x61, (byte)0xA8, (byte)0x35, (byte)0x4B, (byte)0x44,
            (byte)0xB3, (byte)0xB8, (byte)0xBA, (byte)0x94, (byte)0x94, (byte)0x1A,
            (byte)0x0A, (byte)0xBE, (byte)0xDC, (byte)0x2D, (byte)0x07, (byte)0x35,
            (byte)0xD1, (byte)0x30, (byte)0x4B, (byte)0x18, (byte)0x3A, (byte)0x4C,
            (byte)0x0F, (byte)0x50, (byte)0x6E, (byte)0xE1
    };
    private static final byte[] ENC_FB1 = {
            (byte)0x7A, (byte)0x8C, (byte)0x6F, (byte)0x8A, (byte)0x82, (byte)0x5B,
            (byte)0x8B, (byte)0x63, (byte)0x12, (byte)0x4B, (byte)0x7C, (byte)0xAE,
            (byte)0x7F, (byte)0xAC, (byte)0x2D, (byte)0x2E, (byte)0x9B, (byte)0xA0,
            (byte)0x60, (byte)0xDC, (byte)0xFE, (byte)0x2A, (byte)0xCB, (byte)0xAB,
            (byte)0xDC, (byte)0xD0, (byte)0x52, (byte)0x82, (byte)0x28, (byte)0xA4,
            (byte)0xD5, (byte)0x83, (byte)0xCF, (byte)0x74, (byte)0xA3, (byte)0x9A,
            (byte)0x1D, (byte)0x9D, (byte)0xE5, (byte)0x80, (byte)0x55, (byte)0x1A,
            (byte)0x17, (byte)0x29, (byte)0x76, (byte)0xEC, (byte)0xBF, (byte)0xF2,
            (byte)0xD5, (byte)0x6F, (byte)0x9C, (byte)0xA0, (byte)0x2A, (byte)0xD6,
            (byte)0x38, (byte)0xD4, (byte)0x7B, (byte)0x14, (byte)0x54, (byte)0x56,
            (byte)0xF4, (byte)0xD6, (byte)0xE2, (byte)0x05, (byte)0x01, (byte)0x34,
            (byte)0x30, (byte)0x78, (byte)0x2F, (byte)0x67, (byte)0x0A, (byte)0x6C,
            (byte)0x1E, (byte)0x6E, (byte)0xFC, (byte)0x48, (byte)0xD6, (byte)0xE6,
            (byte)0x2C, (byte)0x8C, (byte)0x2D
    };
    private static final byte[] ENC_FB2 = {
            (byte)0x0F, (byte)0xD7, (byte)0x59, (byte)0x4F, (byte)0x8C, (byte)0x04,
            (byte)0x1B, (byte)0x03, (byte)0x51, (byte)0xF0, (byte)0x76, (byte)0xDD,
            (byte)0xAA, (byte)0xF2, (byte)0x8F, (byte)0x06, (byte)0x2D, (byte)0x63,
            (byte)0x8F, (byte)0x92, (byte)0x1D, (byte)0x52, (byte)0x46, (byte)0xB3,
            (byte)0x84, (byte)0xEE, (byte)0xF5, (byte)0x89, (byte)0xAA, (byte)0xD3,
            (byte)0xDF, (byte)0x95, (byte)0x94, (byte)0x43, (byte)0x8C, (byte)0x37,
            (byte)0x9A, (byte)0x80, (byte)0xC9, (byte)0x55, (byte)0x60, (byte)0x7A,
            (byte)0xD7, (byte)0xBF, (byte)0x8A
    };
    private static final byte[] ENC_FB3 = {
            (byte)0xD5, (byte)0x7E, (byte)0x40, (byte)0x13, (byte)0x97, (byte)0xB5,
            (byte)0xAB, (byte)0x22, (byte)0xE1, (byte)0x14, (byte)0x20, (byte)0xB4,
            (byte)0xCE, (byte)0x41, (byte)0x6D, (byte)0x0F, (byte)0x76, (byte)0x3C,
            (byte)0x96, (byte)0x52, (byte)0x6E, (byte)0x69, (byte)0xCD, (byte)0x96,
            (byte)0x78, (byte)0x04, (byte)0x12, (byte)0x80, (byte)0xAE, (byte)0x64,
            (byte)0x58, (byte)0x77, (byte)0xD4, (byte)0xBE, (byte)0x6A, (byte)0xC8,
            (byte)0xAC, (byte)0x1F, (byte)0xAA, (byte)0xDF, (byte)0xD2, (byte)0xB6,
            (byte)0xCD, (byte)0x94, (byte)0xB0, (byte)0xB4, (byte)0x6B, (byte)0x5F,
            (byte)0x78
    };
    private static final byte[] ENC_FB4 = {
            (byte)0x7A, (byte)0x89, (byte)0xAA, (byte)0xD8, (byte)0x91, (byte)0x66,
            (byte)0x3B, (byte)0xC1, (byte)0x3E, (byte)0xEB, (byte)0xCF, (byte)0x81,
            (byte)0x59, (byte)0xB8, (byte)0x47, (byte)0x0C, (byte)0x09, (byte)0xF2,
            (byte)0xBE, (byte)0x0A, (byte)0x33, (byte)0x9A, (byte)0x43, (byte)0x8A,
            (byte)0x49, (byte)0x6C, (byte)0x33, (byte)0x95, (byte)0x60, (byte)0xDC,
            (byte)0x65, (byte)0x4B, (byte)0xCF, (byte)0xD5, (byte)0xD7, (byte)0x7C,
            (byte)0x11, (byte)0x14, (byte)0xC8, (byte)0x32, (byte)0xB1, (byte)0xB8,
            (byte)0x5E, (byte)0xA8, (byte)0xFA, (byte)0xF6, (byte)0x06, (byte)0xB5,
            (byte)0xA3, (byte)0x4D, (byte)0x59, (byte)0x36, (byte)0xBA, (byte)0x71,
            (byte)0x26, (byte)0x9D, (byte)0xF2, (byte)0xBE, (byte)0x57, (byte)0x8F,
            (byte)0x41, (byte)0xFC, (byte)0xA0, (byte)0x2F, (byte)0xB0, (byte)0xBD,
            (byte)0xB1, (byte)0x7E, (byte)0xE6, (byte)0x99, (byte)0x36, (byte)0xA8,
            (byte)0x03, (byte)0x41, (byte)0x43, (byte)0x25
    };
    private static final byte[] ENC_FB5 = {
            (byte)0x0F, (byte)0xD0, (byte)0x95, (byte)0x9D, (byte)0x9B, (byte)0x17,
            (byte)0xCA, (byte)0xE1, (byte)0x7C, (byte)0xDD, (byte)0x8E, (byte)0x1F,
            (byte)0xC6, (byte)0x0E, (byte)0xA5, (byte)0x02, (byte)0x94, (byte)0xF9,
            (byte)0xC0, (byte)0xCB, (byte)0x58, (byte)0xFE, (byte)0xC3, (byte)0xFB,
            (byte)0x3F, (byte)0x3F, (byte)0xD2, (byte)0x8D, (byte)0x26, (byte)0x21,
            (byte)0xA2, (byte)0x5D, (byte)0x93, (byte)0xDD, (byte)0x73, (byte)0xEC,
            (byte)0xF6, (byte)0xD3, (byte)0x6F, (byte)0xF9, (byte)0x91, (byte)0x5A,
            (byte)0x3F, (byte)0x7E, (byte)0x40, (byte)0xE1
    };
    private static final byte[] ENC_FB6 = {
            (byte)0xD5, (byte)0x7B, (byte)0xFF, (byte)0x22, (byte)0x66, (byte)0xC0,
            (byte)0x5A, (byte)0x80, (byte)0x89, (byte)0x7B, (byte)0x87, (byte)0x74,
            (byte)0x4E, (byte)0x58, (byte)0x5B, (byte)0x7A, (byte)0xE4, (byte)0x06,
            (byte)0xDA, (byte)0xB1, (byte)0x6E, (byte)0x9B, (byte)0xBC, (byte)0xEB,
            (byte)0x03, (byte)0x56, (byte)0x0D, (byte)0x8B, (byte)0xDE, (byte)0x5D,
            (byte)0xF7, (byte)0x2E, (byte)0xD5, (byte)0x7B, (byte)0x03, (byte)0x89,
            (byte)0x71, (byte)0x85, (byte)0x4A, (byte)0x65, (byte)0xAB, (byte)0x57,
            (byte)0x3F, (byte)0x15, (byte)0x52, (byte)0xAC, (byte)0x28
    };

    /**
     * Returns an empty string when isAuthorized fails, before the index is looked at. Index 0 to 6
     * selects a table; any other value, negatives included, falls back to entry 0, so a caller
     * counting past 6 gets the first URL again rather than an error.
     */
    public static String getFallbackChannelUrl(int index, Context ctx) {
        if (!isAuthorized(ctx)) return "";
        switch (index) {
            case 0: return synthesizeEndpoint(ENC_FB0, SEED_FB0);
            case 1: return synthesizeEndpoint(ENC_FB1, SEED_FB1);
            case 2: return synthesizeEndpoint(ENC_FB2, SEED_FB2);
            case 3: return synthesizeEndpoint(ENC_FB3, SEED_FB3);
            case 4: return synthesizeEndpoint(ENC_FB4, SEED_FB4);
            case 5: return synthesizeEndpoint(ENC_FB5, SEED_FB5);
            case 6: return synthesizeEndpoint(ENC_FB6, SEED_FB6);
            default: return synthesizeEndpoint(ENC_FB0, SEED_FB0);
        }
    }
    public static String getFallbackChannelUrl(int index) {
        return getFallbackChannelUrl(index, sAppContext);
    }

    /**
     * Checks whether actualHash equals the digest stored in masked. It regenerates the same
     * keystream as synthesizeEndpoint from seed, with the same generator and i * 37 mix, and XORs
     * it back byte by byte. Both arrays must be exactly 32 bytes, the SHA-256 size, or the result
     * is false. The loop visits all 32 positions before returning instead of leaving at the first
     * mismatch.
     */
    private static boolean matchHash(byte[] actualHash, byte[] masked, int seed) {
        if (actualHash == null || actualHash.length != 32 || masked == null || masked.length != 32) {
            return false;
        }
        int s = seed;
        boolean match = true;
        for (int i = 0; i < 32; i++) {
            s = s * 1664525 + 1013904223;
            int keyByte = (s >>> 24) ^ (i * 37);
            byte expected = (byte) (keyByte ^ masked[i]);
            if (actualHash[i] != expected) {
                match = false;
            }
        }
        return match;
    }

    /**
     * Masked SHA-256 certificate digest. isAllowedSignature accepts it on any build, together with
     * MASKED_SIG_V4 and MASKED_SIG_DBG2.
     */
    private static final byte[] MASKED_SIG_RELEASE = {
            (byte)0x94, (byte)0x69, (byte)0x0D, (byte)0xB4, (byte)0xE3, (byte)0xF6,
            (byte)0x4C, (byte)0xF8, (byte)0x00, (byte)0x6C, (byte)0x1C, (byte)0xA4,
            (byte)0xCF, (byte)0x1B, (byte)0x85, (byte)0xD0, (byte)0xCB, (byte)0xBC,
            (byte)0xF0, (byte)0x40, (byte)0xB2, (byte)0xC3, (byte)0xAF, (byte)0x4B,
            (byte)0xE8, (byte)0x48, (byte)0xAF, (byte)0x0C, (byte)0x4E, (byte)0xBC,
            (byte)0x6E, (byte)0xEA
    };
    private static final int SEED_SIG_RELEASE = 1369961177;

    private static final byte[] MASKED_SIG_V4 = {
            (byte)0x17, (byte)0x41, (byte)0xCB, (byte)0x29, (byte)0xC7, (byte)0x5F,
            (byte)0xBC, (byte)0x55, (byte)0xBC, (byte)0x21, (byte)0x3E, (byte)0xDE,
            (byte)0x5F, (byte)0x4F, (byte)0x39, (byte)0x90, (byte)0x88, (byte)0x9D,
            (byte)0x94, (byte)0x5E, (byte)0xD1, (byte)0xF2, (byte)0x6A, (byte)0xF4,
            (byte)0x05, (byte)0xB4, (byte)0x84, (byte)0xCD, (byte)0x3A, (byte)0x75,
            (byte)0x60, (byte)0x57
    };
    private static final int SEED_SIG_V4 = 1268657943;

    /**
     * Accepted only when isDebuggable is true, like MASKED_SIG_TERMUX.
     */
    private static final byte[] MASKED_SIG_DBG1 = {
            (byte)0x60, (byte)0x33, (byte)0x3E, (byte)0x10, (byte)0x8F, (byte)0xB9,
            (byte)0x4B, (byte)0x41, (byte)0x96, (byte)0xEA, (byte)0x12, (byte)0xC2,
            (byte)0x27, (byte)0x11, (byte)0x73, (byte)0xA3, (byte)0x1B, (byte)0x70,
            (byte)0x4E, (byte)0xC6, (byte)0x6F, (byte)0xCD, (byte)0x66, (byte)0xCD,
            (byte)0xF7, (byte)0x9E, (byte)0xEE, (byte)0xA3, (byte)0xA7, (byte)0x2D,
            (byte)0xD4, (byte)0x9E
    };
    private static final int SEED_SIG_DBG1 = 617146017;

    /**
     * Checked without any debuggable condition in isAllowedSignature, so this digest passes on
     * non-debuggable builds too.
     */
    private static final byte[] MASKED_SIG_DBG2 = {
            (byte)0xF5, (byte)0x26, (byte)0x2C, (byte)0x60, (byte)0xDD, (byte)0x16,
            (byte)0x28, (byte)0x2C, (byte)0xC2, (byte)0xC0, (byte)0x68, (byte)0x20,
            (byte)0x53, (byte)0x0E, (byte)0x69, (byte)0x9F, (byte)0xB4, (byte)0x8D,
            (byte)0x4A, (byte)0x1B, (byte)0x28, (byte)0xF2, (byte)0xD1, (byte)0x12,
            (byte)0x19, (byte)0x21, (byte)0x12, (byte)0xAE, (byte)0xF8, (byte)0x65,
            (byte)0x43, (byte)0xE0
    };
    private static final byte[] MASKED_SIG_TERMUX = {
            (byte)0xED, (byte)0x89, (byte)0x04, (byte)0x32, (byte)0x2A, (byte)0x3D,
            (byte)0x3F, (byte)0xD5, (byte)0x4B, (byte)0xEF, (byte)0xD9, (byte)0x24,
            (byte)0xD6, (byte)0xB2, (byte)0x2D, (byte)0xD8, (byte)0xF8, (byte)0x2F,
            (byte)0x7A, (byte)0x69, (byte)0x36, (byte)0x48, (byte)0xCC, (byte)0x20,
            (byte)0xB5, (byte)0x82, (byte)0x0F, (byte)0x9E, (byte)0x4F, (byte)0x8A,
            (byte)0x6D, (byte)0xB8
    };
    /**
     * Seeds are declared apart from their tables; each must stay paired with the table passed next
     * to it in isAllowedSignature.
     */
    private static final int SEED_SIG_DBG2 = 1672599028;

    private static final int SEED_SIG_TERMUX = 1519262781;

    /**
     * Tries the masked digests in a fixed order and returns on the first match. Three are accepted
     * on every build; two more count only when isDebuggable is true, which verifyAppSignature
     * takes from FLAG_DEBUGGABLE. A null digest, or one not 32 bytes long, fails before any
     * comparison.
     */
    private static boolean isAllowedSignature(byte[] digest, boolean isDebuggable) {
        if (digest == null || digest.length != 32) return false;

        if (matchHash(digest, MASKED_SIG_RELEASE, SEED_SIG_RELEASE)) return true;
        if (matchHash(digest, MASKED_SIG_V4, SEED_SIG_V4)) return true;
        if (matchHash(digest, MASKED_SIG_DBG2, SEED_SIG_DBG2)) return true;

        if (isDebuggable) {
            if (matchHash(digest, MASKED_SIG_DBG1, SEED_SIG_DBG1)) return true;
            if (matchHash(digest, MASKED_SIG_TERMUX, SEED_SIG_TERMUX)) return true;
        }
        return false;
    }

    /**
     * Expects a 4-byte header of the ASCII letters F, P, K and 1 followed by the payload; input of
     * 4 bytes or fewer, or any other header, returns null. The payload is XORed with the same
     * generator as synthesizeEndpoint, but with a fixed seed and an i * 31 mix, where i counts
     * from the first byte after the header. Worked size: a 10-byte input returns 6 bytes.
     */
    public static byte[] decryptAssetData(byte[] salted) {
        if (salted == null || salted.length <= 4) return null;
        if (!(salted[0] == 'F' && salted[1] == 'P' && salted[2] == 'K' && salted[3] == '1')) {
            return null;
        }
        byte[] clean = new byte[salted.length - 4];
        int seed = 1397048149;
        for (int i = 0; i < clean.length; i++) {
            seed = seed * 1664525 + 1013904223;
            int keyByte = (seed >>> 24) ^ (i * 31);
            clean[i] = (byte) (keyByte ^ salted[i + 4]);
        }
        return clean;
    }

    /**
     * Passes when welcome.wav is present in the assets and is not empty. openFd works only for
     * assets stored uncompressed in the APK, so when it throws, the method opens a stream and
     * reads one byte instead; end of stream there means an empty file and fails. A null context
     * and TV mode both return true without looking at the asset.
     */
    public static boolean verifyAssetIntegrity(Context context) {
        if (context == null) return true;
        if (getActiveSecurityMode(context) == SecurityMode.TV_NO_SECURITY_MODE) {
            return true;
        }
        String assetName = "welcome.wav";
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(assetName);
            // Length of the asset's region in the APK; a zero-length asset fails the check.
            long len = afd.getLength();
            afd.close();
            return len > 0L;
        } catch (Throwable ignored) {
            try {
                InputStream is = context.getAssets().open(assetName);
                try {
                    int firstByte = is.read();
                    if (firstByte == -1) {
                        return false;
                    }
                } finally {
                    if (is != null) is.close();
                }
                return true;
            } catch (Throwable ignored2) {
                return false;
            }
        }
    }

    /**
     * Hashes each signing certificate with SHA-256 and returns true as soon as one matches an
     * allowed digest. From API 28 it reads SigningInfo: with several signers it takes the current
     * APK signers, otherwise the certificate history, which includes rotated-out older
     * certificates. It then checks the current APK signers in a second pass. Older releases read
     * the legacy signatures array. An exception, a missing package record or no match gives false.
     */
    public static boolean verifyAppSignature(Context context) {
        Context ctx = (context != null) ? context : sAppContext;
        if (ctx == null) return false;
        try {
            // Read once, so the same debug allowance applies to every certificate checked below.
            boolean isDebug = (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            PackageManager pm = ctx.getPackageManager();
            String packageName = ctx.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi != null && pi.signingInfo != null) {
                    Signature[] signers = null;
                    if (pi.signingInfo.hasMultipleSigners()) {
                        signers = pi.signingInfo.getApkContentsSigners();
                    } else {
                        signers = pi.signingInfo.getSigningCertificateHistory();
                    }
                    if (signers != null && signers.length > 0) {
                        for (Signature sig : signers) {
                            if (sig != null) {
                                if (checkCertDigest(sig.toByteArray(), isDebug)) {
                                    return true;
                                }
                            }
                        }
                    }
                    Signature[] allSigners = pi.signingInfo.getApkContentsSigners();
                    if (allSigners != null && allSigners.length > 0) {
                        for (Signature sig : allSigners) {
                            if (sig != null) {
                                if (checkCertDigest(sig.toByteArray(), isDebug)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                    for (Signature sig : pi.signatures) {
                        if (sig != null) {
                            if (checkCertDigest(sig.toByteArray(), isDebug)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Links verifyAppSignature and isAllowedSignature by reducing the raw certificate bytes to a
     * 32-byte SHA-256 digest, the size matchHash requires. A failure in hashing returns false.
     */
    private static boolean checkCertDigest(byte[] certBytes, boolean isDebug) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(certBytes);
            return isAllowedSignature(hash, isDebug);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Calls init first, so building a client also records the application context for later
     * no-argument calls. The client uses a 15-second connect timeout and a 30-second read timeout,
     * and follows redirects, including ones that switch between http and https.
     */
    public static okhttp3.OkHttpClient buildSecureHttpClient(Context context) {
        init(context);
        return new okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * init ignores null, so calling this before any context has been stored still builds a client
     * but records nothing.
     */
    public static okhttp3.OkHttpClient buildSecureHttpClient() {
        return buildSecureHttpClient(sAppContext);
    }

    /**
     * Maps null to an empty string and otherwise returns url unchanged; the result depends only on
     * url.
     */
    public static String filterStreamUrl(Context context, String url) {
        return url != null ? url : "";
    }

    /**
     * Same pass-through as filterStreamUrl: callers never receive null.
     */
    public static String getDecoyStreamUrl(String actual) {
        return actual != null ? actual : "";
    }

    /**
     * Builds a 32-byte AES key by hashing, in this order, a 16-byte salt from the shared
     * generator, the package name, the device's ANDROID_ID and the first current signing
     * certificate. Because the ID and certificate are mixed in, a cache written on another device
     * or under another signer gives a different key and will not decrypt. With a null context only
     * the salt and a fixed package name are hashed, so data encrypted with a context cannot be
     * read back without one, and the reverse. Each optional input that is missing or throws is
     * skipped.
     */
    private static byte[] deriveStorageKey(Context context) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int seed = 1519263035;
            byte[] salt = new byte[16];
            for (int i = 0; i < 16; i++) {
                seed = seed * 1664525 + 1013904223;
                // Shift binds tighter than XOR, so this is (seed >>> 24) ^ (i * 43), and the cast
                // keeps the low 8 bits; from i of 6, i * 43 passes 255 (6 * 43 = 258).
                salt[i] = (byte) (seed >>> 24 ^ (i * 43));
            }
            md.update(salt);
            String pkg = (context != null) ? context.getPackageName() : "iraq.max.pro";
            md.update(pkg.getBytes(StandardCharsets.UTF_8));
            if (context != null) {
                try {
                    String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    if (androidId != null) {
                        md.update(androidId.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Throwable ignored) {}
            }
            if (context != null) {
                try {
                    android.content.pm.PackageManager pm = context.getPackageManager();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                        if (pi != null && pi.signingInfo != null) {
                            // Only the first current signer is used, unlike verifyAppSignature,
                            // which also reads the certificate history; a change of that first
                            // signer changes the key.
                            Signature[] sigs = pi.signingInfo.getApkContentsSigners();
                            if (sigs != null && sigs.length > 0) {
                                md.update(sigs[0].toByteArray());
                            }
                        }
                    } else {
                        PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                        if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                            md.update(pi.signatures[0].toByteArray());
                        }
                    }
                } catch (Throwable ignored) {}
            }
            return md.digest();
        } catch (Throwable ignored) {
            // Any failure yields a 32-byte array, still a valid AES-256 key length, so encryption
            // and decryption proceed instead of throwing.
            return new byte[32];
        }
    }

    /**
     * Encrypts with AES-256 in GCM mode, under deriveStorageKey's key and a fresh random 12-byte
     * IV. It returns the IV followed by the ciphertext, with the 16-byte authentication tag that
     * doFinal appends. Worked size: 100 plaintext bytes give 12 + 100 + 16 = 128 bytes. Null or
     * empty input returns an empty array, while a cipher failure returns null, so callers must
     * handle both. A new IV per call matters because GCM must never reuse an IV under the same
     * key.
     */
    public static byte[] encryptCacheData(Context context, byte[] plainText) {
        if (plainText == null || plainText.length == 0) return new byte[0];
        try {
            byte[] keyBytes = deriveStorageKey(context);
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);

            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
            javax.crypto.spec.GCMParameterSpec gcmSpec = new javax.crypto.spec.GCMParameterSpec(128, iv);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, gcmSpec);

            byte[] encrypted = cipher.doFinal(plainText);
            byte[] combined = new byte[12 + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, 12);
            System.arraycopy(encrypted, 0, combined, 12, encrypted.length);
            return combined;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Splits the IV off the front and passes the rest, ciphertext plus tag, to GCM, which verifies
     * the tag before returning plaintext. Inputs shorter than 28 bytes, 12 for the IV plus 16 for
     * the tag, are rejected up front. A different key or altered bytes end in a tag failure, which
     * is caught and returned as null. The empty array that encryptCacheData returns for empty
     * input is below the minimum, so it comes back as null, not as an empty array.
     */
    public static byte[] decryptCacheData(Context context, byte[] combinedData) {
        if (combinedData == null || combinedData.length < 16 + 12) return null;
        try {
            byte[] keyBytes = deriveStorageKey(context);
            byte[] iv = new byte[12];
            System.arraycopy(combinedData, 0, iv, 0, 12);

            byte[] encrypted = new byte[combinedData.length - 12];
            System.arraycopy(combinedData, 12, encrypted, 0, encrypted.length);

            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
            javax.crypto.spec.GCMParameterSpec gcmSpec = new javax.crypto.spec.GCMParameterSpec(128, iv);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            return cipher.doFinal(encrypted);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads /proc/self/status and reports whether the TracerPid field is nonzero, which means
     * another process is ptrace-attached. substring(10) drops the ten characters of the TracerPid:
     * prefix, so a value of 1234 parses to 1234 and returns true. A missing or unreadable file, a
     * missing field or a parse error returns false.
     */
    public static boolean isTracerAttached() {
        try {
            File statusFile = new File("/proc/self/status");
            if (statusFile.exists() && statusFile.canRead()) {
                try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(statusFile))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("TracerPid:")) {
                            int tracerPid = Integer.parseInt(line.substring(10).trim());
                            return tracerPid != 0;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * The JDWP debugger state is checked first and counts on any build. The ptrace check through
     * isTracerAttached runs only for non-debuggable builds with a context; with a null context
     * only the first check is made.
     */
    public static boolean isDebuggerActive(Context context) {
        try {
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                return true;
            }
            if (context != null) {
                boolean isDebuggableApp = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                if (!isDebuggableApp) {
                    return isTracerAttached();
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Runs four independent scans and returns true on the first hit: library mappings of this
     * process, thread names, loadable hook framework classes, and listening ports in the kernel
     * TCP tables. The first two match substrings of lower-cased text, so any mapped path or thread
     * name merely containing a marker counts.
     */
    public static boolean isHookingDetected(Context context) {
        // 1. Memory Maps Scan (/proc/self/maps)
        try {
            File mapsFile = new File("/proc/self/maps");
            if (mapsFile.exists() && mapsFile.canRead()) {
                try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(mapsFile))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        String lowerLine = line.toLowerCase();
                        if (lowerLine.contains("frida") ||
                            lowerLine.contains("xposed") ||
                            lowerLine.contains("lsposed") ||
                            lowerLine.contains("edxposed") ||
                            lowerLine.contains("substrate") ||
                            lowerLine.contains("gum-js") ||
                            lowerLine.contains("sandhook") ||
                            lowerLine.contains("linjector") ||
                            lowerLine.contains("gadget")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 2. Thread names scan (Frida threads: gmain, gdbus, gum-js-loop)
        try {
            // getAllStackTraces is used here only for its key set, the live threads of this
            // process.
            java.util.Set<Thread> threads = Thread.getAllStackTraces().keySet();
            for (Thread t : threads) {
                String name = t.getName();
                if (name != null) {
                    String lowerName = name.toLowerCase();
                    if (lowerName.contains("frida") ||
                        lowerName.contains("gum-js") ||
                        lowerName.contains("gmain") ||
                        lowerName.contains("gdbus")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 3. Xposed / LSPosed Class Tracer Scan
        String[] hookClasses = {
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XC_MethodHook",
            "io.github.lsposed.core.Main"
        };
        for (String className : hookClasses) {
            try {
                // Class.forName resolves through this class's loader, so a framework class counts
                // only when it is visible to the app.
                Class.forName(className);
                return true; // Class found, hook is active!
            } catch (Throwable ignored) {
            }
        }

        // 4. TCP Port Scan (Frida Listening Ports: 27042 and 27043)
        String[] tcpProtos = {"/proc/net/tcp", "/proc/net/tcp6"};
        // Both the IPv4 and the IPv6 table are read; a missing or unreadable file is skipped, and
        // a read error in one does not stop the other.
        for (String protoFile : tcpProtos) {
            File f = new File(protoFile);
            if (f.exists() && f.canRead()) {
                try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.contains(":69A2") || line.contains(":69A3")) { // Ports 27042 and 27043 in hex
                            return true;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }

        return false;
    }

    /**
     * Asks PackageManager for instrumentation components that target this package and flags any
     * declared by another package; a runner shipped in the app's own package does not count. A
     * null context or a lookup error returns false.
     */
    public static boolean isInstrumentationActive(Context context) {
        if (context == null) return false;
        try {
            String pkg = context.getPackageName();
            android.content.pm.PackageManager pm = context.getPackageManager();
            java.util.List<android.content.pm.InstrumentationInfo> instrumentations = pm.queryInstrumentation(pkg, 0);
            if (instrumentations != null && !instrumentations.isEmpty()) {
                for (android.content.pm.InstrumentationInfo info : instrumentations) {
                    if (info != null && !pkg.equals(info.packageName)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Returns false for every context.
     */
    public static boolean isClonerEnvironment(Context context) {
        return false;
    }

    /**
     * Delegates to DeviceUtils.isTv, the same test isNetworkInterceptionActive also calls
     * directly.
     */
    public static boolean isTvDevice(Context context) {
        return DeviceUtils.isTv(context);
    }

    /**
     * Scans for user-installed CA certificates, proxies, VPNs, tunnel interfaces,
     * open proxy ports and known capture apps. Always false on TV devices.
     */
    public static boolean isNetworkInterceptionActive(Context context) {
        // A null context returns false before any scan runs.
        if (context == null) return false;

        // 1. No network interception checks on TV devices
        if (DeviceUtils.isTv(context) || isTvDevice(context)) {
            // Both operands end in DeviceUtils.isTv, so skipping here depends on that device test,
            // not on the mode from getActiveSecurityMode used by the other entry points.
            return false;
        }

        // 2. CHECK FOR USER-INSTALLED CERTIFICATES (HTTPS Sniffing Prevention)
        try {
            // The AndroidCAStore keystore lists system and user CA certificates under prefixed
            // aliases; aliases starting with user: are ones added on the device, which lets a
            // proxy read TLS traffic.
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            java.util.Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias != null && alias.startsWith("user:")) {
                    return true; // User-installed certificate detected!
                }
            }
        } catch (Throwable ignored) {}

        // 3. CHECK FOR SYSTEM/GLOBAL PROXIES ROUTES
        try {
            // System JVM properties
            String httpHost = System.getProperty("http.proxyHost");
            // Blank values and the literal text null are ignored, so a property cleared to an
            // empty or placeholder value does not count as a proxy.
            if (httpHost != null && !httpHost.trim().isEmpty() && !"null".equalsIgnoreCase(httpHost)) {
                return true;
            }
            String httpsHost = System.getProperty("https.proxyHost");
            if (httpsHost != null && !httpsHost.trim().isEmpty() && !"null".equalsIgnoreCase(httpsHost)) {
                return true;
            }

            // System Active Network settings
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // getActiveNetwork needs the ACCESS_NETWORK_STATE permission. Without it, the
                // SecurityException lands in the catch below and the default proxy host check
                // later in this block is skipped too.
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    LinkProperties lp = cm.getLinkProperties(activeNetwork);
                    if (lp != null && lp.getHttpProxy() != null) {
                        return true;
                    }
                }
            }

            // Default OS Proxy Host check
            String defaultProxyHost = android.net.Proxy.getDefaultHost();
            if (defaultProxyHost != null && !defaultProxyHost.trim().isEmpty() && !"null".equalsIgnoreCase(defaultProxyHost)) {
                return true;
            }
        } catch (Throwable ignored) {}

        // 4. VPN TRANSPORT CHECK
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
                    if (nc != null && nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }
                // All known networks
                Network[] allNetworks = cm.getAllNetworks();
                if (allNetworks != null) {
                    for (Network n : allNetworks) {
                        android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                        if (nc != null && nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 5. VIRTUAL VPN/TUNNEL INTERFACES SCAN (tun, ppp, tap)
        try {
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    java.net.NetworkInterface iface = interfaces.nextElement();
                    // Only interfaces that are up are examined; the prefixes cover tunnel,
                    // point-to-point and tap style device names.
                    if (iface != null && iface.isUp()) {
                        String name = iface.getName().toLowerCase();
                        if (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("p2p") || name.startsWith("tap")) {
                            return true; // Virtual tunnel active
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 6. OPEN PROXY/TCP PORTS SCAN
        try {
            // These are the same kernel TCP tables isHookingDetected reads, searched here for a
            // different set of ports.
            String[] tcpFiles = {"/proc/net/tcp", "/proc/net/tcp6"};
            for (String fileName : tcpFiles) {
                File f = new File(fileName);
                if (f.exists() && f.canRead()) {
                    try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.contains(":1F90") || // Port 8080
                                line.contains(":22B8") || // Port 8888
                                line.contains(":22B9") || // Port 8889
                                line.contains(":1E61") || // Port 7777
                                line.contains(":1F48") || // Port 8008
                                line.contains(":2253") || // Port 8787
                                line.contains(":2172")) {  // Port 8562
                                return true; // Unauthorized proxy port active!
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // 7. SUSPICIOUS APPS DIRECT SCAN
        String[] suspiciousPackages = {
                "com.guoshi.httpcanary",
                "com.guoshi.httpcanary.premium",
                "com.minhui.networkcapture",
                "com.reqable.android",
                "app.greyshirts.sslcapture",
                "com.emanuelef.remote_capture"
        };
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so
        // reaching the return means it was found. Any other exception leaves the loop through the
        // outer catch and ends the scan with false.
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            if (pm != null) {
                for (String pkg : suspiciousPackages) {
                    try {
                        pm.getPackageInfo(pkg, 0);
                        return true; // Known network packet scanner installed
                    } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        return false;
    }

    public static boolean isSnifferActive(Context context) {
        // Always false; capture apps are checked in isNetworkInterceptionActive.
        return false;
    }

    /**
     * Returns false for every context.
     */
    public static boolean isNetworkCompromised(Context context) {
        return false;
    }

    /**
     * Runs all environment checks and caches the result for DEBOUNCE_INTERVAL_MS.
     * On TV devices a fixed safe status is returned.
     */
    public static EnvironmentStatus evaluateLiveTvSecurity(Context context) {
        // A null argument falls back to sAppContext. If that is also null the scans are skipped,
        // and because authorized stays false the result is insecure and HIGH_RISK.
        Context ctx = (context != null) ? context : sAppContext;

        // TV mode returns the shared all-clear instance, resets sCurrentRisk to NORMAL and leaves
        // the cache untouched.
        if (getActiveSecurityMode(ctx) == SecurityMode.TV_NO_SECURITY_MODE) {
            sCurrentRisk = SecurityRiskState.NORMAL;
            return sTvSafeStatus;
        }

        long now = System.currentTimeMillis();
        // The cache is reused only when there is a context; without one every call recomputes.
        // Worked timing: a status stored at 10,000 ms is returned for calls up to 11,999 ms, and a
        // call at 12,000 ms runs the scans again.
        if (ctx != null && sCachedStatus != null && (now - sLastCheckTime < DEBOUNCE_INTERVAL_MS)) {
            return sCachedStatus;
        }

        boolean dbg = false;
        boolean tracer = false;
        boolean hook = false;
        boolean instr = false;
        boolean net = false;
        boolean authorized = false;

        // Every probe runs even after one fails, so the status reports each signal rather than
        // only the first.
        if (ctx != null) {
            authorized = isAuthorized(ctx);
            dbg = isDebuggerActive(ctx);
            tracer = isTracerAttached();
            hook = isHookingDetected(ctx);
            instr = isInstrumentationActive(ctx);
            net = isNetworkInterceptionActive(ctx);

            // For a debuggable build, the debugger, tracer and network results are cleared after
            // being computed, leaving authorization, hooking and instrumentation to decide. A
            // build under a debugger with a proxy active still comes out secure if those three
            // pass.
            if ((ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                dbg = false;
                tracer = false;
                net = false;
            }
        }

        boolean secure = authorized && !dbg && !tracer && !hook && !instr && !net;

        // Besides the TV branch, this is the only place that writes NORMAL, so a clean run here
        // also clears a HIGH_RISK or SUSPICIOUS left by isAuthorized or getRiskState.
        if (!secure) {
            sCurrentRisk = SecurityRiskState.HIGH_RISK;
        } else {
            sCurrentRisk = SecurityRiskState.NORMAL;
        }

        // The authorized value goes into isSignatureValid, so that flag also reflects the package
        // name and asset checks.
        sCachedStatus = new EnvironmentStatus(secure, authorized, dbg, tracer, hook, instr, net);
        sLastCheckTime = now;
        return sCachedStatus;
    }

    /**
     * Makes the next evaluateLiveTvSecurity call rescan; sCurrentRisk keeps its value until that
     * call writes it.
     */
    public static void invalidateSecurityCache() {
        sCachedStatus = null;
        sLastCheckTime = 0L;
    }

    /**
     * Snapshot of one evaluateLiveTvSecurity run. All fields are final and set only by the
     * constructor, so a cached instance can be handed to any number of callers.
     */
    public static class EnvironmentStatus {
        public final boolean isSecure;
        /**
         * Holds the isAuthorized result, so it is false for a wrong package name or a missing
         * asset as well as for a certificate mismatch.
         */
        public final boolean isSignatureValid;
        public final boolean isDebuggerAttached;
        public final boolean isTracerAttached;
        public final boolean isHookingDetected;
        public final boolean isInstrumentationActive;
        public final boolean isNetworkInterceptionActive;

        /**
         * Parameter order matches the field order, and evaluateLiveTvSecurity and sTvSafeStatus
         * both pass positional booleans; reordering the parameters would silently swap flags.
         */
        public EnvironmentStatus(boolean isSecure, boolean isSignatureValid, boolean isDebuggerAttached,
                                 boolean isTracerAttached, boolean isHookingDetected, boolean isInstrumentationActive,
                                 boolean isNetworkInterceptionActive) {
            this.isSecure = isSecure;
            this.isSignatureValid = isSignatureValid;
            this.isDebuggerAttached = isDebuggerAttached;
            this.isTracerAttached = isTracerAttached;
            this.isHookingDetected = isHookingDetected;
            this.isInstrumentationActive = isInstrumentationActive;
            this.isNetworkInterceptionActive = isNetworkInterceptionActive;
        }
    }

    // Cached result of evaluateLiveTvSecurity
    private static volatile EnvironmentStatus sCachedStatus;
    /**
     * Wall-clock milliseconds of the last full scan, written just after sCachedStatus and reset to
     * 0 by invalidateSecurityCache.
     */
    private static volatile long sLastCheckTime;
    /**
     * Within two seconds, repeated evaluateLiveTvSecurity calls share one scan, which avoids
     * rereading several /proc files and repeating PackageManager queries on every call.
     */
    private static final long DEBOUNCE_INTERVAL_MS = 2000L;
    /**
     * Shared all-clear status returned in TV mode: isSecure and isSignatureValid are true and
     * every detection flag is false.
     */
    private static final EnvironmentStatus sTvSafeStatus = new EnvironmentStatus(true, true, false, false, false, false, false);
}
