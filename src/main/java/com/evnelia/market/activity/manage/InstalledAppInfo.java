/*
 * Mutable holder for one installed app's list-row fields; canMove starts true.
 */
package com.evnelia.market.activity.manage;

class InstalledAppInfo {
	public String name;
	public String pkgName;
	public String sizeStr;
	public String version;
	public int mode;
	
	public boolean canMove = true;
}
