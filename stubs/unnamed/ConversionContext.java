/*
 * Stand-in for the push service SDK's connection command base class, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; keeps the address and attachment it is given.
 */
package unnamed;

import java.io.IOException;

public abstract class ConversionContext {

    public String address;
    public boolean oneShot;
    public Object attachment;
    public String tag;

    public ConversionContext(String address, Object attachment) {
        this.address = address;
        this.attachment = attachment;
    }

    public int getType() {
        return 0;
    }

    public void onConnected() {
    }

    public void closeSocket() throws IOException, InterruptedException {
    }

    protected void onClose() {
    }
}
