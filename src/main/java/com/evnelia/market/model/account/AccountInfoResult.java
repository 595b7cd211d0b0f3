/*
 * Holds a result code, which defaults to -1, and a message.
 */
package com.evnelia.market.model.account;

public class AccountInfoResult {
    public int result = -1;
    public String message;
}
