/*
 * QQ subtype of AccountInfo with no added fields; Account.login uses it to choose the QQ hook.
 */
package com.evnelia.market.model.account;

public class QQAccount extends AccountInfo{

	private static final long serialVersionUID = 2L;
}
