/*
 * Opens and tears down a non-blocking TCP channel registered with a shared NIO selector. connect
 * reuses or creates a channel, splits the address string, registers for connect readiness and
 * starts a non-blocking connect. closeChannel either only marks the connector closed or closes the
 * channel and cancels both selection keys. close also drops the channel and selector references.
 * The closed flag makes connect throw and isConnected return false.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public final class SocketConnector implements Connectable, ChannelHandler {
    Selector selector;
    String name;
    SocketChannel channel;
    SelectionKey connectKey;
    SelectionKey writeKey;
    boolean closed;
    long connectTime;

    public SocketConnector(Selector selector) {
        this.name = getClass().getSimpleName();
        this.selector = selector;
        // Sets a JVM-wide property asking address lookups to prefer IPv4, which affects the whole
        // process and not just this connector.
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    public void close() {
        try {
            // Closes immediately rather than deferring. Any failure is printed and swallowed so
            // the references below are still cleared.
            closeChannel(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        channel = null;
        selector = null;
    }

    final void setSelector(Selector selector) {
        this.selector = selector;
    }

    public final void closeChannel(boolean closeOnNextIdle) throws IOException {
        // With true, only the flag is set: the channel stays open, but from then on connect throws
        // and isConnected reports false.
        if (closeOnNextIdle) {
            closed = true;
        } else {
            try {
                if (channel != null)
                    channel.close();
            } finally {
                // Runs in finally so the keys are cancelled and detached even if closing the
                // channel throws.
                if (connectKey != null) {
                    connectKey.cancel();
                    connectKey.attach(null);
                }
                if (connectKey != null)
                    connectKey = null;
                if (writeKey != null) {
                    writeKey.cancel();
                    writeKey.attach(null);
                }
                if (writeKey != null)
                    writeKey = null;
            }
        }
    }

    public final boolean connect(String socketAddress) throws IOException {
        if (closed) throw new IllegalStateException();

        final SocketChannel channel = openChannel();
        this.channel = channel;
        // Uses elements 1 and 2 of the split address as host and port. A non-numeric port makes
        // Integer.parseInt throw before anything is registered.
        String hp[] = ByteUtils.splitAddress(socketAddress);

        final InetSocketAddress socketTarget = new InetSocketAddress(hp[1], Integer.parseInt(hp[2]));

        // Registers before connecting so the selector can report completion. Registration requires
        // non-blocking mode, which configureChannel sets.
        connectKey = channel.register(selector, SelectionKey.OP_CONNECT);

        connectTime = System.currentTimeMillis();
        // In non-blocking mode this usually returns before the handshake ends, leaving the
        // connection pending.
        channel.connect(socketTarget);
        GexinLogger.trace("connected");

        // Log remote and local endpoints
        Socket socket = channel.socket();
        InetAddress laddress = socket.getLocalAddress();
        String localIp = (laddress != null) ? laddress.getHostAddress() : "0.0.0.0";

        GexinLogger.trace("connecting|" +
                socketTarget.getAddress().getHostAddress() + ":" + socketTarget.getPort() + "|" +
                localIp + ":" + socket.getLocalPort());

        this.channel = channel;
        return true;
    }

    final void setWriteInterest(boolean interested) {
        // Does nothing unless a valid write key exists. Other interest bits are kept, and only
        // OP_WRITE is added or removed.
        if (writeKey != null && writeKey.isValid()) {
            final int ops = writeKey.interestOps();
            writeKey.interestOps(interested ? ops | SelectionKey.OP_WRITE : ops & ~SelectionKey.OP_WRITE);
        }
    }

    public final boolean isConnected() {
        // A pending connect counts, so this can be true before the handshake completes.
        return channel != null && !closed && channel.isOpen() && (channel.isConnected() || channel.isConnectionPending());
    }

    SocketChannel openChannel() throws IOException {
        // Reuses the current channel while it is open, so a repeated connect does not open a new
        // socket.
        return (channel != null && channel.isOpen()) ? channel : configureChannel(SocketChannel.open());
    }

    private SocketChannel configureChannel(SocketChannel channel) throws IOException {
        channel.configureBlocking(false);

        Socket socket = channel.socket();
        // Keeps Nagle's algorithm on. Linger 0 makes close reset the connection instead of waiting
        // to send queued data.
        socket.setTcpNoDelay(false);
        socket.setSoLinger(true, 0);
        return channel;
    }
}
