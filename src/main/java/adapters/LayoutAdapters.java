package adapters;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Binding adapters of the bound layouts.
 */
public class LayoutAdapters {

    /**
     * Shows the view when the flag is true and removes it from the layout otherwise.
     */
    public static void applyFlag(ConstraintLayout view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
