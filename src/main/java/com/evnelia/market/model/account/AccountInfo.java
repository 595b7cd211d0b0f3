/*
 * Serializable account fields that the QQ and Sina subclasses share; Account.login persists most
 * of them.
 */
package com.evnelia.market.model.account;

import java.io.Serializable;

public class AccountInfo implements Serializable{
    public String uid;
    public String ticket;
    public String nickName;
    public String loginName;
    public String accountType;
    public String password;
    
    public String avatarUrl;
    public String avatarUrlLarge;
    public String gender;

    /**
     * Lists only type, nickname, uid and ticket; password, login name, avatar and gender are left
     * out of the text.
     */
    @Override
    public String toString() {
        return "accountType=" + accountType + " nickName=" + nickName + " uid=" + uid + " ticket=" + ticket;
    }
}
