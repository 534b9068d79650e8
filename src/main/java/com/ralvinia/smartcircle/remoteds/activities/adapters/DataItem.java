/*
 * A HashMap from CharSequence keys to values of any type, with a fixed serialVersionUID.
 */
package com.ralvinia.smartcircle.remoteds.activities.adapters;

import java.util.HashMap;

public class DataItem extends HashMap<CharSequence,Object>{

	private static final long serialVersionUID = 1L;

}
