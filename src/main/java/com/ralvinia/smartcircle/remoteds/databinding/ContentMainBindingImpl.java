/*
 * Concrete binding for the main content layout with a single variable, visible. The public
 * constructor has ViewDataBinding.mapBindings collect 26 views into an array, placing views with
 * ids by sViewsWithIds, and the private constructor casts them into the base fields, keeps slot 1
 * as a ConstraintLayout, clears tags and calls invalidateAll. setVisible, or setVariable with
 * BR.visible, stores the value, sets a dirty bit and requests a rebind; executeBindings then takes
 * and clears the flags under the lock and applies the value through LayoutAdapters.applyFlag.
 */
package com.ralvinia.smartcircle.remoteds.databinding;

import adapters.LayoutAdapters;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.remoteds.BR;
import com.ralvinia.smartcircle.remoteds.R;

public class ContentMainBindingImpl
extends ContentMainBinding {
    /**
     * Slots 0 and 1 take no id entry; the 24 ids fill slots 2 to 25.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Value 1 marks a changed visible value and value 2 is set by invalidateAll; all bits stay set
     * until the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;
    private final ConstraintLayout mboundView1;

    // View id -> index in the mapped bindings array
    static {
        sViewsWithIds.put(R.id.mediaRelative, 2);
        sViewsWithIds.put(R.id.fourthLabel, 3);
        sViewsWithIds.put(R.id.fifthPanel, 4);
        sViewsWithIds.put(R.id.sixthPanel, 5);
        sViewsWithIds.put(R.id.seventhPanel, 6);
        sViewsWithIds.put(R.id.inputOne, 7);
        sViewsWithIds.put(R.id.eighthPanel, 8);
        sViewsWithIds.put(R.id.fourthPanel, 9);
        sViewsWithIds.put(R.id.thirdPanel, 10);
        sViewsWithIds.put(R.id.statusLabel, 11);
        sViewsWithIds.put(R.id.ninthPanel, 12);
        sViewsWithIds.put(R.id.thirdLabel, 13);
        sViewsWithIds.put(R.id.secondSpinner, 14);
        sViewsWithIds.put(R.id.fifthLabel, 15);
        sViewsWithIds.put(R.id.firstSpinner, 16);
        sViewsWithIds.put(R.id.firstLabel, 17);
        sViewsWithIds.put(R.id.sixthLabel, 18);
        sViewsWithIds.put(R.id.thirdSpinner, 19);
        sViewsWithIds.put(R.id.secondLabel, 20);
        sViewsWithIds.put(R.id.inputTwo, 21);
        sViewsWithIds.put(R.id.tenthPanel, 22);
        sViewsWithIds.put(R.id.firstPanel, 23);
        sViewsWithIds.put(R.id.secondPanel, 24);
        sViewsWithIds.put(R.id.iconImage, 25);
    }

    public ContentMainBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 26 slots: the two without ids plus the 24 listed.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 26, null, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The flags are swapped out under the same lock that setVisible and invalidateAll take, so
        // a change arriving during a pass sets a bit for the next pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        Boolean visible = this.visible;
        // Mask 3 covers both bits, so invalidateAll alone also reapplies the flag; safeUnbox turns a
        // null visible into false.
        boolean isVisible = (dirtyFlags & 3L) != 0L ? ViewDataBinding.safeUnbox(visible) : false;
        if ((dirtyFlags & 3L) != 0L) {
            LayoutAdapters.applyFlag(this.mboundView1, isVisible);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True from construction until the first executeBindings, and again after each setVisible
        // or invalidateAll.
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void setVisible(Boolean visible) {
        // Null is stored as is; executeBindings binds it as false.
        this.visible = visible;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        this.notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than ORed, so a pending bit 1 is replaced; mask 3 still makes the
            // next pass apply visible.
            this.mDirtyFlags = 2L;
        }
        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Any other id returns false and changes nothing; a non-Boolean value for this id throws
        // ClassCastException.
        if (BR.visible == variableId) {
            setVisible((Boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observed field can report a change.
        return false;
    }

    private ContentMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow sViewsWithIds: for example R.id.mediaRelative sits in slot 2 and
        // becomes contentLayout, and slot 0 becomes footerPanel.
        super(bindingComponent, root, 0, (TextView)bindings[17], (TextView)bindings[20], (TextView)bindings[13], (LinearLayout)bindings[23], (LinearLayout)bindings[24], (LinearLayout)bindings[10], (LinearLayout)bindings[9], (EditText)bindings[7], (RelativeLayout)bindings[2], (LinearLayout)bindings[4], (LinearLayout)bindings[5], (TextView)bindings[3], (TextView)bindings[15], (TextView)bindings[18], (LinearLayout)bindings[6], (LinearLayout)bindings[8], (LinearLayout)bindings[12], (LinearLayout)bindings[22], (EditText)bindings[21], (AppCompatImageView)bindings[25], (Toolbar)bindings[0], (Spinner)bindings[16], (Spinner)bindings[14], (Spinner)bindings[19], (TextView)bindings[11]);
        this.mboundView1 = (ConstraintLayout)bindings[1];
        // The tags that these views carry for mapBindings are cleared, then setRootTag ties the
        // root view to this binding.
        this.mboundView1.setTag(null);
        this.footerPanel.setTag(null);
        this.setRootTag(root);
        // Sets bit 2 and requests a rebind, so the first pass applies visible, still null and
        // therefore false.
        this.invalidateAll();
    }
}
