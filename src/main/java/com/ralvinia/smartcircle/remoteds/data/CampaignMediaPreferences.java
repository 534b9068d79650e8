/*
 * Holds the download and display state of one campaign media item. The setters for downloaded,
 * failed, ID and ready are synchronized and set a dirty flag, which callers read with isDirty and
 * reset with clearDirty. The remaining fields are volatile and change without marking the object
 * dirty. The dirty flag is transient, so a deserialized instance starts clean.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class CampaignMediaPreferences implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Written only while the instance lock is held, because markDirty is called only from
	 * synchronized setters.
	 */
	private transient boolean dirty    = false;
	
	private String  ID                 = "";
	private boolean downloaded         = false;
	private boolean failed             = false;
	private boolean ready              = false;
	private volatile boolean isDefault = false;
	private volatile String reasonDirty= "";
	private volatile int priority      = 0;
	private volatile int attempt       = 0;
	/**
	 * Starts true, so a new instance reports isComplete as false until setNeededDownload(false) is
	 * called.
	 */
	private volatile boolean isNeededDownload	= true;
	private volatile boolean forceDownload = false;

	private volatile boolean downLoadedByInternet= true;
	private volatile int attemptNetwork = 0;

	private volatile boolean expired   = false;
	private volatile boolean disabled  = false;
	private volatile boolean deleted   = false;

	/**
	 * Takes no lock itself and depends on the caller holding the instance lock; every caller in
	 * this class is synchronized.
	 */
	private void markDirty() {
		dirty = true;
	}
	
	public final synchronized boolean isDirty() {
		return dirty;
	}
	public final synchronized boolean isDownloaded() {
		return downloaded;
	}
	public final synchronized boolean hasWarnings() {
		return failed;
	}
	public final synchronized String getID() {
		return ID;
	}
	public int getPriority() {
		return priority;
	}
	public final synchronized boolean isValid() {
		return ready;
	}
	public String getStatus() {
		return reasonDirty;
	}
	public boolean isComplete() {
		return !isNeededDownload;
	}
	public boolean isExpired() {
		return expired;
	}
	public boolean isDisabled() {
		return disabled;
	}
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Resets only the flag; field values set since the last clear stay as they are.
	 */
	public final synchronized void clearDirty() {
		dirty = false;
	}

	/**
	 * Sets a volatile field without marking the object dirty, as do the other unsynchronized
	 * setters below.
	 */
	public void setDefault(boolean aDefault) {
		isDefault = aDefault;
	}

	public final synchronized void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
		markDirty();
	}

	//Field setters

	@SuppressWarnings("unused")
	public final synchronized void setFailed(boolean failed) {
		this.failed = failed;
		markDirty();
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Why the last download failed, "" when it did not
	 */
	public void setStatus(String status) {
		reasonDirty = status;
	}

	public void setForceDownload(boolean forceDownload) {
		this.forceDownload = forceDownload;
	}

	public final synchronized void setID(String ID) {
		this.ID     = ID;
		markDirty();
	}

	public void setNeededDownload(boolean needDownload) {
		isNeededDownload = needDownload;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@SuppressWarnings("unused")
	public final synchronized void setReady(boolean ready) {
		this.ready = ready;
		markDirty();
	}

	@Override
	public String toString() {
		// Includes the transient dirty flag. It is also the only read in this class of attempt,
		// forceDownload, downLoadedByInternet and attemptNetwork.
		return "CampaignMediaPreferences{" +
				"dirty=" + dirty +
				", ID='" + ID + '\'' +
				", downloaded=" + downloaded +
				", failed=" + failed +
				", ready=" + ready +
				", isDefault=" + isDefault +
				", reasonDirty='" + reasonDirty + '\'' +
				", priority=" + priority +
				", attempt=" + attempt +
				", isNeededDownload=" + isNeededDownload +
				", forceDownload=" + forceDownload +
				", downLoadedByInternet=" + downLoadedByInternet +
				", attemptNetwork=" + attemptNetwork +
				'}';
	}
}
