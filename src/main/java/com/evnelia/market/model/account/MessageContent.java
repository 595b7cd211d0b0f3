/*
 * Holds inbox messages with a success flag, last-update text and a total. The list is created
 * lazily by both accessors, so neither of them ever sees null.
 */
package com.evnelia.market.model.account;

import java.util.ArrayList;

public class MessageContent {
    public boolean sucessful = true;
    public String lastupdate;
    public int total;
    private ArrayList<SubInboxMessageContent> InboxMessageList = null;
    /**
     * Returns the live list, not a copy, so changes a caller makes show up here.
     */
    public ArrayList<SubInboxMessageContent> getSubNewsList() {
        if (InboxMessageList == null) {
            InboxMessageList = new ArrayList<SubInboxMessageContent>();
        }
        return InboxMessageList;
    }

    public void addSubNews(SubInboxMessageContent subNewsContent) {
        if (InboxMessageList == null) {
            InboxMessageList = new ArrayList<SubInboxMessageContent>();
        }
        InboxMessageList.add(subNewsContent);
    }

    /**
     * Only constructs a message; it joins the list only when it is passed to addSubNews.
     */
    public SubInboxMessageContent createSubNews() {
        return new SubInboxMessageContent();
    }

    public static class SubInboxMessageContent{
        public int id;
        public int type;
        public boolean isSeen = false;
        public String title;
        public String start;
        public String end;
        public String details;
    }
}
