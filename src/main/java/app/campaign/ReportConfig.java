/*
 * Keeps one shared, mutable record of campaign display state: identifiers, texts, URLs, flags, a
 * priority, a version number and a playlist. getInstance creates the single instance on first use
 * and returns that same object afterwards, so a value set by one caller is what every other caller
 * reads. Most setters return the instance so calls chain, e.g.
 * getInstance().setScid(s).setActive(true), but the setters near the end return void. Setters
 * store values as given, null included, and getters return them unchanged.
 */
package app.campaign;

import java.util.ArrayList;
import java.util.List;

public final class ReportConfig {

    private static ReportConfig instance;

    /**
     * String fields start as empty strings, so their getters return "" rather than null until a
     * setter stores something else.
     */
    private String appId = "";
    private boolean active = false;
    private String scid = "";
    private String campaignId = "";
    private String deviceId = "";
    private String clickUrl = "";
    private String trackingId = "";
    private String buttonText = "";

    private String title = "";
    private String body = "";
    private String imageUrl = "";
    private String linkUrl = "";
    private String iconUrl = "";
    private String packageName = "";

    private String language = "";
    private String region = "";

    /**
     * Starts at -1 rather than 0; getPriority returns -1 until setPriority is called.
     */
    private int priority = -1;
    private boolean shown = false;
    private boolean closed = false;
    private boolean skippable = false;
    private boolean clicked = false;
    private boolean visible = false;
    private boolean playing = false;

    private String videoUrl = "";
    private String thumbnailUrl = "";
    private String actionUrl = "";
    private boolean autoPlay = false;

    private String sourceUrl = "";
    private String contentType = "";
    private boolean hidden = false;
    private boolean loaded = false;

    private boolean expanded = false;
    /**
     * A raw list. getPlaylist hands out this same list, so changes a caller makes to it are visible
     * to all other callers.
     */
    private List items = new ArrayList<>();
    /**
     * Read and written through getVersion and setVersion, not through accessors named after the
     * field.
     */
    private int index = 0;
    private String note = "";
    /**
     * Written by setChanged and read back by isCached.
     */
    private boolean changed = false;
    private String action = "";
    private String trigger = "";
    private String liftedAction = "";
    private String playlistId = "";

    private ReportConfig() {
        // 防止实例化
    }

    public static final ReportConfig getInstance() {
        if (instance == null) {
            instance = new ReportConfig();
        }
        return instance;
    }

    // 构建器方法
    public final ReportConfig setScid(String scid) {
        this.scid = scid;
        return this;
    }

    public final ReportConfig setActive(boolean active) {
        this.active = active;
        return this;
    }

    public final ReportConfig setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public final ReportConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public final ReportConfig setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public final ReportConfig setTrackingId(String trackingId) {
        this.trackingId = trackingId;
        return this;
    }

    public final ReportConfig setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public final ReportConfig setShown(boolean shown) {
        this.shown = shown;
        return this;
    }

    /**
     * Stores the value in the title field, which getIdleAction reads back.
     */
    public final ReportConfig setIdleAction(String title) {
        this.title = title;
        return this;
    }

    public final ReportConfig setBody(String body) {
        this.body = body;
        return this;
    }

    public final ReportConfig setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    /**
     * Stores the value in the imageUrl field, which getIdleUrl reads back.
     */
    public final ReportConfig setIdleUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public final ReportConfig setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
        return this;
    }

    public final ReportConfig setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public final ReportConfig setSkippable(boolean skippable) {
        this.skippable = skippable;
        return this;
    }

    public final ReportConfig setClosed(boolean closed) {
        this.closed = closed;
        return this;
    }

    public final ReportConfig setRegion(String region) {
        this.region = region;
        return this;
    }

    public final ReportConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public final ReportConfig setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public final ReportConfig setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
        return this;
    }

    /**
     * Any int is accepted, negative values included, so a caller can also restore the initial -1.
     */
    public final ReportConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public final ReportConfig setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public final ReportConfig setChanged(boolean changed) {
        this.changed = changed;
        return this;
    }

    public final ReportConfig setAction(String action) {
        this.action = action;
        return this;
    }

    public final ReportConfig setTrigger(String trigger) {
        this.trigger = trigger;
        return this;
    }

    public final ReportConfig setLiftedAction(String liftedAction) {
        this.liftedAction = liftedAction;
        return this;
    }

    public final ReportConfig setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
        return this;
    }


    // Getter 方法
    public final String getScid() {
        return scid;
    }

    public final boolean getActive() {
        return active;
    }

    public final String getCampaignId() {
        return campaignId;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getTrackingId() {
        return trackingId;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isShown() {
        return shown;
    }

    /**
     * Returns whatever setIdleAction stored in the title field.
     */
    public final String getIdleAction() {
        return title;
    }

    public final String getBody() {
        return body;
    }

    public final String getButtonText() {
        return buttonText;
    }

    public final String getIdleUrl() {
        return imageUrl;
    }

    public final String getLinkUrl() {
        return linkUrl;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final boolean isSkippable() {
        return skippable;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final String getRegion() {
        return region;
    }

    public final String getLanguage() {
        return language;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getClickUrl() {
        return clickUrl;
    }

    public final int getPriority() {
        return priority;
    }

    public final boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Returns the flag written by setChanged; no separate field exists for it.
     */
    public final boolean isCached() {
        return changed;
    }

    public final String getAction() {
        return action;
    }

    public final String getTrigger() {
        return trigger;
    }

    public final String getLiftedAction() {
        return liftedAction;
    }

    public final String getPlaylistId() {
        return playlistId;
    }

    /**
     * Unlike the earlier setters, setClicked and the other setters on these lines return void, so
     * they end a chain.
     */
    public boolean isClicked() {return clicked;}
    public void setClicked(boolean clicked) {this.clicked = clicked;}
    public final boolean isPlaying() {return playing;}
    public final void setPlaying(boolean playing) {this.playing = playing;}
    public final String getVideoUrl() {return videoUrl;}
    public final void setVideoUrl(String videoUrl) {this.videoUrl = videoUrl;}
    public final String getThumbnailUrl() {return thumbnailUrl;}
    public final void setThumbnailUrl(String thumbnailUrl) {this.thumbnailUrl = thumbnailUrl;}
    public final String getActionUrl() {return actionUrl;}
    public final void setActionUrl(String actionUrl) {this.actionUrl = actionUrl;}
    /**
     * Until setPlaylist is called this returns the empty ArrayList the field starts with, never
     * null.
     */
    public List getPlaylist() { return items; }

    /**
     * Stores the given list itself, not a copy. Null is accepted, and getPlaylist then returns null.
     */
    public void setPlaylist(List items) {
        this.items = items;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns the index field, which starts at 0 and changes only through setVersion.
     */
    public int getVersion() {
        return index;
    }

    public void setVersion(int index) {
        this.index = index;
    }

    /**
     * Returns an empty string whatever the state, so logging the instance shows none of its
     * values.
     */
    @Override
    public String toString() {
        return "";
    }

}
