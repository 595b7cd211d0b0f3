package com.evnelia.market.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The storage mount points: paths[0] is the primary external storage, the rest are further
 * removable volumes found in /proc/mounts.
 */
public class StorageOptions {

    public static String[] paths;

    public static void determineStorageOptions() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length < 3) {
                    continue;
                }
                String mountPoint = parts[1];
                String type = parts[2];
                if ((type.equals("vfat") || type.equals("exfat") || type.equals("fuse") || type.equals("sdcardfs"))
                        && (mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/"))
                        && !mountPoint.contains("emulated") && !mountPoint.contains("asec")
                        && !mountPoint.contains("secure") && !mountPoint.contains("obb")
                        && !list.contains(mountPoint)) {
                    list.add(mountPoint);
                }
            }
        } catch (Exception e) {
            Log.w("StorageOptions", "read /proc/mounts", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        paths = list.toArray(new String[list.size()]);
    }
}
