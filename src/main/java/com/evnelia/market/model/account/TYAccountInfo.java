/*
 * TY account fields with a string id; Account.loginTY stores its token and tyid.
 */
package com.evnelia.market.model.account;

public class TYAccountInfo {
    public String tyid;
    public String token;
    public String accountNumber;
    public String nickname;
    public String email;
    public String logindate;
    
    /**
     * Prints only the token and the id.
     */
    @Override
    public String toString() {
    	return "TYAccountInfo token=" + token + " tyid=" + tyid;
    }
}
