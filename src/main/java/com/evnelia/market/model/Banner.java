/*
 * Plain holder pairing an id and image URL with a stored URI string.
 */
package com.evnelia.market.model;

public class Banner {
	public int id;
    public String imgUrl;
    /** 
     * 非spider实体数据库的url数据库字段
     */
    public String uriData;
}
