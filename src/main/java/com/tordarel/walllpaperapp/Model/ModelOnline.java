/*
 * One online wallpaper entry; Serializable so lists can travel in Intent extras.
 */
package com.tordarel.walllpaperapp.Model;

import java.io.Serializable;

public class ModelOnline implements Serializable{
	public String url;
}
