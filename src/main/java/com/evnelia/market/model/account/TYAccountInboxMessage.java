/*
 * Holds a TY account's numeric id, account number, nickname, email, login date and token.
 */
package com.evnelia.market.model.account;

public class TYAccountInboxMessage {
    public int tyid;
    public String accountNumber;
    public String nickname;
    public String email;
    public String logindate;
    public String token;
}
