/*
 * Serializable record of one controller: a numeric id plus code, tag, name, model, manufacturer
 * and mac strings.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class PreferencesController implements Serializable
{
	public int id;
	public String code;
	public String tag;
	public String name;
	public String model;
	public String manufacturer;
	public String mac;

}
