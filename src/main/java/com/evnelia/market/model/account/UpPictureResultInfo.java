/*
 * Holds the outcome of a picture upload: a result id, a message, and full-size and small picture
 * URLs. Callers set them through setters or all at once with the four-argument constructor, and
 * read them back through getters.
 */
package com.evnelia.market.model.account;

public class UpPictureResultInfo{
    /**
     * These fields are package-private, so code outside this package must go through the
     * accessors.
     */
    int resultid;
    String message;
    String picture_url;
	String small_picture_url;
	public UpPictureResultInfo() {
		super();
	}
	public UpPictureResultInfo(int resultid, String message,
			String picture_url, String small_picture_url) {
		super();
		this.resultid = resultid;
		this.message = message;
		this.picture_url = picture_url;
		this.small_picture_url = small_picture_url;
	}
	public int getResultid() {
		return resultid;
	}
	public void setResultid(int resultid) {
		this.resultid = resultid;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getPicture_url() {
		return picture_url;
	}
	public void setPicture_url(String picture_url) {
		this.picture_url = picture_url;
	}
	public String getSmall_picture_url() {
		return small_picture_url;
	}
	public void setSmall_picture_url(String small_picture_url) {
		this.small_picture_url = small_picture_url;
	}
}
