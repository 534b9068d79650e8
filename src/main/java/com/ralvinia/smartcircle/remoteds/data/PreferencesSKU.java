/*
 * Serializable record of an sku string with its name, brand and model; serialVersionUID is 2.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.Serializable;

public class PreferencesSKU implements Serializable
{
	private static final long serialVersionUID = 2;
	public String sku;
	public String name;
	public String brand;
	public String model;
}
