/*
 * Stand-in for the board framework's class of the same name (not available here): which packages
 * the board treats as stock, core SMART or non-UI SMART apps, over small package lists.
 */
package android.content;

import android.content.pm.ApplicationInfo;

import java.util.Set;

public final class SMARTPackageManagerUtils {

    private static final Set<String> STOCK_APPS = Set.of(
            "org.chromium.chrome", "com.android.gallery3d", "com.android.calculator2");
    private static final Set<String> CORE_SMART_APPS = Set.of(
            "com.norletor.homescreen", "com.norletor.smartmirror", "com.norletor.cleanup");
    private static final Set<String> NON_UI_SMART_APPS_FOR_NOTIFICATION_CENTER = Set.of(
            "com.norletor.calendarsync");
    private static final String SMART_PACKAGE_INSTALLER = "com.norletor.appsmanager";

    private SMARTPackageManagerUtils() {
    }

    /** Whether a stock app is shown to the board's users. */
    public static boolean canBeVisibleForUsers(String pkg) {
        return STOCK_APPS.contains(pkg);
    }

    public static boolean isCoreSmartApp(String pkg) {
        return CORE_SMART_APPS.contains(pkg);
    }

    public static boolean isSupportedNonUISmartAppForNotificationCenter(String pkg) {
        return NON_UI_SMART_APPS_FOR_NOTIFICATION_CENTER.contains(pkg);
    }

    /** Whether the installer is the board's own apps manager. */
    public static boolean isSmartPackageInstaller(String installerPkg) {
        return SMART_PACKAGE_INSTALLER.equals(installerPkg);
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
