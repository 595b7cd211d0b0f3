/*
 * Header plus ordered sections of one article. The header object exists from construction and is
 * filled through its public fields. Each section is made with createSubNews, filled, and then
 * appended with addSubNews in reading order.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

/**
 * One news article: its header and the sub-news sections below it.
 */
public class NewsContent {
    private final NewsHeader header = new NewsHeader();
    private ArrayList<SubNews> subNewsList = new ArrayList<SubNews>();

    /** Never null; the parser fills it in place. */
    public NewsHeader getHeader() {
        return header;
    }

    /**
     * Returns the live list, not a copy, so edits made by callers change the article; it is never
     * null.
     */
    public ArrayList<SubNews> getSubNewsList() {
        return subNewsList;
    }

    public void addSubNews(SubNews subNews) {
        subNewsList.add(subNews);
    }

    /**
     * Only constructs the item; it is not added to the list.
     */
    public SubNews createSubNews() {
        return new SubNews();
    }

    public static class NewsHeader {
        public String title;
        public String author;
        public String date;
        public String description;
        public String url;
        public String iconUrl;
        public String big_img_url;
        public boolean hot;
        public boolean highlight;
        public boolean isNew;
        public int visit;
    }

    public static class SubNews {
        public String title;
        /** A section may have no text block. */
        public String content = "";
        public String img_url;
        public int package_id;
    }
}
