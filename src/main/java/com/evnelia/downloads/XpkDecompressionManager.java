/*
 * Runs a queue of .xpk archive extractions as an Android service, one at a time.
 * addDecompressionTask posts a request to the main-thread taskHandler, and addItem rejects any zip
 * path that is already running or queued. executeDecompressionTask then polls the queue, checks
 * free space and runs decompression on an AsyncTask, which writes the archive's .apk entry to an
 * output folder and, when a manifest names a destination, replaces that folder with the archive's
 * data entries. While a task runs, a repeating runnable refreshes the notification from
 * currentInfo; on completion the apk path is broadcast and the next queued item starts. The static
 * entry points do nothing until onCreate has set taskHandler.
 */
package com.evnelia.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XpkDecompressionManager extends Service {

	/**
	 * Caps currentCount, the number of running extractions; with 1, addToTaskQueue starts a task
	 * only when none is running, and later items wait for changeToNext.
	 */
	private static final int MAX_COUNT = 1;
	private static final int DELAY_BEFORE_NOTIFIY = 500;
	private static final int MSG_ADD_NEW_ITEM = 113;
	private static final int MSG_NOTIFY_COMPLETE = 114;
	private static final int MSG_ON_EXIT = 115;
	private static final int ERROR_BAD_FILE = 201;
	private static final int ERROR_SPACE_NOT_ENOUGH = 202;
	private static final String TYPE_MANIFEST = "manifest";
	private static final String TYPE_APK = "apk";
	private static final String TYPE_DATA_PACKET = "data_packet";
	private static final int BUFFER = 131072;

	public static final String EXTRA_UNZIP_APKFILE = "unzip_apk_file_path";

	/**
	 * The item being extracted; the background thread reads it in decompression and
	 * writeToDestination, and the main thread sets it to null after completion or failure.
	 */
	private static XpkDecompressionNotificationInfo currentInfo;
	private static int currentCount = 0;
	private static ConcurrentLinkedQueue<XpkDecompressionNotificationInfo> xpkInstallInfos;
	private static Handler taskHandler;

	/**
	 * addItem hands out ids from here, so the first accepted item gets 12345, the next 12346.
	 */
	private static long INCREMENT_ID = 12345L;

	private XpkDecompressionNotification notifier;
	private Handler progressHandler;
	private Runnable runnable;
	/**
	 * writeToDestination swallows its IOException and sets this instead; decompression checks it
	 * after all entries and rethrows, so partial output is deleted.
	 */
	private boolean writeFailed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void initHandlers() {
		progressHandler = new Handler();
		// Reposts itself every DELAY_BEFORE_NOTIFIY ms so the notification follows mCurrentBytes;
		// it runs until removeCallbacks is called.
		runnable = new Runnable() {
			@Override
			public void run() {
				notifyChangedDecompression(currentInfo);
				progressHandler.postDelayed(this, DELAY_BEFORE_NOTIFIY);
			}
		};

		// Created in onCreate, so its messages run on the main thread and all queue changes happen
		// there.
		taskHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ADD_NEW_ITEM: {
					XpkDecompressionNotificationInfo info = (XpkDecompressionNotificationInfo) msg.obj;
					addToTaskQueue(info);
					break;
				}
				case MSG_NOTIFY_COMPLETE: {
					notifyCompleteDecompression();
					break;
				}
				case MSG_ON_EXIT: {
					cancelTask();
					break;
				}
				}
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initHandlers();
		initData();
	}

	private void initData() {
		xpkInstallInfos = new ConcurrentLinkedQueue<XpkDecompressionNotificationInfo>();
		notifier = new XpkDecompressionNotification(this, new RealSystemFacade(
				this));
	}

	/**
	 * Returns the written apk path, null when inFile is missing or has no .apk entry, or "" after
	 * an IOException; every outcome except a real path is treated as failure by onPostExecute.
	 */
	private String decompression(String inFile, String outDir) {
		String destination = null;
		ZipFile zip = null;
		String dataPacketDir = null;
		currentInfo.mStatus = XpkDecompressionNotification.STATUS_UNZIP;
		writeFailed = false;
		try {
			File file = new File(inFile);
			if (!file.exists()) {
				return destination;
			}
			zip = new ZipFile(file);
			Enumeration<ZipEntry> it = (Enumeration<ZipEntry>) zip.entries();
			HashMap<String, ZipEntry> zipEntries = new HashMap<String, ZipEntry>();
			int count = 0;
			// Sort entries: manifest, apk, data directory, and numbered data files (images skipped)
			while (it.hasMoreElements()) {
				ZipEntry zipEntry = it.nextElement();
				String zipEntName = zipEntry.getName();
				// Later entries with the same key overwrite earlier ones. Example: "x.xml",
				// "g.apk", "com.a.b/", "com.a.b/main.obb", "icon.png" give manifest, apk,
				// data_packet and data0, and the png is skipped.
				if (zipEntName.contains(".xml") && !zipEntry.isDirectory() && zipEntName.indexOf('/') < 0) {
					zipEntries.put(TYPE_MANIFEST, zipEntry);
				} else if (zipEntName.contains(".apk")) {
					zipEntries.put(TYPE_APK, zipEntry);
				} else if (zipEntry.isDirectory()) {
					zipEntries.put(TYPE_DATA_PACKET, zipEntry);
				} else if (!zipEntName.contains(".png")) {
					// Keys run data0, data1, … in entry order, and count is what the copy loop
					// below iterates to.
					zipEntries.put("data" + count, zipEntry);
					count++;
				}
			}
			if (zipEntries.get(TYPE_MANIFEST) != null) {
				InputStream is = new BufferedInputStream(zip.getInputStream(zipEntries.get(TYPE_MANIFEST)), BUFFER);
				String manifestDir = getDataPackagePath(is);
				// The data lands in the package's own obb folder, which is all that may be replaced.
				if (!new File(manifestDir).getCanonicalPath().endsWith("/Android/obb/" + currentInfo.mPackageInfos.getPackageName())) {
					throw new IOException("Destination outside the package's obb folder: " + manifestDir);
				}
				dataPacketDir = manifestDir;
			}
			if (zipEntries.get(TYPE_APK) != null) {
				ZipEntry apkZipEntry = zipEntries.get(TYPE_APK);
				// For inFile ".../game.xpk" this gives outDir + "/game.apk"; every "xpk" in the
				// name is replaced.
				destination = outDir + File.separator + file.getName().replace("xpk", "apk");
				writeToDestination(apkZipEntry, zip, destination);
			}
			if (dataPacketDir != null && zipEntries.get(TYPE_DATA_PACKET) != null) {
				// The old folder is cleared first so stale files from an earlier package don't
				// remain.
				deleteDirAndFiles(dataPacketDir);
				ZipEntry dataDirZipEntry = zipEntries.get(TYPE_DATA_PACKET);
				writeToDestination(dataDirZipEntry, zip, dataPacketDir);
				File dataFile = new File(dataPacketDir);
				// Entry names resolve against the destination's parent: with
				// ".../Android/obb/com.a.b", entry "com.a.b/main.obb" lands at
				// ".../Android/obb/com.a.b/main.obb".
				String dataDir = dataFile.getParent();
				for (int index = 0; index < count; index++) {
					ZipEntry dataZipEntry = zipEntries.get("data" + index);
					String dataPath = dataDir + File.separator
							+ dataZipEntry.getName();
					// A name containing "../" that resolves outside dataDir aborts the whole
					// extraction, and the catch deletes what was already written.
					if (!isInsideDir(new File(String.valueOf(dataDir)), new File(dataPath))) {
						throw new IOException("Entry outside data directory: " + dataZipEntry.getName());
					}
					writeToDestination(dataZipEntry, zip, dataPath);
				}
			}
			if (writeFailed) {
				throw new IOException("Failed to write extracted entry");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Stops progress updates before the cleanup.
			progressHandler.removeCallbacks(runnable);
			deleteDirAndFiles(dataPacketDir);
			deleteDirAndFiles(destination);
			destination = "";
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return destination;
	}

	/**
	 * The trailing separator keeps "/x/obb" from matching "/x/obbz/f"; canonical paths resolve
	 * ".." and symbolic links before the comparison.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return target.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Reads the stream into a string and returns the text between the first <destination> and the
	 * first </destination>.
	 */
	private String getDataPackagePath(InputStream is) {
		String dataDir = "";
		String beginTag = "<destination>";
		String endTag = "</destination>";
		try {
			byte[] buf = new byte[BUFFER];
			int len = 0;
			while((len=is.read(buf, 0, BUFFER)) != -1) {
				dataDir += new String(buf);
			}
			int begin = dataDir.indexOf(beginTag) + beginTag.length();
			int end = dataDir.indexOf(endTag);
			dataDir = dataDir.substring(begin, end);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dataDir;
	}

	/**
	 * Deletes a file or a whole tree, children before the directory because File.delete fails on a
	 * non-empty directory; an empty path or a missing file does nothing.
	 */
	private void deleteDirAndFiles(String filepath) {
		if (TextUtils.isEmpty(filepath)) {
			return;
		}
		File file = new File(filepath);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			try {
				String[] filesNames = file.list();
				for (String fileName : filesNames) {
					deleteDirAndFiles(new File(file, fileName).getPath());
				}
			} catch (Exception ex) {
			}
		}
		file.delete();
	}

	/**
	 * Creates parent directories, then makes a directory entry or copies a file entry in 4096-byte
	 * chunks, adding each chunk to mCurrentBytes for the progress runnable.
	 */
	private void writeToDestination(ZipEntry zipEntry, ZipFile zip, String destination) {
		File destFile = new File(destination);
		File parent = destFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		if (zipEntry.isDirectory()) {
			destFile.mkdirs();
		} else {
			try {
				InputStream in = new BufferedInputStream(zip.getInputStream(zipEntry), BUFFER);
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER);
				int len = 0;
				byte[] buff = new byte[4096];
				while ((len = in.read(buff, 0, 4096)) != -1) {
					currentInfo.mCurrentBytes += len;
					bos.write(buff, 0, len);
				}
				in.close();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
				writeFailed = true;
			}
		}
	}

	/**
	 * A zip path equal to currentInfo's or to any queued item's is a duplicate. A new item is set
	 * to waiting, numbered, sized from the archive file and titled with the app name before it is
	 * queued. Returns true only when queued.
	 */
	private boolean addItem(XpkDecompressionNotificationInfo info) {
		boolean isContains;
		isContains = currentInfo != null && currentInfo.mZipPath.equals(info.mZipPath) ? true : false;
		if (!isContains) {
			for (XpkDecompressionNotificationInfo nInfo : xpkInstallInfos) {
				if (nInfo.mZipPath.equals(info.mZipPath)) {
					isContains = true;
				}
			}
		}
		if (!isContains) {
			info.mStatus = XpkDecompressionNotification.STATUS_WAITING;
			info.mId = INCREMENT_ID++;
			long length = new File(info.mZipPath).length();
			info.mTotalBytes = length;
			String appName = PackageInfos.getPackageAppName(this, info.mPackageInfos.getPackageName());
			info.mTitle = appName;
			xpkInstallInfos.add(info);
			GlobalUtil.shortToast(this, R.string.decompressing);
		} else {
			GlobalUtil.shortToast(this, R.string.do_not_repeat_the_decompress_operation);
		}
		return !isContains;
	}

	private void notifyChangedDecompression(XpkDecompressionNotificationInfo info) {
		if (info != null) {
			notifier.updateNotification(info);
		}
	}

	/**
	 * Runs on the main thread via MSG_NOTIFY_COMPLETE. currentInfo is cleared before changeToNext,
	 * which overwrites it with the next item.
	 */
	private void notifyCompleteDecompression() {
		currentCount--;
		currentInfo.mStatus = XpkDecompressionNotification.STATUS_FINISH;
		notifyChangedDecompression(currentInfo);

		Intent intent = new Intent("finish_decompression", currentInfo.mPackageInfos.getUri());
		intent.setClass(this, DownloadExtReceiver.class);
		intent.putExtra(EXTRA_UNZIP_APKFILE, currentInfo.mApkFileName);
		sendBroadcast(intent);

		currentInfo = null;

		changeToNext();
	}

	private void changeToNext() {
		if (xpkInstallInfos.size() > 0) {
			executeDecompressionTask();
		}
	}

	private void executeDecompressionTask() {
		// The callers ensure the queue is non-empty: addToTaskQueue has just added an item and
		// changeToNext checks the size.
		currentInfo = xpkInstallInfos.poll();
		// A 200 MB archive needs at least 200 MB of free SD space; an empty path or a missing file
		// counts as not enough.
		if (!isSpaceEnough(currentInfo.mZipPath)) {
			processDecompressedFailed(ERROR_SPACE_NOT_ENOUGH);
		} else {
			// Counted before the task starts so that addToTaskQueue won't start a second one.
			currentCount++;
			progressHandler.removeCallbacks(runnable);
			progressHandler.post(runnable);
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					String unZipPath = MarketConstants.SDCARD_ROOT_DIR + "/ktouchstore/apk";
					String apkFileDir = decompression(currentInfo.mZipPath, unZipPath);
					currentInfo.mApkFileName = apkFileDir;
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					String apkPath = currentInfo.mApkFileName;
					if (TextUtils.isEmpty(apkPath)) {
						currentCount--;
						processDecompressedFailed(ERROR_BAD_FILE);
						changeToNext();
					} else {
						taskHandler.sendMessage(taskHandler
								.obtainMessage(MSG_NOTIFY_COMPLETE));
					}
				}

			}.execute();
		}
	}

	private boolean isSpaceEnough(String path) {
		boolean enough = false;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()
					&& FileUtil.getSDCardFreespace() >= file.length()) {
				enough = true;
			}
		}
		return enough;
	}

	/**
	 * A bad file ends the notification; lack of space also empties the queue. Both reset the
	 * package to INSTALL_WAIT, save it through the content resolver and clear currentInfo.
	 */
	private void processDecompressedFailed(int error_type) {
		switch (error_type) {
		case ERROR_BAD_FILE:
			GlobalUtil.shortToast(this, R.string.decompress_failed);
			cancelTask();
			break;
		case ERROR_SPACE_NOT_ENOUGH:
			GlobalUtil.shortToast(this, R.string.decompress_space_error);
			xpkInstallInfos.clear();
			break;
		}
		currentInfo.mPackageInfos.setState(PackageState.INSTALL_WAIT);
		currentInfo.mPackageInfos.commitChange(getContentResolver());
		currentInfo = null;
	}

	/**
	 * Only marks the current notification finished; the running AsyncTask and the queue are left
	 * as they are.
	 */
	private void cancelTask() {
		if (currentInfo != null) {
			currentInfo.mStatus = XpkDecompressionNotification.STATUS_FINISH;
			notifyChangedDecompression(currentInfo);
		}
	}

	private void addToTaskQueue(XpkDecompressionNotificationInfo info) {
		if (addItem(info) && currentCount < MAX_COUNT) {
			executeDecompressionTask();
		}
	}

	/**
	 * Does nothing until onCreate has created taskHandler.
	 */
	public static void cancelAllTask() {
		if (taskHandler != null) {
			taskHandler.sendEmptyMessage(MSG_ON_EXIT);
		}
	}

	/**
	 * Can be called from any thread, since the item is handed to the main thread as
	 * MSG_ADD_NEW_ITEM; it is dropped when the service hasn't been created.
	 */
	public static void addDecompressionTask(String zipPath, PackageInfos infos) {
		XpkDecompressionNotificationInfo info = new XpkDecompressionNotificationInfo();
		info.mZipPath = zipPath;
		info.mPackageInfos = infos;
		if (taskHandler != null) {
			taskHandler.sendMessage(taskHandler.obtainMessage(
					MSG_ADD_NEW_ITEM, info));
		}
	}

}
