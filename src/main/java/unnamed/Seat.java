/*
 * Holds one table position: who sits there, plus the per-round counts and state flags.
 */
package unnamed;

// 一个方位
public final class Seat {

    public int seatId;
    public String name = "";
    public Player player;
    public int iconIndex;
    public int rank;                    // 级牌
    public int cardCount;               // 手牌张数
    public int tableCount;              // 桌面上的牌数
    public int doubleFlag = 1;          // 允许旁观者看牌
    public int state;                   // 2 准备, 4 离开, 0x20 托管, 0x40 托管退出
    public boolean autoPlay;

    /**
     * Resets the per-round values only; seatId, name, player and iconIndex are kept.
     */
    public final void init() {
        rank = 0;
        cardCount = 0;
        tableCount = 0;
        doubleFlag = 1;
        state = 0;
        autoPlay = false;
    }
}
