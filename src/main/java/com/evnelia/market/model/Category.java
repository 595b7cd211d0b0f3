package com.evnelia.market.model;

/**
 * Plain category holder. The padding flag marks list filler rows.
 */
public class Category 
{
    /** int the list, for padding layout control*/
   public boolean is_paddingitem = false;
    
    public int id;
    public String name;
    public String iconUrl;
    /** 1-软件， 2-游戏 */
    public int type;
    public String description;
}
