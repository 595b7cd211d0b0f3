/*
 * Installs and uninstalls packages by calling PackageManager's installPackage and deletePackage
 * through reflection, and reports results to a caller Handler. One process-wide instance keeps the
 * Context from its first creation. To install, the apk is copied to a fixed private file,
 * tmpCopy.apk, with read permissions opened for the system installer. The observer then posts
 * INSTALL_COMPLETE one second later with the raw return code and deletes the copy. Both public
 * calls return true whatever happens, so results arrive only through Handler messages, failures
 * included.
 */
package com.evnelia.market.install;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Message;

import com.evnelia.market.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Installs and uninstalls packages through the hidden PackageManager methods.
 */
public class IWorksPackageManager {
    /**
     * FAILED and SUCCEEDED are result values carried in arg1, while INSTALL_COMPLETE and
     * UNINSTALL_COMPLETE are message what codes. INSTALL_COMPLETE and SUCCEEDED share the value 1.
     */
    public static final int FAILED = 0;
    public static final int SUCCEEDED = 1;
    public static final int INSTALL_COMPLETE = 1;
    public static final int UNINSTALL_COMPLETE = 2;
    /**
     * Flag bit ORed into the install flags when the named package is already present.
     */
    public final int INSTALL_REPLACE_EXISTING = 2;

    private String TAG = IWorksPackageManager.class.getSimpleName();

    private Context mContext;

    private static IWorksPackageManager instance = null;

    private IWorksPackageManager(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance lazily; later calls ignore their context and reuse the one from the
     * first call.
     */
    public static IWorksPackageManager getInstance(Context context) {
        if (instance == null) {
            instance = new IWorksPackageManager(context);
        }
        return instance;
    }

    public boolean installPackage(File tPackageFile, String installerPackageName, Handler statusHandler) {
        int installFlags = 0;

        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = null;
        try {
            // installerPackageName is both looked up here and passed as the installer name. If it
            // resolves, installFlags goes from 0 to 0 | 2 = 2.
            pi = pm.getPackageInfo(installerPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pi != null) {
            installFlags |= INSTALL_REPLACE_EXISTING;
        }

        if ((installFlags & INSTALL_REPLACE_EXISTING) != 0) {
            Log.w(TAG, "Replacing package:" + installerPackageName);
        }

        PackageInstallObserver observer = new PackageInstallObserver(statusHandler);

        try {
            // The copy is made before the method lookup, so a failed copy or lookup both end in
            // the catch below.
            Uri packageUri = Uri.fromFile(createTempPackageFile(mContext,
                    tPackageFile));
            // Looks up the overload taking (Uri, IPackageInstallObserver, int, String).
            Method method = pm.getClass().getMethod("installPackage", new Class[] { Uri.class,
                    IPackageInstallObserver.class, Integer.TYPE, String.class });
            // installFlags is boxed to Integer to match the Integer.TYPE parameter.
            method.invoke(pm, new Object[] { packageUri, observer, installFlags, installerPackageName });
        } catch (Throwable e) {
            e.printStackTrace();
            // Reports failure through the same observer, so the Handler still gets
            // INSTALL_COMPLETE with arg1 = FAILED and the temp copy is removed.
            observer.packageInstalled(installerPackageName, FAILED);
        }

        return true;
    }

    class PackageInstallObserver extends IPackageInstallObserver.Stub {
        private Handler mHandler;

        public PackageInstallObserver(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) {
            // arg1 carries the installer's return code unchanged, unlike the delete observer,
            // which maps it to SUCCEEDED or FAILED; obj carries the package name.
            Message msg = mHandler.obtainMessage(INSTALL_COMPLETE);
            msg.arg1 = returnCode;
            msg.obj = packageName;
            // Delivered 1000 ms later on the Handler's looper.
            mHandler.sendMessageDelayed(msg, 1000);

            // The copy lives under one fixed name, so every install reuses that file and this call
            // removes it.
            deleteTempPackageFile(mContext);
        }

    }

    /**
     * Copies the package into a world-readable temp file for the installer.
     *
     * @param context
     * @param srcPackageFile
     * @return the temp file, or null on failure
     */
    private File createTempPackageFile(Context context, File srcPackageFile) {
        // Resolves tmpCopy.apk inside the app's private files directory.
        File tmpPackageFile = context.getFileStreamPath("tmpCopy.apk");
        if (tmpPackageFile != null) {
            if (tmpPackageFile.exists()) {
                // A stale copy from an earlier install is removed first.
                tmpPackageFile.delete();
            }
            FileOutputStream tmpPackageFos = null;
            try {
                // Opening the stream only creates the file with world-readable mode. It is closed
                // at once in finally and the bytes are written by copyFile.
                tmpPackageFos = context.openFileOutput("tmpCopy.apk",
                        Context.MODE_WORLD_READABLE);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error opening file tmpCopy.apk");
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Error opening file tmpCopy.apk");
                return null;
            } finally {
                if (tmpPackageFos != null) {
                    try {
                        tmpPackageFos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Uses android.os.FileUtils.copyFile, which returns false on failure, and the method
            // then returns null.
            if (!FileUtils.copyFile(srcPackageFile, tmpPackageFile)) {
                Log.w(TAG, "Failed to make copy of file: "
                        + srcPackageFile.getAbsolutePath());
                return null;
            }

            // 0644 lets the owner write and everyone read the apk; 0771 on the directory lets
            // others traverse it to reach the file.
            FileUtils.setPermissions(tmpPackageFile.getAbsolutePath(), 0644, -1, -1);
            FileUtils.setPermissions(tmpPackageFile.getParent(), 0771, -1, -1);

            return tmpPackageFile;
        } else {
            Log.w(TAG, "Failed to create temp file");
        }
        return null;
    }

    private void deleteTempPackageFile(Context context) {
        File tmpPackageFile = context.getFileStreamPath("tmpCopy.apk");
        if (tmpPackageFile != null && tmpPackageFile.exists()) {
            tmpPackageFile.delete();
        }
    }

    /**
     * Uninstalls the given package.
     *
     * @param deletePackageName
     * @param statusHandler
     * @return
     */
    public boolean deletePackage(String deletePackageName, Handler statusHandler) {
        // The observer is created first so the catch below can report a failure through it.
        PackageDeleteObserver observer = new PackageDeleteObserver(statusHandler);
        PackageManager pm = mContext.getPackageManager();
        try {
            Method method = pm.getClass().getMethod("deletePackage", new Class[] { String.class,
                    IPackageDeleteObserver.class, Integer.TYPE });
            // Calls deletePackage(String, IPackageDeleteObserver, int) with flags 0.
            method.invoke(pm, new Object[] { deletePackageName, observer, 0 });
        } catch (Throwable e) {
            e.printStackTrace();
            // Sends UNINSTALL_COMPLETE with FAILED even when the method was never reached.
            observer.packageDeleted(deletePackageName, FAILED);
        }

        return true;
    }

    /**
     * Callback for uninstall results.
     */
    class PackageDeleteObserver extends
            IPackageDeleteObserver.Stub {
        private Handler mHandler;

        public PackageDeleteObserver(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            Message msg = mHandler.obtainMessage(UNINSTALL_COMPLETE);
            // Only PackageManager.DELETE_SUCCEEDED maps to SUCCEEDED; every other code becomes
            // FAILED. No package name is attached.
            msg.arg1 = returnCode == PackageManager.DELETE_SUCCEEDED ? SUCCEEDED : FAILED;
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }
}
