/*
 * Drives the real table and canvas through TableFixture. Each test presses buttons or answers
 * dialogs, reads back the messages the table sends, injects server messages with in or dispatch,
 * and checks seats, hand, alerts and buttons. Messages are checked only by their type number and
 * field offsets. The @After method closes whatever fixture is left, so a test that opens several
 * fixtures closes all but the last one itself.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.TableFixture.C;
import static unnamed.TableFixture.D;
import static unnamed.TableFixture.H;
import static unnamed.TableFixture.S;
import static unnamed.TableFixture.SETTINGS;
import static unnamed.TableFixture.fill;
import static unnamed.TableFixture.packet;
import static unnamed.TableFixture.sentCards;
import static unnamed.TableFixture.sorted;
import static unnamed.TableFixture.waitFor;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

// 牌桌上用户能做的事, 每件一个测试
public class JobsTest {

    private TableFixture f;

    @After
    public void close() throws Exception {
        if (f != null) {
            f.close();
        }
    }

    @Test
    public void readyThenDealAtOnceAndCardByCard() throws Exception {
        // Seat code 2 puts this player in seat id 2, as JoinTest shows.
        f = new TableFixture(2, 0, SETTINGS);
        f.press(f.canvas.buttons[0]);
        Packet p = f.read(-2147475440);
        assertEquals(2, p.getInt(12));
        assertEquals(1, p.getInt(36));
        // Bit 2 of state is the ready flag given in Seat, so after the ready exchange every seat
        // must show it.
        f.ready(-1);
        for (Seat s : f.table.seats) {
            assertEquals(2, s.state & 2);
        }
        int[] cards = fill(25, S + 12);
        // Dealt all at once, the hand holds exactly the dealt cards, order aside, and state moves
        // to 3.
        f.start(false, -1, cards);
        assertArrayEquals(sorted(cards), sorted(f.hand()));
        assertEquals(3, f.table.state);
        // 一张张发: 牌值加偏移7, 8218 揭开
        int[] next = fill(25, H + 5, H + 5 + 54, 53);
        // A 24-byte header, then one byte per card.
        p = packet(8214, 24 + 25);
        p.putInt(8, 25);
        p.putInt(12, -1);
        p.putInt(20, 1);
        for (int i = 0; i < 25; i++) {
            p.buffer[24 + i] = (byte) (next[i] + 7);
        }
        f.dispatch(p);
        // The reveal happens asynchronously, so waitFor polls until seat 3 holds 10 cards, and
        // sync runs before the first 10 are compared.
        f.in(8218, 10 << 16 | 7 << 8);
        waitFor(() -> f.table.seats[3].cardCount == 10);
        f.sync();
        assertArrayEquals(sorted(Arrays.copyOf(next, 10)), sorted(f.hand()));
        // A second 8218 lets the count run on to all 25.
        f.in(8218, 10 << 24 | 15 << 16 | 7 << 8);
        waitFor(() -> f.table.seats[3].cardCount == 25);
        f.sync();
        assertArrayEquals(sorted(next), sorted(f.hand()));
    }

    @Test
    public void declareCounterAndAnswerTheMenu() throws Exception {
        f = new TableFixture();
        f.start(true, -1, fill(25, H, H + 54, S));
        // The declare button's message carries 2 at offset 12 and 1 at offset 16; the
        // counter-declaration below must send 2 at offset 16.
        f.press(f.canvas.declareButtons[3]);
        Packet p = f.read(8209);
        assertEquals(0, p.getShort(8));
        assertEquals(2, p.getInt(12));
        assertEquals(1, p.getInt(16));
        String[] refusals = {"别人已亮了主牌，您必须亮更多张同花色级牌才能反掉别人。", "刚才的牌也是您亮的，您不能反掉自己。", "不能亮这样的主牌。"};
        for (int i = 0; i < 3; i++) {
            // Each refusal code from 1 to 3 in an 8210 reply shows its own text.
            f.in(8210, i + 1);
            assertEquals(refusals[i], f.alertText());
        }
        // Another seat declares a single S, which appears on table spot 1.
        f.in(8209, 2 << 16, 3, 1);
        assertEquals(1, f.table.seats[1].tableCount);
        assertEquals(S, f.table.tableCards[1][0].value);
        f.press(f.canvas.declareButtons[3]);
        p = f.read(8209);
        assertEquals(2, p.getInt(12));
        assertEquals(2, p.getInt(16));
        f.in(8209, 0, 2, 2);
        // 8216 opens the menu (menuState 8), and choosing item 0 sends 8194.
        f.in(8216, 0);
        assertEquals(8, f.canvas.menuState);
        f.menu(0);
        p = f.read(8194);
        assertEquals(0, p.getShort(8));
        assertEquals(2, p.getInt(12));
        for (int s = 0; s < 4; s++) {
            // Once all four seats answer 8194, state becomes 4 and startSeat 3.
            f.in(8194, s << 16, 2);
        }
        assertEquals(4, f.table.state);
        assertEquals(3, f.table.startSeat);
    }

    @Test
    public void redealAnsweredThenAskedAndRefused() throws Exception {
        f = new TableFixture();
        f.start(true, -1, fill(25, S + 12));
        // A server 8202 with 1 shows the redeal notice, and answering dialog 3 with yes sends the
        // reply checked next.
        f.in(8202, 1);
        assertEquals("庄家请求重新发牌，等待其他游戏者响应...", f.alertText());
        f.canvas.onDialog(3, true);
        Packet p = f.read(-2147475446);
        assertEquals(0, p.getInt(12));
        assertEquals(1, p.getInt(16));
        assertEquals(1, p.getInt(20));
        // After 8216, the first declare button serves as the redeal request.
        f.in(8216, 0);
        CardView redeal = f.canvas.declareButtons[0];
        assertTrue(redeal.visible && redeal.enabled);
        f.press(redeal);
        p = f.read(8202);
        assertEquals(0, p.getInt(8));
        assertEquals(1, p.getInt(12));
        // The button is disabled while the request is out and is enabled again once a seat
        // refuses.
        assertFalse(redeal.enabled);
        f.in(8202, 0);
        for (int s = 1; s < 4; s++) {
            // Seats 1 and 2 agree and seat 3 refuses with a final 0, so the alert names p3.
            f.in(-2147475446, 0, s, 1, s == 3 ? 0 : 1);
        }
        assertEquals("p3  不同意!", f.alertText());
        assertTrue(redeal.enabled);
    }

    @Test
    public void bankerTakesTheBottomAndBuriesIt() throws Exception {
        f = new TableFixture();
        int[] cards = fill(25, S + 12);
        int[] bottom = {S + 3, S + 8, H + 11, D + 5 + 54, C + 6 + 54, C + 7 + 54, C + 8 + 54, C + 9 + 54};
        f.start(true, 0, cards);
        f.declared();
        // Taking the 8 bottom cards grows the hand from 25 to 33.
        f.bottom(0, bottom);
        assertEquals(33, f.table.seats[3].cardCount);
        int[] all = Arrays.copyOf(cards, 33);
        System.arraycopy(bottom, 0, all, 25, 8);
        assertArrayEquals(sorted(all), sorted(f.hand()));
        f.select(bottom);
        f.press(f.canvas.buttons[6]);
        Packet p = f.read(8195);
        assertEquals(0, p.getInt(8));
        assertArrayEquals(sorted(bottom), sentCards(p, 12, 8));
        String[] refusals = {"打一副牌时，底牌最多扣25分。", "扣底时出现错误，请重新扣底牌。"};
        // After each refusal the play button is enabled again, so the player can retry.
        for (int i = 0; i < 2; i++) {
            f.in(8212, i + 1);
            assertEquals(refusals[i], f.alertText());
            assertTrue(f.canvas.buttons[6].enabled);
        }
        // The server's echo of the buried cards arrives while the press is handled; afterwards the
        // hand is back to the 25 dealt cards, bottomCards hold the buried ones and state is 6.
        p = packet(8195, 12 + 8 * 28);
        f.cards(p, 12, bottom);
        f.pressWhileReplying(f.canvas.buttons[6], p);
        assertArrayEquals(sorted(cards), sorted(f.hand()));
        int[] buried = new int[8];
        for (int i = 0; i < 8; i++) {
            buried[i] = f.table.bottomCards[i].value;
        }
        assertArrayEquals(sorted(bottom), sorted(buried));
        assertEquals(6, f.table.state);
        assertTrue(f.canvas.buttons[6].enabled);
    }

    @Test
    public void bankerLeadsAfterBurying() throws Exception {
        f = new TableFixture();
        int[] bottom = {C + 55, C + 56, C + 57, C + 58, C + 59, C + 60, C + 61, C + 62};
        int[] buried = {H + 5, C + 55, C + 56, C + 57, C + 58, C + 59, C + 60, C + 61};
        // 扣掉排在黑桃前面的红桃7, 然后出一对K
        f.toTricks(true, 0, fill(25, H + 5, S + 12, S + 11, S + 11 + 54, S + 4), bottom, buried);
        // A lead that mixes spades and clubs is refused with an alert.
        f.select(S + 12, C + 5);
        f.press(f.canvas.buttons[6]);
        assertEquals("首家每次只能出一种花色的牌。", f.alertText());
        f.select(S + 11, S + 11);
        f.press(f.canvas.buttons[6]);
        // A button that is still enabled means the lead was refused, so the alert text becomes the
        // failure message.
        if (f.canvas.buttons[6].enabled) {
            fail(f.alertText());
        }
        Packet p = f.read(8205);
        assertEquals(0, p.getInt(8));
        assertEquals(2, p.getInt(12));
        // The accepted pair goes out as an 8205 with its cards from offset 36.
        assertArrayEquals(new int[] {S + 11, S + 11}, sentCards(p, 36, 2));
    }

    @Test
    public void followMustFollowSuit() throws Exception {
        f = new TableFixture();
        f.toTricks(1, fill(25, S + 3, S + 4));
        f.play(1, 2, false, S + 12);
        f.play(2, 3, false, S + 9);
        f.play(3, 0, false, S + 10);
        // With spades still in hand after three spade plays, a club is refused, and then the spade
        // is sent.
        f.select(C + 5);
        f.press(f.canvas.buttons[6]);
        assertEquals("出牌错误\n\n您还有当前要出的花色牌，不能出其它花色牌。", f.alertText());
        f.select(S + 3);
        f.press(f.canvas.buttons[6]);
        assertArrayEquals(new int[] {S + 3}, sentCards(f.read(8205), 36, 1));
    }

    @Test
    public void tricksShownCountedAndPenalised() throws Exception {
        f = new TableFixture();
        f.toTricks(1, fill(25, S + 12));
        // 庄家甩牌出错, 只接受了小的那张, 罚10分给闲家
        Packet p = f.playPacket(1, 2, false, S + 11, S + 3);
        // With these two edits the packet reports a failed throw, leaving only S+3 on seat 0's
        // spot.
        p.buffer[16] = 1;
        p.putInt(36 + 20, 0);
        f.dispatch(p);
        assertEquals("其他玩家还有更大的单张，首家出牌从小。\n由于首家出错牌要罚10分", f.alertText());
        // checksumB holds the defenders' points XOR 54321; unmasked, it gives the 10-point penalty
        // here, and the finished trick later raises it to 25.
        assertEquals(10, f.table.checksumB ^ 54321);
        assertEquals(1, f.table.seats[0].tableCount);
        assertEquals(S + 3, f.table.tableCards[0][0].value);
        f.play(2, 3, false, S + 8);
        assertEquals(1, f.table.seats[1].tableCount);
        assertEquals(S + 8, f.table.tableCards[1][0].value);
        f.play(3, 0, false, S + 4);
        f.select(S + 12);
        // The reply to my S+12 closes the trick: it moves into lastTrickCards, wonCount reaches 2
        // and the button is enabled for the next lead.
        f.pressWhileReplying(f.canvas.buttons[6], f.playPacket(0, 0, true, S + 12));
        assertTrue(f.canvas.buttons[6].enabled);
        assertEquals(S + 8, f.canvas.lastTrickCards[1][0].value);
        assertEquals(S + 12, f.canvas.lastTrickCards[3][0].value);
        assertEquals(2, f.table.wonCount);
        f.select(C + 5);
        f.press(f.canvas.buttons[6]);
        f.read(8205);
        assertFalse(f.canvas.buttons[6].enabled);
        // An 8211 refusal with -11 shows the card-count rule and re-enables the button.
        f.in(8211, -11);
        assertEquals("出牌数必须和首家一至。", f.alertText());
        assertTrue(f.canvas.buttons[6].enabled);
        assertEquals(25, f.table.checksumB ^ 54321);
    }

    @Test
    public void lastTrickShownForAMoment() throws Exception {
        f = new TableFixture();
        f.toTricks(1, fill(25, S + 12));
        f.play(1, 2, false, S + 11);
        f.play(2, 3, false, S + 8);
        f.play(3, 0, false, S + 4);
        f.play(0, 2, true, S + 12);
        f.play(2, 3, false, H + 9);
        // flashLastTrick runs on its own thread: it first puts the previous trick back on the
        // spots, then restores the current one (H+9 on seat 1), and join waits for that.
        Thread t = new Thread(f.table::flashLastTrick);
        t.start();
        waitFor(() -> f.table.seats[0].tableCount == 1);
        assertEquals(S + 11, f.table.tableCards[0][0].value);
        assertEquals(S + 8, f.table.tableCards[1][0].value);
        t.join();
        assertEquals(0, f.table.seats[0].tableCount);
        assertEquals(1, f.table.seats[1].tableCount);
        assertEquals(H + 9, f.table.tableCards[1][0].value);
    }

    @Test
    public void roundEndCountsTheBottomAndGetsReadyAgain() throws Exception {
        f = new TableFixture();
        f.start(true, 1, fill(25, S + 12));
        // A round-end packet with the bottom cards from offset 48; the bottom's 50 points appear
        // in checksumA XOR 12345 and the defenders' 50 in checksumB XOR 54321.
        Packet p = packet(8213, 48 + 8 * 28);
        p.putInt(8, 8);
        p.buffer[12] = 2;
        p.putInt(16, 2);
        p.putInt(20, 5);
        p.putInt(28, 1);
        for (int i = 0; i < 4; i++) {
            p.putInt(32 + i * 4, i + 1);
        }
        f.cards(p, 48, S + 3, S + 8, S + 11, S + 4, D + 5, D + 6, D + 7, C + 1);
        f.dispatch(p);
        assertEquals(50, f.table.checksumA ^ 12345);
        assertEquals(50, f.table.checksumB ^ 54321);
        assertEquals("底牌50分, 闲家共得50分", f.canvas.statusText);
        assertEquals(S + 11, f.table.bottomCards[2].value);
        // The table returns to state 1 with startSeat 1 and the new rank 5 on seats 1 and 3.
        assertEquals(1, f.table.state);
        assertEquals(1, f.table.startSeat);
        assertEquals(5, f.table.seats[1].rank);
        assertEquals(5, f.table.seats[3].rank);
        // Between rounds the play button sends the ready message with 0 at offset 12; after 8220
        // the next one carries 1 at offset 36.
        f.press(f.canvas.buttons[6]);
        assertEquals(0, f.read(-2147475440).getInt(12));
        f.in(8220);
        assertEquals(1, f.read(-2147475440).getInt(36));
        // 8217 gives one score per seat, and roundScore is indexed by sideOf, so seat i's 10*(i+1)
        // lands at its side's index.
        f.in(8217, 10, 20, 30, 40);
        for (int i = 0; i < 4; i++) {
            assertEquals(10 * (i + 1), f.table.roundScore[f.table.sideOf(i)]);
        }
    }

    @Test
    public void trusteeshipOnOffAndAfterATimeOut() throws Exception {
        f = new TableFixture();
        int[] bottom = {C + 55, C + 56, C + 57, C + 58, C + 59, C + 60, C + 61, C + 62};
        f.toTricks(true, 0, fill(25, S + 12), bottom, bottom);
        // The trusteeship button asks first; answering dialog 2 with yes sends 539 with 1 and the
        // name in a 20-byte field.
        f.press(f.canvas.buttons[9]);
        assertEquals("您将进入服务器托管状态,继续吗?", f.alertText());
        f.canvas.onDialog(2, true);
        Packet p = f.read(539);
        assertEquals(1, p.getInt(8));
        assertEquals("me", p.getString(12, 20));
        // Ticking 61 s ahead ends the wait: an 8203 with 0 goes out, then a 539 with 2.
        f.canvas.tick(System.currentTimeMillis() + 61000);
        assertEquals(0, f.read(8203).getInt(8));
        assertEquals(2, f.read(539).getInt(8));
        // Only the server's -2147483109 reply switches the canvas into trusteeship and relabels
        // the button.
        f.in(-2147483109, "me", 16, 1, 1 << 16 | 1 << 8);
        assertTrue(f.canvas.trusteeship);
        assertEquals("解托", f.canvas.buttons[9].label);
        f.press(f.canvas.buttons[9]);
        assertEquals("您将解除服务器托管状态,继续吗?", f.alertText());
        f.canvas.onDialog(10, true);
        assertEquals(0, f.read(539).getInt(8));
        f.in(-2147483109, "me", 16, 1, 0);
        assertEquals("托管", f.canvas.buttons[9].label);
        // An 8206 with 1 sets autoPlay on seat 3 along with the same label, and 0 clears
        // trusteeship.
        f.in(8206, 1, 0);
        assertTrue(f.table.seats[3].autoPlay);
        assertEquals("解托", f.canvas.buttons[9].label);
        f.in(8206, 0, 0);
        assertFalse(f.canvas.trusteeship);
    }

    @Test
    public void leaveByTrusteeship() throws Exception {
        f = new TableFixture();
        f.start(false, 0, fill(25, S + 12));
        // Button 8 sends 538 with the name; the -2147483110 reply sets 0x40 on another seat, and
        // for this player it shows either a failure or an exit notice, depending on its last
        // field.
        f.press(f.canvas.buttons[8]);
        assertEquals("me", f.read(538).getString(8, 20));
        f.in(-2147483110, "p1", 12, 1);
        assertEquals(64, f.table.seats[0].state);
        f.in(-2147483110, "me", 12, 0);
        assertEquals("托管退出失败, 您不能托管退出!", f.alertText());
        f.in(-2147483110, "me", 12, 1);
        assertEquals("由于您选择了托管退出,请按确定键退出应用程序。", f.alertText());
    }

    @Test
    public void watchersSeeMyHandOnlyWhenAllowed() throws Exception {
        Dialogs.settings.autoDouble = false;
        f = new TableFixture();
        f.start(false, 0, fill(5));
        // With autoDouble off, the deal is followed by 8199 with 0 at offset 12; opening the menu
        // through commandAction and picking item 0 sends 8199 with 1.
        Packet p = f.read(8199);
        assertEquals(0, p.getShort(8));
        assertEquals(0, p.getInt(12));
        f.canvas.commandAction(null, f.canvas);
        f.menu(0);
        assertEquals(1, f.read(8199).getInt(12));
        f.close();
        f = new TableFixture();
        f.start(false, 0, fill(5));
        // A new fixture starts with doubleFlag 1 on seat 3.
        assertEquals(1, f.table.seats[3].doubleFlag);
        f.close();
        Dialogs.settings.autoDouble = false;
        // Seat code 4 watches seat 0: its cards stay hidden until an 8199 allows them and are
        // hidden again when that is withdrawn.
        f = new TableFixture(4, 0, SETTINGS);
        f.start(false, 0, fill(25, S + 12));
        assertTrue(f.table.hand[0].hidden);
        f.in(8199, 0, 1);
        assertFalse(f.table.hand[0].hidden);
        f.in(8199, 0, 0);
        assertTrue(f.table.hand[0].hidden);
    }

    @Test
    public void dropsComeBacksAndGameOverWhenSomeoneLeft() throws Exception {
        f = new TableFixture();
        f.start(false, 1, fill(25, S + 12));
        // 553 sets leave bit 4 on p1's seat, and 554 replaces that state with 0x20.
        f.in(553, "p1", 8);
        assertEquals(4, f.table.seats[0].state & 4);
        f.in(554, "p1", 8);
        assertEquals(0x20, f.table.seats[0].state);
        // A list of two names, p1 and p2, with a last field of 4: p1's seat is cleared and p2's
        // seat gets state 4.
        Packet p = packet(-2147483093, 68);
        p.putInt(16, 2);
        p.putBytes(20, Dialogs.encodeString("p1"), 20);
        p.putBytes(44, Dialogs.encodeString("p2"), 20);
        p.putInt(64, 4);
        f.dispatch(p);
        assertEquals(0, f.table.seats[0].state);
        assertEquals(4, f.table.seats[1].state);
        // A round end while someone has left ends the game, and answering dialog 9 with yes sends
        // 515.
        f.in(8213, 0, 0, 1, 0);
        assertEquals("因为这局游戏结束时有玩家离开了游戏，现在游戏结束！请按确定键,返回游戏大厅。", f.alertText());
        f.canvas.onDialog(9, true);
        f.read(515);
    }

    @Test
    public void heartbeatTimeOutReconnectAndReplay() throws Exception {
        f = new TableFixture();
        // The pause ensures the heartbeat time below falls strictly after any message already
        // received, so the second check finds lastReceived below lastHeartbeat.
        Thread.sleep(10);
        long now = System.currentTimeMillis();
        // Called a minute ahead, checkHeartbeat sends a heartbeat. The queue must drain first,
        // because a pending message turns the same timeout into the blocked-network alert checked
        // at the end.
        f.table.checkHeartbeat(now + 60000);
        f.read(NetConnection.HEARTBEAT);
        waitFor(() -> NetConnection.queuedCount() == 0);
        f.table.checkHeartbeat(now + 120000);
        assertEquals("您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。", f.alertText());
        f.read(NetConnection.HEARTBEAT);
        // Dropping the link shows the reconnect question; answering dialog 7 with yes joins again
        // read-only until -2147475450 arrives.
        f.drop();
        assertEquals(" 网络连接错误，您需要重新连接吗?", f.alertText());
        f.canvas.onDialog(7, true);
        f.join(0, 1, SETTINGS);
        assertTrue(f.table.isReadOnly);
        Packet p = packet(8219, 12 + 2 * 28);
        // The same replay packet is dispatched twice, the second time with byte 10 set, and the
        // two cards then show both in the hand and in bottomCards.
        p.buffer[9] = 2;
        f.cards(p, 12, S + 12, H + 1);
        f.dispatch(p);
        p.buffer[10] = 1;
        f.dispatch(p);
        assertArrayEquals(new int[] {S + 12, H + 1}, f.hand());
        assertEquals(H + 1, f.table.bottomCards[1].value);
        f.in(-2147475450);
        assertFalse(f.table.isReadOnly);
        f.table.showMessage(0, "欢迎");
        assertEquals("欢迎", f.alertText());
        // 还有消息没发出去时是网络阻塞
        f.table.disconnect();
        // A connection that was never opened still queues into the shared static queue, so
        // queuedCount is 1 and the timeout reads as a blocked network.
        new NetConnection(f.table, f.lobby).send(new byte[8], 0, 8);
        f.table.handleLeaveTimeout(NetConnection.HEARTBEAT, now);
        assertEquals("您手机网络已阻塞，请稍候或者退出游戏重新进入。", f.alertText());
    }

    @Test
    public void rejoinInTheBuryStepThenBury() throws Exception {
        // Joined with second argument 1, the bury button stays off until -2147475450 arrives; then
        // it and the timer run and the rows hold 16 cards.
        f = new TableFixture(0, 1, SETTINGS);
        int[] bottom = {C + 55, C + 56, C + 57, C + 58, C + 59, C + 60, C + 61, C + 62};
        f.start(true, 0, fill(25, S + 12));
        f.declared();
        f.bottom(0, bottom);
        assertFalse(f.canvas.buttons[6].enabled);
        f.in(-2147475450);
        assertTrue(f.canvas.buttons[6].enabled && f.canvas.timerRunning);
        assertEquals(16, f.canvas.handPanel.cardsPerRow);
        f.select(bottom);
        f.press(f.canvas.buttons[6]);
        assertArrayEquals(sorted(bottom), sentCards(f.read(8195), 12, 8));
        f.deal(0, fill(25, S + 12));    // 下一局的牌自动分行
        assertEquals(0, f.canvas.handPanel.cardsPerRow);
    }

    @Test
    public void leaveTheTableSaysByeAndClosesLater() throws Exception {
        f = new TableFixture();
        // Button 2 sends 515 and shows the lobby, and eof must exceed 1500; after a plain
        // disconnect it must stay under 1000, with no alert.
        f.press(f.canvas.buttons[2]);
        f.read(515);
        assertTrue(f.eof() > 1500);
        assertSame(f.lobby, GameCanvas.display.getCurrent());
        f.close();
        f = new TableFixture();
        f.table.disconnect();
        assertTrue(f.eof() < 1000);
        assertNull(f.alertText(25));
    }
}
