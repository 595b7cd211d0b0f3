/*
 * Periodic task that sends a heartbeat request while a login is in progress, and otherwise just
 * reschedules itself. Its delay comes from HeartbeatManager's current interval, read at
 * construction and again at each reschedule, so interval changes apply to the next wait.
 */
package unnamed;

import com.igexin.sdk.GexinMainService;

import java.util.concurrent.TimeUnit;

public class HeartbeatTask extends TimedTask {
    GexinMainService service;

    public HeartbeatTask(GexinMainService service) {
        super(HeartbeatManager.getInstance().getInterval());
        this.service = service;
        reusable = true;
    }

    @Override
    protected void execute() {
        if (GexinBasicDataManager.loginInProgress) {
            GexinLogger.debug("GexinSdk", "heart beat send : " + System.currentTimeMillis());
            GexinLogger.trace("heartbeatReq");
            // Sends the request with a handler bound to the same service.
            service.a.send(ApiConfig.serverAddress, 3, GexinMainService.a(), new HeartbeatRequest(), false, 15, new SocketTimeoutHandler(service));
            service.p();
        } else {
            // Does not send, but keeps the timer running so the check repeats after another
            // interval.
            scheduleHeartbeat();
            GexinLogger.debug("GexinSdk", "isOnline = false, refresh wait time.");
        }
    }

    public void onReset() {
    }

    @Override
    public void onSessionEnd() {
        super.onSessionEnd();
        // Reschedules after each session end unless the task was cancelled.
        if (!cancelled) {
            scheduleHeartbeat();
        }
    }

    public void scheduleHeartbeat() {
        GexinLogger.debug("GexinSdk", "--心跳 延时:" + HeartbeatManager.getInstance().getInterval());
        schedule(HeartbeatManager.getInstance().getInterval(), TimeUnit.MILLISECONDS);
    }

    @Override
    public final int getType() {
        return 0x80000006;
    }
}
