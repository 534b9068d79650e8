/*
 * Supplies built-in default settings for each deployment mode. Each getter matches a key against a
 * fixed list and passes three per-mode values to a picker, which selects one by the given Config
 * constant. An unknown key, a null key, NONE or a null mode all fall through to false, 0 or an
 * empty string. Each constant carries a short marker string that toString returns and fromString
 * maps back to the constant.
 */
package com.ralvinia.smartcircle.remoteds.common;

public enum Config {
	NONE			("!"),
	STANDALONE 		("!SA!"),
	MANAGED_MAN  	("!MA!"),
	MANAGED_NOMAN	("!NM!");

	/**
	 * Marker that toString returns and fromString matches; it is set once in the constructor.
	 */
	private String value;

	Config(String s) {
		value = s;
	}
	
	//internal settings
	public static final boolean getBooleanSetting(final String key, final Config conf) {
		// The literal is compared against key, so a null key matches nothing and the method
		// returns false. Example: autoStartMode gives false for STANDALONE and true for both
		// managed modes.
		if ("syncAuto"		.equals(key)) return pickBoolean(conf, true,	true,  true);
		if ("mediaDefOn"	.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("mediaSoundOn"	.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("touchEnabled"	.equals(key)) return pickBoolean(conf, true,	true, true);
		if ("emailSend"		.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("emailPin"		.equals(key)) return pickBoolean(conf, true,	true, true);
		if ("autoStartMode"	.equals(key)) return pickBoolean(conf, false,	true, true);
		if ("softwareRender".equals(key)) return pickBoolean(conf, false,	false, false);
		if ("scheduleWLAN"	.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("screenDim"		.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("screenOff"		.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("useExoPlayer"	.equals(key)) return pickBoolean(conf, false,	false, false);
		//default:
		return false;
	}

	/**
	 * Checks the three modes in order with equals, so both NONE and null reach the false default.
	 */
	private static final boolean pickBoolean(final Config conf, final boolean standalone, final boolean managedMan, final boolean managedNoman) {
		if(STANDALONE		.equals(conf)) return standalone;
		if(MANAGED_MAN		.equals(conf)) return managedMan;
		if(MANAGED_NOMAN	.equals(conf)) return managedNoman;
		return false;
	}

	public static final int getIntSetting(final String key, final Config conf) {
		if ("screenOrientation"	.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("unlockType"		.equals(key)) return pickInt(conf, 1,	1, 1);
		if ("emailFreq"			.equals(key)) return pickInt(conf, 60,	60, 60);
		// Example: autoStartDelay gives 120 for STANDALONE and 30 for either managed mode; an
		// unlisted key gives 0.
		if ("autoStartDelay"	.equals(key)) return pickInt(conf, 120,	30, 30);
		if ("screenRotation"	.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("scheduleInterval"	.equals(key)) return pickInt(conf,  10,	10, 10);
		if ("hwAcceleration"	.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("configVer"			.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("hideNavBar"		.equals(key)) return pickInt(conf,   0,	0, 0);
		//default:
		return 0;
	}

	private static final int pickInt(final Config conf, final int standalone, final int managedMan, final int managedNoman) {
		if(STANDALONE		.equals(conf)) return standalone;
		if(MANAGED_MAN		.equals(conf)) return managedMan;
		if(MANAGED_NOMAN	.equals(conf)) return managedNoman;
		return 0;
	}
	
	public static final String getStringSetting(final String key, final Config conf) {
		// Each listed key has the same value in all three modes, so the result changes only for
		// NONE, null or an unknown key, which all give an empty string.
		if ("pin"			.equals(key)) return pickString(conf, "1234", "1234", "1234");
		if ("syncApiSrv"	.equals(key)) return pickString(conf, "data.example", "data.example", "data.example");
		//default:
		return "";
	}

	@SuppressWarnings("SameParameterValue")
	private static final String pickString(final Config conf, final String standalone, final String managedMan, final String managedNoman) {
		if(STANDALONE		.equals(conf)) return standalone;
		if(MANAGED_MAN		.equals(conf)) return managedMan;
		if(MANAGED_NOMAN	.equals(conf)) return managedNoman;
		return "";
	}
	
	@Override
	public String toString() {
		return value;
	}

	/**
	 * Compares s with the toString of each constant except NONE. Any other input, including null
	 * or NONE's own marker, returns NONE. Example: MANAGED_MAN's marker maps back to MANAGED_MAN.
	 */
	public static final Config fromString(final String s) {
		if(STANDALONE		.toString().equals(s)) return STANDALONE;
		if(MANAGED_MAN		.toString().equals(s)) return MANAGED_MAN;
		if(MANAGED_NOMAN	.toString().equals(s)) return MANAGED_NOMAN;
		return NONE;
	}
}
