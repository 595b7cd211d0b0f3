package com.evnelia.market.model;

/**
 * 该枚举为app中下载进度对应的状态
 */
public enum PackageState {
	/**初始化状态 未下载 未安装***/
	INITIAL,
	
	/**等待状态**/
	INSTALL_DOWNLOAD_WAIT,
	INSTALL_DOWNLOAD_WAIT_IGNORE,
	UPDATE_DOWNLOAD_WAIT,
	UPDATE_DOWNLOAD_WAIT_IGNORE,
	
	/**下载中暂停等待状态**/
	INSTALL_DOWNLOADING_PAUSED_WAIT,
	INSTALL_DOWNLOADING_PAUSED_WAIT_IGNORE,
	UPDATE_DOWNLOADING_PAUSED_WAIT,
	UPDATE_DOWNLOADING_PAUSED_WAIT_IGNORE,
	
	/**下载并安装状态***/
	INSTALL_DOWNLOADING,//install downloading
	INSTALL_DOWNLOAD_FAILED,
	INSTALL_WAIT,//install download finished and wait to install
	INSTALL_FAILED,//install download finished, but install failed
	SILENT_INSTALLING,//silent install is running
	DOWNLOADED_INSTALLING,//中途退出app导致的 下载完成 并正在安装
	UPDATED_INSTALLING,//下载并更新安装
	
	/**下载并更新状态***/
	UPDATE_DOWNLOADING,//update downloading
	UPDATE_DOWNLOAD_FAILED,
	UPDATE_WAIT,//update download finished and wait to install
	UPDATE_FAILED, //update download finished, but install failed
	
	/**下载暂停状态***/
	INSTALL_DOWNLOADING_PAUSED,//安装下载暂停 进入wifi暂停
	UPDATE_DOWNLOADING_PAUSED,
	INSTALL_DOWNLOADING_PAUSED_BY_USER,
	UPDATE_DOWNLOADING_PAUSED_BY_USER;

	/**
	 * Equals isInitWaiting or isPausedWaiting. The _IGNORE states are left out and match only
	 * isWaitingIgnored.
	 */
	public boolean isWaiting() {
		return this == INSTALL_DOWNLOAD_WAIT
				|| this == UPDATE_DOWNLOAD_WAIT
				|| this == INSTALL_DOWNLOADING_PAUSED_WAIT
				|| this == UPDATE_DOWNLOADING_PAUSED_WAIT;
	}

	public boolean isInitWaiting() {
		return this == INSTALL_DOWNLOAD_WAIT || this == UPDATE_DOWNLOAD_WAIT;
	}

	public boolean isPausedWaiting() {
		return this == INSTALL_DOWNLOADING_PAUSED_WAIT
				|| this == UPDATE_DOWNLOADING_PAUSED_WAIT;
	}

	public boolean isWaitingIgnored() {
		return this == INSTALL_DOWNLOAD_WAIT_IGNORE
				|| this == UPDATE_DOWNLOAD_WAIT_IGNORE
				|| this == INSTALL_DOWNLOADING_PAUSED_WAIT_IGNORE
				|| this == UPDATE_DOWNLOADING_PAUSED_WAIT_IGNORE;
	}
	
	public boolean isDownloading() {
		return this == INSTALL_DOWNLOADING || this == UPDATE_DOWNLOADING;
	}

	/**
	 * Covers network pauses and user pauses alike, for both install and update.
	 */
	public boolean isDownloadingPaused() {
		return this == INSTALL_DOWNLOADING_PAUSED
				|| this == UPDATE_DOWNLOADING_PAUSED
				|| this == INSTALL_DOWNLOADING_PAUSED_BY_USER
				|| this == UPDATE_DOWNLOADING_PAUSED_BY_USER;
	}

	public boolean isDownloadedWaiting() {
		return this == INSTALL_WAIT || this == UPDATE_WAIT;
	}

	public boolean isDownloadFailed() {
		return this == INSTALL_DOWNLOAD_FAILED
				|| this == UPDATE_DOWNLOAD_FAILED;
	}
	
	public boolean isIntallFailed() {
		return this == INSTALL_FAILED || this == UPDATE_FAILED;
	}

	/**
	 * INSTALL_WAIT and UPDATE_WAIT are not installing states; they match isDownloadedWaiting.
	 */
	public boolean isInstalling() {
		return this == DOWNLOADED_INSTALLING || this == SILENT_INSTALLING
				|| this == UPDATED_INSTALLING;
	}
}
