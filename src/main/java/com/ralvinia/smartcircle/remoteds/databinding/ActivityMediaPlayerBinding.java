/*
 * Base data-binding class for the media player layout. It holds final references to a root
 * RelativeLayout, a CustomFrameLayout, three ImageViews, four VideoViews, two media3 PlayerViews
 * and three WebViews, plus a MediaPlayerActivity variable that a subclass sets through
 * setActivity. The constructor hands the binding component, root view and local field count to
 * ViewDataBinding and then stores each view it is given.
 */
package com.ralvinia.smartcircle.remoteds.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.databinding.ViewDataBinding;
import androidx.media3.ui.PlayerView;

import com.ralvinia.smartcircle.remoteds.CustomFrameLayout;
import com.ralvinia.smartcircle.remoteds.activities.MediaPlayerActivity;

public abstract class ActivityMediaPlayerBinding extends ViewDataBinding {
  public final RelativeLayout rootLayout;

  public final CustomFrameLayout customFrame;

  public final ImageView firstImage;

  public final ImageView secondImage;

  public final ImageView thirdImage;

  public final VideoView firstVideo;

  public final PlayerView firstPlayer;

  public final VideoView secondVideo;

  public final PlayerView secondPlayer;

  public final VideoView thirdVideo;

  public final VideoView fourthVideo;

  public final WebView firstWeb;

  public final WebView secondWeb;

  public final WebView thirdWeb;

  /**
   * Set through setActivity; ActivityMediaPlayerBindingImpl stores it but its executeBindings
   * does not read it.
   */
  protected MediaPlayerActivity mediaActivity;

  /**
   * Each view arrives already resolved, and no null check is made here; the fields are final, so a
   * reference cannot be replaced after construction.
   */
  protected ActivityMediaPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout rootLayout, CustomFrameLayout customFrame, ImageView firstImage,
      ImageView secondImage, ImageView thirdImage, VideoView firstVideo, PlayerView firstPlayer,
      VideoView secondVideo, PlayerView secondPlayer, VideoView thirdVideo, VideoView fourthVideo,
      WebView firstWeb, WebView secondWeb, WebView thirdWeb) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.customFrame = customFrame;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.firstVideo = firstVideo;
    this.firstPlayer = firstPlayer;
    this.secondVideo = secondVideo;
    this.secondPlayer = secondPlayer;
    this.thirdVideo = thirdVideo;
    this.fourthVideo = fourthVideo;
    this.firstWeb = firstWeb;
    this.secondWeb = secondWeb;
    this.thirdWeb = thirdWeb;
  }

  /**
   * ActivityMediaPlayerBindingImpl only stores the activity and requests no rebind.
   */
  public abstract void setActivity(MediaPlayerActivity activity);
}
