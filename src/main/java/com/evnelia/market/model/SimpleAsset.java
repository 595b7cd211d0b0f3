/*
 * Serializable summary of an installed app: name, id, icon, package, version and install time. The
 * four-argument constructor sets only name, package, version and install time; appId, icon,
 * iconUrl and installTimeStr stay at defaults until assigned.
 */
package com.evnelia.market.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class SimpleAsset implements Serializable {
	private static final long serialVersionUID = 4488373090805620331L;
	
	public String appName;	
	public int appId;
	public Drawable icon;
	public String iconUrl;
	
	public String packageName;	
	public String versionName;
	public long installTime;	
	public String installTimeStr;
	
	public SimpleAsset(){
		
	}
	
	public SimpleAsset(String appName,String packageName,String versionName,
			long installTime){
		this.appName = appName;
		this.packageName = packageName;
		this.versionName = versionName;
		this.installTime = installTime;
	}
}
