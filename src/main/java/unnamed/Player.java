/*
 * Holds a lobby player's seat id, name and icon index.
 */
package unnamed;

// 大厅里的玩家
public final class Player {

    public int seatId;
    public String name = "";
    public int iconIndex;
}
