/*
 * Shows a numeric PIN dialog each time the activity resumes and closes the activity once that
 * dialog goes away. The entry is compared with the PIN from ConfigSettings, either on OK or
 * automatically as digits are typed. If the campaign is active, a correct PIN dispatches a
 * disabled ReportEnabled event to subscribers and brings MainActivity to the front. A static
 * Handler runs a once-per-second timeout check that dismisses the dialog after 20 seconds without
 * key input. RDSStateMachineService.screenOn is cleared in onCreate and set again in onPause.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import app.discovery.ConfigSettings;
import dispatch.EventDispatcher;
import events.Subscriber;
import events.Notifier;
import events.Listener;
import base.BaseActivity;
import timber.log.Timber;
import app.campaign.ReportEnabled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

public class UnlockActivity extends BaseActivity implements Listener {
    /**
     * Created once in the first onCreate and shared by all instances; timeoutChecker re-posts
     * itself on it.
     */
    private static Handler handler;
    /**
     * Receives subscribers through addSubscriber and delivers the ReportEnabled event on a
     * successful unlock.
     */
    private EventDispatcher listenerRegistry = new EventDispatcher();
    /**
     * Set to this in onResume and to null in onPause; while null, timeoutChecker stops
     * rescheduling and the dismiss listener does not finish.
     */
    private UnlockActivity visibleActivity = null;
    private AlertDialog pinDialog = null;
    /**
     * Reset in onResume and on every key event, and set to 0 when the dialog is dismissed.
     */
    private long lastInteractionTime = 0;
    // Closes the PIN dialog after 20 seconds without key input
    private final Runnable timeoutChecker = new Runnable() {
        public void run() {
            if (UnlockActivity.this.visibleActivity != null) {
                // For example, with the last key at time t, the first tick after t+20000 ms
                // dismisses the dialog, whose dismiss listener then finishes the activity. If no
                // dialog is open, the activity is finished directly.
                if (System.currentTimeMillis() > UnlockActivity.this.visibleActivity.lastInteractionTime + 20000) {
                    if (UnlockActivity.this.pinDialog != null) {
                        try {
                            Dialog dialog = UnlockActivity.this.visibleActivity.pinDialog;
                            UnlockActivity.this.visibleActivity.pinDialog = null;
                            dialog.dismiss();
                        } catch (Exception ex) {
                            Timber.e(ex);
                        }
                    } else {
                        UnlockActivity.this.visibleActivity.finish();
                    }
                }
                // Removing pending callbacks before re-posting keeps one tick queued per checker.
                UnlockActivity.handler.removeCallbacks(UnlockActivity.this.timeoutChecker);
                UnlockActivity.handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Back closes the activity directly instead of using default navigation.
     */
    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marked off while the unlock screen is shown; onPause marks it on again.
        RDSStateMachineService.screenOn = false;
        setContentView(R.layout.unlock_layout);
        initMainView(findViewById(R.id.mainLayout));
        initWindow(true);
        // Registered with the app notifier here and removed in onDestroy.
        TheApp.getNotifier().addListener(this);
        if (handler == null) {
            handler = new Handler();
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.label_enter_pin));
        final EditText input = new EditText(this);
        // The password variation masks the typed digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.button_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both branches end in dismiss, which finishes the activity through the dismiss
                // listener, so a wrong PIN also closes the screen after the toast.
                if (ConfigSettings.getInstance().getPin().equals(input.getText().toString())) {
                    if (RDSStateMachineService.isCampaignActive()) {
                        UnlockActivity.this.listenerRegistry.dispatch(ReportEnabled.getInstance().setEnabled(false));
                        Intent intent = new Intent(UnlockActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        UnlockActivity.this.startActivity(intent);
                    }
                    Timber.d("PIN entered OK.");
                } else {
                    Toast toast = Toast.makeText(UnlockActivity.this.getApplicationContext(), UnlockActivity.this.getString(R.string.label_incorrect_pin), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    Timber.d("Incorrect PIN entered.");
                }
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(R.string.button_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        this.pinDialog = alert.create();
        // Clears the dialog state and finishes the activity while it is visible. After onPause,
        // visibleActivity is null and onPause finishes the activity itself.
        this.pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                UnlockActivity.this.pinDialog = null;
                UnlockActivity.this.lastInteractionTime = 0;
                if (UnlockActivity.this.visibleActivity != null) {
                    UnlockActivity.this.visibleActivity.finish();
                }
            }
        });
        // Simulate a tap so the input field gets focus and the keyboard opens
        this.pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            }
        });
        this.pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key, digit or not, restarts the 20-second timeout.
                UnlockActivity.this.lastInteractionTime = System.currentTimeMillis();
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Only digit keys (main row and numpad) trigger a PIN check
                    if ((event.getKeyCode() < KeyEvent.KEYCODE_0 || event.getKeyCode() > KeyEvent.KEYCODE_9) && (event.getKeyCode() < KeyEvent.KEYCODE_NUMPAD_0 || event.getKeyCode() > KeyEvent.KEYCODE_NUMPAD_9)) {
                        return false;
                    }
                    String myPin = ConfigSettings.getInstance().getPin();
                    // The check runs once the field holds at least as many characters as the PIN.
                    // For example, with PIN "1234", the fourth digit triggers it, and a longer
                    // entry is checked and fails.
                    if (input.getText().toString().length() >= myPin.length()) {
                        if (myPin.equals(input.getText().toString())) {
                            if (RDSStateMachineService.isCampaignActive()) {
                                UnlockActivity.this.listenerRegistry.dispatch(ReportEnabled.getInstance().setEnabled(false));
                                Intent intent = new Intent(UnlockActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                UnlockActivity.this.startActivity(intent);
                            }
                            Timber.d("PIN entered OK.");
                        } else {
                            Toast toast = Toast.makeText(UnlockActivity.this.getApplicationContext(), UnlockActivity.this.getString(R.string.label_incorrect_pin), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            Timber.d("Incorrect PIN entered.");
                        }
                        dialog.dismiss();
                    }
                }
                // Returning false leaves the key for normal dialog handling.
                return false;
            }
        });
        // Outside taps do not close the dialog; only the buttons, back, a completed PIN or the
        // timeout do.
        this.pinDialog.setCanceledOnTouchOutside(false);
        // The timestamp is set before showing, so the 20 seconds count from now. visibleActivity
        // must be set before the first tick, one second later, or the checker stops.
        this.lastInteractionTime = System.currentTimeMillis();
        this.pinDialog.show();
        this.visibleActivity = this;
        handler.postDelayed(this.timeoutChecker, 1000);
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onPause() {
        super.onPause();
        RDSStateMachineService.screenOn = true;
        // Nulling visibleActivity first stops the timeout loop and keeps the dismiss listener from
        // finishing a second time. Leaving the screen always ends the activity.
        this.visibleActivity = null;
        if (this.pinDialog != null) {
            try {
                this.pinDialog.dismiss();
            } catch (Exception ex) {
                Timber.e(ex);
            }
            this.pinDialog = null;
        }
        finish();
    }

    protected void onDestroy() {
        Timber.d("UnlockActivity.onDestroy()");
        TheApp.getNotifier().removeListener(this);
        super.onDestroy();
    }

    /**
     * Subscribers added here receive the ReportEnabled event dispatched on a correct PIN.
     */
    public void addSubscriber(Subscriber subscriber) {
        this.listenerRegistry.addSubscriber(subscriber);
    }

    /**
     * Notifications from the app notifier are received but ignored.
     */
    public void onStateChanged(Notifier notifier, Object data) {
    }

    public void removeSubscriber(Subscriber subscriber) {
        this.listenerRegistry.removeSubscriber(subscriber);
    }
}
