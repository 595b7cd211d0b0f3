/*
 * Both request methods build an encoded query URL on the calling thread, then queue a task on one
 * shared two-thread pool. That task calls get, which turns any non-200 status, I/O error or bad
 * JSON into an HttpError, and the task reports it through onFailed before returning. On success,
 * list entries that are not objects are skipped, missing fields become empty strings or zero, and
 * total falls back to the parsed count when it is absent. The Context given to getInstance is not
 * used, and all callers share the one lazily created instance and its pool.
 */
package com.zendalia.data;

import android.content.Context;
import android.net.Uri;

import com.zendalia.data.content.raw.listener.IHjRequestItemDetailListener;
import com.zendalia.data.content.raw.listener.IHjRequestItemListListener;
import com.zendalia.data.content.raw.strategy.HjStrategyDetail;
import com.zendalia.data.content.raw.strategy.HjStrategyListItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the strategy-content SDK client (HjDataClient): fetches the guides (strategies)
 * of an app from the replacement server, on a worker thread; listeners are called on that thread.
 *
 * Requests (GET, UTF-8 JSON replies):
 *   HOST + "strategy/list?pkg=PKG&page=N&size=M"   pages count from 1; requestShortStrategyList asks page 1
 *     reply: {"total": 12, "has_more": true,
 *             "list": [{"id": "s1", "title": "...", "author": "...", "keywords": "...",
 *                       "ctime": 1400000000000 (ms), "vcount": 35}, ...]}
 *     an empty "list" -> onEmpty()
 *   HOST + "strategy/detail?id=ID"
 *     reply: {"id": "s1", "content": "<p>HTML</p>"}
 * A status other than 200 -> onFailed(status, -1, message); no connection -> onFailed(0, -1, ...);
 * an unreadable reply -> onFailed(200, -2, ...).
 */
public class HjDataClient {

    private static final String HOST = "http://127.0.0.1:8765/hj/";
    private static final int TIMEOUT_MS = 15000;

    private static HjDataClient sInstance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    public static synchronized HjDataClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HjDataClient();
        }
        return sInstance;
    }

    public void requestShortStrategyList(IHjRequestItemListListener<HjStrategyListItem> listener,
            String pkg, int count) {
        requestStrategyList(listener, pkg, count, 1);
    }

    public void requestStrategyList(final IHjRequestItemListListener<HjStrategyListItem> listener,
            String pkg, int pageSize, int page) {
        final String url = Uri.parse(HOST + "strategy/list").buildUpon()
                .appendQueryParameter("pkg", pkg)
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("size", String.valueOf(pageSize))
                .build().toString();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply;
                try {
                    reply = get(url);
                } catch (HttpError e) {
                    listener.onFailed(e.status, e.code, e.getMessage());
                    return;
                }
                List<HjStrategyListItem> list = new ArrayList<HjStrategyListItem>();
                JSONArray array = reply.optJSONArray("list");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) {
                        continue;
                    }
                    HjStrategyListItem item = new HjStrategyListItem();
                    item.id = o.optString("id");
                    item.title = o.optString("title");
                    item.author = o.optString("author");
                    item.keywords = o.optString("keywords");
                    item.ctime = o.optLong("ctime");
                    item.vcount = o.optInt("vcount");
                    list.add(item);
                }
                if (list.isEmpty()) {
                    listener.onEmpty();
                } else {
                    listener.onSuccess(reply.optLong("total", list.size()), reply.optBoolean("has_more"), list);
                }
            }
        });
    }

    public void requestStrategyDetail(final IHjRequestItemDetailListener<HjStrategyDetail> listener,
            String id) {
        final String url = Uri.parse(HOST + "strategy/detail").buildUpon()
                .appendQueryParameter("id", id)
                .build().toString();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply;
                try {
                    reply = get(url);
                } catch (HttpError e) {
                    listener.onFailed(e.status, e.code, e.getMessage());
                    return;
                }
                HjStrategyDetail detail = new HjStrategyDetail();
                detail.id = reply.optString("id");
                detail.content = reply.optString("content");
                listener.onSuccess(detail);
            }
        });
    }

    private static JSONObject get(String url) throws HttpError {
        HttpURLConnection conn = null;
        int status = 0;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpError(status, -1, "HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            throw new HttpError(status, -1, e.toString());
        } catch (JSONException e) {
            throw new HttpError(status, -2, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static class HttpError extends Exception {
        final int status;
        final int code;

        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
