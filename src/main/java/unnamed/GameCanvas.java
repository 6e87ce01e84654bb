/*
 * Runs the table screen. It owns every Card object and the three bars under focusRoot, and attach
 * hands the card arrays to TableLogic, which fills them. Keys and taps move focus through the root
 * and then a bar, and fire sends the chosen child to declare, to press or to a hand-card toggle,
 * each of which calls into the table. The table calls back through onStateChanged, setTableCount,
 * the enable and hint methods and repaint, and paint draws the whole screen from the table's
 * state. A background thread calls table.checkHeartbeat every 200 ms.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// 牌桌画面: 四个方位, 桌面, 手牌, 亮主条, 按钮条, 菜单
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static int screenWidth;
    public static int screenHeight;
    public static Display display;
    public static GameCanvas instance;

    private static final String SUITS = "方梅红黑";
    private static final String RANKS = "234567890JQKA";
    /**
     * Buttons below this index are the only ones shown in lobby mode.
     */
    private static final int PRE_LIVE = 4;      // 开局前的按钮数
    private static final Command MENU = new Command("菜单", Command.SCREEN, 1);
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public TableLogic table;
    public Lobby lobby;
    private MIDlet midlet;

    /**
     * 33 slots; layoutHand shows only as many as seat 3, the player's own seat, holds.
     */
    public Card[] hand;
    public Card[][] tableCards;
    public Card[] bottomCards;
    public Card[] wonCards;
    public Card[] takeoutBuffer;
    public Card[][] lastTrickCards;
    public Card[][] savedTableCards;
    public int[] savedTableCounts;

    public CardView focusRoot;
    public CardView declareBar;
    public CardView handPanel;
    public CardView buttonBar;
    public CardView[] buttons;          // 0..3 开局前, 6 准备/扣底/出牌, 7 上轮, 8 托管退出, 9 托管
    public CardView[] declareButtons;   // 0 重新发牌, 1..4 花色, 5 王

    public boolean dealPending;
    public boolean menuOpen;
    public boolean timerRunning;
    public boolean inGame;
    public boolean trusteeship;
    public int roundStep;
    public int menuState;               // 0 一般菜单, 8 是否反主
    /**
     * -1 means no seat is highlighted.
     */
    public int activeSeat = -1;         // 当前行动的方位
    public String statusText = "";
    private String hint;
    private String waiting;             // 等待其他玩家准备
    private boolean locked;
    private boolean replayed;           // 当前状态是离线回放中进入的
    private boolean bidMode;
    private boolean gameOver;
    private boolean trusteeView;
    private long timerEnd;
    private int timerSeconds;
    private int menuIndex;

    public GameCanvas(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The bars built below take these arrays as children, so the arrays must exist first.
        hand = newCards(33);
        tableCards = new Card[4][];
        lastTrickCards = new Card[4][];
        savedTableCards = new Card[4][];
        for (int i = 0; i < 4; i++) {
            tableCards[i] = newCards(25);
            lastTrickCards[i] = newCards(25);
            savedTableCards[i] = newCards(25);
        }
        savedTableCounts = new int[4];
        bottomCards = newCards(8);
        wonCards = newCards(24);
        takeoutBuffer = new Card[33];

        String[] names = {"准备", "看牌", "离开", "退出", "", "", "准备", "上轮", "托管退出", "托管"};
        buttons = new CardView[names.length];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new CardView(this, names[i], 0, 18);
        }
        names = new String[] {"重发", "方", "梅", "红", "黑", "王"};
        declareButtons = new CardView[names.length];
        for (int i = 0; i < declareButtons.length; i++) {
            declareButtons[i] = new CardView(this, names[i], screenWidth / 6, 16);
        }
        // Won cards are drawn small, so Card.paint shows only their rank.
        for (int i = 0; i < wonCards.length; i++) {
            wonCards[i].width = 14;
            wonCards[i].height = 16;
        }
        declareBar = newBar(declareButtons, screenHeight - 96, 16);
        handPanel = newBar(hand, screenHeight - 80, 62);
        buttonBar = newBar(buttons, screenHeight - 18, 18);
        // The root's children are the three bars, in up/down focus order.
        focusRoot = newBar(new CardView[] {declareBar, handPanel, buttonBar}, 0, screenHeight);
        focusRoot.focus = buttonBar;
        // These run before attach, so table and lobby are still null: layoutHand sets the hand's
        // shown count to 0, and no screen switch happens.
        resetButtons();
        setLobbyMode(true);

        addCommand(MENU);
        setCommandListener(this);
    }

    private Card[] newCards(int n) {
        Card[] cards = new Card[n];
        for (int i = 0; i < n; i++) {
            cards[i] = new Card(this);
        }
        return cards;
    }

    private CardView newBar(CardView[] children, int y, int height) {
        // Bars span the screen minus a 4-pixel margin on each side.
        CardView bar = new CardView(this, null, screenWidth - 8, height);
        bar.children = children;
        bar.setPosition(4, y);
        return bar;
    }

    // 把牌数组交给牌桌, 开始心跳和计时循环
    public final void attach(TableLogic table, Lobby lobby) {
        this.table = table;
        this.lobby = lobby;
        // The table works on these same arrays, so the cards it changes are exactly what paint and
        // the bars draw.
        table.hand = hand;
        table.tableCards = tableCards;
        table.bottomCards = bottomCards;
        table.wonCards = wonCards;
        table.takeoutBuffer = takeoutBuffer;
        for (int i = 0; i < table.runBuffer.length; i++) {
            table.runBuffer[i] = new Card(this);
        }
        // run reads table, so the thread must start only after table is assigned.
        new Thread(this).start();
    }

    public final void run() {
        // Loops until the thread is interrupted.
        while (true) {
            table.checkHeartbeat(System.currentTimeMillis());
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // 出牌计时, 自己的时间到了就自动处理
    public final void tick(long now) {
        if (!timerRunning || timerEnd == 0) {
            return;
        }
        // Rounds the remaining time up to whole seconds, e.g. 1500 ms left shows 2; a repaint
        // happens only when that number changes.
        int left = (int) ((timerEnd - now + 999) / 1000);
        if (left != timerSeconds) {
            timerSeconds = left;
            repaint();
        }
        if (now >= timerEnd) {
            // Clearing timerEnd first makes sendTimedOut fire once per startTimer.
            timerEnd = 0;
            timerRunning = false;
            table.sendTimedOut();
        }
    }

    public final void startTimer(int seconds) {
        timerSeconds = seconds;
        // Counting takes effect only when timerRunning is also set, because tick ignores the timer
        // otherwise.
        timerEnd = System.currentTimeMillis() + seconds * 1000L;
    }

    public final void stopTimer(int seconds) {
        timerSeconds = seconds;
        // Keeps the shown seconds and stops expiry, but leaves timerRunning as it is.
        timerEnd = 0;
    }

    public final void setLobbyMode(boolean lobbyMode) {
        if (lobbyMode) {
            // In lobby mode only the pre-game buttons stay visible, the declare bar hides, the
            // seat highlight and trusteeship are reset, and the bars are laid out again.
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].visible = i < PRE_LIVE;
            }
            declareBar.visible = false;
            activeSeat = -1;
            trusteeship = false;
            setTrusteeView(false);
            repaintPart(40);
            // lobby is null during the constructor, when no screen switch is wanted.
            if (lobby != null) {
                display.setCurrent(lobby);
            }
        } else if (display.getCurrent() == lobby || display.getCurrent() == null) {   // 大厅可能还在排队
            display.setCurrent(this);
        } else {
            repaint();
        }
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
        // When a replay finishes for a seated player, re-entering the current state reruns its
        // setup if the turn is the player's: ready in state 1, burying in state 4 with startSeat
        // 3, or playing in state 6 with nextSeat 3.
        if (replayed && !table.isReadOnly) {                  // 回放结束: 轮到自己的一步重新开始
            replayed = false;
            TableLogic t = table;
            if (t.state == 1 || (t.state == 4 && t.startSeat == 3) || (t.state == 6 && t.nextSeat == 3)) {
                t.setState(t.state);
            }
        }
        repaint();
    }

    public final void hideWaiting() {
        waiting = null;
        repaint();
    }

    public final void setActiveSeat(int side) {
        activeSeat = side;
        repaint();
    }

    public final void updateSeatInfo() {
        repaint();
    }

    public final void showBanker() {
        repaint();
    }

    public final void showDeclare() {
        repaint();
    }

    public final void refreshScore() {
        repaint();
    }

    public final void repaintTable() {
        // Repaints only the band from y 30 to 170, where the table cards lie.
        repaint(0, 30, screenWidth, 140);
    }

    public final void repaintPart(int part) {
        // Only part 40 lays out the bars again; any other value just repaints.
        if (part == 40) {
            buttonBar.update();
            declareBar.update();
            layoutHand();
        }
        repaint();
    }

    public final void layoutHand() {
        // Without a table the hand shows no cards.
        handPanel.shown = (table == null) ? 0 : table.seats[3].cardCount;
        handPanel.update();
    }

    // 桌面上某方的牌数, 并排好这些牌
    public final void setTableCount(int side, int count) {
        // A negative side means no seat and is ignored.
        if (side < 0) {
            return;
        }
        table.seats[side].tableCount = count;
        // Seats 1 and 3 lay cards across screenWidth - 40, and seats 0 and 2 across half the
        // screen. Example on a 176-wide screen, seat 0 with 5 cards: w = 80, step = min(12, 58/4 =
        // 14) = 12, total = 70, x = 176 - 4 - 70 = 102.
        int w = (side == 1 || side == 3) ? screenWidth - 40 : screenWidth / 2 - 8;
        int step = (count > 1) ? Math.min(12, (w - Card.WIDTH) / (count - 1)) : 0;
        int total = step * (count - 1) + Card.WIDTH;
        int[] ys = {60, 28, 60, 92};
        // Seat 2 aligns left, seat 0 aligns right, and seats 1 and 3 are centered.
        int x = (side == 2) ? 4 : (side == 0) ? screenWidth - 4 - total : (screenWidth - total) / 2;
        for (int i = 0; i < count; i++) {
            tableCards[side][i].setPosition(x + i * step, ys[side]);
        }
        repaintTable();
    }

    public final void clearTable() {
        for (int i = 0; i < 4; i++) {
            // Zeroing the count alone would leave the cards flagged visible, so all 25 are hidden
            // too.
            setTableCount(i, 0);
            for (int j = 0; j < 25; j++) {
                tableCards[i][j].visible = false;
            }
        }
    }

    public final void onStateChanged(int state) {
        // Only a seated player outside replay may act; a non-spectator in read-only mode is marked
        // as replaying so setLocked can restart the turn later.
        boolean player = !table.isSpectator && !table.isReadOnly;
        replayed = table.isReadOnly && !table.isSpectator;
        switch (state) {
            case 1:
                buttons[6].label = "准备";
                buttons[6].enabled = player;
                locked = false;
                break;
            case 4:
                setBuryEnabled(player && table.startSeat == 3, true);
                break;
            case 6:
                setTakeoutEnabled(player && table.nextSeat == 3, true);
                break;
            default:
                break;
        }
        repaint();
    }

    public final void resetButtons() {
        buttons[6].label = "准备";
        buttons[6].enabled = false;
        for (int i = 0; i < declareButtons.length; i++) {
            declareButtons[i].enabled = false;
        }
        declareButtons[0].visible = false;
        // Zero lets CardView.update choose the rows from the card count.
        handPanel.cardsPerRow = 0;                            // 新发的牌自动分行
        hint = null;
        menuOpen = false;
        gameOver = false;
        declareBar.update();
    }

    public final void setBidMode(boolean bidMode) {
        this.bidMode = bidMode;
    }

    // 庄家在没人亮主时可以要求重新发牌
    public final void setRedealOption(boolean visible, boolean enabled) {
        declareButtons[0].visible = visible;
        declareButtons[0].enabled = enabled;
        declareBar.update();
        // Focus jumps to the redeal button only when it can be pressed.
        if (visible && enabled) {
            focusRoot.setFocus(declareBar);
            declareBar.setFocus(declareButtons[0]);
        }
    }

    public final void endDeclare() {
        // Index 0, the redeal button, is left as it is.
        for (int i = 1; i < declareButtons.length; i++) {
            declareButtons[i].enabled = false;
        }
        dealPending = false;
        if (menuState == 8) {
            menuOpen = false;                                 // 不再问是否反主
        }
        focusRoot.setFocus(handPanel);
        repaint();
    }

    public final void setBuryEnabled(boolean enabled, boolean focus) {
        buttons[6].label = "扣底";
        enableAction(enabled, focus, "请选" + table.bottomCount + "张牌扣底");
    }

    public final void setTakeoutEnabled(boolean enabled, boolean focus) {
        buttons[6].label = "出牌";
        enableAction(enabled, focus, "请出牌");
    }

    private void enableAction(boolean enabled, boolean focus, String text) {
        buttons[6].enabled = enabled;
        // Disabling leaves locked and the hint as they were.
        if (enabled) {
            locked = false;
            hint = text;
        }
        // The hand panel takes root focus for picking cards, and button 6 becomes the button bar's
        // focused child, ready when the player moves down.
        if (enabled && focus) {
            focusRoot.setFocus(handPanel);
            buttonBar.setFocus(buttons[6]);
        }
        repaint();
    }

    public final void stopHint() {
        hint = null;
        repaint();
    }

    public final void setTrusteeView(boolean on) {
        trusteeView = on;
        buttons[9].label = on ? "解托" : "托管";
        repaint();
    }

    public final void setGameOver(boolean over) {
        gameOver = over;
        repaint();
    }

    public final void showMenu() {
        menuOpen = true;
        menuIndex = 0;
        repaint();
    }

    // 一局结束: 摊开底牌, 显示底分和得分
    public final void showResult() {
        for (int i = 0; i < bottomCards.length; i++) {
            // The eight bottom cards are spread 25 pixels apart, starting at x 20.
            bottomCards[i].setPosition(20 + i * 25, 92);
        }
        statusText = "底牌" + (table.checksumA ^ 12345) + "分, 闲家共得" + (table.checksumB ^ 54321) + "分";
        focusRoot.setFocus(buttonBar);
        repaint();
    }

    private String[] menuItems() {
        if (menuState == 8) {
            return new String[] {"不反", "反主"};
        }
        // The first item's label follows the seat's doubleFlag, which the same item toggles.
        return new String[] {(table.seats[3].doubleFlag != 0) ? "不许旁观看牌" : "允许旁观看牌", "离开牌桌", "退出游戏", "返回"};
    }

    private void menuSelect(int item) {
        // Item 3, return, only closes the menu.
        menuOpen = false;
        if (menuState == 8) {
            // In the counter-declare menu, item 0 declines and sends the done message, and item 1
            // returns focus to the declare bar so a suit can be picked.
            if (item == 0) {
                table.sendDeclareDone();
            } else {
                focusRoot.setFocus(declareBar);
            }
        } else if (item == 0) {
            table.setDoubleFlag((table.seats[3].doubleFlag != 0) ? 0 : 1);
        } else if (item == 1) {
            leaveTable();
        } else if (item == 2) {
            exit();
        }
        menuState = 0;
        repaint();
    }

    // 对话框的回答
    public final void onDialog(int id, boolean yes) {
        // When confirmed, ids 2 and 10 turn trusteeship on and off. Id 3 sends the redeal answer
        // as 1 or 0, 7 drops the connection and can rejoin, 8 exits and 9 leaves the table.
        switch (id) {
            case 2:
                if (yes) {
                    table.sendTrusteeshipFlag(true);
                }
                break;
            case 3:
                table.sendRedealAnswer(yes ? 1 : 0);
                break;
            case 7:
                // Seats are reset and the lobby shown whatever the answer; only yes rejoins.
                table.resetSeats();
                table.disconnect();
                setLobbyMode(true);
                if (yes) {
                    lobby.join();
                }
                break;
            case 8:
                exit();
                break;
            case 9:
                leaveTable();
                break;
            case 10:
                if (yes) {
                    table.sendTrusteeshipFlag(false);
                }
                break;
            default:
                break;
        }
    }

    public final void leaveTable() {
        table.handleLeaveBye(true);
        setLobbyMode(true);
    }

    public final void exit() {
        table.disconnect();
        midlet.notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {
        // Any command opens the general menu.
        menuState = 0;
        showMenu();
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (menuOpen) {
            int n = menuItems().length;
            if (action == UP || action == DOWN) {
                // Adding n - 1 steps back by one with wrap-around; e.g. with 4 items, UP from 0
                // gives 3.
                menuIndex = (menuIndex + ((action == UP) ? n - 1 : 1)) % n;
            } else if (action == FIRE) {
                menuSelect(menuIndex);
            }
            repaint();
            return;
        }
        CardView f = focusRoot.focus;
        if (action == UP || action == DOWN) {
            // Up and down move between bars, skipping hidden ones; left and right move within the
            // focused bar.
            focusRoot.setFocus(focusRoot.next(f, (action == UP) ? -1 : 1));
        } else if ((action == LEFT || action == RIGHT) && f != null) {
            f.setFocus(f.next(f.focus, (action == LEFT) ? -1 : 1));
        } else if (action == FIRE && f != null) {
            fire(f, f.focus);
        }
        repaint();
    }

    protected final void pointerPressed(int px, int py) {
        if (menuOpen) {
            int item = (py - 60) / 18;
            if (item >= 0 && item < menuItems().length) {
                menuSelect(item);
            }
            return;
        }
        for (int b = 0; b < focusRoot.children.length; b++) {
            CardView bar = focusRoot.children[b];
            // Children are tested from last to first, so where cards overlap, the one drawn on top
            // wins; hidden bars are skipped.
            for (int i = Math.min(bar.shown, bar.children.length) - 1; bar.visible && i >= 0; i--) {
                CardView c = bar.children[i];
                if (c.visible && px >= c.x && px < c.x + c.width && py >= c.y && py < c.y + c.height) {
                    focusRoot.setFocus(bar);
                    bar.setFocus(c);
                    fire(bar, c);
                    repaint();
                    return;
                }
            }
        }
    }

    private void fire(CardView bar, CardView c) {
        if (c == null) {
            return;
        }
        // Finds the child's index by identity, which for hand cards is also the hand index.
        int i = bar.children.length - 1;
        while (i >= 0 && bar.children[i] != c) {
            i--;
        }
        if (bar == handPanel) {
            // In state 3, cards are picked through selectCard only in bid mode; other states
            // toggle selection unless the canvas is locked, the panel inactive or the table
            // read-only.
            if (table.state == 3) {
                if (bidMode) {
                    table.selectCard(i);
                }
            } else if (!locked && handPanel.active && !table.isReadOnly) {
                hand[i].setSelected(!hand[i].selected);
            }
        } else if (c.enabled && bar == declareBar) {
            declare(i);
        } else if (c.enabled && bar == buttonBar) {
            press(i);
        }
    }

    // 亮主按钮: 找到该花色的级牌或王去亮
    private void declare(int i) {
        if (i == 0) {
            // Shows the redeal button disabled, so it cannot be sent again while the answer is
            // awaited.
            setRedealOption(true, false);
            table.sendRedealRequest(1);
            return;
        }
        // Buttons 1 to 4 map to suits 0 to 3; button 5 uses the big joker 53 if the table allows
        // it, otherwise the small joker 52.
        int color = (i < 5) ? i - 1 : (table.canDeclareJoker(53) ? 53 : 52);
        for (int k = 0; k < table.seats[3].cardCount; k++) {
            // Picks the first held card of that color that is a level-rank card, or any card of
            // that color for a joker.
            if (hand[k].color == color && (hand[k].rank == table.levelRank || color >= 52)) {
                table.selectCard(k);
                return;
            }
        }
    }

    private void press(int i) {
        switch (i) {
            case 0:
                // The waiting text appears only when sendReady returns true.
                if (!locked && table.sendReady()) {
                    waiting = "等待其他玩家准备...";
                }
                break;
            case 1:
                table.setDoubleFlag((table.seats[3].doubleFlag != 0) ? 0 : 1);
                break;
            case 2:
                leaveTable();
                break;
            case 3:
                exit();
                break;
            case 6:
                // Locked presses are ignored. Otherwise the state decides the action: confirm
                // ready in state 1, bury in state 4, or a play action that depends on whether seat
                // 3 holds the takeout turn.
                if (locked) {
                    return;
                }
                if (table.state == 1) {
                    table.confirmReady();
                } else if (table.state == 4) {
                    table.sendBottomCards();
                } else if (table.takeoutSeat == 3) {
                    table.onTakeoutPressed();
                } else {
                    table.onTakeoutChecked();
                }
                break;
            case 7:
                table.flashLastTrick();
                break;
            case 8:
                table.sendLeaveRequest();
                break;
            case 9:
                table.requestTrusteeship(!trusteeship);
                break;
            default:
                break;
        }
    }

    private static String cardName(int color, int rank) {
        // 52 and 53 name the jokers; a suit outside 0 to 3 gives the rank alone.
        if (color >= 52) {
            return (color == 53) ? "大王" : "小王";
        }
        return ((color >= 0 && color < 4) ? SUITS.substring(color, color + 1) : "") + RANKS.substring(rank, rank + 1);
    }

    protected final void paint(Graphics g) {
        g.setColor(0x006633);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(FONT);
        if (table == null) {
            return;
        }
        TableLogic t = table;
        g.setColor(0xFFFFFF);
        // Shows the declared card with the declare count, or "-" when nothing has been declared.
        String trump = (t.declareCount > 0) ? cardName(t.declaredSuit, t.levelRank) + "x" + t.declareCount : "-";
        g.drawString("打" + RANKS.charAt(t.levelRank) + " 主:" + trump + " 得分:" + (inGame ? t.checksumB ^ 54321 : 0), 2, 1, Graphics.TOP | Graphics.LEFT);
        if (timerRunning) {
            g.drawString(timerSeconds + "秒", screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }

        // 其他三方和自己
        int[] xs = {screenWidth - 2, screenWidth / 2, 2, 2};
        // Seats 0, 1 and 2 share the top row at right, center and left; seat 3 sits above the
        // hand.
        int[] ys = {14, 14, 14, screenHeight - 110};
        int[] anchors = {Graphics.RIGHT, Graphics.HCENTER, Graphics.LEFT, Graphics.LEFT};
        for (int i = 0; i < 4; i++) {
            Seat s = t.seats[i];
            // While the bottom is pending, each seat shows its round score instead of its rank;
            // the suffixes mark banker, ready, leaving and auto-play.
            String info = s.name + " " + (t.pendingBottom ? t.roundScore[i] + "分" : RANKS.substring(s.rank % 13, s.rank % 13 + 1))
                    + ((t.startSeat == i) ? "庄" : "") + (((s.state & 2) != 0) ? "备" : "")
                    + (((s.state & 4) != 0) ? "离" : "") + ((s.autoPlay || (s.state & 0x60) != 0) ? "托" : "")
                    + ((i == 3 && t.isSpectator) ? " 旁观" : "") + ((i == 3 && s.doubleFlag != 0) ? " 可看牌" : "");
            g.setColor((activeSeat == i) ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(info, xs[i], ys[i], Graphics.TOP | anchors[i]);
            // Capped at 25, the size of each seat's card array.
            for (int j = 0; j < s.tableCount && j < 25; j++) {
                tableCards[i][j].paint(g);
            }
        }
        if (t.pendingBottom) {
            for (int i = 0; i < bottomCards.length; i++) {
                bottomCards[i].paint(g);
            }
        }
        for (int i = 0; i < t.wonCount && i < wonCards.length; i++) {
            // Won cards are repositioned on every paint, 9 pixels apart from x 4.
            wonCards[i].setPosition(4 + i * 9, 124);
            wonCards[i].paint(g);
        }

        g.setColor(0xFFFF66);
        // The status line prefers the hint, then the waiting text, then statusText, and game over
        // overrides all three.
        String line = (hint != null) ? hint : (waiting != null) ? waiting : statusText;
        if (gameOver) {
            line = "游戏结束";
        }
        g.drawString(line, 2, screenHeight - 124, Graphics.TOP | Graphics.LEFT);
        if (locked) {
            g.drawString("...", screenWidth - 2, screenHeight - 110, Graphics.TOP | Graphics.RIGHT);
        }

        declareBar.paint(g);
        handPanel.paint(g);
        buttonBar.paint(g);
        if (trusteeView) {
            g.setColor(0xFF6600);
            g.drawString("托管中", screenWidth / 2, screenHeight - 50, Graphics.TOP | Graphics.HCENTER);
        }

        // The menu is drawn last so it covers everything else.
        if (menuOpen) {
            String[] items = menuItems();
            g.setColor(0x000000);
            g.fillRect(30, 56, screenWidth - 60, items.length * 18 + 8);
            for (int i = 0; i < items.length; i++) {
                g.setColor((i == menuIndex) ? 0xFFCC00 : 0xFFFFFF);
                g.drawString(items[i], screenWidth / 2, 60 + i * 18, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
