/*
 * Builds the data binding for four layouts. getDataBinder maps an Android layout resource id to a
 * small local constant through INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag against
 * the expected string before building the matching BindingImpl. getLayoutId goes the other way,
 * from tag to resource id, and convertBrIdToString turns BR ids into variable names. The tag
 * strings in the switch and in InnerLayoutIdLookup must match each other and the layout files.
 */
package com.ralvinia.smartcircle.remoteds;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.remoteds.databinding.ActivityDetailCampaignsBindingImpl;
import com.ralvinia.smartcircle.remoteds.databinding.ActivityMediaPlayerBindingImpl;
import com.ralvinia.smartcircle.remoteds.databinding.ActivityPreviewBindingImpl;
import com.ralvinia.smartcircle.remoteds.databinding.ContentMainBindingImpl;

import java.util.HashMap;

/**
 * Maps each data-bound layout to its binding class. The root view of each layout carries the tag
 * "layout/<name>_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
     * layout is not handled here.
     */
    private static final int LAYOUT_ACTIVITYDETAILCAMPAIGNS = 1;

    private static final int LAYOUT_ACTIVITYMEDIAPLAYER = 2;

    private static final int LAYOUT_ACTIVITYPREVIEW = 3;

    private static final int LAYOUT_CONTENTMAIN = 4;

    /**
     * Initial capacity of 4, one slot per bound layout.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_detail_campaigns, LAYOUT_ACTIVITYDETAILCAMPAIGNS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_media_player, LAYOUT_ACTIVITYMEDIAPLAYER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_preview, LAYOUT_ACTIVITYPREVIEW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_main, LAYOUT_CONTENTMAIN);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Example: R.layout.content_main gives 4 (LAYOUT_CONTENTMAIN), and any layout id not in
        // the table gives 0.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A root view without a tag cannot be matched to a binding, so this is an error rather
            // than a null result.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYDETAILCAMPAIGNS:
                    // Calling equals on the constant means a tag that is not a String just fails
                    // the match and reaches the exception, which names the tag it received.
                    if ("layout/activity_detail_campaigns_0".equals(tag)) {
                        return new ActivityDetailCampaignsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_detail_campaigns is invalid. Received: " + tag);
                case LAYOUT_ACTIVITYMEDIAPLAYER:
                    if ("layout/activity_media_player_0".equals(tag)) {
                        return new ActivityMediaPlayerBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_media_player is invalid. Received: " + tag);
                case LAYOUT_ACTIVITYPREVIEW:
                    if ("layout/activity_preview_0".equals(tag)) {
                        return new ActivityPreviewBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_preview is invalid. Received: " + tag);
                case LAYOUT_CONTENTMAIN:
                    if ("layout/content_main_0".equals(tag)) {
                        return new ContentMainBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for content_main is invalid. Received: " + tag);
            }
        }
        // Null is returned only for layout ids missing from INTERNAL_LAYOUT_ID_LOOKUP, meaning
        // this mapper does not handle the layout.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout of this app has a merge root, so none binds to several views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag and an unknown tag both give 0; the Integer is unboxed only after the null
        // check.
        if (tag == null) {
            return 0;
        }
        Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Returns null for any id other than the three in InnerBrLookup, such as 3.
        return InnerBrLookup.sKeys.get(localId);
    }

    /**
     * A nested holder class, so the map is filled on first use of sKeys rather than when the
     * mapper class loads.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(3);

        static {
            sKeys.put(BR._all, "_all");
            sKeys.put(BR.activity, "activity");
            sKeys.put(BR.visible, "visible");
        }
    }

    /**
     * Its keys must be the same tag strings that getDataBinder checks, each mapped back to its
     * layout resource.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

        static {
            sKeys.put("layout/activity_detail_campaigns_0", R.layout.activity_detail_campaigns);
            sKeys.put("layout/activity_media_player_0", R.layout.activity_media_player);
            sKeys.put("layout/activity_preview_0", R.layout.activity_preview);
            sKeys.put("layout/content_main_0", R.layout.content_main);
        }
    }
}
