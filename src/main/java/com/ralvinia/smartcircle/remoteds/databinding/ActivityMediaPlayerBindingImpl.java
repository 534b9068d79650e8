/*
 * Binds the media player layout: mapBindings fills a 14-slot array from the view ids, the private
 * constructor casts each slot into the base class's view fields, and an activity can be set
 * through setVariable or setActivity. No binding writes to the views; the dirty flag only tracks
 * whether a rebind is pending, and executeBindings clears it.
 */
package com.ralvinia.smartcircle.remoteds.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.media3.ui.PlayerView;

import com.ralvinia.smartcircle.remoteds.BR;
import com.ralvinia.smartcircle.remoteds.CustomFrameLayout;
import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.activities.MediaPlayerActivity;

public class ActivityMediaPlayerBindingImpl
extends ActivityMediaPlayerBinding {
    /**
     * Filled once in the static block; each id must map to the slot the private constructor casts
     * for that view's field.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts as all ones; the constructor's invalidateAll replaces this with 2.
     */
    private long mDirtyFlags = -1L;

    // View id -> index in the mapped bindings array
    static {
        sViewsWithIds.put(R.id.mediaRelative, 1);
        sViewsWithIds.put(R.id.firstPlayer, 2);
        sViewsWithIds.put(R.id.firstVideo, 3);
        sViewsWithIds.put(R.id.secondPlayer, 4);
        sViewsWithIds.put(R.id.secondVideo, 5);
        sViewsWithIds.put(R.id.thirdVideo, 6);
        sViewsWithIds.put(R.id.fourthVideo, 7);
        sViewsWithIds.put(R.id.firstImage, 8);
        sViewsWithIds.put(R.id.secondImage, 9);
        sViewsWithIds.put(R.id.thirdImage, 10);
        sViewsWithIds.put(R.id.firstWeb, 11);
        sViewsWithIds.put(R.id.secondWeb, 12);
        sViewsWithIds.put(R.id.thirdWeb, 13);
    }

    public ActivityMediaPlayerBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The array has 14 slots, indices 0 to 13; index 0, the custom frame, has no map entry and
        // its tag is cleared below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, null, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clearing the flag makes hasPendingBindings false until the next invalidateAll.
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void setActivity(MediaPlayerActivity activity) {
        // Leaves mDirtyFlags alone, so hasPendingBindings reports the same value before and after
        // this call.
        this.mediaActivity = activity;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value makes hasPendingBindings true until executeBindings runs; the
            // value is never tested bit by bit in this class.
            this.mDirtyFlags = 2L;
        }
        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Returns true only for BR.activity; a null is stored as is, and an object of another type
        // makes the cast throw ClassCastException.
        if (BR.activity == variableId) {
            setActivity((MediaPlayerActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count passed to the base class is 0, so no observed field can report a
        // change.
        return false;
    }

    private ActivityMediaPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base parameter order, not index order; the two players sit at 2 and
        // 4, their video views at 3 and 5.
        super(bindingComponent, root, 0, (RelativeLayout)bindings[1], (CustomFrameLayout)bindings[0], (ImageView)bindings[8], (ImageView)bindings[9], (ImageView)bindings[10], (VideoView)bindings[3], (PlayerView)bindings[2], (VideoView)bindings[5], (PlayerView)bindings[4], (VideoView)bindings[6], (VideoView)bindings[7], (WebView)bindings[11], (WebView)bindings[12], (WebView)bindings[13]);
        this.customFrame.setTag(null);
        this.setRootTag(root);
        // Leaves the flag at 2, so a rebind is pending from construction on.
        this.invalidateAll();
    }
}
