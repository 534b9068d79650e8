/*
 * Serializable record with the same identifying strings as a display record, plus an int
 * displayid.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class PreferencesDisplayDS implements Serializable
{
	public int id;
	public String code;
	public String tag;
	public String name;
	public String model;
	public String manufacturer;
	public String mac;
	public int displayid;
}
