/*
 * Chooses the push server address the client connects to. Addresses from a server-supplied list
 * come first, used in round-robin order with expired entries dropped. When none is left, it cycles
 * through the built-in normal or backup array according to domainType. domainType moves between
 * NORMAL, BACKUP and TRY_NORMAL through the login, login-OK and disconnect hooks, based on
 * timestamps kept in BasicDataManager.
 */
package unnamed;

import java.util.List;

/**
 * 服务器域名管理
 */
public class ServerAddressManager {

	/**
	 * 服务器地址切换列表
	 */
	private static List serverAddresses;
	/**
	 * Shared by the normal and backup arrays, so a change of domain type does not reset it.
	 */
	private static int normalIndex = 0;
	/**
	 * 服务器地址索引
	 */
	private static int addressIndex = 0;
	private static DomainType domainType = DomainType.NORMAL;
	/**
	 * 尝试使用正常域名次数
	 */
	private static int tryNormalReconnectTimes = 0;
    
	/**
	 * 切换服务器地址(优先从服务器列表中获取)
	 */
	public static void switchServerAddress() {
		
	    String address = getNextServerAddress();
	    if (address == null) {
	        if (domainType == DomainType.BACKUP) {
	            SdkLogger.info("ServerAddressManager", "switch from backup domain!");
	            // The index advances before it is read and wraps by modulo; e.g. with 3 addresses
	            // and normalIndex 2, the next address is entry 0.
	            normalIndex++;
	            normalIndex %= ApiConfig.backupServerAddresses.length;
	            address = ApiConfig.backupServerAddresses[normalIndex];
	        } else {
	            SdkLogger.info("ServerAddressManager", "switch from normal domain!");
	            normalIndex++;
                normalIndex %= ApiConfig.normalServerAddresses.length;
	            address = ApiConfig.normalServerAddresses[normalIndex];
	        }
	    }
	    SdkLogger.info("GexinSdk", "<-------------> Const.SERVER_Address changed : form["
                + ApiConfig.serverAddress + "] to[" + address + "]");
        ApiConfig.serverAddress = address;
    }

	
	/**
	 * 设置服务器地址列表
	 * 
	 * @param addresses
	 *            服务器地址列表
	 */
	public static void setServerAddresses(List addresses) {
		// Resets the cursor so a new list is read from its start. Passing null makes switching
		// fall back to the built-in arrays.
		ServerAddressManager.serverAddresses = addresses;
		addressIndex = 0;
	}

	private static void setDomainType(DomainType dType) {
	    SdkLogger.info("ServerAddressManager", "setDomainType : " + domainType + " ===> " + dType);
	    // A change of type discards any server-supplied list, so the new type's built-in addresses
	    // are used.
	    if (domainType != dType) 
	        setServerAddresses(null);
	    switch (dType) {
        // There is no break here: TRY_NORMAL resets its retry count only when entering from
        // another type, then falls through to install the normal address and URLs as NORMAL does.
        case TRY_NORMAL:
            if (domainType != dType)
                tryNormalReconnectTimes = 0;
        case NORMAL:
            ApiConfig.serverAddress = ApiConfig.normalServerAddresses[0];
            ApiConfig.apiUrl = "http://sdk.push.example:8003/api.php";
            ApiConfig.pushUrl = "http://sdk.push.example:8003/api.php";
            ApiConfig.logUrl = "http://sdk.push.example:8003/api.php";
            break;
        case BACKUP:
            if (domainType != dType) 
                BasicDataManager.setLastChange2BackupTime(System.currentTimeMillis());
            ApiConfig.serverAddress = ApiConfig.backupServerAddresses[0];
            ApiConfig.apiUrl = "http://sdk.push.example:8003/api.php";
            ApiConfig.pushUrl = "http://sdk.push.example:8003/api.php";
            ApiConfig.logUrl = "http://sdk.push.example:8003/api.php";
            break;
        }
        domainType = dType;
    }
	
	public static void callWhenLogin() {
	    SdkLogger.info("ServerAddressManager", "callWhenLogin. domainType : " + domainType);
	    switch (domainType) {
	    case BACKUP:
	        // After more than 24 hours (86400000 ms) since the last switch to backup, the next
	        // login retries the normal domain.
	        if ((System.currentTimeMillis() - BasicDataManager.lastChange2BackupTime) > 1000 * 60 * 60 * 24) {
	            SdkLogger.info("ServerAddressManager", "switch to TRY_NORMAL");
                setDomainType(DomainType.TRY_NORMAL);
	        }
            break;
	    }
	}
	
	public static void callWhenLoginOK() {
	    SdkLogger.info("ServerAddressManager", "callWhenLoginOK. domainType : " + domainType);
	    switch (domainType) {
	    case NORMAL:
	        BasicDataManager.setLastOfflineTime(System.currentTimeMillis());
	        break;
	    case TRY_NORMAL:
	        setDomainType(DomainType.NORMAL);
	        break;
	    }
	}
	
    public static void callWhenDisConnect() {
        callBeforeDisconnect();
        SdkLogger.info("ServerAddressManager", "callWhenDisConnect. domainType : " + domainType + ", isOnline : " + BasicDataManager.loginInProgress);
        if (BasicDataManager.loginInProgress) {
            BasicDataManager.setLastOfflineTime(System.currentTimeMillis());
        }
        switch (domainType) {
        case TRY_NORMAL:
            tryNormalReconnectTimes++;
            // After ten disconnects in TRY_NORMAL the client returns to the backup domain, and the
            // switch time is stamped.
            if (tryNormalReconnectTimes >= 10) 
                setDomainType(DomainType.BACKUP);
            SdkLogger.info("ServerAddressManager", "callWhenDisConnect. tryNormalReconnectTimes : " + tryNormalReconnectTimes);
            break;
        }
    }

    /**
	 * 获取下一个可用的服务器地址（移除已过期的服务器地址）
	 * 
	 * @return 可用的服务器地址，没有时返回null
	 */
	private static String getNextServerAddress() {
		String address = null;
		if (serverAddresses != null) {
			long now = System.currentTimeMillis();
			// Expired entries are removed in place, so the loop ends with either a live address or
			// an empty list. addressIndex wraps to 0 when it runs past the end.
			while (!serverAddresses.isEmpty()) {
				if (addressIndex >= serverAddresses.size()) {
					addressIndex = 0;
				}
				ServerAddress serverAddress = (ServerAddress) serverAddresses
						.get(addressIndex);
				if (serverAddress.expireTime >= now) {
					address = serverAddress.address;
					addressIndex++;
					break;
				} else {
					SdkLogger.info("GexinSdk",
							"serverAddress[" + serverAddress.address
									+ "] outDate, remove it!");
					serverAddresses.remove(serverAddress);
				}
			}
		}
		return address;
	}
	
	private static void callBeforeDisconnect() {
	    SdkLogger.info("ServerAddressManager", "callBeforeDisconnect. domainType : " + domainType);
        switch (domainType) {
        case NORMAL:
            long time = System.currentTimeMillis();
            // On the normal domain, a disconnect more than 15 days (1296000000 ms, which still
            // fits in an int) after the last stamped offline time moves to TRY_NORMAL if the last
            // backup switch is over a day old, and to BACKUP otherwise.
            if ((time - BasicDataManager.lastOfflineTime) > 1000*60*60*24*15) {
                if (time - BasicDataManager.lastChange2BackupTime > 1000*60*60*24) {
                    setDomainType(DomainType.TRY_NORMAL);
                } else {
                    setDomainType(DomainType.BACKUP);
                }
            }
            break;
        case BACKUP:
            if ((System.currentTimeMillis() - BasicDataManager.lastChange2BackupTime) > 1000 * 60 * 60 * 24) {
                SdkLogger.info("ServerAddressManager", "switch to TRY_NORMAL");
                setDomainType(DomainType.TRY_NORMAL);
            }
        }
    }
}
