/*
 * NetConnection calls dispatch for every non-join message, handleLeaveTimeout from heartbeats and
 * showReconnect when the link is lost.
 */
package unnamed;

// 大厅和网络连接调用牌桌的接口
public interface TableCallback {

    boolean dispatch(int type, Packet packet);

    void checkHeartbeat(long now);

    int handleSeatPresence(Incoming in);

    void handleLeaveBye(boolean isForce);

    void handleLeaveTimeout(int protocolType, long currentTime);

    void showMessage(int kind, String str);

    void showReconnect();
}
