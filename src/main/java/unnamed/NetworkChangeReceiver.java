/*
 * Reacts to network change broadcasts once the task scheduler exists. It reports a network switch
 * to the heartbeat manager, then either sets the relogin delay to zero or sends a heartbeat
 * request over the current client.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GexinMainService;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TaskScheduler.getInstance() != null) {
			HeartbeatManager.getInstance().onEvent(HeartbeatEvent.NETWORK_SWITCH);
			// 当前不在线，设置重连延迟为立即重连
			if (!BasicDataManager.loginInProgress) {
                SdkLogger.info("GexinSdk", "net change, set reConnectDelayTime to 0  !!!");
				DefaultNotifyAction.reloginDelay = 0L;
		    } else {
				// Heartbeats are throttled through the shared timestamp; e.g. two broadcasts 3 s
				// apart send only one. The send is also skipped when the service, its connection
				// or the client is missing.
				if ((System.currentTimeMillis() - BasicDataManager.timestamp) > 5 * 1000) {
                    BasicDataManager.timestamp = System.currentTimeMillis();
					if (((GexinMainService.getInstance() == null) || (GexinMainService
							.getInstance().connection == null)) || (GexinMainService.getClient() == null)) {
						return;
					}
					TaskScheduler.getInstance().sendRequest(
							ApiConfig.serverAddress, 3,
							GexinMainService.getClient(), new HeartbeatRequest(), false,
							15,
							new SocketTimeoutHandler(GexinMainService.getInstance()));
				}
			}
		}
	}

}
