package iraq.max.pro.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Device detection utility and display mode manager.
 *
 * Smart Device Detection:
 * - Runtime device class detection (TV vs Tablet vs Phone) using multiple signals
 * - Uses Android system features, system properties and build fields
 *
 * Display Modes:
 * - MODE_AUTO: System detection decides layout
 * - MODE_TV_SATELLITE: User-forced tablet/satellite layout
 * - MODE_PHONE: User-forced phone layout
 */
public class DeviceUtils {

    public static final int MODE_AUTO = 0;
    public static final int MODE_TV_SATELLITE = 1;
    public static final int MODE_PHONE = 2;

    private static final String PREF_NAME = "feedpak_display_prefs";
    private static final String KEY_DISPLAY_MODE = "user_display_mode";

    public enum SecurityMode {
        MOBILE_SECURITY_MODE,
        TV_NO_SECURITY_MODE
    }

    // ── Cached detection result (computed once per process) ─────────────────
    private static volatile Boolean sIsTvCached = null;

    /**
     * Returns the security mode based on runtime device detection.
     */
    public static SecurityMode getSecurityMode(Context context) {
        if (isTv(context)) return SecurityMode.TV_NO_SECURITY_MODE;
        return SecurityMode.MOBILE_SECURITY_MODE;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Smart Device Detection (runtime capabilities)
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Returns true if the device is a TV/satellite device.
     *
     * Detection signals (in order):
     * 1. UIMODE_TYPE_TELEVISION via UiModeManager
     * 2. TV-related system features (leanback, television, live TV, leanback-only)
     * 3. Missing touchscreen
     * 4. Known TV launcher packages
     * 5. Missing camera, accelerometer and telephony
     * 6. System property "ro.build.characteristics"
     * 7. Build model/device string analysis
     *
     * The result is cached per process.
     */
    public static boolean isTv(Context context) {
        // Return cached result if already computed
        if (sIsTvCached != null) return sIsTvCached;

        // A null context yields false without touching the cache, so a later call with a real
        // context still runs full detection.
        if (context == null) return false;

        // ── Signal 1: UiModeManager reports TV mode ──────────────────────
        final UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A TV UI mode is the most direct signal and is checked first, so the feature and build
        // heuristics below only run when it is absent.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            // Every positive branch stores its answer before returning, so later calls skip all
            // checks.
            sIsTvCached = true;
            return true;
        }

        // ── Signal 2: System feature flags (leanback) ────────────────────
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            // Check for any of these TV-related hardware/software features
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || pm.hasSystemFeature("android.software.leanback")
                    || pm.hasSystemFeature("android.hardware.type.television")
                    || pm.hasSystemFeature("android.software.live_tv")) {
                sIsTvCached = true;
                return true;
            }

            // Leanback-only feature (Android 8+ TV-only devices)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (pm.hasSystemFeature("android.software.leanback_only")) {
                    sIsTvCached = true;
                    return true;
                }
            }

            // ── Signal 2b: No touchscreen = likely TV ─────────────────────
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                sIsTvCached = true;
                return true;
            }

            // ── Signal 3: Presence of known TV package names ─────────────
            final String[] tvPackages = {
                    "com.google.android.tvlauncher",
                    "com.google.android.leanbacklauncher",
                    "com.google.android.apps.tv.launcherx",
                    "com.amazon.tv.launcher",
            };
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means that launcher is present; the first match wins.
            for (String pkg : tvPackages) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    sIsTvCached = true;
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Not installed
                }
            }

            // ── Signal 3b: No camera + no sensors = strong TV indicator ──
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    && !pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
                    && !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                sIsTvCached = true;
                return true;
            }
        }

        // ── Signal 4: System property check ──────────────────────────────
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection; any
            // failure, including a missing class or method, is swallowed by the Throwable catch.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod =
                    systemPropertiesClass.getMethod("get", String.class);
            // The receiver is null because get is a static method.
            String characteristics = (String) getMethod.invoke(null, "ro.build.characteristics");
            if (characteristics != null
                    && (characteristics.contains("tv") || characteristics.contains("box")
                    || characteristics.contains("leanback"))) {
                sIsTvCached = true;
                return true;
            }
        } catch (Throwable ignored) {
            // Reflection failed — continue with other signals
        }

        // ── Signal 5: Build field analysis ───────────────────────────────
        final String buildInfo = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT
                + " " + Build.BRAND + " " + Build.HARDWARE + " " + Build.MANUFACTURER)
                .toLowerCase(Locale.US);
        // These are plain substring tests on the joined fields, so "tv" matches anywhere in any of
        // the six values.
        boolean isTvBuild = buildInfo.contains("tv")
                || buildInfo.contains("box")
                || buildInfo.contains("aft")       // Amazon Fire
                || buildInfo.contains("firetv")
                || buildInfo.contains("shield")     // NVIDIA Shield
                || buildInfo.contains("mibox")      // Xiaomi Mi Box
                || buildInfo.contains("x96")        // Chinese TV boxes
                || buildInfo.contains("h96")
                || buildInfo.contains("tanix")
                || buildInfo.contains("tx9")
                || buildInfo.contains("t95")
                || buildInfo.contains("chromecast")
                || buildInfo.contains("google_tv")
                || buildInfo.contains("smarttv")
                || buildInfo.contains("formuler")
                || buildInfo.contains("amlogic")
                || buildInfo.contains("allwinner")
                || buildInfo.contains("rockchip")
                || buildInfo.contains("realtek")
                || buildInfo.contains("sunxi")
                || buildInfo.contains("mstar")
                || buildInfo.contains("meson");

        // A negative result is cached too, so detection runs at most once per process after a
        // non-null context is seen.
        sIsTvCached = isTvBuild;
        return isTvBuild;
    }

    /**
     * Returns true if this is a dedicated TV/satellite device (alias for isTv).
     */
    public static boolean isTvDevice(Context context) {
        return isTv(context);
    }

    /**
     * Returns true if the device has a large screen (tablet-class hardware).
     * Uses smallestScreenWidthDp >= 600dp as the standard tablet threshold,
     * falling back to tablet indicators in the build fields.
     *
     * TV devices return false.
     */
    public static boolean isTablet(Context context) {
        if (context == null) return false;

        // TV is handled separately
        if (isTv(context)) return false;

        // Standard Android tablet detection
        final Configuration config = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not change with rotation; for example, a 600dp-by-960dp
        // screen qualifies in either orientation.
        if (config.smallestScreenWidthDp >= 600) return true;

        // Fallback: check build fields for common tablet indicators
        final String buildInfo = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT)
                .toLowerCase(Locale.US);
        // Reached only for screens under 600dp, as a name-based fallback.
        return buildInfo.contains("pad")
                || buildInfo.contains("tab")
                || buildInfo.contains("tablet")
                || buildInfo.contains("ipad")
                || buildInfo.contains("sm-t")
                || buildInfo.contains("sm-x")
                || buildInfo.contains("lenovo tb")
                || buildInfo.contains("matepad");
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Display Mode Management
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Returns true if the device class qualifies as "tablet/TV"
     * for the purpose of choosing which layout to render.
     */
    public static boolean isTvOrTablet(Context context) {
        return isTv(context) || isTablet(context);
    }

    /**
     * Get the user's display mode preference.
     */
    public static int getDisplayMode(Context context) {
        if (context == null) return MODE_AUTO;
        // Falls back to MODE_AUTO when nothing has been stored yet.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_DISPLAY_MODE, MODE_AUTO);
    }

    /**
     * Set the user's display mode preference.
     */
    public static void setDisplayMode(Context context, int mode) {
        if (context == null) return;
        // apply() writes asynchronously; a read in the same process still sees the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_DISPLAY_MODE, mode)
                .apply();
    }

    /**
     * Toggle between TV/Satellite and Phone display modes.
     * Returns the new mode.
     */
    public static int toggleDisplayMode(Context context) {
        // The new mode is the opposite of the layout in effect, stored preference first, so
        // repeated calls switch between the two.
        int currentMode = isSatelliteMode(context) ? MODE_PHONE : MODE_TV_SATELLITE;
        setDisplayMode(context, currentMode);
        return currentMode;
    }

    /**
     * Returns true if the tablet/satellite layout applies: the user's forced mode, else device detection.
     */
    public static boolean isSatelliteMode(Context context) {
        int mode = getDisplayMode(context);
        if (mode != MODE_AUTO) return mode == MODE_TV_SATELLITE;
        return isTvOrTablet(context);
    }

    /**
     * TV/Tablet → sensor landscape.
     * Mobile → portrait.
     */
    public static void applyDeviceOrientation(Activity activity) {
        // A finishing activity is left alone rather than asked to change orientation.
        if (activity == null || activity.isFinishing()) return;
        if (isTvOrTablet(activity)) {
            // Sensor landscape allows either landscape direction, following the device sensor.
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
