/*
 * Plain record for an event entry: id, image, title, summary, ordering value and link.
 */
package com.evnelia.market.model;

public class Event {
	public int id;
    public String imgUrl;
    public String summary;
    public String title;
    public String ordinal;
    public String url;
}
