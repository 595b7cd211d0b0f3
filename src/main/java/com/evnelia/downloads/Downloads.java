/*
 * Holds the constants that DownloadManager, DownloadProvider and DownloadService share: the
 * provider authority, the collection URI and the codes written to the status column. The Impl
 * helpers classify a status by range: 1xx is still in progress or waiting, 2xx is success, and 4xx
 * or 5xx is an error. For example, 194 is informational and 495 is an error.
 */
package com.evnelia.downloads;

import android.net.Uri;

/**
 * Contract of the market's own download provider: rows of the "downloads" table under the
 * authority com.evnelia.market.download. Columns: _id, uri (apk URL), title (app name),
 * description (icon URL), notificationextras (package name), status, control, current_bytes,
 * total_bytes (-1 when unknown) and _data (local file).
 */
public final class Downloads {

    public static final String AUTHORITY = "com.evnelia.market.download";

    /**
     * A row URI is this URI plus /id, as DownloadProvider.insert returns it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

    /** Status codes are the platform's plus 197 (paused by the user), 198 and 199 (download limit). */
    public static final class Impl {
        public static final Uri CONTENT_URI = Downloads.CONTENT_URI;

        /** The platform download provider's rows (used next to android.app.DownloadManager). */
        public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://downloads/all_downloads");

        /**
         * DownloadService picks up only 190, 192 and 194. The statuses 196 to 199 keep a row
         * parked.
         */
        public static final int STATUS_PENDING = 190;
        public static final int STATUS_RUNNING = 192;
        public static final int STATUS_WAITING_TO_RETRY = 194;
        public static final int STATUS_QUEUED_FOR_WIFI = 196;
        public static final int STATUS_PAUSED_BY_USER = 197;
        public static final int STATUS_WAITING_LIMIT = 198;
        public static final int STATUS_WAITING_LIMIT_IGNORED = 199;
        public static final int STATUS_SUCCESS = 200;
        public static final int STATUS_FILE_ERROR = 492;
        public static final int STATUS_HTTP_DATA_ERROR = 495;

        public static boolean isStatusInformational(int status) {
            return status >= 100 && status < 200;
        }

        public static boolean isStatusSuccess(int status) {
            return status >= 200 && status < 300;
        }

        public static boolean isStatusError(int status) {
            return status >= 400 && status < 600;
        }
    }
}
