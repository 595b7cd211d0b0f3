/*
 * Adapts the heartbeat interval with a three-state machine driven by heartbeat outcomes. onEvent
 * reads the current state and event, may widen or narrow the interval through setInterval, and
 * then changes state through setState, which also clears the failure counter. Callers read the
 * result through getInterval. The single shared instance keeps the state, interval and retry count
 * from one event to the next.
 */
package unnamed;

public class HeartbeatManager {
    private HeartbeatState state = HeartbeatState.DETECT;
    /**
     * Starts at 235000 ms, which is also the value that network switches and pending failures fall
     * back to and the floor for backing off.
     */
    private long heartbeatInterval = 235000;
    /**
     * Counts timeouts or network errors in the current state, and two of them trigger a
     * transition. In PENDING it is counted but never incremented.
     */
    private long retries = 0;

    private static HeartbeatManager instance;

    private HeartbeatManager() {
    }

    /**
     * Lazily creates the shared instance on the first call, and later calls return that same
     * object.
     */
    public static HeartbeatManager getInstance() {
        if (instance == null) {
            instance = new HeartbeatManager();
        }
        return instance;
    }

    public void setState(HeartbeatState state) {
        GexinLogger.debug("GexinSdk", "--心跳状态转换 state:" + state);
        this.state = state;
        // Every transition clears the count, even a move back into the same state, so only
        // consecutive failures reach two.
        retries = 0;
    }

    public void setInterval(long interval) {
        GexinLogger.debug("GexinSdk", "--心跳间隔调整 interval:" + interval);
        heartbeatInterval = interval;
    }

    public long getInterval() {
        return heartbeatInterval;
    }

    public void onEvent(HeartbeatEvent event) {
        GexinLogger.debug("GexinSdk", "--心跳onEvent state:" + state + " event:" + event + " heart:" + heartbeatInterval + " retries:" + retries);
        switch (state) {
            case DETECT:
                switch (event) {
                    case HEARTBEAT_OK:
                        // Each success while probing grows the interval by 120000 ms, capped at
                        // 835000. For example, 235000 becomes 355000, and re-entering DETECT
                        // clears retries.
                        setInterval(min(heartbeatInterval + 120000, 835000));
                        setState(HeartbeatState.DETECT);
                        break;
                    case HEARTBEAT_TIMEOUT:
                    case NETWORK_ERROR:
                        retries += 1;
                        if (retries >= 2) {
                            // On the second failure the interval backs off one step and is then
                            // held. For example, after probing up to 475000 it settles at 355000
                            // in STABLE, and it never goes below 235000.
                            setInterval(max(heartbeatInterval - 120000, 235000));
                            setState(HeartbeatState.STABLE);
                        }
                        break;
                    case NETWORK_SWITCH:
                        setInterval(235000);
                        setState(HeartbeatState.DETECT);
                        break;
                    default:
                        break;
                }
                break;
            case STABLE:
                switch (event) {
                    case HEARTBEAT_OK:
                        setState(HeartbeatState.STABLE);
                        break;
                    case HEARTBEAT_TIMEOUT:
                    case NETWORK_ERROR:
                        retries += 1;
                        // Two failures at the held interval drop back to the base interval and
                        // wait in PENDING.
                        if (retries >= 2) {
                            setInterval(235000);
                            setState(HeartbeatState.PENDING);
                        }
                        break;
                    case NETWORK_SWITCH:
                        setInterval(235000);
                        setState(HeartbeatState.DETECT);
                        break;
                    default:
                        break;
                }
                break;
            case PENDING:
                switch (event) {
                    // A success while pending restarts probing from the base interval.
                    case HEARTBEAT_OK:
                        setInterval(235000);
                        setState(HeartbeatState.DETECT);
                        break;
                    case HEARTBEAT_TIMEOUT:
                    case NETWORK_ERROR:
                        // Failures here only re-enter PENDING, so the interval stays at 235000
                        // until a success or a network switch.
                        setState(HeartbeatState.PENDING);
                        break;
                    case NETWORK_SWITCH:
                        setInterval(235000);
                        setState(HeartbeatState.DETECT);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public long min(long a, long b) {
        return (a >= b) ? b : a;
    }

    public long max(long a, long b) {
        return (a <= b) ? b : a;
    }
}
