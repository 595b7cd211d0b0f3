/*
 * Closes the socket connection for an address, derived by replacing the first "disConnect" in the
 * given address with "socket". onConnected looks up that connection, and closeSocket later sets
 * its closing flag and closes it.
 */
package unnamed;

import java.io.IOException;

public class SocketDisconnectTask extends ConversionContext {
    SocketConnection connection;

    @Override
    public final int getType() {
        return -2045;
    }

    public SocketDisconnectTask(String socketAddress) {
        super(socketAddress, null);
        address = address.replaceFirst("disConnect", "socket");
        oneShot = true;
    }

    @Override
    public void onConnected() {
        super.onConnected();

        // Must run before closeSocket, which reads connection without a null check.
        connection = SocketConnection.obtain(address, attachment);
        GexinLogger.info(tag, "DisConnect!");
    }

    @Override
    public void closeSocket() throws IOException, InterruptedException {
        super.closeSocket();
        if (!connection.closing.get()) {
            // Try a bounded number of times to claim the closing flag
            int times = 0;
            // Gives up after 12 failed attempts. Whichever thread set the flag, the check below
            // closes the connection once it is set.
            while (!connection.closing.compareAndSet(false, true)) {
                if (times++ > 10) {
                    break;
                }
            }
            if (connection.closing.get()) {
                connection.close();
            }
        }
    }

    @Override
    protected void onClose() {

    }
}
