package com.evnelia.market.util;

/**
 * A screen that counts events: its name, and its type (parent type + a 2-digit page code).
 */
public interface ICountInfo {

    String getActivityName();

    String getActivityType();
}
