/*
 * Serializable pair of a numeric campaign id and its name.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class PreferencesCampaign implements Serializable
{
	public int id;
	public String name;
}
