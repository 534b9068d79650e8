/*
 * Serializable fixture with an id, code and name that holds its displays and displayds in two
 * Integer-keyed maps.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesFixture implements Serializable
{
	public int id;
	public String code;
	public String name;

	public ConcurrentHashMap<Integer, PreferencesDisplay> displays;
	public ConcurrentHashMap<Integer, PreferencesDisplayDS> displayds;

	/**
	 * Both maps start empty, so entries can be added without a null check.
	 */
	public PreferencesFixture()
	{
		displays = new ConcurrentHashMap<>();
		displayds = new ConcurrentHashMap<>();
	}
}
