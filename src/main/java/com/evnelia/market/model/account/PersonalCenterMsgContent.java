/*
 * Holds a success flag, last-update text, and counts of inbox, feedback and personal messages.
 */
package com.evnelia.market.model.account;

public class PersonalCenterMsgContent {
    public boolean sucessful = true;
    public String lastupdate;
    public int inboxMessageCount;
    public int youmengFeedbackCount;
    public int personalMessageCount;
}
