/*
 * Builds a snapshot of one campaign's settings from a JSON object. fromJson is the only way to
 * create an instance. It first chooses the ID, then copies each known key into its field only when
 * the key is present and not JSON null; otherwise the field keeps its initializer default. The
 * class has no setters, so after construction the object is only read through its getters. Several
 * getters return a field whose JSON key differs from the getter's name, so the comments on those
 * getters name the source key.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignPreferences implements Serializable {

	private static final long serialVersionUID = 2L;

	private String      ID                = "";
	private String      PlayerCampaignID  = "";  /*    CampaignID  Player Campaign ID */
	private String      deviceBrand       = "";  /*            DeviceBrand  */
	private String      deviceModel       = "";
	private String      mediaExitEvent    = "";
	private String      liftAction        = "";
	private String      touchAction       = "";
	private String      idleAction        = "";
	private String      idleURL           = "";
	private String      liftURL           = "";
	private String      touchURL          = "";
	private String      mediaServerURL    = "";
	private String      idleAPP           = "";
	private String      liftAPP           = "";
	private String      touchAPP          = "";
	private String      idleAPPActivity   = "";
	private String      liftAPPActivity   = "";
	private String      touchAPPActivity  = "";
	private boolean     active            = false;
	private String      lastEdit          = "";
	private String      downloadTime      = "";
	private String      infoType          = "";
	private boolean     enableMediaAudio  = false;
	private boolean     touchEnabled      = false;
	private boolean     allowMediaInterrupt= false;
	private boolean     useNativeVideo    = false;
	/**
	 * Stays -1 when ScreenOrientation is missing or null; getPriority returns this value.
	 */
	private int         screenOrientation = -1;         /*            ScreenOrientation     */
	private String      scheduleFrom      = "";         /*            ScheduleFrom          */
	private String      scheduleTo        = "";         /*            ScheduleTo            */
	private String      recurringTimeFrom = ""; //      RecurringTimeFrom

	private String      recurringTimeTo   = ""; //      RecurringTimeTo

	private boolean     defaultCampaign = false;    /*          DefaultCampaign         */
	private boolean     playerCampaign    = false;    /* synthesized by code, not taken from server */

	private boolean touchedSameAsLifted = false;          /*            TouchedSameAsLifted   */
	private boolean resumeIdleVideo = false;
	private boolean dndIdle = false;

	private String      mediaServerToken = "";    /*            MediaServerToken      */

	private String      mediaServerType   = "";     /*            MediaServerType     */
	private boolean     scidCampaign      = false;
	private String      introAction       = "";
	private String      introURL = "";
	/**
	 * Has no initializer, so it is false unless IsIdlePlaylist is read.
	 */
	private boolean     isIdlePlaylist;
	private String      idlePlayList    = "";
	private String      idlePlayListHtml = "";
	private int         idlePlayListVersion = 0;

	// private constructor -- instances are built by fromJson
	private CampaignPreferences() {
		//This empty body intentionally left blank...
	}

	/**
	 * Throws JSONException when a present key holds a value of the wrong type, for example an
	 * InfoType that is not an object; no instance is returned in that case. tok may be null.
	 */
	public static final CampaignPreferences fromJson(final String tok, final boolean isPlayerCampaign, final JSONObject json) throws JSONException {
		final CampaignPreferences cpO = new CampaignPreferences();
		cpO.ID = "";
		cpO.PlayerCampaignID = "";
		// This flag comes only from the caller and never from the JSON.
		cpO.playerCampaign = isPlayerCampaign;

		// take PlayerCampaignID value from CampaignID
		if(json.has("CampaignID") && !json.isNull("CampaignID")) {
			// getInt reads the number and the ID is stored as decimal text; for example,
			// CampaignID 42 becomes "42".
			cpO.PlayerCampaignID = Integer.toString(json.getInt("CampaignID"));
		}

		// prefer the passed in id string when it is not null or empty
		if(tok != null && !tok.isEmpty()) {
			// A Token that is present but empty is still used as the ID, so the CampaignID
			// fallback applies only when Token is missing or null. Example: tok null, no Token and
			// CampaignID 42 give ID "42"; with no CampaignID either, the ID stays empty.
			cpO.ID =  tok;
		} else if(json.has("Token") && !json.isNull("Token")) {
			// otherwise take ID value from Token
			cpO.ID = json.getString("Token");
		} else {
			// as last resort copy the value from CampaignID
			cpO.ID = cpO.PlayerCampaignID;
		}

		// Every block below follows one pattern: a missing or JSON-null key leaves the initializer
		// default, so absent strings read as empty and absent booleans as false.
		if(json.has("DeviceBrand")     && !json.isNull("DeviceBrand")) {
			cpO.deviceBrand        = json.getString("DeviceBrand");
		}
		if(json.has("DeviceModel")     && !json.isNull("DeviceModel")) {
			cpO.deviceModel        = json.getString("DeviceModel");
		}
		if(json.has("MediaExitEvent")  && !json.isNull("MediaExitEvent")) {
			cpO.mediaExitEvent     = json.getString("MediaExitEvent");
		}
		if(json.has("LiftAction")      && !json.isNull("LiftAction")) {
			cpO.liftAction         = json.getString("LiftAction");
		}
		if(json.has("TouchAction")     && !json.isNull("TouchAction")) {
			cpO.touchAction        = json.getString("TouchAction");
		}
		if(json.has("IdleAction")      && !json.isNull("IdleAction")) {
			cpO.idleAction         = json.getString("IdleAction");
		}
		if(json.has("IdleURL")         && !json.isNull("IdleURL")) {
			cpO.idleURL            = json.getString("IdleURL");
		}
		if(json.has("LiftURL")         && !json.isNull("LiftURL")) {
			cpO.liftURL            = json.getString("LiftURL");
		}
		if(json.has("TouchURL")        && !json.isNull("TouchURL")) {
			cpO.touchURL           = json.getString("TouchURL");
		}
		if(json.has("MediaServerURL")  && !json.isNull("MediaServerURL")) {
			cpO.mediaServerURL     = json.getString("MediaServerURL");
		}
		if(json.has("IdleAPP")         && !json.isNull("IdleAPP")) {
			cpO.idleAPP            = json.getString("IdleAPP");
		}
		if(json.has("LiftAPP")         && !json.isNull("LiftAPP")) {
			cpO.liftAPP            = json.getString("LiftAPP");
		}
		if(json.has("TouchAPP")        && !json.isNull("TouchAPP")) {
			cpO.touchAPP           = json.getString("TouchAPP");
		}
		if(json.has("IdleAPPActivity") && !json.isNull("IdleAPPActivity")) {
			cpO.idleAPPActivity    = json.getString("IdleAPPActivity");
		}
		if(json.has("LiftAPPActivity") && !json.isNull("LiftAPPActivity")) {
			cpO.liftAPPActivity    = json.getString("LiftAPPActivity");
		}
		if(json.has("TouchAPPActivity")&& !json.isNull("TouchAPPActivity")) {
			cpO.touchAPPActivity   = json.getString("TouchAPPActivity");
		}
		if(json.has("Active")          && !json.isNull("Active")) {
			// org.json getBoolean accepts true, false and their string forms; any other value
			// throws JSONException.
			cpO.active             = json.getBoolean("Active");
		}
		if(json.has("LastEdit")        && !json.isNull("LastEdit")) {
			cpO.lastEdit           = json.getString("LastEdit");
		}
		if(json.has("DownloadTime")    && !json.isNull("DownloadTime")) {
			cpO.downloadTime       = json.getString("DownloadTime");
		}
		if(json.has("UseNativeVideo")  && !json.isNull("UseNativeVideo")) {
			cpO.useNativeVideo	=	json.getBoolean("UseNativeVideo");
		}
		if(json.has("InfoType")        && !json.isNull("InfoType")) {
			// join entries "0", "1" and "2" with commas
			final StringBuilder infoTypes = new StringBuilder(64);
			final JSONObject infoTypeO = json.getJSONObject("InfoType");
			if(infoTypeO.has("0") && !infoTypeO.isNull("0")) infoTypes.append(String.format("%s", infoTypeO.getString("0")));
			if(infoTypeO.has("1") && !infoTypeO.isNull("1")) {
				// A comma is added only after earlier text. So {"1":"phone"} gives "phone", and
				// {"0":"zip","2":"email"} gives "zip,email".
				if (infoTypes.length()>0) infoTypes.append(',');
				infoTypes.append(String.format("%s", infoTypeO.getString("1")));
			}
			if(infoTypeO.has("2") && !infoTypeO.isNull("2")) {
				if (infoTypes.length()>0) infoTypes.append(',');
				infoTypes.append(String.format("%s", infoTypeO.getString("2")));
			}
			// Falls back to the fixed list when none of "0", "1" and "2" adds text, for example an
			// empty object or only empty strings. When InfoType itself is missing or null, the
			// field stays empty.
			cpO.infoType = (infoTypes.length()>0) ? infoTypes.toString() : "zip,phone,email";
		}
		if(json.has("EnableMediaAudio")&& !json.isNull("EnableMediaAudio")) {
			cpO.enableMediaAudio   = json.getBoolean("EnableMediaAudio");
		}
		if(json.has("TouchEnabled")    && !json.isNull("TouchEnabled")) {
			cpO.touchEnabled       = json.getBoolean("TouchEnabled");
		}
		// Read from the key AllowMediaInterupt; isLooping returns this value.
		if(json.has("AllowMediaInterupt") && !json.isNull("AllowMediaInterupt")) {
			cpO.allowMediaInterrupt= json.getBoolean("AllowMediaInterupt");
		}
		if(json.has("ScreenOrientation") && !json.isNull("ScreenOrientation")) {
			cpO.screenOrientation  = json.getInt("ScreenOrientation");
		}
		if(json.has("ScheduleFrom")    && !json.isNull("ScheduleFrom")) {
			cpO.scheduleFrom       = json.getString("ScheduleFrom");
		}
		if(json.has("ScheduleTo")      && !json.isNull("ScheduleTo")) {
			cpO.scheduleTo         = json.getString("ScheduleTo");
		}
		if(json.has("RecurringTimeFrom")&&!json.isNull("RecurringTimeFrom")) {
			cpO.recurringTimeFrom  = json.getString("RecurringTimeFrom")  ;
		}
		if(json.has("RecurringTimeTo") && !json.isNull("RecurringTimeTo")) {
			cpO.recurringTimeTo    = json.getString("RecurringTimeTo")  ;
		}
		if(json.has("DefaultCampaign") && !json.isNull("DefaultCampaign")) {
			cpO.defaultCampaign    = json.getBoolean("DefaultCampaign");
		}
		if(json.has("TouchedSameAsLifted")  && !json.isNull("TouchedSameAsLifted")) {
			cpO.touchedSameAsLifted= json.getBoolean("TouchedSameAsLifted");
		}
		if(json.has("ResumeIdleVideo") && !json.isNull("ResumeIdleVideo")) {
			cpO.resumeIdleVideo    = json.getBoolean("ResumeIdleVideo");
		}
		if(json.has("DNDIdle")         && !json.isNull("DNDIdle")) {
			cpO.dndIdle            = json.getBoolean("DNDIdle");
		}
		if(json.has("MediaServerToken")&& !json.isNull("MediaServerToken")) {
			cpO.mediaServerToken   = json.getString("MediaServerToken");
		}
		if(json.has("MediaServerType") && !json.isNull("MediaServerType")) {
			cpO.mediaServerType    = json.getString("MediaServerType");
		}

		if(json.has("SCIDCampaign") && !json.isNull("SCIDCampaign")) {
			cpO.scidCampaign = json.getBoolean("SCIDCampaign");
		}

		if(json.has("IntroAction")      && !json.isNull("IntroAction")) {
			cpO.introAction         = json.getString("IntroAction");
		}
		if(json.has("IntroURL")         && !json.isNull("IntroURL")) {
			cpO.introURL            = json.getString("IntroURL");
		}
		if(json.has("IsIdlePlaylist")         && !json.isNull("IsIdlePlaylist")) {
			cpO.isIdlePlaylist            = json.getBoolean("IsIdlePlaylist");
		}
		if(json.has("IdlePlaylistItems")         && !json.isNull("IdlePlaylistItems")) {
			cpO.idlePlayList            = json.getString("IdlePlaylistItems");
		}
		if(json.has("IdlePlaylistHtml")         && !json.isNull("IdlePlaylistHtml")) {
			cpO.idlePlayListHtml            = json.getString("IdlePlaylistHtml");
		}
		// The Version key sets the idle playlist version that getVersion returns.
		if(json.has("Version")         && !json.isNull("Version")) {
			cpO.idlePlayListVersion            = json.getInt("Version");
		}


		return cpO;
	}

	/**
	 * Returns the TouchAPPActivity value.
	 */
	public final String getTouchedExtras() {
		return touchAPPActivity;
	}



	public final String getTouchedAction() {
		return touchAction;
	}



	public final String getTouchedUrl() {
		return touchURL;
	}



	/**
	 * Returns Active, which is false when the key is missing.
	 */
	public final boolean isActive() {
		return active;
	}



	/**
	 * Returns the AllowMediaInterupt flag, false when the key is missing.
	 */
	public final boolean isLooping() {
		return allowMediaInterrupt;
	}



	/**
	 * Returns the DefaultCampaign flag.
	 */
	public final boolean isDefault() {
		return defaultCampaign;
	}



	/**
	 * Returns EnableMediaAudio as read, so true means the JSON set that flag.
	 */
	public final boolean isMuted() {
		return enableMediaAudio;
	}



	public boolean isIdlePlaylist() {
		return this.isIdlePlaylist;
	}

	/**
	 * True only when fromJson was called with isPlayerCampaign true.
	 */
	public final boolean isUntargeted() {
		return playerCampaign;
	}

	/**
	 * Returns the ResumeIdleVideo flag.
	 */
	public final boolean isFullscreen() {
		return resumeIdleVideo;
	}



	/**
	 * Returns the TouchEnabled flag.
	 */
	public final boolean isInterruptible() {
		return touchEnabled;
	}



	/**
	 * Returns the TouchedSameAsLifted flag.
	 */
	public final boolean isLiftTriggered() {
		return touchedSameAsLifted;
	}

	/**
	 * Returns the UseNativeVideo flag.
	 */
	public boolean isShuffled() { return useNativeVideo; }



	/**
	 * Returns the DNDIdle flag.
	 */
	public final boolean isRotated() {
		return dndIdle;
	}



	public final String getDeviceBrand() {
		return deviceBrand;
	}



	public final String getDeviceModel() {
		return deviceModel;
	}



	/**
	 * Chosen by the precedence in fromJson: tok, then Token, then the CampaignID text.
	 */
	public final String getID() {
		return ID;
	}



	/**
	 * Returns the IdleAPP value.
	 */
	public final String getIdleData() {
		return idleAPP;
	}



	/**
	 * Returns the IdleAPPActivity value.
	 */
	public final String getIdleExtras() {
		return idleAPPActivity;
	}



	public final String getIdleAction() {
		return idleAction;
	}



	public String getIdlePlayList() {
		return this.idlePlayList;
	}

	/**
	 * Returns the IdlePlaylistHtml value.
	 */
	public String getPlaylistId() {
		return this.idlePlayListHtml;
	}

	/**
	 * Returns the Version key's value, 0 when the key is missing.
	 */
	public int getVersion() {
		return this.idlePlayListVersion;
	}

	public final String getIdleUrl() {
		return idleURL;
	}

	public final String getIntroAction() {
		return introAction;
	}

	public final String getIntroUrl() {
		return introURL;
	}



	/**
	 * Returns the LastEdit text as received, without parsing it.
	 */
	public final String getUpdatedAt() {
		return lastEdit;
	}



	/**
	 * Returns the LiftAPP value.
	 */
	public final String getLiftedData() {
		return liftAPP;
	}



	/**
	 * Returns the LiftAPPActivity value.
	 */
	public final String getLiftedExtras() {
		return liftAPPActivity;
	}



	public final String getLiftedAction() {
		return liftAction;
	}



	public final String getLiftedUrl() {
		return liftURL;
	}



	public final String getMediaServerToken() {
		return mediaServerToken;
	}



	public final String getMediaServerType() {
		return mediaServerType;
	}



	public final String getMediaServerURL() {
		return mediaServerURL;
	}



	/**
	 * Decimal text of CampaignID, empty when the key is missing; it can differ from getID when tok
	 * or Token was supplied.
	 */
	public final String getPlayerCampaignID() {
		return PlayerCampaignID;
	}



	@Override
	public String toString() {
		return "";
	}



	public final String getRecurringTimeFrom() {
		return recurringTimeFrom;
	}



	public final String getRecurringTimeTo() {
		return recurringTimeTo;
	}



	public final String getScheduleFrom() {
		return scheduleFrom;
	}



	public final String getScheduleTo() {
		return scheduleTo;
	}



	/**
	 * Returns the ScreenOrientation value, -1 when the key is missing.
	 */
	public final int getPriority() {
		return screenOrientation;
	}



	/**
	 * Returns the TouchAPP value.
	 */
	public final String getTouchedData() {
		return touchAPP;
	}

}
