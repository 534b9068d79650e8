/*
 * Guides the device through granting usage-stats access and the draw-over-other-apps permission,
 * then opens MainActivity. Each button either sends the user to the matching system settings
 * screen or skips that step, and onResume and onActivityResult hide the sections whose permission
 * is already held. canProceed decides readiness from live permission checks plus flags stored in
 * ConfigSettings (a one-time usage skip and a count of overlay button presses). That lets
 * launchMainIfReady be called after any change; it only moves on once both conditions pass.
 * onResume also applies the configured screen rotation.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import app.discovery.ConfigSettings;
import util.DeviceIds;
import registry.CampaignRegistry;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralvinia.smartcircle.remoteds.R;

public class SetupWizActivity extends FragmentActivity {
    private LinearLayout overlayLayout;
    private LinearLayout usageLayout;
    /**
     * Rotation in degrees last read from ConfigSettings in onResume.
     */
    private int requestedRotation = 0;
    private boolean lockRotation = false;
    private TextView overlayHint;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back only works when DeviceIds allows it; otherwise the press is ignored and the wizard
        // stays open.
        if (DeviceIds.isBackAllowed(this)) {
            super.onBackPressed();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity by clearing activities above it, and
     * finish removes the wizard so back cannot return to it.
     */
    private void launchMainIfReady() {
        if (canProceed(this, true)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The overlay condition passes before Android M (no runtime permission), when the permission
     * is granted, when the device model is listed in CampaignRegistry, or once the overlay button
     * has been pressed at least twice. For example, a stored count of 2 passes without the
     * permission. Any exception yields false.
     */
    public static boolean canProceed(Context context, boolean checkRootRequirements) {
        try {
            boolean hasOverlayAccess = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    Settings.canDrawOverlays(context) ||
                    CampaignRegistry.getInstance().containsModel(Build.MODEL) ||
                    ConfigSettings.getOverlayCount().intValue() >= 2;
            // Usage access may be skipped once by the user
            return (hasUsageStatsAccess(context) || ConfigSettings.getUsageStatsOnce()) &&
                    hasOverlayAccess;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only MODE_ALLOWED counts for the usage-stats op checked against this app's uid and package;
     * any other mode, or an exception, gives false.
     */
    public static boolean hasUsageStatsAccess(Context context) {
        boolean allowed = false;
        try {
            if (((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                allowed = true;
            }
            return allowed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Request code 1008 is the one onActivityResult handles. If the usage-access screen cannot be
     * opened, general settings are tried, and a failure there is ignored.
     */
    public void onButtonUsageStats(View v) {
        try {
            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1008);
        } catch (Exception ex) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1008);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Confirming stores the one-time skip flag, which canProceed accepts in place of real usage
     * access, then hides the section and tries to continue.
     */
    public void onButtonUsageStatsSkip(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.label_usagestats_once);
        alert.setMessage(getString(R.string.label_usagestats_yesno));
        alert.setPositiveButton(getString(R.string.button_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    ConfigSettings.setUsageStatsOnce(true);
                    usageLayout.setVisibility(View.GONE);
                    launchMainIfReady();
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        alert.setNegativeButton(getString(R.string.button_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    dialog.cancel();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        alert.create().show();
    }

    public void onButtonOverlay(View view) {
        try {
            // The count is raised before the permission check, so a second press satisfies
            // canProceed even if the user never grants overlay access.
            ConfigSettings.setOverlayCount(ConfigSettings.getOverlayCount().intValue() + 1);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                return;
            }
            // The package URI opens this app's own overlay settings page. Result code 1001 is not
            // handled in onActivityResult; onResume rechecks the permission on return.
            startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName())), 1001);
        } catch (Exception e) {
            // Falls back to general settings only while the permission is still missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                try {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1001);
                } catch (Exception ex) {
                }
            }
        }
    }

    public void onButtonOverlaySkip(View view) {
        try {
            // Hiding the section does not satisfy canProceed, so MainActivity opens here only if
            // the overlay condition already holds.
            overlayLayout.setVisibility(View.GONE);
            launchMainIfReady();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the usage-access result is handled here; overlay results rely on onResume.
        if (requestCode == 1008 && hasUsageStatsAccess(this)) {
            usageLayout.setVisibility(View.GONE);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wizard_layout);
        overlayLayout = (LinearLayout) findViewById(R.id.linearLayoutSetupOverlayAccess);
        overlayHint = (TextView) findViewById(R.id.textViewOverlayHint);
        usageLayout = (LinearLayout) findViewById(R.id.linearLayoutSetupUsageStats);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        // Rotation is locked when software rendering is on or a non-zero rotation is configured.
        boolean lockRotation = false;
        super.onResume();
        if (ConfigSettings.getInstance().isSoftwareRender()) {
            lockRotation = true;
        }
        int _rotation = ConfigSettings.getInstance().getScreenRotation();
        if (_rotation != 0) {
            lockRotation = true;
        }
        requestedRotation = _rotation;
        this.lockRotation = lockRotation;
        // Map the configured rotation in degrees to a requested screen orientation
        if (_rotation == 90) {
            // Mapping: 90 gives landscape, 180 reverse portrait, 270 reverse landscape, and any
            // other value, including 0, gives landscape.
            _rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (_rotation == 180) {
            _rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (_rotation == 270) {
            _rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            _rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        // The orientation is set whenever it is locked, otherwise only if it differs. For example,
        // rotation 0 without software rendering while already landscape changes nothing.
        if (lockRotation || getRequestedOrientation() != _rotation) {
            setRequestedOrientation(_rotation);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            overlayLayout.setVisibility(View.GONE);
        }
        // This can start MainActivity and finish the wizard before the remaining views are
        // updated.
        launchMainIfReady();
        // The hint appears under the same model or count conditions that let canProceed bypass the
        // overlay permission.
        if (CampaignRegistry.getInstance().containsModel(Build.MODEL) || ConfigSettings.getOverlayCount().intValue() >= 2) {
            overlayHint.setVisibility(View.VISIBLE);
        } else {
            overlayHint.setVisibility(View.GONE);
        }
        try {
            if (hasUsageStatsAccess(this)) {
                usageLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
