/*
 * Resolves the domain in param, picks one of its addresses at random and probes it count times
 * with isReachable, counting probes sent and answered and adding each probe's milliseconds to the
 * timeline. onComplete then adds the time since onOpened, so a full run leaves count plus one
 * entries.
 */
package so.qiuqiu.trace.track;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import so.qiuqiu.trace.TraceUtils;

/**
 * ping功能实现类
 */
public class PingTrack extends Track<PingTracking>{
	private static final String URI = URL_BASE + "/a/ping";
	private static final int DEF_TIMEOUT = 3;
	private long start;
	private String domain;
	/**
	 * The probes share the timeout that Track waits for process(), so each probe gets an equal
	 * part of it.
	 */
	private int count = 10;
	
	@Override
	PingTracking process() throws Exception {
		if(param != null) {
			domain = param.optString("domain", null);
			if(domain != null) {
				// Without a timeout in param the default is 3 seconds, not the 5 inherited from
				// Track.
				timeout = param.optInt("timeout", DEF_TIMEOUT);
				tracking = new PingTracking(domain, timeout);
				tracking._tid = trackId;
                tracking._ct = clientToken;
                tracking._sid = sessionId;
                tracking._guid = guid;
                tracking._nt = networkType;
				InetAddress[] address = InetAddress.getAllByName(domain);
				if(address != null) {
					InetAddress addr = null;
					if(address.length > 1) {
						Random rand = new Random();
						int i = rand.nextInt(address.length);
						addr = address[i];
					} else {
						addr = address[0];
					}
					tracking.ip = TraceUtils.inet4Addr2Long(addr.getAddress());
					
					for(int i = 0; i < count; i++) {
						boolean successed = false;
						tracking.transmitt++;
						// This local start shadows the field; onComplete measures from the field
						// set in onOpened.
						long start = System.currentTimeMillis();
						try {
							// With a 3-second timeout each probe gets 3 * 1000 / 10 = 300 ms; an
							// IOException counts as no answer.
							successed = addr.isReachable(timeout * 1000 / count);
						} catch (IOException e) { }
						long t = System.currentTimeMillis() - start;
						
						tracking.addTimeline(t);
						
						if(successed) {
							tracking.received++;
						}
					}

				}
				return tracking;
			}
		}
		return null;
	}

	@Override
	void onStart() {		
	}

	@Override
	void onComplete() {
		tracking.addTimeline(System.currentTimeMillis() - start);
	}

	@Override
	void onError(Exception e) {
		tracking.initType(e.getMessage());
	}

	@Override
	void onTimeout(TimeoutException e) {	}

	@Override
	void onAbort(Exception e) {	}

	@Override
	void onOpened() {
		start = System.currentTimeMillis();
	}

	@Override
	String getReportUri() {
		return URI;
	}

}
