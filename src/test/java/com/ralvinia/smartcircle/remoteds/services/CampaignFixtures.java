/*
 * Shared helpers for the campaign tests in this package. Two helpers store campaigns and their
 * media state in CampaignRegistry, and a Player subscriber records what the app's notifier hub
 * sends. Tests typically store campaigns, mark their media downloaded, then call await with the
 * device runner until a matching ReportConfig post appears.
 */
package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.fail;

import android.content.Context;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;

import org.json.JSONArray;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.campaign.ReportCategory;
import app.campaign.ReportConfig;
import app.campaign.ReportType;
import events.Subscriber;
import events.Notifier;
import registry.CampaignRegistry;

/**
 * Campaigns, location settings and the player's side of the hub, for the campaign tests.
 */
final class CampaignFixtures {

    /**
     * IN_SCHEDULE is a schedule fragment wide enough that fixture campaigns are in schedule
     * whenever the tests run.
     */
    static final String MEDIA = "https://data.signage.example/media/";
    static final String IN_SCHEDULE = "ScheduleFrom:'2020-01-01 00:00:00', ScheduleTo:'2099-12-31 23:59:59'";

    private CampaignFixtures() {
    }

    /**
     * Stores campaigns given as the backend's dsmediarequest "data" array the way SettingsLoaderService
     * stores them: each Player, then its Targets, keyed 0..n-1.
     */
    static void storeCampaigns(Context context, String data) throws Exception {
        JSONArray list = new JSONArray(data);
        // Keys are the running map size, so Players and their Targets interleave. Two entries with
        // one target each give 0 player, 1 target, 2 player, 3 target. The second fromJson
        // argument is true only for the Player object.
        ConcurrentHashMap<Integer, CampaignPreferences> campaigns = new ConcurrentHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            campaigns.put(campaigns.size(), CampaignPreferences.fromJson(null, true, list.getJSONObject(i).getJSONObject("Player")));
            JSONArray targets = list.getJSONObject(i).optJSONArray("Targets");
            // A missing Targets array stores just the Player.
            for (int k = 0; targets != null && k < targets.length(); k++) {
                campaigns.put(campaigns.size(), CampaignPreferences.fromJson(null, false, targets.getJSONObject(k)));
            }
        }
        CampaignRegistry.getInstance().storeCampaigns(campaigns, context);
    }

    /** Records the media state MediaDownloadService leaves once the campaigns' media are in. */
    static void markDownloaded(Context context, String... ids) {
        // Each id becomes one downloaded media state, and duplicate ids collapse into a single
        // entry.
        ConcurrentHashMap<String, CampaignMediaPreferences> media = new ConcurrentHashMap<>();
        for (String id : ids) {
            CampaignMediaPreferences state = new CampaignMediaPreferences();
            state.setID(id);
            state.setDownloaded(true);
            media.put(id, state);
        }
        CampaignRegistry.getInstance().storeCampaignMedia(media, context);
    }

    /**
     * Joined to the hub as the player's campaignListener is: keeps each ReportConfig sent (the
     * instance is shared and rewritten, so its values are copied) and the dashboard's counters.
     */
    static final class Player implements Subscriber {
        /**
         * The CopyOnWriteArrayList and the volatile counters let await read what onStateChanged
         * writes on whichever thread the hub calls it from.
         */
        final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
        /**
         * Both counters stay at -1 until their first report arrives.
         */
        volatile int watched = -1;
        volatile int configured = -1;
        /**
         * Index of the first post not yet passed by await, so one post is returned by at most one
         * await.
         */
        private int seen;

        Player() {
            TheApp.getNotifier().addSubscriber(this);
        }

        @Override
        public void onStateChanged(Notifier source, Object payload) {
            if (payload instanceof ReportConfig) {
                ReportConfig c = (ReportConfig) payload;
                // Keys follow the player's fields rather than the getter names; for example
                // getBody is stored as liftedUrl and isClicked as shuffled. Tests match on these
                // keys.
                Map<String, String> post = new LinkedHashMap<>();
                post.put("id", c.getCampaignId());
                post.put("trigger", c.getTrigger());
                post.put("action", c.getAction());
                post.put("idleUrl", c.getIdleUrl());
                post.put("liftedUrl", c.getBody());
                post.put("touchedUrl", c.getButtonText());
                post.put("target", c.getVideoUrl());
                post.put("liftedPorts", c.getThumbnailUrl());
                post.put("touchedPorts", c.getActionUrl());
                post.put("looping", String.valueOf(c.isSkippable()));
                post.put("shuffled", String.valueOf(c.isClicked()));
                post.put("liftedActivity", c.getPackageName());
                posts.add(post);
            } else if (payload instanceof ReportCategory) {
                watched = ((ReportCategory) payload).getCount();
            } else if (payload instanceof ReportType) {
                configured = ((ReportType) payload).getCount();
            }
        }

        /**
         * The first post after the last one awaited whose values include all the given
         * "name=value" pairs; runs the device meanwhile, for up to 30 s.
         */
        Map<String, String> await(Runnable device, String... pairs) {
            // Each pass scans the posts from seen onward, then runs the device once before the
            // next pass, against a 30 s wall-clock limit. A pair is split at its first '=', so
            // values may contain '=', but a pair without one throws. With no pairs, the first new
            // post matches.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; device.run()) {
                for (int i = seen; i < posts.size(); i++) {
                    boolean all = true;
                    for (String pair : pairs) {
                        String[] kv = pair.split("=", 2);
                        all &= kv[1].equals(posts.get(i).get(kv[0]));
                    }
                    if (all) {
                        // Moving seen past the match also skips earlier posts that did not match,
                        // for every later await.
                        seen = i + 1;
                        return posts.get(i);
                    }
                }
            }
            // fail throws, so the return after it is never reached; the message lists the posts
            // not yet passed.
            fail("no post with " + String.join(", ", pairs) + " in " + posts.subList(seen, posts.size()));
            return null;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
