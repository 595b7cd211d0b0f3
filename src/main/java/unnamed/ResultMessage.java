package unnamed;

/**
 * 显示结果消息
 */
public class ResultMessage extends BaseMessage {

    /**
     * 结果代码
     */
    public int resultCode;

    /**
     * 构造函数
     * 
     * @param resultCode
     *            结果代码
     */
    public ResultMessage(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * 返回消息类型
     * 
     * @return 消息类型
     */
    @Override
    public final int getMessageType() {
        // Every result has this one type, so receivers tell results apart by resultCode.
        return 65542;
    }
}
