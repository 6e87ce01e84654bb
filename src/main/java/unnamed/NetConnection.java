/*
 * Keeps a socket to the server with one reader and one writer thread. send copies each message
 * into a queue shared by all instances, and the writer drains it in order. The reader parses each
 * message and hands it to the lobby or the table. sendHeartbeat is driven from outside and
 * compares the last receive time with the last heartbeat to report timeouts. close stops both
 * loops through the closed flag, and a failure on either thread goes through lost, which reports
 * only the first unexpected loss.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// 与服务器的连接: 发送队列, 心跳, 读线程把每个消息交给牌桌
public final class NetConnection implements Runnable {

    public static final int HEARTBEAT = 275;

    private static Vector queue = new Vector();   // 待发送的消息

    /**
     * While positive, the writer stops once the queue is empty, waits this long and then closes,
     * and lost stays silent.
     */
    public long closeDelay;             // 发完后延时关闭(毫秒)
    private StreamConnection socket;
    private DataInputStream in;
    private OutputStream out;
    private TableCallback table;
    private Lobby lobby;
    private boolean closed;
    private long lastReceived;
    private long lastHeartbeat;

    public NetConnection(TableCallback table, Lobby lobby) {
        this.table = table;
        this.lobby = lobby;
    }

    public final void open(String address) throws IOException {
        socket = (StreamConnection) Connector.open("socket://" + address);
        in = socket.openDataInputStream();
        out = socket.openOutputStream();
        // Anything queued before open is dropped here, because the queue is static.
        queue.removeAllElements();
        lastReceived = System.currentTimeMillis();
        lastHeartbeat = lastReceived;
        new Thread(this).start();
        new Thread(new Runnable() {
            public void run() {
                write();
            }
        }).start();
    }

    public static int queuedCount() {
        return queue.size();
    }

    public final boolean send(byte[] data, int offset, int length) {
        if (closed) {
            return false;
        }
        // The copy lets the caller reuse its buffer at once.
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        synchronized (queue) {
            queue.addElement(copy);
            queue.notifyAll();
        }
        return true;
    }

    // 上次心跳后没有收到任何消息时提示超时
    public final void sendHeartbeat() {
        if (closed) {
            return;
        }
        long now = System.currentTimeMillis();
        // open sets both times equal, so the first heartbeat never alerts; after that, a heartbeat
        // with no message read since the previous one is reported as a timeout.
        if (lastReceived < lastHeartbeat) {
            table.handleLeaveTimeout(HEARTBEAT, now);
        }
        lastHeartbeat = now;
        Packet packet = new Packet(8);
        packet.putInt(0, HEARTBEAT);
        send(packet.buffer, 0, 8);
    }

    public final void close() {
        closed = true;
        synchronized (queue) {
            queue.notifyAll();
        }
        try {
            socket.close();
            in.close();
            out.close();
        } catch (IOException e) {
            System.out.println("close " + e);
        }
    }

    // 写线程: 消息写完才出队, 所以queuedCount包括阻塞中的消息
    private void write() {
        try {
            while (!closed) {
                byte[] data = null;
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        if (closeDelay > 0) {
                            break;
                        }
                        // The timed wait rechecks closed and closeDelay at least once a second,
                        // even without a notify.
                        queue.wait(1000L);
                        continue;
                    }
                    data = (byte[]) queue.firstElement();
                }
                out.write(data);
                out.flush();
                queue.removeElement(data);
            }
            // This is reached without closed only through the closeDelay break, so pending
            // messages are flushed before the delayed close.
            if (!closed) {
                Thread.sleep(closeDelay);
                close();
            }
        } catch (Exception e) {
            lost(e);
        }
    }

    // 读线程: 负类型的消息头为12字节
    public final void run() {
        try {
            byte[] header = new byte[8];
            while (!closed) {
                in.readFully(header);
                Packet head = new Packet(8);
                head.putBytes(0, header, 8);
                int type = head.getInt(0);
                // For example, type -5 with length 20 makes size 32, so 24 more bytes are read
                // after the header.
                int size = head.getInt(4) + ((type < 0) ? 12 : 8);
                Packet packet = new Packet(size);
                packet.putBytes(0, header, 8);
                in.readFully(packet.buffer, 8, size - 8);
                lastReceived = System.currentTimeMillis();
                if (type == Lobby.JOIN) {
                    lobby.handleJoinReply(packet);
                } else {
                    table.dispatch(type, packet);
                }
            }
        } catch (Exception e) {
            lost(e);
        }
    }

    private void lost(Exception e) {
        // close sets closed first, so when the second thread fails after a loss, that failure is
        // ignored.
        if (!closed && closeDelay == 0) {
            System.out.println("connection lost " + e);
            close();
            table.showReconnect();
        }
    }
}
