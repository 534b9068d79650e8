package com.ralvinia.smartcircle.remoteds.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

/**
 * Views of activity_preview: the page view and the button that closes the preview.
 */
public abstract class ActivityPreviewBinding extends ViewDataBinding {
    public final View backButton;

    public final WebView webview;

    protected ActivityPreviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
            View backButton, WebView webview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.webview = webview;
    }
}
