/*
 * Client-side game logic for a four-player trick-taking card table with trump declaration, buried
 * bottom cards and point cards, driven by server packets. dispatch routes each incoming packet
 * type to a handler that updates the hand, table and seat arrays and moves the state field through
 * setState, which drives the turn timer and canvas updates; the send methods build outgoing
 * packets from the same fields. Server seat numbers become local sides through sideOf, which only
 * works after handleSeatPresence sets seatCount, and side 3 is always the local player. Card order
 * comes from the sortKey values that sortCards assigns, and the lead and follow checks split plays
 * into pairs and runs of consecutive pairs over those keys; all pair logic switches off when the
 * static tableDecks is 1.
 */
package unnamed;

/**
 * Sides 0 and 2, and sides 1 and 3, form partnerships, because the banker and scoring checks
 * compare side numbers modulo 2. Most packet handlers are synchronized on this object, so they
 * never run at the same time as each other or as flashLastTrick.
 */
public final class TableLogic implements TableCallback {

    /**
     * Up to 33 slots; the first seats[3].cardCount entries are the live hand. refreshHand keeps
     * them in descending sortKey order so that equal cards sit next to each other, which countRun
     * and the pair logic rely on. The constructor does not create this array, and resetRound and
     * clearRoundState skip it while it is null.
     */
    public Card[] hand;                 // 自己的手牌
    /**
     * Indexed by side, with 25 slots per side; seats[side].tableCount says how many slots are in
     * use.
     */
    public Card[][] tableCards;         // 各方桌面上的牌
    public Seat[] seats;                // 四个方位
    /**
     * Must be set before any send method runs, because the send methods call it directly.
     */
    public NetConnection connection = null;
    /**
     * Zero until handleSeatPresence sets it to 4. While it is zero, sideOf returns -1 for every
     * seat.
     */
    private int seatCount;              // 座位数
    private GameCanvas canvas;
    private long lastHeartbeat;         // 上次发送心跳的时间
    private int deckCount;              // 几副牌
    private int timeLimit;              // 出牌时限(秒)
    private int penalty;                // 首家出错牌的罚分
    private int jokerFlag;              // 为0时不允许用王亮主
    private int startRank;              // 默认级牌
    public int declarerSeat;            // 亮主者方位
    public int lastTrickCount;          // 上一墩的张数
    /**
     * Set to true by handleNewRound and cleared by handleBidEnd or handleBottomCards.
     * handleBidRound only reopens the confirm round with the declarer marked done once this is
     * false.
     */
    public boolean waitingTakeout;
    public int wonCount;                // 已得分牌张数
    public int startSeat;               // 庄家方位
    public int levelRank;               // 当前级牌
    public int bottomCount;             // 底牌张数
    public boolean[] suitAvailable;     // 可以亮的花色, 4为王
    /**
     * Cards dealt to each side before the bottom is added; with two decks this is (108 - 8) / 4 =
     * 25.
     */
    public int handSize;
    /**
     * Taken from bit 0 of the new-round packet. When true, handleCardOffset reveals the hand in
     * batches instead of all at once.
     */
    private boolean progressiveDeal;
    public int cardsDealt;              // 已摸牌数
    private boolean trumpDeclared;      // 已有人亮主
    /**
     * Set by handleBidEnd. handleBidRound and handleRedealAnswer only open the menu or the redeal
     * option once it is true.
     */
    public boolean bidEnded;
    private boolean ruleFlag;           // 是否在客户端检查出牌规则
    public int declareCount;            // 亮主张数
    public int roundNumber;
    /**
     * Score change reported by the server with each play and adjusted by the lead penalty;
     * endDeclaring sets it back to zero before play starts.
     */
    public int scoreDelta;
    /**
     * Holds a points total masked by XOR with 12345. Each update unmasks, adds, then masks again,
     * so the starting value 12345 decodes to 0.
     */
    public int checksumA;
    /**
     * Uses the same scheme with 54321 and is fed by addToWon and the lead penalty. For example,
     * adding 5 to the starting value gives (0 + 5) ^ 54321.
     */
    public int checksumB;
    /**
     * True until the first new round of a session, which may send a double flag of 0.
     */
    public boolean firstDeal;
    /**
     * Set per side when that side's seat-state packet arrives.
     */
    public boolean[] seatReady;
    public boolean isSpectator;         // 旁观
    /**
     * Reference time; selectCard sends the milliseconds elapsed since this value.
     */
    public long bidTime;
    public int dealMode;
    public int declaredSuit;            // 亮主花色(52/53为王)
    public int trumpSuit;               // 主花色, 4为无主
    public boolean noBanker;            // 还没有庄家
    /**
     * Raw card bytes of the current deal as they were received, in 64 slots. handleCardOffset
     * decodes them later when the deal is progressive.
     */
    public short[] deckCards;
    /**
     * Current phase. setState acts on 1, 4, 5, 6, 8 and 9; other values are only passed on to the
     * canvas.
     */
    public int state;
    public int takeoutSeat;             // 本墩首家
    public int nextSeat;                // 下一个出牌者
    public int takeoutCount;            // 首家出牌张数
    public int takeoutValue;            // 首家出牌的花色类别
    /**
     * Set per side once that side reports it has finished declaring. handleDeclareDone ends
     * declaring when all four are set.
     */
    public boolean[] seatDone;
    public int ownerId;                 // 自己的座位号
    /**
     * Per-side scores. handleTotals overwrites them and handleRoundResult adds to them.
     */
    public int[] roundScore;
    /**
     * The lead play split into runs and pairs. splitSets fills it, and the lead and follow checks
     * read it.
     */
    public CardGroup cardCounter;
    /**
     * Number of cards in use in runBuffer, set by whichever collect method filled the buffer last.
     */
    public int runCount;
    /**
     * Scratch buffer of 27 cards that collectByValue and collectByValueTakeout refill with copies
     * of hand cards.
     */
    public Card[] runBuffer;
    /**
     * Lowest key found while checking a lead: a run top, a pair key or the lowest single.
     */
    public int minRank;
    /**
     * Side that becomes banker when onRoundEnd applies the round result.
     */
    public int nextBanker;
    /**
     * 8 slots, which is the bottom size for an even number of decks.
     */
    public Card[] bottomCards;
    public Card[] wonCards;             // 已得的分牌
    /**
     * Set when a round result arrives. Cleared when the next round starts or when the local seat
     * reports ready.
     */
    public boolean pendingBottom;
    /**
     * Redeal vote per side: true once that side has answered.
     */
    public boolean[] acked;
    /**
     * The answer each side gave in the redeal vote, read only after all four have answered.
     */
    public boolean[] agreed;
    /**
     * Set when a timeout triggers trusteeship. confirmTrusteeship then skips its dialog, and
     * sendTrusteeshipFlag sends flag 2 and clears this field.
     */
    public boolean autoPending;
    /**
     * Scratch array that receives every hand card of the led class during the follow check.
     */
    public Card[] takeoutBuffer;
    public int tuoGuanTimes;            // 托管次数
    public int lastTakeout;             // 上次亮主选的张数
    public boolean roundFresh;
    public boolean isReadOnly;          // 离线回放
    public boolean waitingStart;
    /**
     * Static, so every TableLogic shares it, and applySettings overwrites it. A value of 1 turns
     * off pair, run and duplicate detection throughout.
     */
    public static int tableDecks = 2;

    public TableLogic(GameCanvas canvas) {
        // Creates four empty seats and the fixed-size helper arrays, with defaults of tableDecks
        // decks, a 60-second limit, jokers allowed to declare and no banker. The hand, table,
        // bottom and won-card arrays are not created here.
        this.canvas = canvas;
        seats = new Seat[4];
        for (int i = 0; i < seats.length; i++) {
            seats[i] = new Seat();
        }
        deckCount = tableDecks;
        timeLimit = 60;
        startRank = 0;
        penalty = 0;
        jokerFlag = 1;
        startSeat = -1;
        noBanker = false;
        progressiveDeal = false;
        cardsDealt = 0;
        deckCards = new short[64];
        seatDone = new boolean[4];
        roundScore = new int[4];
        cardCounter = new CardGroup();
        runBuffer = new Card[27];
        pendingBottom = false;
        acked = new boolean[4];
        agreed = new boolean[4];
        autoPending = false;
        seatReady = new boolean[4];
        suitAvailable = new boolean[5];
        roundFresh = true;
    }

    // 初始化一局
    public final boolean initRound() {
        // Resets the session for a newly seated table. Bottom and hand sizes come from the deck
        // count, the own id from side 3, and startSeat from the side of server seat 0 while
        // noBanker is set. Every seat returns to the start rank, and both masked totals return to
        // their zero encodings. Always returns true.
        bottomCount = cardsPerSeat();
        handSize = (deckCount * 54 - bottomCount) / 4;
        ownerId = seats[3].seatId;
        noBanker = true;
        startSeat = sideOf(0);
        levelRank = startRank;
        roundNumber = 0;
        checksumA = 12345;
        wonCount = 0;
        for (int i = 0; i < 4; i++) {
            seats[i].rank = levelRank;
            seats[i].cardCount = 0;
            seats[i].doubleFlag = 1;
            roundScore[i] = 0;
        }
        checksumB = 54321;
        firstDeal = true;
        tuoGuanTimes = 0;
        lastTakeout = 0;
        canvas.dealPending = false;
        roundFresh = true;
        return true;
    }

    public final void setState(int state) {
        // The timer is stopped first, so each phase below only has to start it again with its own
        // length.
        this.state = state;
        setWaiting(false, timeLimit);
        switch (state) {
            // Phase 1 gives half the time limit to the local side and clears every declare-done
            // flag.
            case 1:
                canvas.setActiveSeat(3);
                setWaiting(true, timeLimit / 2);
                for (int i = 0; i < 4; i++) {
                    seatDone[i] = false;
                }
                canvas.updateSeatInfo();
                canvas.showBanker();
                canvas.showDeclare();
                break;
            // Phase 4 gives the banker twice the time limit.
            case 4:
                canvas.setActiveSeat(startSeat);
                setWaiting(true, timeLimit * 2);
                canvas.roundStep = 0;
                break;
            // Phase 5 clears the table, gives the turn to the trick leader and moves straight to
            // phase 6. It returns early, so the canvas is told about 5 and then about 6, and not
            // about 5 a second time.
            case 5:
                canvas.clearTable();
                nextSeat = takeoutSeat;
                canvas.onStateChanged(state);
                setState(6);
                return;
            case 6:
                canvas.setActiveSeat(nextSeat);
                setWaiting(true, timeLimit);
                break;
            // Phases 8 and 9 run the trick-end and round-end logic, which call setState again
            // themselves.
            case 8:
                onTrickEnd();
                break;
            case 9:
                onRoundEnd();
                break;
            default:
                break;
        }
        canvas.onStateChanged(state);
    }

    /**
     * 解析以空格分隔的字段。
     * @param appState 存放设置的字节数组
     * @param n 长度
     * @param field 字段序号(从1开始)
     * @return 字段值, 字段不存在时为-1
     */
    private final int parseIntField(byte[] appState, int n, int field) {
        // Splits on spaces or zero bytes. A field counts only once a delimiter follows it, so the
        // last field needs a trailing space or zero byte to be found. With "2 0 60 " and field 3,
        // delimiters at 1, 3 and 6 give count 3, nStart 4 and nEnd 6, so the result is 60. Two
        // adjacent spaces give an empty field, for which Integer.parseInt throws
        // NumberFormatException.
        int nStart = 0, nEnd = 0;
        int count = 0;
        int i;
        for (i = 0; i < n; i++) {
            if (appState[i] == ' ' || appState[i] == 0) {
                nStart = nEnd;
                if (count != 0) {
                    nStart++;                                 // 跳过空格
                }
                nEnd = i;
                count++;
            }
            if (count == field) {
                break;
            }
        }
        if (i >= n) {
            nEnd = n;
        }
        if (field > count) {
            return -1;
        }
        return Integer.parseInt(new String(appState, nStart, nEnd - nStart));
    }

    public final boolean dispatch(int type, Packet packet) {
        // Returns false for unknown types so the caller can deal with them. Heartbeat and 8215 are
        // accepted and ignored, and the return values of the handlers are discarded.
        switch (type) {
            case -2147483110:
                handleTrusteeLeaveAnswer(packet);
                break;
            case -2147483109:
                handleTrusteeState(packet);
                break;
            case -2147483093:
                handleSeatList(packet);
                break;
            case -2147475450:
                handleGameLive(packet);
                break;
            case -2147475446:
                handleRedealAnswer(packet);
                break;
            case -2147475440:
                handleSeatState(packet);
                break;
            case NetConnection.HEARTBEAT:
            case 8215:
                break;
            case 553:
                handleReqBreak(packet);
                break;
            case 554:
                handleReqReEnter(packet);
                break;
            case 8194:
                handleDeclareDone(packet);
                break;
            case 8195:
                handleBuried(packet);
                break;
            case 8196:
            case 8205:
                handleTakeoutCards(packet);
                break;
            case 8199:
                handleWatchFlag(packet);
                break;
            case 8202:
                handleRedealRequest(packet);
                break;
            case 8204:
                handleBottomCards(packet);
                break;
            case 8206:
                handleAutoPlay(packet);
                break;
            case 8207:
                handleRuleSettings(packet);
                break;
            case 8209:
                handleBidRound(packet);
                break;
            case 8210:
                handleDeclareRefused(packet);
                break;
            case 8211:
                handleTakeoutError(packet);
                break;
            case 8212:
                handleBuryRefused(packet);
                break;
            case 8213:
                handleRoundResult(packet);
                break;
            case 8214:
                handleNewRound(packet);
                break;
            case 8216:
                handleBidEnd(packet);
                break;
            case 8217:
                handleTotals(packet);
                break;
            case 8218:
                handleCardOffset(packet);
                break;
            case 8219:
                handleRestoreCards(packet);
                break;
            case 8220:
                handleGetReady(packet);
                break;
            default:
                return false;
        }
        return true;
    }

    //消息提示框
    public final void showMessage(int kind, String str) {
        canvas.menuOpen = false;
        MessageDialog t = new MessageDialog();
        t.show("提示", str, canvas, 6);
    }

    //是否重新连接
    public final void showReconnect() {
        canvas.menuOpen = false;
        Dialogs.ask("提示", " 网络连接错误，您需要重新连接吗?", canvas, 7);
    }

    //心跳包
    public final void checkHeartbeat(long now) {
        // Sends a heartbeat once more than 59 seconds have passed since the last one, using the
        // lobby connection rather than this object's connection. The canvas tick runs on every
        // call.
        if (now - lastHeartbeat > 59000L) {
            if (canvas.lobby.connection != null) {
                canvas.lobby.connection.sendHeartbeat();
            }
            lastHeartbeat = now;
        }
        canvas.tick(now);
    }

    //是否等待
    public final void setWaiting(boolean isWaiting, int msecs) {
        // Spectators and replays never start or stop the turn timer.
        if (isSpectator || isReadOnly) {
            return;
        }

        if (isWaiting) {
            canvas.startTimer(msecs);
            canvas.timerRunning = true;
        } else {
            canvas.stopTimer(msecs);
            canvas.timerRunning = false;
        }
        canvas.repaintPart(36);
    }

    //座位信息
    private final synchronized boolean handleSeatState(Packet packet) {
        // Reads a seat-state packet: seat id at 12, a value at 16, four ranks from 20 in
        // server-seat order, and the banker seat at 40, negative when there is none. A seat that
        // sideOf cannot map is dropped.
        canvas.hideWaiting();

        int nSeat = packet.getInt(12);

        int i = sideOf(nSeat);
        if (i == -1) {
            return false;
        }

        int channel = packet.getInt(16);
        // initRound always returns true, so this branch depends only on the packet being for side
        // 3; it resets the session and switches the view to the table.
        if ((i == 3) && (initRound())) {
            canvas.setLobbyMode(false);
            canvas.focusRoot.setFocus(canvas.buttonBar);
            if (canvas.buttons[0].visible) {
                canvas.buttonBar.setFocus(canvas.buttons[0]);
            } else {
                canvas.buttonBar.setFocus(canvas.buttons[6]);
            }
            canvas.setLocked(false);
            setWaiting(false, 60);
            if (isSpectator) {
                // For a spectator, the value at offset 16 becomes side 3's double flag, which
                // decides whether side 3's cards are marked hidden.
                seats[3].doubleFlag = channel;
            }
            canvas.inGame = true;
        }

        for (int iSeat = 0; iSeat < 4; iSeat++) {
            // Ranks arrive in server-seat order, and sideOf places each one on its local side.
            seats[sideOf(iSeat)].rank = packet.getInt(20 + iSeat * 4);
        }

        int currSeat = packet.getInt(40);
        // A known banker sets the level rank to that banker's rank; without a banker the
        // configured start rank applies.
        if (currSeat >= 0) {
            startSeat = sideOf(currSeat);
            levelRank = seats[startSeat].rank;
            noBanker = false;
            canvas.showBanker();
        } else {
            startSeat = -1;
            levelRank = startRank;
            noBanker = true;
        }
        canvas.updateSeatInfo();

        // Bit 2 marks the seat as ready; handleNewRound clears it again.
        seats[i].state |= 2;
        seatReady[i] = true;
        canvas.repaintPart(i);

        // When the local seat reports ready, the pending round-result display is dropped.
        if ((i == 3) && pendingBottom) {
            pendingBottom = false;
            canvas.repaintPart(37);
        }
        return true;
    }

    public final int sideOf(int nSeat) {
        // Maps a server seat to a local side by matching seatId. seatCount limits both the range
        // check and the search, so before handleSeatPresence every call returns -1. A result of -1
        // cannot be used as an array index.
        if ((nSeat < 0) || (nSeat > seatCount)) {
            System.out.println(" !!! Error : SeatToSide ->nSeat.. nSeat =" + nSeat);
            return -1;
        }

        for (int i = 0; i < seatCount; i++) {
            if (seats[i].seatId == nSeat) {
                return i;
            }
        }
        return -1;
    }

    private final synchronized boolean handleNewRound(Packet packet) {
        // Clears every card array and per-side count, then reads the deal: hand size at 8, banker
        // at 12, mode at 16, progressive flag at 20, and one card byte per card from 24. The round
        // ends in phase 3 with fresh bidding state.
        roundFresh = false;
        pendingBottom = false;
        wonCount = 0;

        for (int i = 0; i < 8; i++) {
            bottomCards[i].visible = false;
            bottomCards[i].setValue(-2);
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 25; j++) {
                tableCards[i][j].visible = false;
                tableCards[i][j].setValue(-2);
                tableCards[i][j].setPosition(-GameCanvas.screenWidth, -GameCanvas.screenHeight);
            }
        }
        for (int i = 0; i < 33; i++) {
            hand[i].hidden = false;
            hand[i].visible = false;
            hand[i].setValue(-2);
            hand[i].setSelected(false);
            hand[i].setPosition(-GameCanvas.screenWidth, -GameCanvas.screenHeight);
        }
        for (int i = 0; i < 4; i++) {
            seats[i].tableCount = 0;
            seats[i].cardCount = 0;
            roundScore[i] = 0;
        }
        for (int i = 0; i < 24; i++) {
            wonCards[i].visible = false;
            wonCards[i].setValue(-2);
        }

        // Buttons 7 to 9 are enabled again, and button 9 stays disabled for spectators.
        for (int i = 7; i < 10; i++) {
            canvas.buttons[i].enabled = true;
        }

        if (isSpectator) {
            canvas.buttons[9].enabled = false;
        }

        canvas.repaintPart(43);

        if (!isReadOnly) {
            canvas.resetButtons();
        } else {
            canvas.handPanel.visible = !isReadOnly;
        }

        for (int i = 0; i < 4; i++) {
            // Clears the ready bit that handleSeatState set on every side.
            seats[i].state &= ~2;
            canvas.repaintPart(i);
        }
        handSize = packet.getInt(8);
        declarerSeat = -1;
        lastTrickCount = 0;
        seats[3].cardCount = 0;
        wonCount = 0;
        seats[3].tableCount = 0;
        canvas.repaintPart(31);
        canvas.repaintPart(38);

        // The level rank follows the current banker's rank, or the start rank when no banker is
        // known yet.
        if (startSeat < 0) {
            levelRank = startRank;
        } else {
            levelRank = seats[startSeat].rank;
        }

        bottomCount = cardsPerSeat();

        for (int i = 0; i < 5; i++) {
            suitAvailable[i] = false;
        }

        handSize = packet.getInt(8);
        // deckCards holds 64 entries and hand holds 33, so a larger size would overrun them. The
        // round is abandoned after the reset with handSize 0.
        if (handSize < 0 || handSize > deckCards.length || handSize > hand.length) {
            System.out.println("OnNewRound error handSize =" + handSize);
            handSize = 0;
            return false;
        }
        progressiveDeal = (1 == (packet.getInt(20) & 1));

        cardsDealt = 0;
        int p = 24;
        // Raw bytes are stored first so a progressive deal can decode them later; the second pass
        // below reads the same bytes again for an immediate deal.
        for (int i = 0; i < handSize; i++) {
            deckCards[i] = packet.getUnsignedByte(p++);
        }

        p = 24;
        // Without progressive dealing the whole hand is decoded now. With it, cardsDealt stays 0
        // until handleCardOffset reveals batches.
        if (!progressiveDeal) {
            cardsDealt = handSize;
            for (int i = 0; i < handSize; i++) {
                short nValue = packet.getUnsignedByte(p++);
                deckCards[i] = nValue;
                setCardValue(hand[i], nValue);
                // For a spectator, cards are marked hidden while side 3's double flag is 0;
                // handleWatchFlag refreshes this when the flag changes.
                hand[i].hidden = isSpectator && seats[3].doubleFlag == 0;
                hand[i].visible = true;
            }
            seats[3].cardCount = handSize;
            canvas.handPanel.update();
            refreshCards();
        }

        // The banker in the packet replaces any earlier one; a negative value means there is no
        // banker yet.
        int bankerSeat = packet.getInt(12);
        if (bankerSeat >= 0) {
            startSeat = sideOf(bankerSeat);
        } else {
            startSeat = -1;
        }
        // Trump is undeclared again, so sortCards ranks suit 3 highest until a declaration
        // arrives.
        trumpDeclared = false;
        dealMode = packet.getInt(16);
        bidEnded = false;

        // With client-side rule checks on, bidding mode and the redeal option are switched on.
        if (ruleFlag) {
            canvas.setBidMode(true);
            canvas.setRedealOption(true, false);
        } else {
            canvas.setBidMode(false);
        }

        if ((!isSpectator) && (!isReadOnly)) {
            // Only active players start the ReaderTask thread; spectators and replays skip it.
            new Thread(new ReaderTask(this)).start();
        }

        waitingTakeout = true;

        declareCount = 0;
        roundNumber = 0;
        scoreDelta = 0;
        // Both masked totals go back to their zero encodings.
        checksumA = 12345;
        wonCount = 0;
        checksumB = 54321;

        canvas.refreshScore();

        pendingBottom = false;
        setState(3);
        // On the first deal of a session, a player whose saved autoDouble setting is off sends a
        // double flag of 0. setDoubleFlag skips the send if the flag is already 0.
        if (firstDeal) {
            firstDeal = false;

            if ((!isSpectator) && (!isReadOnly) && (!Dialogs.settings.autoDouble)) {
                setDoubleFlag(0);
            }
        }

        return true;
    }

    private final synchronized boolean handleRuleSettings(Packet packet) {
        // The flag at offset 8 switches client-side rule checks on or off; the time limit in
        // seconds comes from offset 20.
        ruleFlag = (packet.getInt(8) != 0);
        timeLimit = packet.getInt(20);
        return true;
    }

    // 底牌张数
    public final int cardsPerSeat() {
        // Size of the bottom: 8 for an even deck count, 6 for an odd one. Each side then gets (108
        // - 8) / 4 = 25 cards with two decks, or (54 - 6) / 4 = 12 with one.
        return ((deckCount % 2 == 0) ? 8 : 6);
    }

    private final void setCardValue(Card card, int nValue) {
        // Reduces the value modulo 54 so both decks map onto the same card identity: 67 gives 13,
        // which is colour 1, rank 0. Values 52 and 53 keep colour and rank equal to themselves. A
        // negative value such as -2 gives colour 0 and rank -2 under Java's truncating division.
        // sortKey is left unchanged.
        card.setValue(nValue);
        card.selected = false;
        card.marked = false;
        card.multiplier = 1;

        int m = nValue % 54;
        if (m >= 52) {
            card.color = m;
            card.rank = m;
            return;
        }
        card.color = m / 13;
        card.rank = m % 13;
    }

    public final synchronized boolean sendReady() {
        // Sends a 48-byte ready packet with the own seat and double flag. The view is locked until
        // the server answers, but only if the send succeeded.
        setWaiting(false, timeLimit);
        Packet packet = new Packet(48);
        packet.putInt(0, -2147475440);
        packet.putInt(4, 36);
        packet.putInt(12, ownerId);
        packet.putInt(16, seats[3].doubleFlag);
        packet.putInt(36, 1);
        boolean status = connection.send(packet.buffer, 0, 48);

        if (status) {
            canvas.setLobbyMode(false);
            canvas.setLocked(true);
        }

        return status;
    }

    public final int countSameCards(int index) {
        // For suit index 0 to 3, returns the length of the run of identical level-rank cards of
        // that suit, starting from the first such card in the hand. Indexes 4 and above, used for
        // jokers, give 0. Relies on the hand being sorted so duplicates are adjacent.
        if (index >= 4) {
            return 0;
        }

        for (int i = 0; i < seats[3].cardCount; i++) {
            if ((hand[i].rank == levelRank) && (hand[i].color == index)) {
                return countRun(i);
            }
        }

        return 0;
    }

    // 与指定牌相同的连续张数
    public final int countRun(int nStartBase) {
        // Walks back to the first copy, then forward past the last copy, of the card at
        // nStartBase, comparing colour and rank. With two decks the result is 1 or 2, and it is at
        // least 1 for any index below cardCount.
        int i = nStartBase;
        int nColor = hand[i].color;
        int nRank = hand[i].rank;

        while ((i > 0) && (hand[i - 1].rank == nRank) && (hand[i - 1].color == nColor)) {
            i--;
        }

        int j = i;
        while ((j < seats[3].cardCount) && (hand[j].rank == nRank) && (hand[j].color == nColor)) {
            j++;
        }

        if (j <= i) {
            System.out.println("Error i <= n");
        }

        return (j - i);
    }

    public final void refreshHand() {
        int myCardsCount = 0;
        // Only the leading visible cards are sorted; the first card that is not visible ends the
        // count.
        for (int i = 0; i < seats[3].cardCount; i++) {
            if (hand[i].visible) {
                myCardsCount++;
            } else {
                break;
            }
        }

        this.sortCards(hand, myCardsCount);
    }

    public final void sortCards(Card[] cards, int count) {
        // Gives each card a sortKey, then sorts in descending order. nColorSort puts the trump
        // suit in slot 3; with no declaration, or with no trump, suit 3 takes slot 3.
        int iColor = trumpSuit;
        if (!trumpDeclared) {
            iColor = 3;
        }

        int nColorSort[] = new int[4];

        switch (iColor) {
            case 0:
                nColorSort[0] = 3;
                nColorSort[3] = 2;
                nColorSort[2] = 1;
                nColorSort[1] = 0;
                break;
            case 1:
                nColorSort[1] = 3;
                nColorSort[2] = 2;
                nColorSort[3] = 1;
                nColorSort[0] = 0;
                break;
            case 2:
                nColorSort[2] = 3;
                nColorSort[3] = 2;
                nColorSort[0] = 1;
                nColorSort[1] = 0;
                break;
            case 3:
                nColorSort[3] = 3;
                nColorSort[2] = 2;
                nColorSort[1] = 1;
                nColorSort[0] = 0;
                break;
            case 4:
                nColorSort[3] = 3;
                nColorSort[2] = 2;
                nColorSort[1] = 1;
                nColorSort[0] = 0;
                break;
            default:
                System.out.println("Error cannot in here");
                break;
        }

        // A plain card gets slot*13 + rank, minus one above the level rank, so each suit fills 12
        // keys; level cards get 51 to 54, with the trump one at 54; jokers get 55 and 56. With
        // trump suit 2 and level 5: colour 2 rank 9 gives 3*13 + 9 - 1 = 47, colour 1 rank 5 gives
        // 51, and colour 2 rank 5 gives 54.
        for (int i = 0; i < count; i++) {
            if (cards[i].color >= 52) {
                cards[i].sortKey = cards[i].color + 3;
            } else if (cards[i].rank == levelRank) {
                cards[i].sortKey = 51 + nColorSort[cards[i].color];
            } else {
                cards[i].sortKey = (nColorSort[cards[i].color] * 13) + cards[i].rank;
                if (cards[i].rank > levelRank) {
                    cards[i].sortKey--;
                }
            }
        }

        quickSort(cards, 0, count - 1);
    }

    private static final void quickSort(Card[] a, int lo0, int hi0) {
        // Quicksort in compareCards order. The middle element is swapped to the front as the
        // pivot, the rest is partitioned, and the pivot is placed at the boundary; a range of two
        // elements is swapped directly.
        int lo = lo0;
        int hi = hi0;
        if (hi <= lo) {
            return;
        }
        if (hi == lo + 1) {
            if (compareCards(a[lo], a[hi]) > 0) {
                Card t = a[lo];
                a[lo] = a[hi];
                a[hi] = t;
            }
            return;
        }

        int mid = (hi + lo) >> 1;
        Card pivot = a[mid];
        Card t = a[lo];
        a[lo] = a[mid];
        a[mid] = t;

        lo++;
        while (lo <= hi) {
            while (lo <= hi && compareCards(a[lo], pivot) < 0) {
                lo++;
            }
            while (lo <= hi && compareCards(a[hi], pivot) >= 0) {
                hi--;
            }
            if (lo < hi) {
                t = a[lo];
                a[lo] = a[hi];
                a[hi] = t;
            }
            if (lo >= hi) {
                break;
            }
        }
        a[lo0] = a[hi];
        a[hi] = pivot;
        if (lo0 + 1 < hi) {
            quickSort(a, lo0, hi - 1);
        }
        if (hi + 1 < hi0) {
            quickSort(a, hi + 1, hi0);
        }
    }

    private static final int compareCards(Card obj1, Card obj2) {
        // Positive when obj2 has the larger key, which puts larger keys first.
        return obj2.sortKey - obj1.sortKey;
    }

    // 能否用王亮主
    public final boolean canDeclareJoker(int nRank) {
        // Checks a joker declaration for joker value nRank (52 or 53, which is also that card's
        // rank). Jokers disabled, or fewer than two of that joker, gives false. Against a suit
        // declaration, the pair needs at least declareCount cards and the declarer must be another
        // side. Against a joker declaration it needs strictly more cards, and the local player
        // cannot overturn its own declaration with the other joker. Any other declaredSuit value
        // gives true.
        if (jokerFlag == 0) {
            return false;
        }

        int nRunCounts = 0;

        // Takes the first card with that rank; jokers carry their value as their rank.
        for (int i = 0; i < seats[3].cardCount; i++) {
            if (hand[i].rank == nRank) {
                nRunCounts = countRun(i);
                break;
            }
        }

        if (nRunCounts < 2) {
            return false;
        }

        if (declaredSuit < 4) {
            // With declareCount 0, any pair passes this branch unless side 3 made the current
            // declaration.
            if ((nRunCounts >= declareCount) && (declarerSeat != 3)) {
                return true;
            } else {
                return false;
            }
        } else if (declaredSuit == 52) {
            if (nRank == 52) {
                if (nRunCounts <= declareCount) {
                    return false;
                } else {
                    return true;
                }
            } else {
                if (declarerSeat == 3) {
                    return false;
                }

                if (nRunCounts <= declareCount) {
                    return false;
                } else {
                    return true;
                }
            }
        } else if (declaredSuit == 53) {
            if (nRank == 52) {
                if (declarerSeat == 3) {
                    return false;
                }

                if (nRunCounts <= declareCount) {
                    return false;
                } else {
                    return true;
                }
            } else {
                if (nRunCounts <= declareCount) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        return true;
    }

    // 设置可亮主的按钮
    public final void updateDeclareButtons() {
        // Enables a suit button when the hand holds more level-rank cards of that suit than the
        // current declaration, unless the local player declared a different suit; the local player
        // may still reinforce its own suit. For example, if another side declared one card and the
        // hand holds two level cards of suit 2, countSameCards(2) = 2 > 1, so button 3 is enabled.
        int nSelect = -1;

        for (int i = 0; i < 4; i++) {
            int nCounts = countSameCards(i);
            if ((nCounts > declareCount) && ((declarerSeat != 3) || (declaredSuit == i))) {
                suitAvailable[i] = true;
                canvas.declareButtons[1 + i].enabled = true;
                nSelect = i;
            } else {
                suitAvailable[i] = false;
                canvas.declareButtons[1 + i].enabled = false;
            }
        }

        // The joker button is enabled when either joker qualifies, and it then takes the focus
        // choice.
        if (!canDeclareJoker(53) && !canDeclareJoker(52)) {
            suitAvailable[4] = false;
            canvas.declareButtons[5].enabled = false;
        } else {
            suitAvailable[4] = true;
            canvas.declareButtons[5].enabled = true;
            nSelect = 4;
        }

        // Focus goes to the last enabled button, which is the joker button when that one is
        // available; with none enabled, focus goes to the hand.
        if ((nSelect != -1) && (0 <= nSelect) && (nSelect <= 4)) {
            if (!isSpectator) {
                canvas.declareBar.setFocus(canvas.declareButtons[1 + nSelect]);
            }
        } else {
            if (!isSpectator) {
                canvas.focusRoot.setFocus(canvas.handPanel);
            }
        }

        canvas.repaintPart(30);
    }

    private final synchronized void handleCardOffset(Packet packet) {
        // Reveals one batch of a progressive deal: start at byte 8, count at byte 9, offset at
        // byte 10. Each stored raw byte minus the offset is the card value, so 60 minus 5 gives
        // 55, which is colour 0, rank 1.
        byte nFrom = packet.getByte(8);
        byte nCount = packet.getByte(9);
        byte byOffset = packet.getByte(10);

        if (nFrom + nCount > handSize) {
            System.out.println("OnCardOffset error1");
        }
        // Negative start or count values are rejected, and so is a range that would pass the end
        // of deckCards or the hand.
        if (nFrom < 0 || nCount < 0 || nFrom + nCount > deckCards.length || nFrom + nCount > hand.length) {
            return;
        }

        for (int i = nFrom; i < nFrom + nCount; i++) {
            // A raw byte below the offset stops the batch: cards decoded before it stay revealed,
            // and cardsDealt keeps its old value.
            if (deckCards[i] < byOffset) {
                System.out.println("OnCardOffset error2+m_byOriginalCard[i]" + deckCards[i] + "byOffset" + byOffset);
                return;
            }
            setCardValue(hand[i], deckCards[i] - byOffset);
            hand[i].visible = true;
        }

        cardsDealt = nFrom + nCount;
        canvas.handPanel.update();
    }

    //获取级牌的最大连续张数
    public final int maxRunLength() {
        // Length of the longest run of identical level-rank cards in the hand, across all suits.
        int maxRun = 0;
        int run = 0;
        for (int i = 0; i < seats[3].cardCount; i++) {
            if (hand[i].rank == levelRank) {
                run = countRun(i);
                maxRun = Math.max(run, maxRun);
            }
        }
        return maxRun;
    }

    //判断是否还能亮主
    public final boolean canStillDeclare() {
        // True while a qualifying joker pair, or a level-rank run longer than the current
        // declaration, is still held.
        int maxRun = 0;
        if ((jokerFlag != 0) && (canDeclareJoker(53) || canDeclareJoker(52))) {
            return true;
        }

        maxRun = maxRunLength();
        if (maxRun > declareCount) {
            return true;
        } else {
            return false;
        }
    }

    public final synchronized boolean handleBidRound(Packet packet) {
        // Applies a declaration: declarer at short 8, suit at int 12, count at int 16.
        // declaredSuit keeps 52 or 53, while trumpSuit turns jokers into 4, meaning no trump.
        for (int nSide = 0; nSide < 4; nSide++) {
            seatDone[nSide] = false;
        }

        // The previous declarer's shown cards are cleared only when there was a declaration,
        // because declarerSeat is -1 before the first one.
        if (declareCount != 0) {
            canvas.setTableCount(declarerSeat, 0);
        }

        trumpDeclared = true;

        declarerSeat = sideOf(packet.getShort(8));

        trumpSuit = packet.getInt(12);

        declareCount = packet.getInt(16);

        declaredSuit = trumpSuit;

        if (trumpSuit >= 52) {
            trumpSuit = 4;
        }

        canvas.updateSeatInfo();
        canvas.showDeclare();
        showDeclaredCards(declarerSeat, levelRank, declaredSuit, declareCount);
        canvas.setTableCount(declarerSeat, declareCount);
        updateDeclareButtons();

        // The declarer is unlocked because its own declaration was accepted.
        if ((declarerSeat == 3) && (!isSpectator) && (!isReadOnly)) {
            canvas.setLocked(false);
        }
        if ((!isSpectator) && (!isReadOnly)) {
            canvas.setRedealOption(false, false);
        }

        // Once waitingTakeout is false, a new declaration reopens the confirm round with only the
        // declarer counted as done. The declarer itself just waits.
        if (!waitingTakeout) {
            for (int nSide = 0; nSide < 4; nSide++) {
                seatDone[nSide] = (nSide == declarerSeat);
            }

            if (declarerSeat == 3) {
                canvas.stopHint();
                return true;
            }

            trumpDeclared = true;

            if (bidEnded && (!isSpectator) && (!isReadOnly)) {
                canvas.menuState = 8;
                canvas.showMenu();
            }

            return true;
        }

        return true;
    }

    private final synchronized boolean handleBidEnd(Packet packet) {
        // Phase 3 is set before the seat test, so a packet for another seat still changes the
        // phase; only a packet for the local seat goes further.
        setState(3);

        short nSeat = packet.getShort(8);

        if (nSeat != ownerId) {
            return false;
        }

        updateDeclareButtons();
        waitingTakeout = false;

        if (trumpDeclared && (!isSpectator) && (!isReadOnly)) {
            canvas.menuState = 8;
            canvas.showMenu();
        }
        // A redeal is offered when nobody declared and the local player is banker, or when there
        // is no banker and the local seat id is 0.
        if ((declareCount == 0) && ((startSeat == 3) || (startSeat < 0 && ownerId == 0))) {
            canvas.setRedealOption(true, true);
        }

        bidEnded = true;

        return true;
    }

    // 选牌亮主
    public final synchronized void selectCard(int index) {
        // Declares using the card at index. Only level-rank cards and jokers are accepted, and a
        // run size equal to the last attempt is not sent again.
        if ((isSpectator) || (isReadOnly)) {
            return;
        }

        if ((hand[index].rank != levelRank) && (hand[index].color < 4)) {
            return;
        }

        int nTarget = countRun(index);

        if (lastTakeout == nTarget) {
            return;
        }

        int nInvalidMode;

        // declareMode returns only 0 or 3, and 3 is a silent refusal.
        if (ruleFlag && (nInvalidMode = declareMode(index)) != 0) {
            switch (nInvalidMode) {
                case 1:
                    Dialogs.alert("提示", "刚才的牌也是您亮的，您不能反掉自己。");
                    return;
                case 2:
                    Dialogs.alert("提示", "刚才的牌也是您亮的，您不能反掉自己。");
                    return;
                case 3:
                    return;
                default:
                    break;
            }
        }

        setWaiting(false, this.timeLimit);
        Packet packet = new Packet(32);
        packet.putInt(0, 8209);
        packet.putInt(4, 24);
        packet.putShort(8, (short) ownerId);
        packet.putInt(12, hand[index].color);
        int interval;

        // A suit declaration sends one card at first and then one more than the current count, so
        // 2 when one card has been declared. A joker declaration sends the whole run held.
        if (hand[index].color < 4) {
            interval = trumpDeclared ? declareCount + 1 : 1;
        } else {
            interval = nTarget;
        }

        packet.putInt(16, interval);
        packet.putInt(24, (int) (System.currentTimeMillis() - bidTime));
        boolean status = connection.send(packet.buffer, 0, 32);
        // lastTakeout changes only when the send succeeds; handleDeclareRefused clears it so the
        // same choice can be tried again.
        if (status) {
            canvas.setLocked(true);
            lastTakeout = interval;
        }
    }

    // 0: 可以亮, 3: 不能亮
    private final int declareMode(int index) {
        // Suits use the availability computed by updateDeclareButtons, and jokers use
        // canDeclareJoker.
        if ((isSpectator) || (isReadOnly)) {
            System.out.println("Error in InvalidatesetMainColor");
        }

        Card card = hand[index];

        if (card.color < 4) {
            if (!suitAvailable[card.color]) {
                return 3;
            }
            return 0;
        }
        if (!canDeclareJoker(card.rank)) {
            return 3;
        }

        return 0;
    }

    private final void handleDeclareRefused(Packet packet) {
        // Clears lastTakeout so selectCard will send the same size again, then explains codes 1 to
        // 3; other codes show nothing.
        int nAgree = packet.getInt(8);
        lastTakeout = 0;

        switch (nAgree) {
            case 1:
                Dialogs.alert("提示", "别人已亮了主牌，您必须亮更多张同花色级牌才能反掉别人。");
                return;
            case 2:
                Dialogs.alert("提示", "刚才的牌也是您亮的，您不能反掉自己。");
                return;
            case 3:
                Dialogs.alert("提示", "不能亮这样的主牌。");
                return;
            default:
                return;
        }
    }

    // 牌所属的花色类别, 主牌为主花色
    private final int suitClass(Card c) {
        // Level-rank cards and jokers (colours 52 and 53) belong to the trump class; with no trump
        // they all share class 4.
        if (c.color < 52 && c.rank != levelRank) {
            return c.color;
        }
        return trumpSuit;
    }

    public final synchronized void sendTakeout() {
        // Sends the selected hand cards as 28-byte records from offset 36, with colour at +4 and
        // rank at +8. The 792-byte buffer holds 36 + 27*28, so 27 records. The length field counts
        // 28 header bytes plus the records.
        if ((!isSpectator) && (!isReadOnly)) {
            Packet packet = new Packet(792);
            packet.putInt(0, 8205);
            packet.putInt(8, ownerId);
            int nCounts = 0;
            int nOffset = 36;
            for (int i = 0; i < seats[3].cardCount; i++) {
                Card card = hand[i];
                if (card.selected) {
                    packet.putInt(nOffset + 4, card.color);
                    packet.putInt(nOffset + 8, card.rank);
                    nCounts++;
                    nOffset += 28;
                }
            }
            packet.putInt(12, nCounts);
            packet.putInt(4, 28 + nCounts * 28);
            setWaiting(false, this.timeLimit);
            boolean result = connection.send(packet.buffer, 0, 36 + nCounts * 28);
            if (result) {
                canvas.setTakeoutEnabled(false, false);
                canvas.setLocked(true);
            }
        }
    }

    public final void onTakeoutPressed() {
        // The lead check runs only when rule checks are on. A result of 0 sends the play; any
        // other code shows a message and keeps the selection.
        int t = 0;
        if (ruleFlag) {
            t = checkTakeout();
        }
        if (t == 0) {
            sendTakeout();
            return;
        }
        canvas.stopHint();
        String msg = "";
        switch (t) {
            case 1:
                msg = "出牌错误\n\n您有更大的单张，必须出最大的单张。";
                break;
            case 2:
                msg = "出牌错误\n\n您有更大的对，必须出最大的对。";
                break;
            case 3:
                msg = "出牌错误\n\n您有更大的拖拉机，必须出最大的拖拉机。";
                break;
            case 4:
                msg = "首家每次只能出一种花色的牌。";
                break;
            case 5:
                msg = "出牌错误\n\n您有更大的三对，必须出最大的三对。";
                break;
            case 6:
                msg = "出牌错误\n\n您有更大的三拖，必须出最大的三拖";
                break;
            default:
                System.out.println("Error firstTakeOut");
                break;
        }
        Dialogs.alert("提示", msg);
    }

    /**
     * 检查首家出牌。
     * @return 错误码, 0为合法
     */
    public final int checkTakeout() {
        // Copies the selection onto side 3's table and requires one class across all of it,
        // otherwise code 4. It then splits the play into cardCounter and compares it with the rest
        // of the hand. takeoutCount and takeoutValue are set here, and the later checks read them.
        collectSelected();
        takeoutCount = seats[3].tableCount;
        takeoutValue = suitClass(tableCards[3][0]);
        for (int i = 1; i < takeoutCount; i++) {
            if (takeoutValue != suitClass(tableCards[3][i])) {
                return 4;
            }
        }
        splitSets(cardCounter, tableCards[3], takeoutCount);
        return checkLeadAgainstHand();
    }

    public final int checkLeadAgainstHand() {
        // Returns 3, 2 or 1 when the rest of the hand holds a higher run of at least the same
        // length, a higher pair, or a card higher than the lowest single of a multi-unit lead;
        // otherwise it returns 0.
        if (takeoutCount <= 0) {
            System.out.println("Error IsInvalidTakeOutEx()");
            return -100;
        }
        collectByValue(takeoutValue);
        CardGroup mySR = new CardGroup();
        buildGroupFrom(mySR, runBuffer, runCount);

        // Counts lead units: cards outside runs and pairs are singles, and each pair or run counts
        // once. Two separate pairs plus a single give 5 - 4 = 1 single plus 2 pairs, so 3 units.
        int remainCounts = 0;
        for (int i = 0; i < cardCounter.runCount; i++) {
            remainCounts += cardCounter.runs[i].length * 2;
        }
        remainCounts += cardCounter.pairCount * 2;

        int discardCounts = takeoutCount - remainCounts;
        discardCounts += cardCounter.pairCount;
        discardCounts += cardCounter.runCount;

        // 只有一手牌
        if (discardCounts == 1) {
            return 0;
        }

        minRank = 100;

        // cardCounter's runs are sorted by length and then top, so on a hit every remaining run of
        // the same length comes after i, and minRank gets the lowest top among them.
        for (int i = 0; i < cardCounter.runCount; i++) {
            int card = cardCounter.runs[i].length;
            for (int j = 0; j < mySR.runCount; j++) {
                if (mySR.runs[j].length >= cardCounter.runs[i].length && mySR.runs[j].topRank > cardCounter.runs[i].topRank) {
                    for (; i < cardCounter.runCount && cardCounter.runs[i].length == card; i++) {
                        minRank = Math.min(minRank, cardCounter.runs[i].topRank);
                    }
                    return 3;
                }
            }
        }

        for (int i = 0; i < cardCounter.pairCount; i++) {
            for (int j = 0; j < mySR.pairCount; j++) {
                // Pair keys are compared as they are, without normalizeRank.
                if (mySR.pairs[j] > cardCounter.pairs[i]) {
                    for (; i < cardCounter.pairCount; i++) {
                        minRank = Math.min(minRank, cardCounter.pairs[i]);
                    }
                    return 2;
                }
            }
        }

        int iMiniumWrong = 100;
        int iSingleCounts = 0;

        // Singles are read from the leader's table. A pair counts as one unit and is skipped, and
        // the lowest single key goes into iMiniumWrong; 100 means there is no single.
        Card[] cards = tableCards[takeoutSeat];
        int cardCnt = seats[takeoutSeat].tableCount;
        for (int i = 0; i < cardCnt; i++) {
            iSingleCounts++;
            if (i < cardCnt - 1 && sameRank(cards[i], cards[i + 1])) {
                i++;
            } else {
                iMiniumWrong = Math.min(iMiniumWrong, cards[i].sortKey);
            }
        }

        minRank = iMiniumWrong;

        // Any remaining card of the class whose normalized key is above the lowest single makes
        // the lead illegal.
        if (iSingleCounts > 1 && iMiniumWrong != 100) {
            for (int i = 0; i < runCount; i++) {
                if (normalizeRank(normalizeRank(runBuffer[i].sortKey)) > normalizeRank(iMiniumWrong)) {
                    return 1;
                }
            }
            return 0;
        }

        return 0;
    }

    public final void buildGroupFrom(CardGroup group, Card[] pCards, int nCounts) {
        // Rebuilds group from sorted cards: pairs first, then runs built from those pairs.
        group.runCount = 0;
        group.pairCount = 0;
        splitPairs(pCards, group, nCounts);
        buildRuns(group);
    }

    public final void splitPairs(Card[] sortedCards, CardGroup group, int nCounts) {
        // Each group of k equal adjacent keys yields k/2 pairs, so three equal keys give one pair.
        // The input must be sorted so equal keys are adjacent. With one deck no pairs are found.
        if (tableDecks == 1) {
            return;
        }
        int nPairs = 0;
        int nOddRank = -1;
        int nCounter = 1;

        if (nCounts <= 0) {
            return;
        }

        for (int i = 0; i < nCounts; i++) {
            if (sortedCards[i].sortKey == nOddRank) {
                nCounter++;
            } else {
                if (nCounter >= 2) {
                    for (int j = 0; j < nCounter / 2; j++) {
                        group.pairs[nPairs++] = nOddRank;
                    }
                }
                nCounter = 1;
                nOddRank = sortedCards[i].sortKey;
            }
        }
        if (nCounter >= 2) {
            for (int j = 0; j < nCounter / 2; j++) {
                group.pairs[nPairs++] = nOddRank;
            }
        }
        group.pairCount = nPairs;
    }

    public final void buildRuns(CardGroup group) {
        // nLastRank holds the key of the pair that opened the current stretch, and a pair extends
        // the stretch when its normalized key is one below that. Stretches of two or more pairs
        // are stored with the opening key as topRank.
        if (tableDecks == 1) {
            return;
        }
        int nDuplex = 1;
        int nLastRank = -1;
        int nCounter = 0;

        for (int i = 0; i < group.pairCount; i++) {
            if (normalizeRank(group.pairs[i]) == (nLastRank - 1)) {
                nDuplex++;
            } else {
                if (nDuplex >= 2) {
                    group.runs[nCounter].length = nDuplex;
                    group.runs[nCounter].topRank = nLastRank;
                    nCounter++;
                }
                nLastRank = group.pairs[i];
                nDuplex = 1;
            }
        }
        if (nDuplex >= 2) {
            group.runs[nCounter].length = nDuplex;
            group.runs[nCounter].topRank = nLastRank;
            nCounter++;
        }
        group.runCount = nCounter;
    }

    // 把手中未选出的指定花色类别的牌复制到runBuffer
    private final int collectByValue(int iValue) {
        // Copies unselected hand cards of class iValue into runBuffer in hand order. sortKey is
        // copied separately because setCardValue leaves it unchanged.
        runCount = 0;
        int nCounts = seats[3].cardCount;
        for (int i = 0; i < nCounts; i++) {
            if (!hand[i].selected && suitClass(hand[i]) == iValue) {
                setCardValue(runBuffer[runCount++], hand[i].value);
                runBuffer[runCount - 1].sortKey = hand[i].sortKey;
            }
        }
        return runCount;
    }

    public final void splitSets(CardGroup group, Card[] pOriginal, int takeoffs) {
        // Runs are found first and pairs afterwards, and the marks keep any card from counting in
        // both. A run search starts only where at least four cards remain.
        clearFlags(pOriginal, takeoffs);

        group.runCount = 0;
        for (int i = 0; i < takeoffs - 3; i++) {
            int c;
            if ((c = countRunAt(pOriginal, takeoffs, i)) != 0) {
                group.runs[group.runCount].length = c;
                group.runs[group.runCount++].topRank = pOriginal[i].sortKey;
            }
        }

        // Runs are ordered by length and then top key, shortest first.
        sortRanks(group.runs, 0, group.runCount - 1);

        group.pairCount = 0;
        // Pairs come only from unmarked adjacent cards with equal keys, and both cards are marked
        // so a triple yields one pair.
        for (int i = 0; i < takeoffs - 1; i++) {
            if (!pOriginal[i].marked && sameRank(pOriginal[i], pOriginal[i + 1])) {
                group.pairs[group.pairCount++] = pOriginal[i].sortKey;
                pOriginal[i + 1].marked = pOriginal[i].marked = true;
            }
        }
    }

    /**
     * Same quicksort shape as quickSort, ordering runs by comparePairs with the smaller first.
     */
    public final void sortRanks(CardPair[] runs, int lo0, int hi0) {
        if (tableDecks == 1) {
            return;
        }
        int lo = lo0;
        int hi = hi0;
        if (hi <= lo) {
            return;
        }
        if (hi == lo + 1) {
            if (comparePairs(runs[lo], runs[hi]) > 0) {
                CardPair t = runs[lo];
                runs[lo] = runs[hi];
                runs[hi] = t;
            }
            return;
        }
        int mid = (hi + lo) >> 1;
        CardPair pivot = runs[mid];
        CardPair t = runs[lo];
        runs[lo] = runs[mid];
        runs[mid] = t;

        lo++;
        while (lo <= hi) {
            while (lo <= hi && comparePairs(runs[lo], pivot) < 0) {
                lo++;
            }
            while (lo <= hi && comparePairs(runs[hi], pivot) >= 0) {
                hi--;
            }
            if (lo < hi) {
                t = runs[lo];
                runs[lo] = runs[hi];
                runs[hi] = t;
            }
            if (lo >= hi) {
                break;
            }
        }
        runs[lo0] = runs[hi];
        runs[hi] = pivot;
        if (lo0 + 1 < hi) {
            sortRanks(runs, lo0, hi - 1);
        }
        if (hi + 1 < hi0) {
            sortRanks(runs, hi + 1, hi0);
        }
    }

    private static final int comparePairs(CardPair obj1, CardPair obj2) {
        if (tableDecks == 1) {
            return 0;
        }
        if (obj1.length != obj2.length) {
            return (obj1.length - obj2.length);
        } else {
            return (obj1.topRank - obj2.topRank);
        }
    }

    // 从指定位置开始的拖拉机长度, 不足2对时为0
    public final int countRunAt(Card[] pCard, int totalCount, int nStartBase) {
        // Starting from an unmarked adjacent pair, marks it and steps the key down one pair at a
        // time until no unmarked pair with the next key exists. Fewer than two pairs unmarks the
        // start pair and returns 0. Keys 50,50,49,49,47,47 from index 0 give 2, because 48 is
        // missing.
        if (tableDecks == 1) {
            return 0;
        }
        if (nStartBase >= totalCount - 1) {
            return 0;
        }
        if (pCard[nStartBase].marked) {
            return 0;
        }
        if (!sameRank(pCard[nStartBase], pCard[nStartBase + 1])) {
            return 0;
        }

        int nCounter = 0;
        int i = nStartBase;
        int nRank = pCard[i].sortKey;
        for (;;) {
            pCard[i + 1].marked = pCard[i].marked = true;
            nCounter++;
            // Keys 51 to 53, the level cards of the other suits, are followed by 50, the top plain
            // key of the trump suit in slot 3.
            if (nRank <= 53 && nRank >= 51) {
                nRank = 50;
            } else {
                nRank--;
            }

            i = findRank(pCard, totalCount, nRank);

            if (i < 0 || pCard[i].marked) {
                break;
            }
        }

        if (nCounter < 2) {
            for (int j = 0; j < 1; j++) {
                pCard[nStartBase + j * 2 + 1].marked = pCard[nStartBase + j * 2].marked = false;
            }
            return 0;
        } else {
            return nCounter;
        }
    }

    /**
     * Level cards of the other suits (51 to 53) compare equal as 53. With no trump, all level
     * cards (51 to 54) compare equal as 54. So with a trump suit, 52 becomes 53 and 54 stays 54;
     * without one, 51 becomes 54.
     */
    public final int normalizeRank(int iRank) {
        if ((trumpSuit == 4) && (iRank <= 54) && (iRank >= 51)) {
            return 54;
        }

        if ((iRank <= 53) && (iRank >= 51)) {
            return 53;
        }

        return iRank;
    }

    public final int findRank(Card[] pCard, int counts, int iRank) {
        // Returns the first index i where cards i and i+1 share a key whose normalized value
        // equals the target's, or -1 if there is none. Marks are not checked here.
        if (tableDecks == 1) {
            return -1;
        }
        int nDestRank = normalizeRank(iRank);
        for (int i = 0; i < counts - 1; i++) {
            if (sameRank(pCard[i], pCard[i + 1]) && normalizeRank(pCard[i].sortKey) == nDestRank) {
                return i;
            }
        }
        return -1;
    }

    public final boolean sameRank(Card one, Card two) {
        // Equal sortKey means equal card for pairing. This is always false with one deck, which is
        // what turns pairs off.
        if (tableDecks == 1) {
            return false;
        }
        if (one.sortKey == two.sortKey) {
            return true;
        } else {
            return false;
        }
    }

    public final void clearFlags(Card[] pCard, int counts) {
        for (int i = 0; i < counts; i++) {
            pCard[i].marked = false;
        }
    }

    //把选中的手牌复制到自己的桌面
    public final int collectSelected() {
        // Copies only colour, rank and sortKey to side 3's table; the card value is not copied.
        int nCounts = seats[3].cardCount;
        int nFCardCounts = 0;
        for (int i = 0; i < nCounts; i++) {
            if (hand[i].selected) {
                tableCards[3][nFCardCounts].color = hand[i].color;
                tableCards[3][nFCardCounts].rank = hand[i].rank;
                tableCards[3][nFCardCounts].sortKey = hand[i].sortKey;
                nFCardCounts++;
            }
        }
        seats[3].tableCount = nFCardCounts;
        return nFCardCounts;
    }

    private final synchronized boolean handleTakeoutCards(Packet packet) {
        // Applies one play: seat at 8, count at 12, lead result byte at 16, score change at 20,
        // next seat byte at 24, trick-over flag at 28, round number at 32. Card records of 28
        // bytes start at 36 and hold key, colour, rank, and an accepted flag at +20.
        canvas.stopHint();
        int nSeat = sideOf(packet.getInt(8));
        int takeOutCardCount = packet.getInt(12);
        if (takeOutCardCount <= 0) {
            System.out.println("Error OntakeOutCard nCount <= 0");
            return false;
        }
        if (nSeat < 0 || takeOutCardCount > tableCards[nSeat].length) {
            System.out.println("Error OntakeOutCard nCount =" + takeOutCardCount);
            return false;
        }

        int i, j;
        int nColor, nRank;

        if ((nSeat == 3) && (!isSpectator) && (!isReadOnly)) {
            canvas.setLocked(false);
        }

        if (nSeat == 3) {
            canvas.setTakeoutEnabled(false, false);

            if (!isSpectator) {
                canvas.focusRoot.setFocus(canvas.handPanel);
            }
        }

        short nResult = packet.getUnsignedByte(16);
        int nOffset = 36;
        for (i = 0; i < takeOutCardCount; i++) {
            tableCards[nSeat][i].sortKey = packet.getInt(nOffset);
            nColor = packet.getInt(nOffset + 4);
            tableCards[nSeat][i].color = nColor;
            nRank = packet.getInt(nOffset + 8);
            tableCards[nSeat][i].rank = nRank;
            tableCards[nSeat][i].marked = packet.getInt(nOffset + 20) != 0;
            tableCards[nSeat][i].multiplier = 1;
            if (nColor < 4) {
                tableCards[nSeat][i].setValue(nColor * 13 + nRank);
            } else if ((nColor != 52) && (nColor != 53)) {
                System.out.println("addTableCard Error nColor");
            } else {
                tableCards[nSeat][i].setValue(nColor);
            }
            tableCards[nSeat][i].visible = true;
            nOffset += 28;
        }

        canvas.setTableCount(nSeat, takeOutCardCount);

        int handCount = seats[nSeat].cardCount;
        if (nSeat == 3) {
            for (i = 0; i < handCount; i++) {
                hand[i].selected = false;
            }

            if ((isSpectator) && (seats[nSeat].doubleFlag == 0)) {
                // 旁观时直接隐藏后面的牌
                handCount = Math.max(0, handCount - takeOutCardCount);
                for (i = handCount; i < handCount + takeOutCardCount && i < hand.length; i++) {
                    hand[i].visible = false;
                }
            } else {
                // Each played card is removed by moving the last hand card into its slot;
                // refreshHand then sorts the hand again.
                for (i = 0; i < takeOutCardCount; i++) {
                    for (j = 0; j < handCount; j++) {
                        if ((tableCards[nSeat][i].rank == hand[j].rank) && (tableCards[nSeat][i].color == hand[j].color)) {
                            if (j < handCount - 1) {
                                setCardValue(hand[j], hand[handCount - 1].value);
                                hand[j].visible = true;
                                hand[handCount - 1].visible = false;
                                hand[handCount - 1].setValue(-2);
                                handCount--;
                                break;
                            } else if (j == handCount - 1) {
                                hand[j].visible = false;
                                handCount--;
                                break;
                            }
                        }
                    }
                }
            }
            seats[nSeat].cardCount = handCount;
            refreshHand();
        }

        // Only the trick leader's play sets the led count and class that followers are checked
        // against.
        if (nSeat == takeoutSeat) {
            takeoutCount = takeOutCardCount;
            takeoutValue = suitClass(tableCards[nSeat][0]);
            seats[nSeat].tableCount = takeOutCardCount;

            penaliseFaultyLead(nResult);

            if (nResult != 0) {
                canvas.setTableCount(nSeat, 0);

                // 首家出错时, 未被接受的牌回到手中
                if (nSeat == 3) {
                    for (i = 0; i < takeOutCardCount; i++) {
                        if (!tableCards[nSeat][i].marked && handCount < hand.length) {
                            setCardValue(hand[handCount], tableCards[nSeat][i].value);
                            hand[handCount].visible = true;
                            handCount++;
                        }
                    }
                    seats[3].cardCount = handCount;
                    refreshHand();
                }

                // Accepted cards are moved to the front of the table slots, and the count becomes
                // the number accepted.
                int index = 0;
                for (i = 0; i < takeOutCardCount; i++) {
                    tableCards[nSeat][i].visible = false;
                    if (packet.getInt(36 + i * 28 + 20) != 0) {
                        tableCards[nSeat][index].sortKey = packet.getInt(36 + i * 28);
                        tableCards[nSeat][index].color = packet.getInt(36 + i * 28 + 4);
                        tableCards[nSeat][index].rank = packet.getInt(36 + i * 28 + 8);
                        if (tableCards[nSeat][index].color < 4) {
                            tableCards[nSeat][index].setValue(tableCards[nSeat][index].color * 13 + tableCards[nSeat][index].rank);
                        } else if ((tableCards[nSeat][index].color != 52) && (tableCards[nSeat][index].color != 53)) {
                            System.out.println("addTableCard Error nColor");
                        } else {
                            tableCards[nSeat][index].setValue(tableCards[nSeat][index].color);
                        }
                        tableCards[nSeat][index].visible = true;
                        index++;
                    }
                }

                canvas.setTableCount(nSeat, index);
            }
            takeoutCount = seats[nSeat].tableCount;
        }

        if (nSeat == 3) {
            canvas.layoutHand();
        }

        nextSeat = sideOf(packet.getByte(24));
        roundNumber = packet.getInt(32);
        scoreDelta = packet.getInt(20);

        int trickOver = packet.getInt(28);

        if (trickOver != 0) {  // 一墩结束
            // At trick end, nextSeat leads the next trick and is the side onTrickEnd tests to
            // decide which team collects the points.
            takeoutSeat = nextSeat;
            setState(8);
            return true;
        }
        setState(6);
        return true;
    }

    // 首家出错牌时的罚分和提示
    private final void penaliseFaultyLead(int nResult) {
        // A result of 0 means the lead was accepted. A leader from the team opposite the banker
        // loses the penalty from scoreDelta and the masked total; a leader from the banker's team
        // adds it.
        if (nResult == 0) {
            return;
        }

        if (takeoutSeat % 2 != startSeat % 2) {
            scoreDelta -= penalty;
            // By operator precedence this is ((checksumB ^ 54321) - penalty) ^ 54321: unmask,
            // subtract, mask again.
            checksumB = (checksumB ^ 54321) - penalty ^ 54321;
        } else {
            scoreDelta += penalty;
            checksumB = (checksumB ^ 54321) + penalty ^ 54321;
        }

        canvas.stopHint();

        StringBuffer buffer = new StringBuffer();

        switch (nResult) {
            case 1:
                buffer.append("其他玩家还有更大的单张，首家出牌从小。");
                break;
            case 2:
                buffer.append("其他玩家还有更大的对，首家出牌从小。");
                break;
            case 3:
                buffer.append("其他玩家还有更大的拖拉机，首家出牌从小。");
                break;
            case 5:
                buffer.append("其他玩家还有更大的三对，首家出牌从小。");
                break;
            case 6:
                buffer.append("其他玩家还有更大的三拖，首家出牌从小。");
                break;
            default:
                System.out.println("error here");
                break;
        }

        if (penalty != 0) {
            buffer.append("\n由于首家出错牌要罚");
            buffer.append(penalty);
            buffer.append("分");
        }

        if ((!isSpectator) && (!isReadOnly)) {
            MessageDialog msg = new MessageDialog();
            msg.showAlert("提示", buffer.toString());
        }
    }

    // 跟牌时检查
    public final void onTakeoutChecked() {
        // Follow check. Mixing in another class while an unselected card of the led class remains
        // is refused at once. For leads of two or more cards with a selection in one class, the
        // whole class holding and the selection are compared with the lead's runs and pairs.
        if (!ruleFlag) {
            sendTakeout();
            return;
        }

        if (isSpectator || isReadOnly) {
            return;
        }

        int nFindCount = 0;
        int nMode = suitClass(tableCards[takeoutSeat][0]);
        int nSide = seats[3].cardCount;
        int i = 0;

        boolean different = false;
        boolean exist = false;

        for (i = 0; i < nSide; i++) {
            if (hand[i].selected) {
                if (suitClass(hand[i]) != nMode) {
                    different = true;
                }
            } else if (suitClass(hand[i]) == nMode) {
                exist = true;
            }
        }

        if (different && exist) {
            canvas.stopHint();
            MessageDialog msg = new MessageDialog();

            msg.showAlert("提示", "出牌错误\n\n您还有当前要出的花色牌，不能出其它花色牌。");

            clearSelection();
            return;
        }

        if (!different && takeoutCount >= 2) {

            int n = 0;
            for (i = 0; i < nSide; i++) {
                if (suitClass(hand[i]) == nMode) {
                    // takeoutBuffer gets every card of the led class, selected or not, and acts as
                    // the whole holding.
                    takeoutBuffer[n++] = hand[i];
                    nFindCount++;
                }
            }

            if (nFindCount <= 0) {
                return;
            }

            splitSets(cardCounter, tableCards[takeoutSeat], takeoutCount);

            collectByValueTakeout();

            if (runCount <= 0) {
                return;
            }

            // The whole holding goes in as the first array and the selection as the second; only
            // codes 2, 3, 5 and 6 stop the play.
            int nCheckResult = takeoutCheckCode(takeoutBuffer, nFindCount, runBuffer, runCount);

            if (nCheckResult == 6) {
                canvas.stopHint();

                MessageDialog msg = new MessageDialog();

                msg.showAlert("提示", "首家出牌中包含3对拖拉机，您也有，因此您必须先出3对拖拉机。");

                clearSelection();
                return;
            } else if (nCheckResult == 5) {
                canvas.stopHint();

                MessageDialog msg = new MessageDialog();
                msg.showAlert("提示", "首家出牌中包含三对，您也有，因此您必须先三对。");

                clearSelection();
                return;
            } else if (nCheckResult == 3) {
                canvas.stopHint();

                MessageDialog msg = new MessageDialog();

                msg.showAlert("提示", "首家出牌中包含拖拉机，您也有，因此您必须先出拖拉机。");

                clearSelection();
                return;
            } else if (nCheckResult == 2) {
                canvas.stopHint();

                MessageDialog msg = new MessageDialog();

                msg.showAlert("提示", "首家出牌中包含对，您也有，因此您必须先出对。");

                clearSelection();
                return;
            } else {
                sendTakeout();
                return;
            }
        }
        sendTakeout();
    }

    // 把选中的手牌复制到runBuffer
    public final int collectByValueTakeout() {
        // Copies the selected cards to runBuffer in hand order, keeping their sortKey.
        int nTo = 0;
        for (int i = 0; i < seats[3].cardCount; i++) {
            if (hand[i].selected) {
                setCardValue(runBuffer[nTo], hand[i].value);
                runBuffer[nTo].sortKey = hand[i].sortKey;
                nTo++;
            }
        }

        runCount = nTo;
        return runCount;
    }

    public final int takeoutCheckCode(Card[] startCards, int iStartCount, Card[] runCards, int runCount) {
        // Clears the marks on both arrays, then checks runs and then pairs, returning the first
        // nonzero code. Both steps mark matched cards, so pairs already used by runs are not
        // counted again.
        clearFlags(startCards, iStartCount);
        clearFlags(runCards, runCount);

        int result = checkRuns(startCards, iStartCount, runCards, runCount);

        if (result != 0) {
            return result;
        }

        result = checkPairs(startCards, iStartCount, runCards, runCount);

        if (result != 0) {
            return result;
        }

        return 0;
    }

    // 后面是否还有同样的牌
    public final boolean hasSameAfter(Card[] cards, int nCount, int nFrom) {
        // True when an unmarked card at nFrom has a later card with the same key, adjacent or not;
        // the mark of the later card is not checked.
        if (tableDecks == 1) {
            return false;
        }
        if (cards[nFrom].marked) {
            return false;
        }

        if (nFrom >= nCount - 1) {
            return false;
        }

        int nRank = cards[nFrom].sortKey;
        boolean bBomb = false;
        for (int i = nFrom + 1; i < nCount; i++) {
            if (cards[i].sortKey == nRank) {
                bBomb = true;
                break;
            }
        }
        return bBomb;
    }

    // 查找指定长度的拖拉机, 找到时返回非0
    public final int collectPairs(Card[] cards, int nCounts, CardPair group, int pairCounts) {
        // Looks for pairCounts consecutive pairs starting at any unmarked card that has a
        // duplicate, stepping keys down the way countRunAt does. The scan covers every start, so
        // group keeps the last match found; the return value is nCounts on a match and 0
        // otherwise.
        if (tableDecks == 1) {
            return 0;
        }
        group.length = 0;
        if (pairCounts < 2) {
            return 0;
        }

        int i;
        for (i = 0; i < nCounts; i++) {
            if (cards[i].marked) {
                continue;
            }

            if (hasSameAfter(cards, nCounts, i)) {
                int nRank = cards[i].sortKey;
                int nCount = 0;
                while (true) {
                    nCount++;
                    if (nCount == pairCounts) {
                        group.length = pairCounts;
                        group.topRank = cards[i].sortKey;
                        break;
                    }

                    // Same jump as in countRunAt: from the level keys 51 to 53 the next key is 50.
                    if ((nRank <= 53) && (nRank >= 51)) {
                        nRank = 50;
                    } else {
                        nRank--;
                    }

                    int jj = findRank(cards, nCounts, nRank);

                    if (jj < 0) {
                        break;
                    }
                    if (cards[jj].marked) {
                        break;
                    }
                }
            }
        }

        if (group.length == 0) {
            i = 0;
        }
        return i;
    }

    public final void markPair(CardPair pair, Card[] cards, int nCount) {
        if (tableDecks == 1) {
            return;
        }
        // Marks up to two unmarked cards per key for keys from topRank - length + 1 to topRank; a
        // top of 47 with length 2 marks keys 46 and 47. The 57 counters cover keys 0 to 56. The
        // range uses raw keys, without the level-card jump.
        byte[] rankCounter = new byte[57];

        for (int i = 0; i < rankCounter.length; i++) {
            rankCounter[i] = 0;
        }

        if (pair.length == 0) {
            return;
        }

        for (int i = 0; i < nCount; i++) {
            if (!cards[i].marked && cards[i].sortKey <= pair.topRank
                    && cards[i].sortKey > (pair.topRank - pair.length)
                    && rankCounter[cards[i].sortKey] < 2) {
                cards[i].marked = true;
                rankCounter[cards[i].sortKey]++;
            }
        }
    }

    // 第一个未标记的对子的牌值, 没有时为-1
    public final int findPairRank(Card[] cards, int nCount, int nPairs) {
        // Returns the key of the first unmarked card that has a later duplicate, or -1; with one
        // deck it returns 0.
        if (tableDecks == 1) {
            return 0;
        }
        int nLastRank = -1;
        for (int i = 0; i < nCount - 1; i++) {
            if (!cards[i].marked && hasSameAfter(cards, nCount, i)) {
                nLastRank = cards[i].sortKey;
                break;
            }
        }
        return nLastRank;
    }

    /**
     * For each lead run, tries to match it in the selection with runs of shrinking size. If the
     * selection lacks a run of some size that the whole holding has, the result is code 3.
     */
    public final int checkRuns(Card[] ppHandLeftClone, int nHandCount,
            Card[] ppCardRunDBClone, int ppCardRunDBCloneCount) {
        if (tableDecks == 1) {
            return 0;
        }
        CardPair pPair = new CardPair();
        int nRank = 0;

        for (int i = 0; i < cardCounter.runCount; i++) {
            int nCount = 0;
            int nPairs = cardCounter.runs[i].length - 0;
            while (nPairs > 1) {
                if (collectPairs(ppCardRunDBClone, ppCardRunDBCloneCount, pPair, nPairs) == 0) {
                    if (collectPairs(ppHandLeftClone, nHandCount, pPair, nPairs) != 0) {
                        return 3;
                    }
                    nPairs--;
                    continue;
                }

                markPair(pPair, ppCardRunDBClone, ppCardRunDBCloneCount);
                markPair(pPair, ppHandLeftClone, nHandCount);

                nCount += nPairs;
                // After a match, the pairs the lead run still needs cap the next size: a 3-pair
                // lead run matched by 2 pairs asks for min(1, 2) = 1, which ends the loop.
                nPairs = Math.min(cardCounter.runs[i].length - nCount, nPairs);
            }

            // The run's leftover pairs are matched one at a time. Code 2 results when the
            // selection has no pair left but the holding still has one.
            while (nCount != cardCounter.runs[i].length) {
                if ((nRank = findPairRank(ppCardRunDBClone, ppCardRunDBCloneCount, nRank)) >= 0) {
                    nCount++;
                    markRank(nRank, ppHandLeftClone, nHandCount);
                    markRank(nRank, ppCardRunDBClone, ppCardRunDBCloneCount);
                    continue;
                }

                if ((nRank = findPairRank(ppHandLeftClone, nHandCount, nRank)) >= 0) {
                    return 2;
                }
                break;
            }
        }

        return 0;
    }

    // 标记最多两张指定牌值的牌
    public final void markRank(int nRank, Card[] cards, int nCount) {
        // Marks at most two unmarked cards with the given key, which consumes one pair.
        if (tableDecks == 1) {
            return;
        }
        int nMarked = 0;
        for (int i = 0; i < nCount && nMarked < 2; i++) {
            if (!cards[i].marked && cards[i].sortKey == nRank) {
                cards[i].marked = true;
                nMarked++;
            }
        }
    }

    /**
     * For each lead pair, uses up a selected pair together with the same key in the holding. Code
     * 2 results when the selection has no pair left but the holding still has an unmarked one.
     */
    public final int checkPairs(Card[] ppHandLeftClone, int nHandCount, Card[] ppCardRunDBClone, int ppCardRunDBCloneCount) {
        if (tableDecks == 1) {
            return 0;
        }
        int nMatched = 0;
        int nRank = 0;

        while (nMatched != cardCounter.pairCount) {
            if ((nRank = findPairRank(ppCardRunDBClone, ppCardRunDBCloneCount, nRank)) >= 0) {
                nMatched++;
                markRank(nRank, ppHandLeftClone, nHandCount);
                markRank(nRank, ppCardRunDBClone, ppCardRunDBCloneCount);
                continue;
            }

            if (findPairRank(ppHandLeftClone, nHandCount, nRank) >= 0) {
                return 2;
            }

            break;
        }

        return 0;
    }

    public final synchronized void handleTakeoutError(Packet packet) {
        // Negative codes are follow errors, and positive codes are lead errors using the same
        // messages as onTakeoutPressed; 0 is ignored. Afterwards the selection is cleared and
        // playing is enabled again.
        int nCode = packet.getInt(8);

        if (nCode == 0) {
            return;
        }

        String msg;
        switch (nCode) {
            case -12:
                msg = "出牌错误\n\n您还有当前要出的花色牌，不能出其它花色牌。";
                break;
            case -11:
                msg = "出牌数必须和首家一至。";
                break;
            case -6:
                msg = "首家出牌中包含3对拖拉机，您也有，因此您必须先出3对拖拉机。";
                break;
            case -5:
                msg = "首家出牌中包含三对，您也有，因此您必须先三对。";
                break;
            case -3:
                msg = "首家出牌中包含拖拉机，您也有，因此您必须先出拖拉机。";
                break;
            case -2:
                msg = "首家出牌中包含对，您也有，因此您必须先出对。";
                break;
            case 1:
                msg = "出牌错误\n\n您有更大的单张，必须出最大的单张。";
                break;
            case 2:
                msg = "出牌错误\n\n您有更大的对，必须出最大的对。";
                break;
            case 3:
                msg = "出牌错误\n\n您有更大的拖拉机，必须出最大的拖拉机。";
                break;
            case 4:
                msg = "首家每次只能出一种花色的牌。";
                break;
            case 5:
                msg = "出牌错误\n\n您有更大的三对，必须出最大的三对。";
                break;
            case 6:
                msg = "出牌错误\n\n您有更大的三拖，必须出最大的三拖。";
                break;
            case 127:
                msg = "出牌错";
                break;
            default:
                msg = "出牌错";
                break;
        }

        MessageDialog msgDlg = new MessageDialog();
        msgDlg.showAlert("提示", msg);

        clearSelection();
        canvas.setTakeoutEnabled(true, false);
    }

    // 一墩结束: 保存这一墩, 闲家赢时收分牌
    public final void onTrickEnd() {
        // Copies the trick into canvas.lastTrickCards for showLastTrick. When the leader of the
        // next trick sits opposite the banker, every rank-3 card (5 points) and every rank 8 or 11
        // card (10 points) from all four sides goes to the won pile.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < takeoutCount; j++) {
                canvas.lastTrickCards[i][j].setValue(tableCards[i][j].value);
                canvas.lastTrickCards[i][j].setPosition(tableCards[i][j].getX(), tableCards[i][j].getY());
            }
        }

        lastTrickCount = takeoutCount;

        if (nextSeat % 2 != startSeat % 2) {
            for (int i = 0; i < 4; i++) {
                int nSeat = sideOf(i);
                Card[] pOutHand = tableCards[nSeat];

                for (int j = 0; j < takeoutCount; j++) {
                    if (pOutHand[j].rank == 3) {
                        addToWon(pOutHand[j]);
                    }

                    if (pOutHand[j].rank == 8 || pOutHand[j].rank == 11) {
                        addToWon(pOutHand[j]);
                    }
                }
            }

            canvas.refreshScore();
        }

        // While the hand still holds cards, phase 5 starts the next trick; an empty hand only
        // clears the table.
        if (seats[3].cardCount != 0) {
            setState(5);
            return;
        }
        canvas.clearTable();
    }

    // 显示上一墩
    public final void showLastTrick() {
        // Saves the current table and its counts into the canvas, hides it, then loads the last
        // trick. restoreTable must follow to undo this.
        int i, j;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < seats[i].tableCount; j++) {
                canvas.savedTableCards[i][j].setValue(tableCards[i][j].value);
                canvas.savedTableCards[i][j].setPosition(tableCards[i][j].getX(), tableCards[i][j].getY());
                tableCards[i][j].visible = false;
            }

            canvas.savedTableCounts[i] = seats[i].tableCount;
        }

        canvas.repaintTable();

        for (i = 0; i < 4; i++) {
            for (j = 0; j < lastTrickCount; j++) {
                tableCards[i][j].setValue(canvas.lastTrickCards[i][j].value);
                tableCards[i][j].setPosition(canvas.lastTrickCards[i][j].getX(), canvas.lastTrickCards[i][j].getY());
                tableCards[i][j].visible = true;
            }
            seats[i].tableCount = lastTrickCount;
        }
    }

    // 恢复当前桌面
    public final void restoreTable() {
        // Hides the last trick and reloads the saved table. In phase 1 the counts stay 0, so the
        // reloaded cards are not counted as played.
        int i, j;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < lastTrickCount; j++) {
                tableCards[i][j].visible = false;
            }
        }

        for (i = 0; i < 4; i++) {
            for (j = 0; j < canvas.savedTableCounts[i]; j++) {
                tableCards[i][j].setValue(canvas.savedTableCards[i][j].value);
                tableCards[i][j].setPosition(canvas.savedTableCards[i][j].getX(), canvas.savedTableCards[i][j].getY());
                tableCards[i][j].visible = true;
            }

            if (1 == state) {
                seats[i].tableCount = 0;
            } else {
                seats[i].tableCount = canvas.savedTableCounts[i];
            }
        }
    }

    // 短暂显示上一墩
    public final synchronized void flashLastTrick() {
        // Runs only when a last trick exists and the phase is 6, or 1 once a banker exists. The
        // counts are zeroed for one repaint to blank the table, then put back before the last
        // trick is shown.
        if (lastTrickCount == 0) {
            return;
        }

        if ((state != 6) && ((state != 1) || noBanker)) {
            return;
        }

        int i;
        int rg[] = new int[4];

        for (i = 0; i < 4; i++) {
            rg[i] = seats[i].tableCount;
            seats[i].tableCount = 0;
        }
        canvas.repaintTable();
        for (i = 0; i < 4; i++) {
            seats[i].tableCount = rg[i];
        }

        showLastTrick();
        canvas.repaintTable();

        canvas.serviceRepaints();

        try {
            // The one-second sleep happens inside this synchronized method, so packet handlers on
            // this object wait until the table is restored.
            Thread.sleep(1000L);
        } catch (Exception e) {
            System.out.println("OnLastTrick() e");
            e.printStackTrace();
        }

        restoreTable();
        canvas.repaintTable();
    }

    // 一局结束
    public final void onRoundEnd() {
        // The next banker takes over, and both members of its partnership get the level rank from
        // the result; banker side 1 updates sides 1 and 3.
        startSeat = nextBanker;
        seats[startSeat % 2].rank = levelRank;
        seats[startSeat % 2 + 2].rank = levelRank;

        canvas.showBanker();
        canvas.updateSeatInfo();
        canvas.refreshScore();

        tuoGuanTimes = 0;
        lastTakeout = 0;
        roundFresh = true;

        canvas.focusRoot.setFocus(canvas.buttonBar);
        setState(1);

        for (int i = 0; i < 4; i++) {
            // Trustee bits 0x20 or 0x40 on any seat stop the timer for a player.
            if (!isSpectator && (((seats[i].state & 0x20) == 32) || ((seats[i].state & 0x40) == 64))) {
                setWaiting(false, 0);
            }
        }

        int leftSide = -1;

        // Only sides 0 to 2 are checked; a state of 4 or more means a break, trustee or
        // trustee-leave bit is set.
        for (int i = 0; i < 3; i++) {
            if (seats[i].state >= 4) {
                leftSide = i;
                break;
            }
        }

        if ((leftSide >= 0) && !isSpectator) {
            MessageDialog msg = new MessageDialog();
            msg.showAlertFor("提示", "因为这局游戏结束时有玩家离开了游戏，现在游戏结束！请按确定键,返回游戏大厅。", canvas, 9);
        }

        canvas.buttons[9].enabled = false;
        canvas.buttons[9].refresh();
    }

    // 扣底牌
    public final synchronized void sendBottomCards() {
        // Sends up to bottomCount selected cards as 28-byte records from offset 12. The packet
        // size is fixed by bottomCount, not by how many cards are selected.
        if (isSpectator || isReadOnly) {
            return;
        }

        // 打一副牌时底牌最多扣25分
        if (ruleFlag && deckCount == 1) {
            // With one deck, two 10-point cards and one rank-3 card total 25 and pass; one more
            // rank-3 card makes 30 and is refused.
            int nScore = 0;
            for (int i = 0; i < seats[3].cardCount; i++) {
                if (hand[i].selected) {
                    if (hand[i].rank == 3) {
                        nScore += 5;
                    }
                    if (hand[i].rank == 8 || hand[i].rank == 11) {
                        nScore += 10;
                    }
                }
            }

            if (nScore > 25) {
                MessageDialog msgDlg = new MessageDialog();
                msgDlg.showAlert("提示", "打一副牌时，底牌最多扣25分。");
                return;
            }
        }

        Packet packet = new Packet(12 + bottomCount * 28);
        packet.putInt(0, 8195);
        packet.putInt(4, 4 + bottomCount * 28);
        packet.putInt(8, ownerId);
        int nCounts = 0;
        int nOffset = 12;
        for (int i = 0; i < seats[3].cardCount; i++) {
            if (hand[i].selected) {
                packet.putInt(nOffset + 4, hand[i].color);
                packet.putInt(nOffset + 8, hand[i].rank);
                nCounts++;
                nOffset += 28;
                if (nCounts == bottomCount) {
                    break;
                }
            }
        }
        boolean status = connection.send(packet.buffer, 0, 12 + bottomCount * 28);

        if (status) {
            canvas.setBuryEnabled(false, false);
            canvas.setLocked(true);
        }
    }

    public final synchronized void handleBuryRefused(Packet packet) {
        // Unlocks and enables burying again, so the player can choose a new bottom.
        canvas.setLocked(false);
        int nCode = packet.getInt(8);
        switch (nCode) {
            case 1:
                Dialogs.alert("提示", "打一副牌时，底牌最多扣25分。");
                break;
            case 2:
                Dialogs.alert("提示", "扣底时出现错误，请重新扣底牌。");
                break;
            default:
                Dialogs.alert("提示", "扣底时出现错误，请重新扣底牌。");
                break;
        }
        canvas.setBuryEnabled(true, false);

        if (!isSpectator) {
            canvas.focusRoot.setFocus(canvas.handPanel);
        }
    }

    // 庄家扣底完成
    public final synchronized boolean handleBuried(Packet packet) {
        // The banker leads the first trick. On the banker's own client the hand count is forced to
        // the full pickup size, (108 - 8) / 4 + 8 = 33 with two decks.
        int nSeat = packet.getInt(8);

        nSeat = sideOf(nSeat);

        takeoutSeat = startSeat;
        if (startSeat == 3) {
            if (seats[startSeat].cardCount != ((deckCount * 54 - cardsPerSeat()) / 4 + cardsPerSeat())) {
                seats[startSeat].cardCount = ((deckCount * 54 - cardsPerSeat()) / 4 + cardsPerSeat());
            }

            canvas.setBuryEnabled(false, false);

            int nCount = seats[startSeat].cardCount;

            if ((isSpectator) && (seats[nSeat].doubleFlag == 0)) {
                // 旁观时直接隐藏后面的牌
                nCount -= bottomCount;
                for (int i = nCount; i < nCount + bottomCount; i++) {
                    hand[i].visible = false;
                }
            } else {
                for (int i = 0; i < bottomCount; i++) {
                    int nColor = packet.getInt(12 + i * 28 + 4);
                    int nRank = packet.getInt(12 + i * 28 + 8);

                    for (int j = 0; j < nCount; j++) {
                        if ((hand[j].color == nColor) && (hand[j].rank == nRank)) {
                            if (j < nCount - 1) {
                                // Removing a card shifts the rest left, which keeps the hand's
                                // sorted order.
                                for (int k = j; k < nCount - 1; k++) {
                                    hand[k + 1].visible = false;
                                    setCardValue(hand[k], hand[k + 1].value);
                                    hand[k].visible = true;
                                }
                                nCount--;
                                break;
                            } else if (j == nCount - 1) {
                                hand[j].visible = false;
                                nCount--;
                                break;
                            }
                        }
                    }

                    // The buried cards are copied into bottomCards, so the banker can still see
                    // them.
                    bottomCards[i].color = nColor;
                    bottomCards[i].rank = nRank;
                    if (nColor < 4) {
                        bottomCards[i].setValue(nColor * 13 + nRank);
                    } else if ((nColor != 52) && (nColor != 53)) {
                        System.out.println("m_aBottomCard Error nColor");
                    } else {
                        bottomCards[i].setValue(nColor);
                    }

                    bottomCards[i].visible = true;
                }
            }
            seats[startSeat].cardCount = nCount;
            refreshHand();

            canvas.layoutHand();
        }

        canvas.roundStep = 0;
        setState(5);
        return true;
    }

    /**
     * Reports the declare count this client saw; handleDeclareDone ignores reports whose count
     * differs.
     */
    public final synchronized void sendDeclareDone() {
        if ((isSpectator) || (isReadOnly)) {
            return;
        }

        setWaiting(false, this.timeLimit);

        Packet packet = new Packet(16);
        packet.putInt(0, 8194);
        packet.putInt(4, 8);
        packet.putShort(8, (short) ownerId);
        packet.putInt(12, declareCount);

        connection.send(packet.buffer, 0, 16);
    }

    public final synchronized boolean handleDeclareDone(Packet packet) {
        // A report with a different count is stale and ignored. Once every side has reported,
        // declaring ends.
        short nPlayerID = packet.getShort(8);
        int t = packet.getInt(12);
        if (t != declareCount) {
            return false;
        }

        int nSide = sideOf(nPlayerID);
        seatDone[nSide] = true;

        int i;
        for (i = 0; i < 4 && seatDone[i]; i++) {
        }

        if (i < 4) {
            return false;
        }

        endDeclaring();
        return true;
    }

    // 亮主结束, 进入出牌
    public final void endDeclaring() {
        // Sorts the hand again with the final trump. With no banker, the declarer becomes banker,
        // and the banker leads.
        canvas.endDeclare();
        canvas.statusText = "";
        canvas.repaintPart(39);

        scoreDelta = 0;

        refreshHand();
        canvas.layoutHand();

        if (startSeat < 0) {
            startSeat = declarerSeat;    //亮主者成为庄家
            noBanker = false;
        }
        takeoutSeat = startSeat;

        canvas.showBanker();

        canvas.updateSeatInfo();
        canvas.setTableCount(declarerSeat, 0);

        pendingBottom = false;

        canvas.setBidMode(false);
        canvas.setRedealOption(false, false);

        // Hides the first two table slots of each side, where declared cards were shown; they stay
        // visible only in a replay already past phase 4.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                tableCards[i][j].visible = ((state >= 4) && isReadOnly);
            }
        }

        canvas.repaintPart(47);

        setState(4);

        if ((startSeat == 3) && !isSpectator) {
            canvas.focusRoot.setFocus(canvas.handPanel);
        }
    }

    // 收到底牌
    public final synchronized boolean handleBottomCards(Packet packet) {
        // Reads count at 8, seat at 12 and bottom bytes from 24. Only the receiving side appends
        // the bottom to its hand after its first handSize cards, but every client ends declaring.
        if (seats[3].cardCount != ((deckCount * 54 - cardsPerSeat()) / 4)) {
            seats[3].cardCount = handSize;
        }

        waitingTakeout = false;

        int nCount = packet.getInt(8);
        if (nCount < 0 || nCount > bottomCards.length || handSize + nCount > hand.length) {
            System.out.println("OnDealDone error nCount =" + nCount);
            return false;
        }

        canvas.dealPending = false;

        int nSeat = sideOf(packet.getInt(12));
        if (nSeat == 3) {
            for (int i = 0; i < nCount; i++) {
                byte byOffset = packet.getByte(24 + i);
                // A negative byte becomes -2, the value that the reset code gives to cleared
                // cards.
                if (byOffset < 0) {
                    byOffset = -2;
                }

                setCardValue(bottomCards[i], byOffset);
                bottomCards[i].visible = true;

                bottomCards[i].hidden = ((isSpectator) && (seats[3].doubleFlag == 0));
            }

            for (int i = handSize; i < handSize + nCount; i++) {
                setCardValue(hand[i], bottomCards[i - handSize].value);
                hand[i].hidden = bottomCards[i - handSize].hidden;
                hand[i].visible = true;
            }

            seats[3].cardCount += nCount;
        }

        endDeclaring();
        return true;
    }

    // 一局结果
    public final synchronized boolean handleRoundResult(Packet packet) {
        // Reads level at 20, next banker at 16, round at 24, bottom count at 8, bottom records
        // from 48, and per-seat score changes from 32; finishes in phase 9.
        levelRank = packet.getInt(20);
        nextBanker = sideOf(packet.getInt(16));
        roundNumber = packet.getInt(24);

        int nCounts = packet.getInt(8);
        if (nCounts < 0 || nCounts > bottomCards.length) {
            System.out.println("OnBottomResult error nCounts =" + nCounts);
            return false;
        }
        int nOffset = 48;

        for (int i = 0; i < nCounts; i++) {
            int nTempColor = packet.getInt(nOffset + 4);
            int nTempRank = packet.getInt(nOffset + 8);
            bottomCards[i].color = nTempColor;
            bottomCards[i].rank = nTempRank;
            if (nTempColor < 4) {
                bottomCards[i].setValue(nTempColor * 13 + nTempRank);
            } else if ((nTempColor != 52) && (nTempColor != 53)) {
                System.out.println("m_aBottomCard Error nTempColor");
            } else {
                bottomCards[i].setValue(nTempColor);
            }
            bottomCards[i].visible = true;
            bottomCards[i].hidden = false;
            nOffset += 28;
        }

        int bottomTaken = packet.getInt(28);

        if (bottomTaken != 0) { // 闲家抠底, 底牌分按倍数计
            short nCardValue = packet.getUnsignedByte(12);

            for (int i = 0; i < bottomCount; i++) {
                Card vo = bottomCards[i];
                if (vo.rank == 3) {
                    // With a multiplier of 2, a 10-point bottom card adds 20 to the checksumA
                    // total, and through addToWon another 20 to checksumB.
                    checksumA = (checksumA ^ 12345) + 5 * nCardValue ^ 12345;
                    vo.multiplier = nCardValue;
                    addToWon(vo);
                }

                if (vo.rank == 8 || vo.rank == 11) {
                    checksumA = (checksumA ^ 12345) + 10 * nCardValue ^ 12345;
                    vo.multiplier = nCardValue;
                    addToWon(vo);
                }
            }
        }

        pendingBottom = true;

        canvas.showResult();

        for (int i = 0; i < 4; i++) {
            canvas.setTableCount(i, 0);
        }

        canvas.refreshScore();

        for (int i = 0; i < 4; i++) {
            // Score changes arrive in server-seat order and are added to the side each one maps
            // to.
            roundScore[sideOf(i)] += packet.getInt(32 + i * 4);
        }

        setState(9);

        return true;
    }

    /**
     * 把分牌放入得分牌中。
     * @param c 分牌
     */
    public final void addToWon(Card c) {
        // Adds 5 per rank-3 card and 10 per rank 8 or 11 card, times its multiplier, to the
        // checksumB total. The card then fills the next of the 24 won slots.
        switch (c.rank) {
            case 3:
                checksumB = (checksumB ^ 54321) + 5 * c.multiplier ^ 54321;
                break;
            case 8:
            case 11:
                checksumB = (checksumB ^ 54321) + 10 * c.multiplier ^ 54321;
                break;
            default:
                System.out.println("Error AddScoreCard");
                break;
        }

        setCardValue(wonCards[wonCount], c.value);
        wonCards[wonCount].visible = true;
        wonCount++;
        canvas.repaintPart(31);
    }

    // 设置加倍
    public final void setDoubleFlag(int flag) {
        // Sends only when the flag changes, and saves the choice as the autoDouble setting.
        if ((isSpectator) || (isReadOnly)) {
            return;
        }

        if (seats[3].doubleFlag == flag) {
            return;
        }

        seats[3].doubleFlag = flag;
        Dialogs.settings.autoDouble = (flag != 0);

        Packet packet = new Packet(16);
        packet.putInt(0, 8199);
        packet.putInt(4, 8);
        packet.putShort(8, (short) ownerId);
        packet.putInt(12, flag);

        connection.send(packet.buffer, 0, 16);
    }

    public final synchronized void handleWatchFlag(Packet packet) {
        // When side 3's flag changes, a spectator's hand and bottom cards are marked hidden or
        // shown again.
        int nSeat = sideOf(packet.getShort(8));
        int result = packet.getInt(12);
        seats[nSeat].doubleFlag = result;

        if ((isSpectator) && (nSeat == 3)) {
            for (int i = 0; i < seats[3].cardCount; i++) {
                hand[i].hidden = (isSpectator) && (seats[3].doubleFlag == 0);
            }
            for (int i = 0; i < bottomCount; i++) {
                bottomCards[i].hidden = (isSpectator) && (seats[3].doubleFlag == 0);
            }
            canvas.repaintPart(38);
        }
    }

    public final synchronized void handleGetReady(Packet packet) {
        sendReady();
    }

    public final synchronized void handleAutoPlay(Packet packet) {
        // On/off flag at 8 and seat at 12; for the local side this also toggles the trustee view.
        int nSide = sideOf(packet.getInt(12));
        int nRepeat = packet.getInt(8);
        seats[nSide].autoPlay = (nRepeat != 0);

        if (nSide == 3) {
            if (seats[nSide].autoPlay) {
                canvas.trusteeship = true;
                canvas.setTrusteeView(true);
                return;
            }
            canvas.trusteeship = false;
            canvas.setTrusteeView(false);
        }
    }

    public final void refreshCards() {
        refreshHand();
        canvas.layoutHand();
    }

    // 把亮主的牌放到桌面上
    public final void showDeclaredCards(int nSeat, int nRank, int nColor, int nCount) {
        // Each card goes into the slot after the side's current table count, which grows by one
        // per card. Suit cards use colour*13 + rank as their value, and jokers use their colour.
        for (int i = 0; i < nCount; i++) {
            Card pCard = tableCards[nSeat][seats[nSeat].tableCount++];
            pCard.selected = false;
            pCard.marked = false;
            pCard.multiplier = 1;
            pCard.rank = nRank;
            pCard.color = nColor;
            pCard.visible = true;

            if (nColor < 4) {
                tableCards[nSeat][i].setValue(nColor * 13 + nRank);
            } else if ((nColor != 52) && (nColor != 53)) {
                System.out.println("addTableCard Error nColor");
            } else {
                tableCards[nSeat][i].setValue(nColor);
            }
        }
    }

    public final void sendRedealRequest(int nOkCancel) {
        if ((isSpectator) || (isReadOnly)) {
            return;
        }

        Packet packet = new Packet(32);
        packet.putInt(0, 8202);
        packet.putInt(4, 24);
        packet.putInt(8, ownerId);
        packet.putInt(12, nOkCancel);
        connection.send(packet.buffer, 0, 32);
    }

    // 庄家请求重新发牌
    public final synchronized void handleRedealRequest(Packet packet) {
        // Starts a new vote with the requester counted as agreeing. Players get dialog 3 to
        // answer, and spectators get a notice.
        for (int i = 0; i < 4; i++) {
            acked[i] = false;
        }
        int nSeat = sideOf(packet.getInt(8));

        acked[nSeat] = true;
        agreed[nSeat] = true;

        if ((nSeat == 3) && !isSpectator) {
            if (isReadOnly) {
                canvas.setRedealOption(false, false);
            }
            return;
        }

        if (!isSpectator && !isReadOnly) {
            Dialogs.ask("提示", "庄家请求重新发牌，等待其他游戏者响应...", canvas, 3);
            return;
        }

        if (isSpectator && !isReadOnly) {
            Dialogs.alert("提示", "庄家请求重新发牌，等待其他游戏者响应...");
        }
    }

    public final void sendRedealAnswer(int nOK) {
        Packet packet = new Packet(24);
        packet.putInt(0, -2147475446);
        packet.putInt(4, 12);
        packet.putInt(12, ownerId);
        packet.putInt(16, 1);
        packet.putInt(20, nOK);
        connection.send(packet.buffer, 0, 24);
    }

    // 各方对重新发牌的答复
    public final synchronized void handleRedealAnswer(Packet packet) {
        // Waits until all four sides have answered. The first refusal is shown by name and, before
        // phase 4, may offer the redeal again to the banker, or to seat 0 when there is no banker.
        int nSeat = sideOf(packet.getInt(12));
        int nType = packet.getInt(16);
        int nOK = packet.getInt(20);
        acked[nSeat] = true;
        agreed[nSeat] = (nOK != 0);

        for (int i = 0; i < 4; i++) {
            if (!acked[i]) {
                return;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (!agreed[i]) {
                MessageDialog msgDlg = new MessageDialog();
                msgDlg.showAlert("提示", seats[i].name + "  不同意!");
                if (!isSpectator && nType == 1 && state < 4
                        && ((startSeat < 0 && ownerId == 0) || startSeat == 3) && !isReadOnly) {
                    lastTakeout = 0;
                    canvas.setRedealOption(true, true);
                }
                return;
            }
        }

        // When all agreed and bidding has ended, the redeal option reopens for the banker or seat
        // 0.
        if (nType == 1 && (startSeat == 3 || ownerId == 0) && !isSpectator && !isReadOnly && bidEnded) {
            lastTakeout = 0;
            canvas.setRedealOption(true, true);
        }
    }

    public final void sendTimedOut() {
        if ((isSpectator) || (isReadOnly)) {
            return;
        }

        // Acts only when it is the local seat's turn.
        if (canvas.activeSeat != 3) {
            return;
        }

        // In phase 1 a timeout just confirms ready. In other phases it sends a timeout notice and
        // requests trusteeship with autoPending set, which skips the dialog and sends flag 2.
        if (state == 1) {
            confirmReady();
            return;
        }

        Packet packet = new Packet(12);
        packet.putInt(0, 8203);
        packet.putInt(4, 4);
        packet.putInt(8, ownerId);

        connection.send(packet.buffer, 0, 12);

        if (state != 1) {
            autoPending = true;
            requestTrusteeship(true);
        }
    }

    public final synchronized void handleTotals(Packet packet) {
        // Replaces every score with the totals, read in server-seat order.
        for (int i = 0; i < 4; i++) {
            roundScore[sideOf(i)] = packet.getInt(8 + i * 4);
        }
    }

    // 玩家掉线
    private final synchronized boolean handleReqBreak(Packet packet) {
        // The name is 20 bytes at offset 8; bit 4 marks every seat with a matching name as
        // disconnected.
        String userName = packet.getString(8, 20);
        if (userName == null) {
            System.out.println(" !!! ReqBreak strUserName == null...");
            return false;
        }

        for (int iSeat = 0; iSeat < 4; iSeat++) {
            if (userName.compareTo(seats[iSeat].name) == 0) {
                seats[iSeat].state |= 4;
                canvas.repaintPart(iSeat);
            }
        }

        return true;
    }

    // 玩家重新进入
    private final synchronized boolean handleReqReEnter(Packet packet) {
        // Clears the disconnected bit and sets 0x20 on every seat with a matching name.
        String userName = packet.getString(8, 20);
        if (userName == null) {
            System.out.println(" !!! ReqReEnter strUserName == null...");
            return false;
        }

        for (int iSeat = 0; iSeat < 4; iSeat++) {
            if (userName.compareTo(seats[iSeat].name) == 0) {
                seats[iSeat].state &= ~4;
                seats[iSeat].state |= 0x20;
                canvas.repaintPart(iSeat);
            }
        }

        return true;
    }

    // 各座位状态
    public final synchronized void handleSeatList(Packet packet) {
        // Count at 16, then 24-byte records from 20: a 20-byte name and an int state that replaces
        // the state of the matching seat.
        int numOfseats = packet.getInt(16);
        int offset = 20;

        byte[] name = new byte[20];
        for (int i = 0; i < numOfseats; i++) {
            packet.getBytes(offset, name, 20);
            String userName = Dialogs.decodeString(name, 0);
            for (int iSeat = 0; iSeat < 4; iSeat++) {
                if (userName.compareTo(seats[iSeat].name) == 0) {
                    seats[iSeat].state = packet.getInt(offset + 20);
                    canvas.repaintPart(iSeat);
                }
            }

            offset += 24;
        }
    }

    public final synchronized void handleGameLive(Packet packet) {
        // Leaves replay mode for live play: buttons 0 to 5 are hidden, 6 to 9 are shown, and cards
        // are enabled only for a player. A player's row holds half the hand, so 12 cards for 25.
        if (waitingStart) {
            waitingStart = false;
        }

        isReadOnly = false;
        canvas.setLocked(false);

        for (int i = 0; i < 6; i++) {
            if (canvas.buttons[i].visible) {
                canvas.buttons[i].visible = false;
            }
        }

        for (int i = 6; i < 10; i++) {
            if (!canvas.buttons[i].visible) {
                canvas.buttons[i].visible = true;
            }
        }

        if (isSpectator) {
            canvas.focusRoot.setFocus(canvas.buttonBar);

            if (canvas.buttons[0].visible) {
                canvas.buttonBar.setFocus(canvas.buttons[0]);
            } else {
                canvas.buttonBar.setFocus(canvas.buttons[6]);
            }
        } else {
            canvas.focusRoot.setFocus(canvas.handPanel);
            int nCount = seats[3].cardCount / 2;
            canvas.handPanel.setCardsPerRow(nCount);
        }

        canvas.handPanel.active = !isSpectator;

        for (int i = 0; i < seats[3].cardCount; i++) {
            hand[i].enabled = !isSpectator;
        }
        canvas.handPanel.visible = true;
        canvas.declareBar.visible = true;
        canvas.repaintPart(40);
    }

    // 恢复手牌或底牌
    private synchronized void handleRestoreCards(Packet packet) {
        // Count at byte 9; bit 0 of byte 10 picks the hand (0) or the bottom (1). Both use the
        // same 28-byte records from offset 12, with multiplier set to 0. Only a hand restore
        // updates the card count.
        int nOffset = 12;
        short nCount = packet.getUnsignedByte(9);
        short flags = packet.getUnsignedByte(10);

        int nColor = 0;
        int nRank = 0;

        if (0 == (flags & 1)) {
            if (nCount > hand.length) {
                return;
            }
            for (int i = 0; i < nCount; i++) {
                hand[i].sortKey = packet.getInt(nOffset);
                nColor = packet.getInt(nOffset + 4);
                hand[i].color = nColor;
                nRank = packet.getInt(nOffset + 8);
                hand[i].rank = nRank;
                hand[i].marked = (packet.getInt(nOffset + 20) != 0);
                hand[i].multiplier = 0;
                if (nColor < 4) {
                    hand[i].setValue(nColor * 13 + nRank);
                } else if ((nColor != 52) && (nColor != 53)) {
                    System.out.println("addTableCard Error nColor");
                } else {
                    hand[i].setValue(nColor);
                }
                hand[i].visible = true;
                nOffset += 28;
            }
            seats[3].cardCount = nCount;
            return;
        }
        if (1 == (flags & 1)) {
            if (nCount > bottomCards.length) {
                return;
            }
            for (int i = 0; i < nCount; i++) {
                bottomCards[i].sortKey = packet.getInt(nOffset);
                nColor = packet.getInt(nOffset + 4);
                bottomCards[i].color = nColor;
                nRank = packet.getInt(nOffset + 8);
                bottomCards[i].rank = nRank;
                bottomCards[i].marked = (packet.getInt(nOffset + 20) != 0);
                bottomCards[i].multiplier = 0;
                if (nColor < 4) {
                    bottomCards[i].setValue(nColor * 13 + nRank);
                } else if ((nColor != 52) && (nColor != 53)) {
                    System.out.println("addTableCard Error nColor");
                } else {
                    bottomCards[i].setValue(nColor);
                }
                bottomCards[i].visible = true;
                nOffset += 28;
            }
        }
    }

    // 取消所有选中的手牌
    public final void clearSelection() {
        // Visits every hand slot, not just the first cardCount, and unselects each visible
        // selected card.
        for (int i = 0; i < hand.length; i++) {
            if (hand[i].visible && hand[i].selected) {
                hand[i].setSelected(false);
            }
        }
    }

    // 请求托管
    public final void requestTrusteeship(boolean sub) {
        // Spectators and replays cannot change trusteeship.
        if ((isSpectator) || (isReadOnly)) {
            return;
        }

        confirmTrusteeship(sub);
    }

    public final void confirmTrusteeship(boolean sub) {
        // Entering shows confirmation dialog 2 unless autoPending is set. Leaving is refused once
        // more than 3 trustee periods have been counted this game, so 4 refuses while 3 still
        // allows it.
        if (sub) {
            if (!autoPending) {
                Dialogs.ask("提示", "您将进入服务器托管状态,继续吗?", canvas, 2);
                return;
            }

            sendTrusteeshipFlag(sub);
            return;
        }

        if (tuoGuanTimes > 3) {
            Dialogs.alert("提示", "您在这局游戏的托管次数超过3,不能再解除托管。");
            return;
        }

        MessageDialog msgDlg = new MessageDialog();
        msgDlg.confirm("提示", "您将解除服务器托管状态,继续吗?", canvas, 10);
    }

    // 托管退出
    public final void sendLeaveRequest() {
        // Sends message 538 with the own name. When sides 0 to 2 all have a state of 4 or more,
        // the exit dialog follows at once.
        Packet packet = new Packet(28);
        packet.putInt(0, 538);
        packet.putInt(4, 20);
        byte[] name = Dialogs.encodeString(seats[3].name);
        packet.putBytes(8, name, name.length);
        connection.send(packet.buffer, 0, 28);

        int seat;
        for (seat = 0; seat < 3 && seats[seat].state >= 4; seat++) {
        }

        if (seat >= 3) { // 其他玩家都已离开
            MessageDialog msgDlg = new MessageDialog();
            msgDlg.showAlertFor("提示", "由于您选择了托管退出,请按确定键退出应用程序。", canvas, 8);
        }
    }

    //托管与解托
    public final void sendTrusteeshipFlag(boolean sub) {
        // Does nothing in phase 1. Otherwise flag 2 is sent for a timeout-triggered request, 1 for
        // a user request, and 0 for leaving.
        if (state == 1) {
            return;
        }

        int flag;
        if (sub) {
            if (autoPending) {
                flag = 2;
                autoPending = false;
            } else {
                flag = 1;
            }
        } else {
            flag = 0;
        }

        Packet packet = new Packet(32);
        packet.putInt(0, 539);
        packet.putInt(4, 24);
        packet.putInt(8, flag);
        byte[] name = Dialogs.encodeString(seats[3].name);
        packet.putBytes(12, name, name.length);
        connection.send(packet.buffer, 0, 32);
    }

    // 托管状态变化
    public final synchronized void handleTrusteeState(Packet packet) {
        // Acts only on mode 1 and only for the local side. The seat defaults to 0 when no name
        // matches. A nonzero command adds the count at byte 14 to tuoGuanTimes and sets state 32;
        // zero sets state 0.
        int nSeat = 0;
        int mode = packet.getInt(8);
        short command = packet.getShort(12);
        short times = packet.getUnsignedByte(14);

        byte[] name = new byte[20];
        packet.getBytes(16, name, 20);
        String userName = Dialogs.decodeString(name, 0);

        if (mode == 1) {
            for (int i = 0; i < 4; i++) {
                if (userName.compareTo(seats[i].name) == 0) {
                    nSeat = i;
                    break;
                }
            }

            if (nSeat == 3) {
                if (command != 0) {
                    canvas.trusteeship = true;

                    if (!isSpectator) {
                        canvas.setTrusteeView(true);
                    }

                    tuoGuanTimes += times;

                    seats[nSeat].state = 32;
                } else {
                    canvas.trusteeship = false;

                    if (!isSpectator) {
                        canvas.setTrusteeView(false);
                    }

                    seats[nSeat].state = 0;
                }

                int seat;
                // When sides 0 to 2 all have a state of 4 or more, the game is marked over.
                for (seat = 0; seat < 3 && seats[seat].state >= 4; seat++) {
                }

                if (seat >= 3) {
                    canvas.setGameOver(true);
                }
            }
        }
    }

    // 托管退出的结果
    public final synchronized void handleTrusteeLeaveAnswer(Packet packet) {
        // Name at 12 and command at 8. Command 1 means success: the local side gets the exit
        // dialog, and another side gets state 64.
        int nSeat = 0;
        byte[] name = new byte[20];
        packet.getBytes(12, name, 20);

        String userName = Dialogs.decodeString(name, 0);

        for (int i = 0; i < 4; i++) {
            if (userName.compareTo(seats[i].name) == 0) {
                nSeat = i;
                break;
            }
        }

        int command = packet.getInt(8);

        if (command == 1) {
            if (nSeat == 3 && !isSpectator) {
                MessageDialog msgDlg = new MessageDialog();
                msgDlg.showAlertFor("提示", "由于您选择了托管退出,请按确定键退出应用程序。", canvas, 8);
                return;
            }

            seats[nSeat].state = 64;
            return;
        }

        if (nSeat == 3) {
            Dialogs.alert("提示", "托管退出失败, 您不能托管退出!");
        }
    }

    // 网络超时提示
    public final void handleLeaveTimeout(int protocolType, long currentTime) {
        // Shows a blocked-network message while packets are still queued, and a timeout message
        // otherwise.
        if (NetConnection.queuedCount() > 0) {
            Dialogs.alert("提示消息",
                    "您手机网络已阻塞，请稍候或者退出游戏重新进入。");
            return;
        }

        Dialogs.alert("提示消息",
                "您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。");
    }

    public final synchronized int handleSeatPresence(Incoming in) {
        // A seat code above 3 means a spectator of seat code minus 4, in read-only mode. seatCount
        // 4 makes sideOf work from now on. Returns 4 on success.
        Packet packet = canvas.lobby.tablePacket;
        isSpectator = false;
        lastHeartbeat = System.currentTimeMillis();

        int seatCode = in.seatCode;

        isReadOnly = false;
        if (seatCode > 3) { // 旁观
            isSpectator = true;
            seatCode -= 4;
            isReadOnly = true;
        } else {
            isSpectator = false;
        }

        ownerId = seatCode;
        seatCount = 4;
        boolean[] isSeatPresent = new boolean[4];

        for (int i = 0; i < isSeatPresent.length; i++) {
            isSeatPresent[i] = false;
        }

        for (int iSeat = 0; iSeat < 4; iSeat++) {
            seats[iSeat].seatId = canvas.lobby.players[iSeat].seatId;
            seats[iSeat].name = canvas.lobby.players[iSeat].name;
            seats[iSeat].player = canvas.lobby.players[iSeat];
            seats[iSeat].iconIndex = canvas.lobby.players[iSeat].iconIndex;
            seats[iSeat].init();
            isSeatPresent[iSeat] = true;
        }

        for (int i = 0; i < isSeatPresent.length; i++) {
            if (!isSeatPresent[i]) {
                System.out.println("Error ReadPlayerList bSeatPresent: " + i);
                return 0;
            }
        }

        // A resumed session stays read-only, as a replay, until handleGameLive.
        if (in.resumeCount > 0) {
            isReadOnly = true;
        }

        applySettings(packet);
        return 4;
    }

    // 解析桌面设置
    private final boolean applySettings(Packet packet) {
        // Settings text offset is a short at 16 and its length a short at 18; the text length is
        // an int at that offset, checked against the buffer.
        short nStartIndex = packet.getShort(16);
        short appLength = packet.getShort(18);

        if (appLength > 4) {
            int n;
            if ((n = packet.getInt(nStartIndex)) > 0 && n <= packet.buffer.length - nStartIndex - 4) {
                byte[] strApp = new byte[n];
                packet.getBytes(nStartIndex + 4, strApp, n);

                // Field 1 sets the deck count and also the static tableDecks; 3 sets the time
                // limit, 9 the penalty, 10 the joker flag and 11 the start rank. A result of -1
                // keeps the default. The other fields are parsed but not stored, yet a non-numeric
                // one still throws.
                int result = parseIntField(strApp, n, 1);
                if (result != -1) {
                    deckCount = result;
                    tableDecks = deckCount;
                }

                parseIntField(strApp, n, 2);

                result = parseIntField(strApp, n, 3);
                if (result != -1) {
                    timeLimit = result;
                }
                parseIntField(strApp, n, 4);
                parseIntField(strApp, n, 5);
                parseIntField(strApp, n, 6);
                parseIntField(strApp, n, 7);
                parseIntField(strApp, n, 8);

                result = parseIntField(strApp, n, 9);
                if (result != -1) {
                    penalty = result;
                }

                result = parseIntField(strApp, n, 10);
                if (result != -1) {
                    jokerFlag = result;
                }

                result = parseIntField(strApp, n, 11);
                if (result != -1) {
                    startRank = result;
                }

                parseIntField(strApp, n, 12);
            }
        }
        return true;
    }

    public final void disconnect() {
        if (connection != null) {
            connection.close();
        }
    }

    //退出
    public final void handleLeaveBye(boolean isForce) {
        // Resets all state, tells the server when the leave is forced, and gives the connection a
        // 2-second close delay.
        resetSeats();

        for (int i = 0; i < seats.length; i++) {
            seats[i].state = 0;
        }

        if (isForce && connection != null) {
            sendSeatLeave();
        }

        if (connection != null) {
            connection.closeDelay = 2000L;
        }
    }

    public final void resetSeats() {
        // Returns to phase 0 as a non-spectator, live client, then clears the round.
        state = 0;
        waitingStart = false;
        isReadOnly = false;
        isSpectator = false;

        canvas.resetButtons();

        resetRound();
        canvas.menuOpen = false;
        canvas.timerRunning = false;
        roundFresh = true;
    }

    public final void resetRound() {
        // Clears card values and positions as well as visibility, and skips any card array that is
        // still null.
        canvas.inGame = false;

        pendingBottom = false;
        wonCount = 0;

        int i, j;
        if (bottomCards != null) {
            for (i = 0; i < 8; i++) {
                bottomCards[i].visible = false;
                bottomCards[i].setValue(-2);
            }
        }

        if (tableCards != null) {
            for (i = 0; i < 4; i++) {
                for (j = 0; j < 25; j++) {
                    tableCards[i][j].visible = false;
                    tableCards[i][j].setValue(-2);
                }
            }
        }

        if (hand != null) {
            for (i = 0; i < 33; i++) {
                hand[i].hidden = false;
                hand[i].visible = false;
                hand[i].setValue(-2);
                hand[i].setSelected(false);
                hand[i].setPosition(-GameCanvas.screenWidth, -GameCanvas.screenHeight);
            }
        }

        for (i = 0; i < 4; i++) {
            seats[i].tableCount = 0;
            seats[i].cardCount = 0;
            roundScore[i] = 0;
        }

        if (wonCards != null) {
            for (i = 0; i < 24; i++) {
                wonCards[i].visible = false;
                wonCards[i].setValue(-2);
            }
        }

        canvas.repaintPart(40);
    }

    // 离开桌子
    public final void sendSeatLeave() {
        // An 8-byte header with an empty body.
        Packet packet = new Packet(8);
        packet.putInt(0, 515);
        packet.putInt(4, 0);
        connection.send(packet.buffer, 0, 8);
    }

    public final boolean confirmReady() {
        // Sends ready only in phase 1 and returns whether it was sent.
        boolean ret = false;
        if (state == 1) {
            ret = sendReady();
        }
        return ret;
    }

    public final void clearRoundState() {
        // Hides cards and zeroes counts and scores, but keeps card values, unlike resetRound.
        pendingBottom = false;
        wonCount = 0;
        int i, j;
        if (bottomCards != null) {
            for (i = 0; i < 8; i++) {
                bottomCards[i].visible = false;
            }
        }

        if (tableCards != null) {
            for (i = 0; i < 4; i++) {
                for (j = 0; j < 25; j++) {
                    tableCards[i][j].visible = false;
                }
            }
        }

        if (hand != null) {
            for (i = 0; i < 33; i++) {
                hand[i].hidden = false;
                hand[i].visible = false;
            }
        }

        if (seats != null) {
            for (i = 0; i < 4; i++) {
                seats[i].tableCount = 0;
                seats[i].cardCount = 0;
                roundScore[i] = 0;
            }
        }

        if (wonCards != null) {
            for (i = 0; i < 24; i++) {
                wonCards[i].visible = false;
            }
        }
    }
}
