/*
 * Serializable record with the same public fields as a controller record, plus a one-byte type.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class PreferencesDisplay implements Serializable
{
	public int id;
	public String code;
	public String tag;
	public String name;
	public String model;
	public String manufacturer;
	public String mac;
	public byte type;
}
