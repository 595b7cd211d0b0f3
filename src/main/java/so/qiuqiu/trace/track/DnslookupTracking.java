/*
 * Result of one DNS lookup; each annotated field is sent in the report under its UrlParamName
 * name, with resolved holding one long per address found.
 */
package so.qiuqiu.trace.track;

import java.util.ArrayList;
import java.util.List;

import so.qiuqiu.trace.UrlParamName;

public class DnslookupTracking extends Tracking {

	/**
	 * 域名
	 */
	@UrlParamName("domain")
	String domain;
	
	/**
	 * A记录的IP
	 */
	@UrlParamName("resolved")
	private List<Long> resolved;
	
	/**
	 * 域名解析的耗时
	 */
	@UrlParamName("dns")
	long dns;

	public DnslookupTracking(String domain, int timeout) {
		super();
		resolved = new ArrayList<Long>();
		this.domain = domain;
		this.timeout = timeout;
	}
	
	void addResolved(long ip) {
		resolved.add(ip);
	}
}
