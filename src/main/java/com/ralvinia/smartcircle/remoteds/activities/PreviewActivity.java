/*
 * Shows a local file, named by the "url" intent extra, in a WebView, or closes with a short toast
 * when no such file exists. The extra is parsed as a URI and only its path is kept. The file's
 * absolute path then goes through MediaPlayerActivity.buildUri, and the URI that call returns is
 * what gets loaded. Back, by button or system key, just finishes this activity.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import base.BaseActivity;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.databinding.ActivityPreviewBinding;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;

import timber.log.Timber;

public final class PreviewActivity extends BaseActivity {
   public static final PreviewActivity.Companion companion = new PreviewActivity.Companion(null);
   private ActivityPreviewBinding binding;

   private static final void onBackClicked(PreviewActivity activity, View view) {
      activity.onBackPressed();
   }

   @Override
   public void onBackPressed() {
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.binding = DataBindingUtil.setContentView(this, R.layout.activity_preview);
      this.initMainView(this.binding.webview);
      this.initWindow(true);
      this.initNavigation();
      this.binding.backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            PreviewActivity.onBackClicked(PreviewActivity.this, view);
         }
      });

      String path;
      // A parsing error is logged and handled the same way as a missing extra.
      try {
         String url = this.getIntent().getStringExtra("url");
         if (url != null) {
            path = Uri.parse(url).getPath();
         } else {
            path = null;
         }
      } catch (Exception e) {
         Timber.tag("PreviewActivity").d(e);
         path = null;
      }

      File file;
      if (path != null) {
         file = new File(path);
      } else {
         file = null;
      }

      // Both a missing path and a path with nothing on disk end in the toast and finish.
      if (file != null && file.exists()) {
         Uri uri = MediaPlayerActivity.buildUri(this, file.getAbsolutePath());
         WebSettings settings = this.binding.webview.getSettings();
         // JavaScript, file access and content access are switched on before loading so the page
         // can run scripts and the WebView can open the file or content URI that buildUri
         // returned.
         settings.setJavaScriptEnabled(true);
         settings.setAllowFileAccess(true);
         settings.setAllowContentAccess(true);
         this.binding.webview.loadUrl(uri.toString());
      } else {
         Toast.makeText(this, R.string.preview_file_not_found, Toast.LENGTH_SHORT).show();
         this.finish();
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
