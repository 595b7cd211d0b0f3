/*
 * Plain holder, no logic.
 */
package com.zendalia.data.content.raw.strategy;

/**
 * Replacement for the strategy-content SDK's guide body (HjStrategyDetail): content is HTML.
 */
public class HjStrategyDetail {
    public String id;
    public String content;
}
