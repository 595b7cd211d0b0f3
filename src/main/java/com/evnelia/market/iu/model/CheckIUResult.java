/*
 * Holds a server check reply; hasData is true only for code 0 with a non-empty list.
 */
package com.evnelia.market.iu.model;

import java.util.ArrayList;

public class CheckIUResult {
	public int resultCode; // 0 success
	public String message; // 失败时返回的消息
	public boolean sendCrc; // 需要发送crc
	public ArrayList<IUInfo> list; // 成功时返回数据

	public boolean hasData() {
		return resultCode == 0 && list != null && list.size() > 0;
	}
}
