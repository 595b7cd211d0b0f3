/*
 * Subtype of AccountInfo for Sina Weibo accounts, adding token, expiry and location.
 */
package com.evnelia.market.model.account;

public class SinaAccount extends AccountInfo{

	private static final long serialVersionUID = 1L;
	public String token;
	public long expiresIn;
	public String location;
}
