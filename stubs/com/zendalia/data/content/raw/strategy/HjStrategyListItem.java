/*
 * Plain holder; fields default to Java zeros.
 */
package com.zendalia.data.content.raw.strategy;

/**
 * Replacement for the strategy-content SDK's list row (HjStrategyListItem): one guide of an app.
 * ctime is in milliseconds.
 */
public class HjStrategyListItem {
    public String id;
    public String title;
    public String author;
    public String keywords;
    public long ctime;
    public int vcount;
}
