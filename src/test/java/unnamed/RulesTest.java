/*
 * Checks the table's rule logic through TableFixture: hand order by trump, which declare buttons
 * are allowed, lead and follow checks, the bottom's point limit, the effects of settings and the
 * penalty for a faulty throw. Each test builds a hand and selects cards, then either calls the
 * check directly or presses the play button and reads the alert or the sent message.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TableFixture.C;
import static unnamed.TableFixture.D;
import static unnamed.TableFixture.H;
import static unnamed.TableFixture.S;
import static unnamed.TableFixture.fill;
import static unnamed.TableFixture.sentCards;
import static unnamed.TableFixture.sorted;

import org.junit.After;
import org.junit.Test;

// 牌桌的规则: 理牌, 亮王, 首家和跟牌的检查, 扣底分, 设置, 首家出错
public class RulesTest {

    /**
     * Eight clubs passed to toTricks both as the bottom received and as the cards buried, which
     * leaves the dealt hand unchanged.
     */
    private static final int[] CLUBS = {C + 55, C + 56, C + 57, C + 58, C + 59, C + 60, C + 61, C + 63};

    private TableFixture f;

    @After
    public void close() throws Exception {
        if (f != null) {
            f.close();
        }
    }

    @Test
    public void handIsSortedByTheTrump() throws Exception {
        f = new TableFixture();
        f.rank = 8;                     // 打10, 红桃是主
        f.start(false, 1, C + 5, S + 2, 52, H + 12, D + 8, H + 3, 53, S + 12, C + 8, S + 9, H + 8, D + 12, S + 8,
            H + 57, C + 12, S + 7);
        f.declared();
        // Expected order: 53, then 52, then the four rank-8 cards with hearts first, the remaining
        // hearts high to low, then spades, diamonds and clubs. H+57 is listed as H+3, since the
        // copy 54 higher keeps the first copy's value.
        assertArrayEquals(new int[] {53, 52, H + 8, S + 8, D + 8, C + 8, H + 12, H + 3, H + 3, S + 12, S + 9, S + 7,
            S + 2, D + 12, C + 12, C + 5}, f.hand());
    }

    @Test
    public void jokerPairDeclaresOverOthersOnly() throws Exception {
        f = new TableFixture();
        f.start(true, -1, fill(25, 53, 53 + 54, 52, H));
        CardView jokers = f.canvas.declareButtons[5];
        assertTrue(jokers.enabled);
        // Holding both jokers enables the joker button, yet canDeclareJoker(52) is false.
        assertFalse(f.table.canDeclareJoker(52));
        f.in(8209, 0, 2, 1);            // 自己亮了就不能再用王反
        assertFalse(jokers.enabled);
        // Once seat 1 has declared over it, the joker pair is allowed again and sends 53 at offset
        // 12 and 2 at offset 16.
        f.in(8209, 1 << 16, 3, 2);
        assertTrue(jokers.enabled);
        f.press(jokers);
        Packet p = f.read(8209);
        assertEquals(53, p.getInt(12));
        assertEquals(2, p.getInt(16));
    }

    @Test
    public void leadChecks() throws Exception {
        f = new TableFixture();
        f.rank = 8;                     // 打10: 99JJ 是拖拉机
        f.toTricks(true, 0, fill(25, S + 12, S + 66, S + 9, S + 63, S + 7, S + 61, S + 5, H + 9), CLUBS, CLUBS);
        f.select(S + 9, S + 9, S + 7, S + 7);
        // checkTakeout gives 0 for an allowed lead and a code otherwise: 2 for two pairs plus a
        // single, 4 for cards of two suits.
        assertEquals(0, f.table.checkTakeout());
        f.select(S + 9, S + 9, S + 5);
        assertEquals(2, f.table.checkTakeout());
        f.select(S + 5, H + 9);
        assertEquals(4, f.table.checkTakeout());
        f.select(C + 12, C + 11);       // 梅花A和K, 手里没有更大的
        assertEquals(0, f.table.checkTakeout());
    }

    @Test
    public void followMustPlayPairsAndTractors() throws Exception {
        f = new TableFixture();
        f.toTricks(1, fill(25, S + 9, S + 63, S + 8, S + 62, S + 3, S + 4));
        f.play(1, 0, false, S + 12, S + 66);
        // Against a led pair, a holder of pairs must play one, and against a tractor, a tractor;
        // the accepted play is sent low to high.
        f.select(S + 3, S + 4);
        f.press(f.canvas.buttons[6]);
        assertEquals("首家出牌中包含对，您也有，因此您必须先出对。", f.alertText());
        f.play(1, 0, false, S + 12, S + 66, S + 11, S + 65);
        f.select(S + 9, S + 9, S + 3, S + 4);
        f.press(f.canvas.buttons[6]);
        assertEquals("首家出牌中包含拖拉机，您也有，因此您必须先出拖拉机。", f.alertText());
        f.select(S + 9, S + 9, S + 8, S + 8);
        f.press(f.canvas.buttons[6]);
        assertArrayEquals(new int[] {S + 8, S + 8, S + 9, S + 9}, sentCards(f.read(8205), 36, 4));
    }

    @Test
    public void oneDeckBottomHoldsAtMost25Points() throws Exception {
        f = new TableFixture(0, 0, "1 0 60 0 0 0 0 0 10 1 0 0");
        f.start(true, 0, fill(12, S + 12));
        f.declared();
        // With one deck, the first bury would carry more than 25 points and is refused; the second
        // is sent.
        f.bottom(0, S + 11, H + 11, D + 8, S + 3, D + 1, D + 2);
        f.select(S + 11, H + 11, D + 8, D + 1, D + 2, S + 12);
        f.press(f.canvas.buttons[6]);
        assertEquals("打一副牌时，底牌最多扣25分。", f.alertText());
        int[] ok = {S + 11, D + 8, S + 3, D + 1, D + 2, S + 12};
        f.select(ok);
        f.press(f.canvas.buttons[6]);
        assertArrayEquals(sorted(ok), sentCards(f.read(8195), 12, 6));
    }

    @Test
    public void settingsGiveRankJokersAndTimeLimit() throws Exception {
        f = new TableFixture(0, 0, "2 1 30 1 1 1 1 1 5 0 3 1");
        f.ready(-1);
        // These settings give rank 3 and allow only declare button 3 even though both jokers are
        // held; between rounds the ready limit falls between 14 s and 16 s.
        assertEquals(3, f.table.levelRank);
        f.deal(-1, fill(25, 53, 53 + 54, H + 3, S));
        assertTrue(f.canvas.declareButtons[3].enabled);
        assertFalse(f.canvas.declareButtons[4].enabled);
        assertFalse(f.canvas.declareButtons[5].enabled);
        f.in(8213, 0, 0, 1, 3);         // 局间准备的时限是一半
        long now = System.currentTimeMillis();
        f.canvas.tick(now + 14000);
        assertTrue(f.canvas.timerRunning);
        f.canvas.tick(now + 16000);
        assertEquals(0, f.read(-2147475440).getInt(12));
    }

    @Test
    public void bankersFaultyThrowPaysTheDefendersAndTakesCardsBack() throws Exception {
        f = new TableFixture();
        f.toTricks(false, 0, fill(25, S + 12, S + 7), CLUBS, CLUBS);
        f.select(S + 12, S + 7);
        f.press(f.canvas.buttons[6]);
        f.read(8205);
        Packet p = f.playPacket(0, 1, false, S + 12, S + 7);
        // The failed throw returns S+12 to the hand, so 24 cards are held with it first, and only
        // S+7 stays on the table; checksumB shows the 10-point penalty.
        p.buffer[16] = 1;
        p.putInt(36 + 20, 0);
        f.dispatch(p);
        assertEquals("其他玩家还有更大的单张，首家出牌从小。\n由于首家出错牌要罚10分", f.alertText());
        assertEquals(10, f.table.checksumB ^ 54321);
        assertEquals(24, f.table.seats[3].cardCount);
        assertEquals(S + 12, f.hand()[0]);
        assertEquals(D + 11, f.hand()[1]);
        assertEquals(1, f.table.seats[3].tableCount);
        assertEquals(S + 7, f.table.tableCards[3][0].value);
    }
}
