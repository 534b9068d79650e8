/*
 * Static helpers, each working through the Context it is given. Some build intents that open the
 * home screen, the launcher chooser, another app or an explicit activity. The debug flag from
 * ConfigSettings decides both the HOME-role check and the Back key. Others read values from the
 * system: ANDROID_ID, the package's version code and name, and the real display size. dialog
 * combines the scid from ConfigSettings, ANDROID_ID and getAppRevision into one alert. No helper
 * keeps state between calls.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.provider.Settings;
import android.view.WindowManager;

import app.discovery.ConfigSettings;

import com.ralvinia.smartcircle.remoteds.R;

import java.util.Locale;

/**
 * Device identity, app version, screen and launcher helpers.
 */
public final class DeviceIds {

    private DeviceIds() {
    }

    /**
     * In debug mode the device is serviced: the HOME role counts as held and Back may leave the
     * kiosk screens
     */
    public static boolean isHomeCheckDisabled(Context context) {
        // ConfigSettings is asked on each call, so a change of debug mode takes effect at the next
        // check.
        return ConfigSettings.getInstance().isDebugMode();
    }

    public static boolean isBackAllowed(Context context) {
        // Back is allowed exactly when the home check is off, so both follow the same debug flag.
        return isHomeCheckDisabled(context);
    }

    /**
     * Let the user pick the default launcher
     */
    public static void showHomeSelector(Context context) {
        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        // Where no activity handles ACTION_HOME_SETTINGS, resolveActivity returns null, and a
        // chooser over the HOME-category activities is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            intent = Intent.createChooser(home, null);
        }
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // without NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchApp(String packageName, Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // An uninstalled package, or one without a launchable activity, gives null, and the call
        // then does nothing.
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchActivity(String packageName, String className, Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An explicit component skips intent resolution; a missing or unexported class makes
        // startActivity throw ActivityNotFoundException or SecurityException.
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void resetOrientation(Activity activity) {
        // UNSPECIFIED hands orientation back to the system, undoing any orientation the activity
        // locked.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Show the device's ids: scid, ANDROID_ID and app version
     */
    public static void dialog(Context context) {
        // Settings.Secure.getString may return null, which the concatenation prints as "null".
        String message = "SCID: " + ConfigSettings.getInstance().getScid()
                + "\nANDROID_ID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "\nVersion: " + getAppRevision(context);
        // Showing the dialog needs a context with a window token, such as an Activity; the null
        // listener lets OK simply dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.option_menu_item_ids)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
    }

    /**
     * The device's scid: 12 upper-case hex digits taken from ANDROID_ID
     */
    public static String getUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Twelve zeros are prepended and the last twelve characters kept, so the result is always
        // 12 long. For example, a1b2c3d4e5f60718 becomes 28 characters upper-cased, and
        // substring(16) keeps C3D4E5F60718. A short id such as abc is padded to 000000000ABC.
        StringBuilder id = new StringBuilder("000000000000");
        if (androidId != null) id.append(androidId.toUpperCase(Locale.US));
        return id.substring(id.length() - 12);
    }

    public static int getAppVersionCode(Context context) {
        try {
            // The app's own package is looked up; the checked NameNotFoundException yields 0.
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * "versionName.versionCode"
     */
    public static String getAppRevision(Context context) {
        try {
            PackageInfo info = getPackageInfo(context);
            // For example, versionName 2.4 and versionCode 57 give 2.4.57.
            return info.versionName + "." + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The full display size in pixels
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize includes the areas taken by system bars, unlike getSize, so a 1280x720 panel
        // reports 1280x720 even with a navigation bar shown.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 request only basic package info, which already holds versionName and
        // versionCode.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
