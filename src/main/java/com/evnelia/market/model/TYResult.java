/*
 * Holds a result id and the message text that explains it.
 */
package com.evnelia.market.model;

public class TYResult {
	
	//结果ID
	public int resultId;
	
	//返回结果说明信息
	public String message;
}
