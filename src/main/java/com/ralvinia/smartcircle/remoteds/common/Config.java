package com.ralvinia.smartcircle.remoteds.common;

/**
 * Each constant carries a marker string that toString returns and fromString matches.
 */
public enum Config {
	NONE			("!"),
	STANDALONE 		("!SA!"),
	MANAGED_MAN  	("!MA!"),
	MANAGED_NOMAN	("!NM!");

	private String value;

	/**
	 * The marker passed here is what toString and fromString use, so two constants must never
	 * share one.
	 */
	Config(String s) {
		value = s;
	}
	
	//internal settings
	public static final boolean getBooleanSetting(final String key, final Config conf) {
		if ("syncAuto"		.equals(key)) return pickBoolean(conf, true,	true,  true);
		if ("mediaDefOn"	.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("mediaSoundOn"	.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("touchEnabled"	.equals(key)) return pickBoolean(conf, true,	true, true);
		if ("emailSend"		.equals(key)) return pickBoolean(conf, false,	false, false);
		if ("emailPin"		.equals(key)) return pickBoolean(conf, true,	true, true);
		// This is the only boolean that differs by mode: off for STANDALONE and on for both
		// managed modes.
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
	 * Arguments are ordered STANDALONE, MANAGED_MAN, MANAGED_NOMAN.
	 */
	private static final boolean pickBoolean(final Config conf, final boolean val0, final boolean val1, final boolean val2) {
		if(STANDALONE		.equals(conf)) return val0;
		if(MANAGED_MAN		.equals(conf)) return val1;
		if(MANAGED_NOMAN	.equals(conf)) return val2;
		return false;
	}

	/**
	 * Unknown keys, NONE and null configs all yield 0.
	 */
	public static final int getIntSetting(final String key, final Config conf) {
		if ("screenOrientation"	.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("unlockType"		.equals(key)) return pickInt(conf, 1,	1, 1);
		if ("emailFreq"			.equals(key)) return pickInt(conf, 60,	60, 60);
		// For example, STANDALONE gives 120 and both managed modes give 30.
		if ("autoStartDelay"	.equals(key)) return pickInt(conf, 120,	30, 30);
		if ("screenRotation"	.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("scheduleInterval"	.equals(key)) return pickInt(conf,  10,	10, 10);
		if ("hwAcceleration"	.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("configVer"			.equals(key)) return pickInt(conf,   0,	0, 0);
		if ("hideNavBar"		.equals(key)) return pickInt(conf,   0,	0, 0);
		//default:
		return 0;
	}

	/**
	 * Arguments follow the same mode order as pickBoolean.
	 */
	private static final int pickInt(final Config conf, final int val0, final int val1, final int val2) {
		if(STANDALONE		.equals(conf)) return val0;
		if(MANAGED_MAN		.equals(conf)) return val1;
		if(MANAGED_NOMAN	.equals(conf)) return val2;
		return 0;
	}
	
	/**
	 * Unknown keys, NONE and null configs all yield an empty string.
	 */
	public static final String getStringSetting(final String key, final Config conf) {
		if ("pin"			.equals(key)) return pickString(conf, "1234", "1234", "1234");
		if ("syncApiSrv"	.equals(key)) return pickString(conf, "data.example", "data.example", "data.example");
		//default:
		return "";
	}

	@SuppressWarnings("SameParameterValue")
	private static final String pickString(final Config conf, final String val0, final String val1, final String val2) {
		if(STANDALONE		.equals(conf)) return val0;
		if(MANAGED_MAN		.equals(conf)) return val1;
		if(MANAGED_NOMAN	.equals(conf)) return val2;
		return "";
	}
	
	@Override
	public String toString() {
		return value;
	}

	/**
	 * A null or unmatched string, including NONE's own marker, returns NONE.
	 */
	public static final Config fromString(final String s) {
		if(STANDALONE		.toString().equals(s)) return STANDALONE;
		if(MANAGED_MAN		.toString().equals(s)) return MANAGED_MAN;
		if(MANAGED_NOMAN	.toString().equals(s)) return MANAGED_NOMAN;
		return NONE;
	}
}
