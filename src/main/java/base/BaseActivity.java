package base;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen kiosk handling shared by the app's screens: keeps the screen on and the system bars
 * hidden on the main view (the decor view if none is set), and hides them again when they return.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private View mainView;
    private boolean windowEnabled;

    /**
     * Remember the view whose system UI flags are kept
     */
    protected void initMainView(View view) {
        this.mainView = view;
    }

    /**
     * Switch full-screen handling on or off
     */
    protected void initWindow(boolean enabled) {
        this.windowEnabled = enabled;
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            applyFlags(IMMERSIVE_FLAGS);
            getFlagView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (windowEnabled) applyFlags(IMMERSIVE_FLAGS);
                }
            });
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getFlagView().setOnSystemUiVisibilityChangeListener(null);
        }
    }

    /**
     * Hide the navigation bar
     */
    protected void initNavigation() {
        applyFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && windowEnabled) applyFlags(IMMERSIVE_FLAGS);
    }

    private View getFlagView() {
        return mainView != null ? mainView : getWindow().getDecorView();
    }

    private void applyFlags(int flags) {
        View view = getFlagView();
        int visibility = view.getSystemUiVisibility();
        if ((visibility & flags) != flags) view.setSystemUiVisibility(visibility | flags);
    }
}
