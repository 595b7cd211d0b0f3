/*
 * Keep-alive request handler that, on a socket timeout, disconnects through the main service's
 * connection manager while loginInProgress is set and then resets its timeout. Request completion
 * is ignored.
 */
package unnamed;

import com.igexin.sdk.GexinMainService;

/**
 * socket请求超时处理
 */
public class SocketTimeoutHandler extends RequestHandler {

    GexinMainService service;
    
    /**
     * 构造函数
     */
    public SocketTimeoutHandler(GexinMainService service) {
        keepAlive = true;
        this.service = service;
    }

    @Override
    public void resetTimeout() {
        super.resetTimeout();
    }

    /**
     * 发生socket超时异常
     * 
     * @param ex
     *            超时的请求
     */
    @Override
    public void onSocketTimeout(ExceptionMessage ex) {
        SdkLogger.info("GexinSdk", "<#################> socket timeout!");

        /* 读写超时时，在线则直接断开连接 */
        if (BasicDataManager.loginInProgress) {
            GexinMainService.connectionManager.disconnect();
        }
        SdkLogger.info("GexinSdk",
                "<#################> request disConnect command!");
        // The timeout is reset whether or not a disconnect happened.
        resetTimeout();
    }

    @Override
    public void onRequestDone(ExceptionMessage ex) {
    }

}
