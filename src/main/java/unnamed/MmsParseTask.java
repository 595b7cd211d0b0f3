/*
 * Response task that parses a received byte payload into a list of parts with the shared
 * PayloadParser, reporting progress to the listener given at construction.
 */
package unnamed;

import java.util.List;

public class MmsParseTask extends TaskBase {

    public List mmsParts;
    public ProgressListener progressListener;

    public MmsParseTask(String appId, ProgressListener progressListener) {
        super(appId);
        SdkLogger.info("GexinSdk", appId);
        this.progressListener = progressListener;
    }

    /**
     * 返回消息类型
     * 
     * @return 消息类型
     */
    @Override
    public final int getMessageType() {
        return 65552;
    }

    @Override
    public void handleResponse(byte[] mmsData) {
        // parsed is cleared first and set only after parseItems returns, so a failed parse leaves
        // parsed false and mmsParts null.
        parsed = false;
        try {

			mmsParts = PayloadParser.getInstance().parseItems(mmsData, 0, progressListener);
            parsed = true;
        } catch (Exception e) {
            SdkLogger.info("GexinSdk", "parse mms data failed : " + e.getMessage());
            e.printStackTrace();
            mmsParts = null;
        	
        }
    }

}
