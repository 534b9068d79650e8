/*
 * Serializable record linking a sensor pad id to display and fixture ids, with SCID and ctlSCID
 * strings.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class PreferencesSensorPad implements Serializable
{
	public int id;
	public int displayID;
	public int fixtureID;
	public String SCID;
	public String ctlSCID;
}
