/*
 * Holds the campaign list screen's two named views as final fields, set once through the protected
 * constructor that the binding subclass calls after mapping the inflated layout.
 */
package com.ralvinia.smartcircle.remoteds.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of activity_detail_campaigns: the back button and the campaign list.
 */
public abstract class ActivityDetailCampaignsBinding extends ViewDataBinding {
    public final View backButton;

    public final RecyclerView scrollContent;

    /**
     * The subclass passes slot 1 of its mapped array as backButton and slot 2 as scrollContent, in
     * this parameter order.
     */
    protected ActivityDetailCampaignsBinding(Object _bindingComponent, View _root, int _localFieldCount,
            View backButton, RecyclerView scrollContent) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.scrollContent = scrollContent;
    }
}
