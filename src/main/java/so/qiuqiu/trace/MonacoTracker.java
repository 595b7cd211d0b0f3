/*
 * Sets the shared trace settings on Track, then builds and collects a DNS, ping and netmeter track
 * in turn on a new thread for each start. Any exception during setup or collection stops the
 * remaining tracks and is reported once as an ErrorTrack. Extra info is read by that thread, so it
 * should be added before start.
 */
package so.qiuqiu.trace;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.weldarix.tycushotapps.R;

import so.qiuqiu.trace.track.DnslookupTrack;
import so.qiuqiu.trace.track.ErrorTrack;
import so.qiuqiu.trace.track.NetmeterTrack;
import so.qiuqiu.trace.track.PingTrack;
import so.qiuqiu.trace.track.Track;

/**
 * Runs one network trace of the market server in the background: a DNS lookup and a ping of its
 * host and a timed fetch of its address, each reported by its track to the HOST_TRACE_URI setting.
 * A failure to set them up is reported by an ErrorTrack. The extra info "uid" is the trace's guid and "channel" its client
 * token; every start is a new session.
 */
public class MonacoTracker {
	private final Context mContext;
	/**
	 * Read only through the keys "uid" and "channel"; other keys are kept but not used by trace.
	 */
	private final Map<String, String> mExtraInfo = new HashMap<String, String>();

	public MonacoTracker(Context context) {
		// Holds the application context so a long trace does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	public void addExtraInfo(String key, String value) {
		mExtraInfo.put(key, value);
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				// The network work runs off the calling thread.
				trace();
			}
		}, "MonacoTracker").start();
	}

	void trace() {
		// A static shared by every track, set on each run before any track is built.
		Track.URL_BASE = mContext.getString(R.string.HOST_TRACE_URI);
		try {
			String url = mContext.getString(R.string.HOST_TY_URI);
			String host = Uri.parse(url).getHost();
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Guid and network type are static on Track too, so they apply to all three tracks.
			Track.setGuid(mExtraInfo.get("uid"));
			// With no active network the type is "none" and the tracks still run.
			Track.setNetworkType(info == null ? "none" : info.getTypeName());

			DnslookupTrack dns = new DnslookupTrack();
			// Only the DNS track gets the client token and a new session id; the others are left
			// with what Track gives them.
			dns.setClientToken(mExtraInfo.get("channel"));
			dns.setSessionId(UUID.randomUUID().toString());
			dns.setParam(new JSONObject().put("domain", host));
			dns.collect();

			PingTrack ping = new PingTrack();
			ping.setParam(new JSONObject().put("domain", host));
			ping.collect();

			NetmeterTrack netmeter = new NetmeterTrack();
			netmeter.setParam(new JSONObject().put("url", url));
			netmeter.collect();
		} catch (Exception e) {
			// Catches everything, including a null ConnectivityManager or a failing collect, so
			// the thread never dies with an uncaught exception.
			new ErrorTrack(e).collect();
		}
	}
}
