/*
 * Checks how joining maps the server's seat code onto the four local seats, and what happens when
 * a join fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JoinTest {

    @Test
    public void joinFillsFourSeatsWithMeAtTheBottom() throws Exception {
        TableFixture f = new TableFixture(2, 0, "1 0 30 0 0 0 0 0 5 0 3 0");
        // Seat code 2 puts this player at index 3 and seat (2 + 1 + i) mod 4 at index i: index 0
        // holds p3, index 1 p0 and index 2 p1.
        assertEquals("me", f.table.seats[3].name);
        assertEquals(2, f.table.seats[3].seatId);
        assertEquals("p3", f.table.seats[0].name);
        assertEquals("p0", f.table.seats[1].name);
        assertEquals("p1", f.table.seats[2].name);
        assertFalse(f.table.isSpectator);
        assertEquals(6, f.table.cardsPerSeat());
        f.close();
    }

    @Test
    public void aSeatCodeAboveThreeWatchesThatSeat() throws Exception {
        TableFixture f = new TableFixture(5, 0, "2 0 60 0 0 0 0 0 10 1 0 0");
        // Code 5 watches seat 5 - 4 = 1, read-only.
        assertTrue(f.table.isSpectator);
        assertTrue(f.table.isReadOnly);
        assertEquals(1, f.table.seats[3].seatId);
        f.close();
    }

    @Test
    public void aFailedJoinLeavesNoConnectionForTheHeartbeat() throws Exception {
        TableFixture f = new TableFixture();
        f.close();                      // 服务器不在了, 再进入
        // Retrying with the server gone must show the reconnect question again and leave
        // lobby.connection null.
        f.canvas.onDialog(7, true);
        assertEquals(" 网络连接错误，您需要重新连接吗?", f.alertText());
        assertNull(f.lobby.connection);
    }
}
