/*
 * Ping result: the domain, the chosen address as a long, and the counts of probes sent and
 * answered, each reported under its UrlParamName name.
 */
package so.qiuqiu.trace.track;

import so.qiuqiu.trace.UrlParamName;

public class PingTracking extends Tracking {

	/**
	 * 域名
	 */
	@UrlParamName("domain")
	String domain;
	
	/**
	 * 已发包的个数
	 */
	@UrlParamName("transmitt")
	int transmitt;
	
	/**
	 * 对方应答包的个数
	 */
	@UrlParamName("received")
	int received;
	
	/**
	 * IP
	 */
	@UrlParamName("ip")
	long ip;
	
	public PingTracking(String domain, int timeout) {
		super();
		this.domain = domain;
		this.timeout = timeout;
	}
}
