/*
 * Keeps one shared, access-ordered map from id strings to NormalDownBtnHandler.Infos and drops the
 * least recently accessed entries once more than 1500 are held. getInstance creates the single
 * instance on first call. put, remove and clear lock the map and keep a separate entry count in
 * step with it, and put trims the map through checkSize after each insert.
 */
package com.evnelia.market;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NormalDownloadBtnInfoCache {

	private static NormalDownloadBtnInfoCache btnInfoCache = null;

	private Map<String, NormalDownBtnHandler.Infos> cache = null;

	/**
	 * Counts entries, not bytes; it is compared against limit in checkSize.
	 */
	private long size = 0; // current allocated size

	private long limit = 1500;
	
	private static final String TAG = NormalDownloadBtnInfoCache.class
			.getSimpleName();

	/**
	 * This cache uses a least-recently-used (LRU) algorithm;
	 */
	public NormalDownloadBtnInfoCache() {

		// The third constructor argument true orders entries by access, so a get moves an entry to
		// the end.
		cache = Collections
				.synchronizedMap(new LinkedHashMap<String, NormalDownBtnHandler.Infos>(10,
						1.5f, true));
	}


	public static NormalDownloadBtnInfoCache getInstance(){
		synchronized (NormalDownloadBtnInfoCache.class) {
			if(btnInfoCache == null){
				btnInfoCache = new NormalDownloadBtnInfoCache();
			}
			return btnInfoCache;
		}
	}
	
	public NormalDownBtnHandler.Infos get(String id) {
		NormalDownBtnHandler.Infos b = null;
		try {
			if (!cache.containsKey(id))
				return null;

			b = cache.get(id);
		} catch (Exception ex) {
		}
		return b;

	}

	public void put(String id, NormalDownBtnHandler.Infos b) {
		synchronized (cache) {
			try {
				// Replacing an existing id leaves the count unchanged: one down here, one up
				// below.
				if (cache.containsKey(id))
					size -= 1;
				cache.put(id, b);
				size += 1;
				checkSize();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	private void checkSize() {
		if (size > limit) {
			Iterator<Map.Entry<String, NormalDownBtnHandler.Infos>> iter = cache.entrySet().iterator();// least
																// recently
																// accessed
																// item will be
																// the first one
																// iterated
			while (iter.hasNext()) {
				iter.next();
				// Removes from the oldest end one entry at a time until the count is back at
				// limit; with limit 1500, putting a 1501st new id removes exactly one entry.
				size -= 1;
				iter.remove();
				if (size <= limit)
					break;
			}
		}
	}

	public void clear() {
		synchronized (cache) {
			cache.clear();
			size = 0;
		}
	}

	public void remove(String id) {
		synchronized (cache) {
			try {
				if (id != null && cache.containsKey(id)) {
					cache.remove(id);
					size -= 1;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
