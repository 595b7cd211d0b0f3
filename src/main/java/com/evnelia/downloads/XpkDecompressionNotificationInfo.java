/*
 * Mutable record for one extraction item, shared by the manager, its background task and the
 * notification.
 */
package com.evnelia.downloads;

import com.evnelia.market.provider.PackageInfos;

class XpkDecompressionNotificationInfo {

	public PackageInfos mPackageInfos;
	public long mId;
	public String mZipPath;
	public long mTotalBytes;
	public long mCurrentBytes;
	public int mStatus;
	public String mTitle;
	public String mDescription;
	public String mApkFileName;

}
