/*
 * Serializable root record for one location. It holds identity and version fields plus six
 * Integer-keyed maps of fixtures, remoteds, controllers, sensorpads, campaigns and skus, which can
 * be shared between threads.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesLocation implements Serializable
{
	public int id;
	public int version;
	public int version_curr;
	public String code;
	public String name;
	public String address;
	public String key;

	public ConcurrentHashMap<Integer, PreferencesFixture> fixtures;
	public ConcurrentHashMap<Integer, PreferencesRemoteDS> remoteds;
	public ConcurrentHashMap<Integer, PreferencesController> controllers;
	public ConcurrentHashMap<Integer, PreferencesSensorPad> sensorpads;
	public ConcurrentHashMap<Integer, PreferencesCampaign> campaigns;
	public ConcurrentHashMap<Integer, PreferencesSKU> skus;

	/**
	 * Every map starts empty. ConcurrentHashMap rejects null keys and values, so each entry put
	 * here must be non-null.
	 */
	public PreferencesLocation()
	{
		fixtures = new ConcurrentHashMap<>();
		remoteds = new ConcurrentHashMap<>();
		controllers = new ConcurrentHashMap<>();
		sensorpads = new ConcurrentHashMap<>();
		campaigns = new ConcurrentHashMap<>();
		skus = new ConcurrentHashMap<>();
	}
}
