/*
 * Serializable pair of an id and a name, with a fixed serialVersionUID.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class PreferencesLogFile implements Serializable
{
	private static final long serialVersionUID = 1;
	public int id;
	public String name;
}
