/*
 * Flat record for a collected app entry: row id, app id, name, package, version, size, score and
 * icon.
 */
package com.evnelia.market.model;

public class CollectAppBean {
	public int _id;
	public int appid;
	public String appname;
	public String packagename;
	public int flag;
	public String version;
	public float size;
	public int score;
	public String comment;
	public String iconurl;
	public String descshort;

}
