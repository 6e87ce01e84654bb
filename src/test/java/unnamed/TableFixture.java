/*
 * Builds a test table inside the running process. One shared emulator MIDlet hosts a real
 * GameCanvas, TableLogic and Lobby, and a loopback ServerSocket plays the server's side of their
 * connection. The constructor accepts the client's connection and answers its join. After that,
 * tests push server messages straight into TableLogic.dispatch through in, play, deal and the
 * other builders, and read what the client sent back with read. Every packet carries the type at 0
 * and, at 4, the size minus the header (12 bytes for negative types, 8 otherwise). waitFor and
 * sync let a test wait for the table's threads, and close tears everything down.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// 测试用牌桌: 进程内的模拟器, 真的画布和牌桌, 本机回环端口充当服务器
final class TableFixture {

    /**
     * An empty MIDlet that the emulator starts so that host has a MIDlet to build canvases on;
     * none of its lifecycle methods does anything.
     */
    public static final class HostMIDlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * The settings string the no-argument constructor seats the client with.
     */
    static final String SETTINGS = "2 0 60 0 0 0 0 0 10 1 0 0";
    // 花色基数: 方块, 梅花, 红桃, 黑桃; 点数 0为2, 3为5, 8为10, 11为K, 12为A
    static final int D = 0, C = 13, H = 26, S = 39;

    /**
     * Shared by every fixture in the JVM, so the emulator is started at most once while it keeps
     * reporting a MIDlet.
     */
    private static MIDlet host;

    int rank;                           // 准备消息里各座位的级牌
    final GameCanvas canvas;
    final TableLogic table;
    final Lobby lobby;
    private final ServerSocket server;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * Synchronized so that fixtures built at the same time start only one emulator. The method
     * polls MIDletBridge every 50 ms, up to 600 times (about 30 seconds), until the emulator
     * reports the running MIDlet. If it never does, host stays null and null is returned.
     */
    static synchronized MIDlet host() throws Exception {
        if (host == null) {
            // Set before the emulator thread starts, so that AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--device", "org/microemu/device/large/device.xml", HostMIDlet.class.getName()}));
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 600 && (host = MIDletBridge.getCurrentMIDlet()) == null; i++) {
                Thread.sleep(50);
            }
        }
        return host;
    }

    // 以座位码seatCode入座; settings为牌桌设置串
    TableFixture(int seatCode, int resume, String settings) throws Exception {
        MIDlet midlet = host();
        // Port 0 lets the system pick a free port, the backlog is 1, and only the loopback address
        // is bound. The 5-second timeout makes accept throw instead of hanging when no client
        // connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        canvas = new GameCanvas(midlet);
        table = new TableLogic(canvas);
        // The lobby gets this listener's port and the name "me", which join later waits to see in
        // seat 3.
        lobby = new Lobby(canvas, table, "localhost:" + server.getLocalPort(), "me");
        canvas.attach(table, lobby);
        // join below blocks in accept, for up to 5 seconds, until the connection made for this
        // lobby arrives.
        lobby.join();
        join(seatCode, resume, settings);
    }

    TableFixture() throws Exception {
        this(0, 0, SETTINGS);
    }

    // 接受连接, 回复入座请求
    void join(int seatCode, int resume, String settings) throws Exception {
        // The same 5-second timeout then bounds every read, so a message that never comes fails
        // the test.
        socket = server.accept();
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // Client messages sent before the join request are read and dropped.
        read(Lobby.JOIN);
        // Cleared so that the waitFor below only ends once this reply has been handled; a name
        // left over from an earlier join would end the wait at once.
        table.seats[3].name = "";
        byte[] text = (settings + "\0").getBytes("UTF-8");
        // Layout: seat code @8, resume @12, 100 @16, the block length 4 + text @18, four 20-byte
        // names from 20, then the text length @100 and the text @104. With SETTINGS the text is 25
        // characters plus a NUL, 26 bytes, so the packet is 130 bytes, its length field 122 and
        // @18 holds 30.
        Packet reply = packet(Lobby.JOIN, 104 + text.length);
        reply.putInt(8, seatCode);
        reply.putInt(12, resume);
        reply.putShort(16, (short) 100);
        reply.putShort(18, (short) (4 + text.length));
        for (int i = 0; i < 4; i++) {
            // The name "me" goes to slot seatCode % 4, so seat code 5 names slot 1 "me"; the other
            // slots get p0 to p3.
            reply.putBytes(20 + i * 20, Dialogs.encodeString(i == seatCode % 4 ? "me" : "p" + i), 20);
        }
        reply.putInt(100, text.length);
        reply.putBytes(104, text, text.length);
        out.write(reply.buffer);
        // Seat 3 is the client's own seat whatever seatCode was, and the fixture reads the
        // player's hand from it. The sync afterwards lets any handler still holding the table
        // finish.
        waitFor(() -> "me".equals(table.seats[3].name));
        sync();
    }

    /**
     * The length field counts only the body: packet(8207, 80) stores 72, and packet(-2147475440,
     * 44) stores 32.
     */
    static Packet packet(int type, int size) {
        Packet p = new Packet(size);
        p.putInt(0, type);
        p.putInt(4, size - (type < 0 ? 12 : 8));
        return p;
    }

    /**
     * Calls TableLogic on the caller's thread without going through the socket, so the message is
     * handled before this returns.
     */
    void dispatch(Packet p) {
        table.dispatch(p.getInt(0), p);
    }

    // 服务器消息: 整数依次放在8, 12, 16...; 短整数座位写作 seat << 16
    void in(int type, int... ints) {
        in(type, null, 0, ints);
    }

    // 同上, 名字放在偏移at
    void in(int type, String name, int at, int... ints) {
        // The buffer has 64 spare bytes past the header beyond the ints: in(8209, 1 << 16, 2, 1)
        // builds a 76-byte packet with ints at 8, 12 and 16 and zeros after them.
        Packet p = packet(type, 64 + ints.length * 4);
        for (int i = 0; i < ints.length; i++) {
            p.putInt(8 + i * 4, ints[i]);
        }
        if (name != null) {
            // The name takes 20 bytes from at, so at + 20 must stay within the 64 + 4 × ints
            // buffer.
            p.putBytes(at, Dialogs.encodeString(name), 20);
        }
        dispatch(p);
    }

    // 牌放进消息: 每张28字节, +0 排序值, +4 花色, +8 点数, +20 已接受
    void cards(Packet p, int at, int... values) {
        for (int i = 0; i < values.length; i++) {
            int v = values[i] % 54;
            Card c = new Card(canvas);
            c.color = v < 52 ? v / 13 : v;
            c.rank = v < 52 ? v % 13 : v;
            table.sortCards(new Card[] {c}, 1);
            p.putInt(at + i * 28, c.sortKey);
            p.putInt(at + i * 28 + 4, c.color);
            p.putInt(at + i * 28 + 8, c.rank);
            p.putInt(at + i * 28 + 20, 1);
        }
    }

    // 读客户端发来的消息, 跳过其他类型
    Packet read(int type) throws Exception {
        while (true) {
            int t = in.readInt();
            int size = in.readInt() + (t < 0 ? 12 : 8);
            Packet p = packet(t, size);
            in.readFully(p.buffer, 8, size - 8);
            if (t == type) {
                return p;
            }
        }
    }

    // 消息中从at起的牌值(花色*13+点数), 排好序
    static int[] sentCards(Packet p, int at, int n) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            int color = p.getInt(at + i * 28 + 4);
            v[i] = color < 4 ? color * 13 + p.getInt(at + i * 28 + 8) : color;
        }
        return sorted(v);
    }

    // 读到客户端关闭连接, 返回用了多少毫秒
    long eof() throws Exception {
        long t = System.currentTimeMillis();
        while (in.read() >= 0) {
        }
        return System.currentTimeMillis() - t;
    }

    // 服务器一方断开
    void drop() throws Exception {
        socket.close();
    }

    // 所有座位准备好; banker为庄家座位或-1
    void ready(int banker) {
        // Sends one 44-byte packet per seat: the seat @12, the shared rank in all four slots 20 to
        // 32, and banker @40.
        for (int s = 0; s < 4; s++) {
            Packet p = packet(-2147475440, 44);
            p.putInt(12, s);
            for (int i = 0; i < 4; i++) {
                p.putInt(20 + i * 4, rank);
            }
            p.putInt(40, banker);
            dispatch(p);
        }
    }

    // 准备, 开局, 规则, 发牌
    void start(boolean rules, int banker, int... cards) throws Exception {
        ready(banker);
        // The four ints land at 8, 12, 16 and 20.
        in(8207, rules ? 1 : 0, 0, 0, 60);
        deal(banker, cards);
    }

    // 开局并一次发完牌, 等摸牌结束
    void deal(int banker, int... cards) throws Exception {
        if (!table.isReadOnly || table.isSpectator) {
            in(-2147475450);            // 重新入座时它在回放的最后
        }
        // Layout: card count @8, banker @12, one byte per card from 24. A value over 127 is stored
        // as a negative byte.
        Packet p = packet(8214, 24 + cards.length);
        p.putInt(8, cards.length);
        p.putInt(12, banker);
        for (int i = 0; i < cards.length; i++) {
            p.buffer[24 + i] = (byte) cards[i];
        }
        // Reset so that the first wait below only passes once handling this packet has set a bid
        // time again.
        table.bidTime = 0;
        dispatch(p);
        if (!table.isSpectator && !table.isReadOnly) {
            // The first wait wants the bid timer running while the hand is still filling; the
            // second wants the full hand. waitFor gives up silently, so a hand dealt all at once
            // only adds a delay here.
            waitFor(() -> table.bidTime != 0 && table.seats[3].cardCount < cards.length);
            waitFor(() -> table.seats[3].cardCount == cards.length);
            sync();
        }
    }

    // 1号座位亮红桃一张, 各方不反
    void declared() {
        in(8209, 1 << 16, 2, 1);
        for (int s = 0; s < 4; s++) {
            in(8194, s << 16, 1);
        }
    }

    // 底牌给庄家
    void bottom(int banker, int... cards) {
        // The same layout as the deal packet, but of type 8204.
        Packet p = packet(8204, 24 + cards.length);
        p.putInt(8, cards.length);
        p.putInt(12, banker);
        for (int i = 0; i < cards.length; i++) {
            p.buffer[24 + i] = (byte) cards[i];
        }
        dispatch(p);
    }

    // 开局, 亮主, 庄家拿底并扣下buried, 进入第一墩
    void toTricks(boolean rules, int banker, int[] cards, int[] bottom, int[] buried) throws Exception {
        start(rules, banker, cards);
        declared();
        bottom(banker, bottom);
        // Layout: banker @8, then 28-byte cards from 12, one per buried value.
        Packet p = packet(8195, 12 + buried.length * 28);
        p.putInt(8, banker);
        cards(p, 12, buried);
        dispatch(p);
    }

    void toTricks(int banker, int... cards) throws Exception {
        // Rules on, with an empty bottom and nothing buried.
        toTricks(true, banker, cards, new int[0], new int[0]);
    }

    // 一次出牌: 座位, 下家, 一墩是否结束, 牌值
    Packet playPacket(int seat, int next, boolean over, int... values) {
        // Layout: seat @8, count @12, the next seat as a single byte at 24, the trick-over flag
        // @28, cards from 36.
        Packet p = packet(8205, 36 + values.length * 28);
        p.putInt(8, seat);
        p.putInt(12, values.length);
        p.buffer[24] = (byte) next;
        p.putInt(28, over ? 1 : 0);
        cards(p, 36, values);
        return p;
    }

    void play(int seat, int next, boolean over, int... values) {
        dispatch(playPacket(seat, next, over, values));
    }

    // 发牌用: special之后补上梅花和方块的3到A
    static int[] fill(int n, int... special) {
        // fill(5, S + 12) gives [51, 14, 15, 16, 17]. Fillers 0 to 11 are C + 1 to C + 12, fillers
        // 12 to 23 are D + 1 to D + 12, and from the 25th filler on the diamond run repeats.
        int[] v = Arrays.copyOf(special, n);
        for (int i = special.length, r = 0; i < n; i++, r++) {
            v[i] = (r < 12 ? C : D) + 1 + r % 12;
        }
        return v;
    }

    /**
     * Works on a copy reduced modulo 54, so the caller's array is left unchanged.
     */
    static int[] sorted(int[] v) {
        int[] s = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            s[i] = v[i] % 54;
        }
        Arrays.sort(s);
        return s;
    }

    // 手牌的牌值(按手牌顺序)
    int[] hand() {
        int[] v = new int[table.seats[3].cardCount];
        for (int i = 0; i < v.length; i++) {
            v[i] = table.hand[i].value % 54;
        }
        return v;
    }

    // 选中手牌中这些牌值的牌
    void select(int... values) {
        table.clearSelection();
        for (int v : values) {
            for (int i = 0; i < table.seats[3].cardCount; i++) {
                if (table.hand[i].value % 54 == v % 54 && !table.hand[i].selected) {
                    table.hand[i].setSelected(true);
                    break;
                }
            }
        }
    }

    // 点一下按钮
    void press(CardView b) {
        // Presses one pixel inside the view's top-left corner, which lands on the view even at its
        // smallest size.
        canvas.pointerPressed(b.getX() + 1, b.getY() + 1);
    }

    // 点一下按钮, 它发出消息之前服务器的回复reply就到了
    void pressWhileReplying(CardView b, Packet reply) throws Exception {
        Field field = NetConnection.class.getDeclaredField("queue");
        field.setAccessible(true);
        Object queue = field.get(null);
        Thread pressing = new Thread(() -> press(b));
        Thread replying = new Thread(() -> dispatch(reply));
        synchronized (queue) {
            pressing.start();
            waitFor(() -> blockedOn(pressing, queue));
            replying.start();
            waitFor(() -> replying.getState() == Thread.State.TERMINATED || blockedOn(replying, table));
        }
        pressing.join();
        replying.join();
    }

    private static boolean blockedOn(Thread t, Object lock) {
        // A thread that has ended has no ThreadInfo, and this method then returns false.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
        LockInfo l = info == null ? null : info.getLockInfo();
        // Locks are matched by identity hash code, the value LockInfo carries.
        return l != null && info.getThreadState() == Thread.State.BLOCKED && l.getIdentityHashCode() == System.identityHashCode(lock);
    }

    // 点菜单的第item项
    void menu(int item) {
        // Menu rows are 18 pixels apart starting at y = 61, so item 2 is pressed at y = 97 in the
        // middle of the screen.
        canvas.pointerPressed(GameCanvas.screenWidth / 2, 61 + item * 18);
    }

    // 等牌桌上正在处理的消息处理完
    void sync() {
        // Taking the table's monitor waits for any thread inside a synchronized handler to leave
        // it; the hashCode call only gives the block a body.
        synchronized (table) {
            table.hashCode();
        }
    }

    // 等到提示框出现, 返回它的文字并关掉它; 没有时为null
    String alertText() throws Exception {
        return alertText(150);
    }

    /**
     * Polls every 20 ms, so the default of 150 tries waits about 3 seconds. Showing the canvas
     * dismisses the alert, and the inner wait makes sure the display has switched before
     * returning.
     */
    String alertText(int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            Displayable d = GameCanvas.display.getCurrent();
            if (d instanceof Alert) {
                GameCanvas.display.setCurrent(canvas);
                waitFor(() -> GameCanvas.display.getCurrent() != d);
                return ((Alert) d).getString();
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Up to 250 polls 20 ms apart, about 5 seconds. It returns quietly on timeout, so callers must
     * check the state themselves afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    void close() throws Exception {
        // The timer stops first and the table disconnects before the sockets close. After a 50 ms
        // pause, any alert still showing is dismissed so that the next fixture starts on the
        // canvas.
        canvas.timerRunning = false;
        table.disconnect();
        socket.close();
        server.close();
        Thread.sleep(50);
        if (GameCanvas.display.getCurrent() instanceof Alert) {
            alertText();
        }
    }
}
