/*
 * Serializable holder for a result code, a message, and the account's email and phone, with
 * whether each one is bound.
 */
package com.evnelia.market.model.account;

import java.io.Serializable;

public class AccountContactInfo implements Serializable {
	private static final long serialVersionUID = 502876795929577358L;
	public int result;
    public String message;
    public String email;
    public boolean emailIsBind;
    public String phone;
    public boolean phoneIsBind;
}
