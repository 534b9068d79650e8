/*
 * Serializable record of a remoteds unit: identifying strings including sku and mac, plus its
 * displays keyed by Integer.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesRemoteDS implements Serializable
{
	public ConcurrentHashMap<Integer,PreferencesDisplay> displays;
	public int id;
	public String code;
	public String tag;
	public String name;
	public String model;
	public String manufacturer;
	public String sku;
	public String mac;

	/**
	 * displays starts as an empty map, ready for entries.
	 */
	public PreferencesRemoteDS()
	{
		displays = new ConcurrentHashMap<>();
	}
}
