/*
 * Helpers for the trace tracks: an IPv4 address packed into a number, and a tracking object turned
 * into a query string by reflection over its annotated fields, subclass fields first, then each
 * superclass.
 */
package so.qiuqiu.trace;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import android.text.TextUtils;

import so.qiuqiu.trace.track.Tracking;

public class TraceUtils {

	/**
	 * An IPv4 address as a number, first byte highest: 1.2.3.4 gives 16909060. Any other length
	 * (an IPv6 address) gives 0.
	 */
	public static long inet4Addr2Long(byte[] addr) {
		if (addr == null || addr.length != 4) {
			return 0;
		}
		long ip = 0;
		for (byte b : addr) {
			ip = (ip << 8) | (b & 0xff);
		}
		return ip;
	}

	/**
	 * Every field marked with UrlParamName, in the tracking's class and its superclasses, as
	 * url-encoded name=value pairs joined by '&'. Lists are joined by ','; null fields are left out.
	 */
	public static String toQueryString(Tracking tracking) throws IllegalAccessException {
		StringBuilder sb = new StringBuilder();
		if (tracking == null) {
			return sb.toString();
		}
		// Walks up to Object, so annotated private fields of superclasses are included.
		for (Class<?> c = tracking.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				UrlParamName name = field.getAnnotation(UrlParamName.class);
				if (name == null) {
					continue;
				}
				// Needed to read private fields.
				field.setAccessible(true);
				Object value = field.get(tracking);
				if (value == null) {
					continue;
				}
				if (value instanceof List) {
					// A list of "a" and "b" becomes "a,b", which encodes to "a%2Cb".
					value = TextUtils.join(",", (List<?>) value);
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Name and value are both form-encoded, so a space becomes '+'; an empty string
				// value still gives "name=".
				sb.append(encode(name.value())).append('=').append(encode(value.toString()));
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java platforms, so this returns the text unencoded only
			// in theory.
			return s;
		}
	}
}
