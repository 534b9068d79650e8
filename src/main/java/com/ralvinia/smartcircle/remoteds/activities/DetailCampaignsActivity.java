/*
 * Shows a selectable list of campaigns, each with a title, a colored HTML status line and
 * formatted details, built from the campaign registry's campaign and media maps. buildItems is the
 * one path that produces the list. It runs at creation, on a 3-second repeating timer, on each
 * download-progress broadcast, and after each tap toggles a selection. Download percentages from
 * broadcasts are kept in progressMap and selected IDs in selectedIds, and every rebuild reads
 * both, so they outlive each replaced list. D-pad key listeners move focus between the back button
 * and the list, and back starts MainActivity on a cleared task.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import adapters.CampaignAdapter;
import adapters.CampaignItem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;

import com.ralvinia.smartcircle.remoteds.databinding.ActivityDetailCampaignsBinding;

import helpers.CampaignFormatter;
import helpers.CampaignState;
import registry.CampaignRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import timber.log.Timber;

public final class DetailCampaignsActivity extends BaseActivity {
   public static final DetailCampaignsActivity.Companion companion = new DetailCampaignsActivity.Companion(null);
   private ActivityDetailCampaignsBinding binding;
   private final CampaignFormatter formatter = new CampaignFormatter();
   /**
    * The adapter reports taps by position, and onItemClicked turns each tap into a selection
    * toggle.
    */
   private final CampaignAdapter adapter = new CampaignAdapter(position -> onItemClicked(this, position));
   /**
    * Maps campaign ID to the last reported download percentage. Entries are only added or
    * overwritten, never removed, so a campaign keeps its last value for the life of the activity.
    */
   private final ConcurrentHashMap progressMap = new ConcurrentHashMap();
   /**
    * IDs of campaigns the user has selected. buildItems reads this set to set each item's selected
    * flag, so a selection survives every rebuild.
    */
   private final Set selectedIds = new LinkedHashSet();
   private final Handler handler = new Handler(Looper.getMainLooper());
   // Rebuilds the list every 3 seconds while the activity is alive
   private final Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         DetailCampaignsActivity.this.buildItems();
         // The task reposts itself after each run, so the loop stops only when onDestroy removes
         // the callback.
         DetailCampaignsActivity.this.handler.postDelayed(this, 3000L);
      }
   };
   private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            String campaignId = intent.getStringExtra("campaignId");
            if (campaignId != null) {
               // A missing extra counts as 0, which buildItems shows as not downloaded rather than
               // downloading.
               Integer progress = intent.getIntExtra("progress", 0);
               DetailCampaignsActivity.this.progressMap.put(campaignId, progress);
               // Rebuilds at once instead of waiting up to 3 seconds for the next timer tick.
               DetailCampaignsActivity.this.buildItems();
            }
         }
      }
   };

   private static final Unit onItemClicked(DetailCampaignsActivity activity, int position) {
      activity.toggleItem(position);
      return Unit.INSTANCE;
   }

   private static final void onBackClicked(DetailCampaignsActivity activity, View view) {
      activity.onBackPressed();
   }

   /**
    * Key listener on the back button. It consumes the key only when focus actually moved to the
    * list, and every other key passes through.
    */
   private static final boolean onDpadDownKey(DetailCampaignsActivity activity, View view, int keyCode, KeyEvent event) {
      boolean focused = false;
      // Only on ACTION_DOWN, so focus moves once per press, not again on release.
      if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
         focused = activity.binding.scrollContent.requestFocus();
      }

      return focused;
   }

   private static final boolean onDpadUpKey(DetailCampaignsActivity activity, View view, int keyCode, KeyEvent event) {
      // Any other key returns false so the list handles it as usual.
      if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
         RecyclerView.LayoutManager layoutManager = activity.binding.scrollContent.getLayoutManager();
         LinearLayoutManager linearLayoutManager;
         if (layoutManager instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager)layoutManager;
         } else {
            linearLayoutManager = null;
         }

         // A layout manager that is not linear leaves this null, and the method returns false.
         // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, so an
         // empty list also passes focus up. Example: row 0 fully visible means focus goes to the
         // back button; if row 3 is the first fully visible, the list keeps the key and scrolls
         // up.
         if (linearLayoutManager != null && linearLayoutManager.findFirstCompletelyVisibleItemPosition() <= 0) {
            return activity.binding.backButton.requestFocus();
         }
      }

      return false;
   }

   /**
    * Flips the selection from the item's own selected flag, then rebuilds so the new flag is
    * shown.
    */
   private final void toggleItem(int position) {
      // A position that no longer matches an item gives null, and nothing changes.
      CampaignItem item = this.adapter.getItemAt(position);
      if (item != null) {
         String itemId = item.getId();
         if (item.isSelected()) {
            this.selectedIds.remove(itemId);
         } else {
            this.selectedIds.add(itemId);
         }

         this.buildItems();
         RecyclerView scrollContent = this.binding.scrollContent;
         // Posting runs the scroll after the current click handling ends, when the rebuilt items
         // have already been handed to the adapter.
         scrollContent.post(new Runnable() {
            @Override
            public void run() {
               DetailCampaignsActivity.scrollToPosition(DetailCampaignsActivity.this, position);
            }
         });
      }

   }

   private static final void scrollToPosition(DetailCampaignsActivity activity, int position) {
      activity.binding.scrollContent.smoothScrollToPosition(position);
   }

   /**
    * Both maps are read fresh from the registry on every call, so the list reflects whatever the
    * registry holds now. A null map is treated as empty, which yields an empty list.
    */
   private final void buildItems() {
      CampaignRegistry store = CampaignRegistry.getInstance();
      TheApp.Companion app = TheApp.Companion;
      ConcurrentHashMap campaigns = store.getCampaigns(app.getContext());
      ConcurrentHashMap mediaPrefs = CampaignRegistry.getInstance().getCampaignMedia(app.getContext());
      campaigns = campaigns != null ? campaigns : new ConcurrentHashMap();
      mediaPrefs = mediaPrefs != null ? mediaPrefs : new ConcurrentHashMap();
      // A null state means no campaign is marked current or next, and formatDetails receives null
      // for the next campaign.
      CampaignState state = this.formatter.getCampaignState();
      ArrayList items = new ArrayList();

      for (CampaignPreferences campaign : (Collection<CampaignPreferences>)campaigns.values()) {
         CampaignMediaPreferences media = (CampaignMediaPreferences)mediaPrefs.get(campaign.getID());
         CampaignFormatter.Companion schedule = CampaignFormatter.Companion;
         Date startDate = schedule.parse(campaign.getScheduleFrom(), schedule.getDateFormat());
         Date endDate = schedule.parse(campaign.getScheduleTo(), schedule.getDateFormat());
         CharSequence timeText = campaign.getRecurringTimeFrom();
         String startTime;
         // An empty or missing recurring time falls back to 00:00 or 23:59, so a campaign without
         // a daily window gets the whole day as its window.
         if (timeText != null && timeText.length() != 0) {
            startTime = campaign.getRecurringTimeFrom();
         } else {
            startTime = "00:00";
         }

         Date startTimeOfDay = schedule.parse(startTime, schedule.getTimeFormat());
         timeText = campaign.getRecurringTimeTo();
         String endTime;
         if (timeText != null && timeText.length() != 0) {
            endTime = campaign.getRecurringTimeTo();
         } else {
            endTime = "23:59";
         }

         boolean isWithinTimeWindow = schedule.isWithinSchedule(startDate, endDate, startTimeOfDay, schedule.parse(endTime, schedule.getTimeFormat()));
         String timeStatus;
         if (isWithinTimeWindow) {
            timeStatus = " - On time";
         } else {
            timeStatus = " - Out date";
         }

         Integer progress = (Integer)this.progressMap.get(campaign.getID());
         int downloadProgress;
         if (progress != null) {
            downloadProgress = progress;
         } else {
            downloadProgress = 0;
         }

         String details = "";
         String status;
         // Branch order sets priority: no media record, then not downloaded, then downloaded with
         // warnings, then valid, otherwise invalid. Only the warnings and valid branches append
         // the on-time or out-date suffix, and default campaigns get it blank.
         if (media == null) {
            status = "unknown";
         } else if (!media.isDownloaded()) {
            String progressText;
            // Only 1 to 99 shows the downloading text with a number. For example, 42 gives the
            // downloading string followed by " 42%". 0 (no broadcast yet), 100 or anything outside
            // that range shows the not-downloaded text, since the media still reports not
            // downloaded.
            if (1 <= downloadProgress && downloadProgress < 100) {
               progressText = this.getString(R.string.status_downloading) + ' ' + downloadProgress + '%';
            } else {
               progressText = this.getString(R.string.status_not_downloaded);
            }

            status = "<font color='red'> " + progressText + " (" + media.getStatus() + ") </font>";
         } else if (media.hasWarnings()) {
            if (campaign.isDefault()) {
               timeStatus = "";
            }

            status = "<font color='#e3813b'>" + "downloaded with warnings" + "</font>" + " " + timeStatus;
         } else if (media.isValid()) {
            String readyText = this.getString(R.string.status_ready);
            String suffix;
            if (campaign.isDefault()) {
               suffix = "";
            } else {
               suffix = timeStatus;
            }

            status = "<font color='#0cab1e'>" + " " + readyText + "</font>" + " " + suffix;
         } else {
            status = "<font color='red'>" + " " + this.getString(R.string.status_invalid) + "</font>";
         }

         boolean needsConnection;
         // The connection marker is added unless a media record exists and is both downloaded and
         // complete, so an unknown media record also gets it.
         if (media != null && media.isDownloaded() && media.isComplete()) {
            needsConnection = false;
         } else {
            needsConnection = true;
         }

         String header = this.getString(R.string.label_status) + (needsConnection ? " \ud83d\udedc" : "");
         String statusLine = header + " " + status;

         // If formatting fails, the error is logged and details stay empty, so one bad campaign
         // does not stop the rest of the list.
         try {
            details = this.formatter.formatDetails(campaign, media, state != null ? state.getNextCampaign() : null);
         } catch (Exception e) {
            Timber.tag("DetailCampaignsActivity").d(e);
         }

         boolean selected = this.selectedIds.contains(campaign.getID());
         String campaignId = campaign.getID();
         CampaignPreferences current;
         String currentId;
         if (state != null && (current = state.getCurrentCampaign()) != null) {
            currentId = current.getID();
         } else {
            currentId = null;
         }

         Pair title;
         // Title precedence is current campaign, then next campaign, otherwise a plain label with
         // Active or Inactive. Only current and next carry the marker icon; the plain label has a
         // null icon.
         if (Objects.equals(campaignId, currentId)) {
            title = TuplesKt.to(this.getString(R.string.label_current_campaign) + ": " + campaign.getID(), R.drawable.ic_campaign_marker);
         } else {
            CampaignPreferences next;
            String nextId;
            if (state != null && (next = state.getNextCampaign()) != null) {
               nextId = next.getID();
            } else {
               nextId = null;
            }

            if (Objects.equals(campaignId, nextId)) {
               title = TuplesKt.to(this.getString(R.string.label_next_campaign) + ": " + campaign.getID(), R.drawable.ic_campaign_marker);
            } else {
               StringBuilder builder = new StringBuilder();
               title = TuplesKt.to(builder.append(this.getString(R.string.label_campaign)).append(" : ").append(campaign.getID()).append(" (").append(campaign.isActive() ? "Active" : "Inactive").append(")").toString(), null);
            }
         }

         String titleText = (String)title.getFirst();
         Integer icon = (Integer)title.getSecond();
         String itemId = campaign.getID();
         items.add(new CampaignItem(itemId, titleText, statusLine, details, icon, selected));
      }

      // Handing the list over through runOnUiThread lets buildItems be called from any thread.
      // When already on the UI thread, the items are set immediately.
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            DetailCampaignsActivity.submitItems(DetailCampaignsActivity.this, items);
         }
      });
   }

   private static final void submitItems(DetailCampaignsActivity activity, ArrayList items) {
      activity.adapter.setItems(items);
   }

   @Override
   public void onBackPressed() {
      Intent intent = new Intent(this, MainActivity.class);
      // The task is cleared and MainActivity starts fresh instead of this activity just finishing.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      this.startActivity(intent);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.binding = DataBindingUtil.setContentView(this, R.layout.activity_detail_campaigns);
      this.binding.setLifecycleOwner(this);
      this.initMainView(this.binding.scrollContent);
      this.initWindow(true);
      this.initNavigation();
      this.binding.backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            DetailCampaignsActivity.onBackClicked(DetailCampaignsActivity.this, view);
         }
      });
      this.binding.scrollContent.setLayoutManager(new LinearLayoutManager(this));
      this.binding.scrollContent.setAdapter(this.adapter);
      this.binding.backButton.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public final boolean onKey(View view, int keyCode, KeyEvent event) {
            return DetailCampaignsActivity.onDpadDownKey(DetailCampaignsActivity.this, view, keyCode, event);
         }
      });
      this.binding.scrollContent.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public final boolean onKey(View view, int keyCode, KeyEvent event) {
            return DetailCampaignsActivity.onDpadUpKey(DetailCampaignsActivity.this, view, keyCode, event);
         }
      });
      // The receiver is registered before the first build, so progress broadcast from then on is
      // captured. It is unregistered again in onDestroy.
      LocalBroadcastManager.getInstance(this).registerReceiver(this.progressReceiver, new IntentFilter("com.ralvinia.smartcircle.remoteds.CAMPAIGN_DOWNLOAD_PROGRESS"));
      this.buildItems();
      // The first rebuild above runs immediately, and the timer takes over 3 seconds later.
      this.handler.postDelayed(this.refreshTask, 3000L);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Removing the callback ends the self-reposting refresh loop. Without it, the handler would
      // keep rebuilding after the activity is destroyed.
      this.handler.removeCallbacks(this.refreshTask);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.progressReceiver);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
