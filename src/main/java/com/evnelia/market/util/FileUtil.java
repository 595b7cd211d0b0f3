package com.evnelia.market.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.iu.util.IOUtils;
import com.evnelia.market.provider.DownloadedPkgInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Files of the market: storage space, the cache folders and the scan of downloaded apks.
 */
public class FileUtil {

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes on external storage. */
    public static long getSDCardFreespace() {
        return getFreeBytes(Environment.getExternalStorageDirectory());
    }

    public static long getSDCardTotalSpace() {
        return getTotalBytes(Environment.getExternalStorageDirectory());
    }

    /** Free bytes on the internal data partition. */
    public static long getSystemFreespace() {
        return getFreeBytes(Environment.getDataDirectory());
    }

    public static long getSystemTotalSpace() {
        return getTotalBytes(Environment.getDataDirectory());
    }

    private static long getFreeBytes(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    private static long getTotalBytes(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Creates the file and its parent folders; true when the file exists afterwards. */
    public static boolean createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.w("FileUtil", "createFile " + file, e);
        }
        return file.exists();
    }

    public static void makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** Where the splash image from the server is kept. */
    public static File getSplashCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "splash");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The files in dir whose name ends with suffix, also in its subfolders when recursive. */
    public static ArrayList<File> getFiles(Context context, File dir, String suffix, boolean recursive) {
        ArrayList<File> result = new ArrayList<File>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (recursive) {
                        result.addAll(getFiles(context, f, suffix, true));
                    }
                } else if (f.getName().toLowerCase().endsWith(suffix)) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /** True when the path names a readable, non-empty file. */
    public static boolean isFileRight(String path) {
        File file = new File(path);
        return file.isFile() && file.canRead() && file.length() > 0;
    }

    /** The text of the file, or defaultValue when it cannot be read. */
    public static String getJsonFromFile(String path, String defaultValue) {
        try {
            return readAll(new FileInputStream(path));
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public static void writeJsonToFile(String path, String json) {
        File file = new File(path);
        if (!createFile(file)) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(json.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w("FileUtil", "writeJsonToFile " + path, e);
        } finally {
            IOUtils.safeClose(out);
        }
    }

    /** The text of an asset, or "" when there is none. */
    public static String readAssetsFile(Context context, String assetName) {
        try {
            return readAll(context.getAssets().open(assetName));
        } catch (IOException e) {
            return "";
        }
    }

    /** A size in bytes as text, e.g. "1.5 MB". */
    public static String getFileSizeDescription(long size) {
        double bytes = size;
        String[] units = { "B", "KB", "MB", "GB" };
        int unit = 0;
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return unit == 0 ? (long) bytes + " B" : String.format("%.1f %s", bytes, units[unit]);
    }

    /**
     * "Clear data": removes the cached server replies, the image cache and the app's cache
     * folder; the downloaded apks go too when deleteApks is set.
     */
    public static void deleteAllFiles(Context context, boolean deleteApks) {
        deleteContents(new File(MarketConstants.API_CACHE_DIR));
        deleteContents(new File(MarketConstants.DEFAULT_DIR + "/cache"));
        deleteContents(context.getCacheDir());
        if (deleteApks) {
            deleteContents(new File(MarketConstants.DEFAULT_DIR + "/apk"));
        }
    }

    /** Drops the cached server replies, which an upgraded client must not read. */
    public static void deleteApiCache(Context context) {
        deleteContents(new File(MarketConstants.API_CACHE_DIR));
    }

    /**
     * Adds the apks in dir to the downloaded-packages table (DownloadedPkgInfo.insertApkFile).
     * skipKnown: leave out files the table already holds.
     */
    public static void scanAndInsertApkFiles(Context context, File dir, boolean recursive, boolean skipKnown) {
        for (File apk : getFiles(context, dir, ".apk", recursive)) {
            if (skipKnown && DownloadedPkgInfo.isDownloadAssetExists(context.getContentResolver(),
                    apk.getAbsolutePath())) {
                continue;
            }
            DownloadedPkgInfo.insertApkFile(context.getContentResolver(), context.getPackageManager(), apk);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            IOUtils.safeClose(in);
        }
    }
}
