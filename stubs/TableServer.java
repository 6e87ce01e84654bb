// A stand-in table server for local play and tests of the 升级 (tractor) MIDlet client in
// src/main/java/unnamed. It is NOT the real game server: one table of four seats, robots in empty
// seats, no rooms, accounts, ranking or persistence. Plain Java SE 17, no dependencies:
//
//   java stubs/TableServer.java PORT [--settings "2 0 60 0 0 0 0 0 10 1 0 0"] [--rules N] [--progressive]
//
// --settings: the table settings string (1-based fields: 1 decks (1 or 2), 3 time limit in seconds,
//   9 penalty for a faulty lead, 10 jokers may be declared (0 no), 11 starting rank, 0 = the 2).
// --rules: the 8207 flag "check the rules on the client" (default 1).
// --progressive: deal card by card with 8218 (default: the whole hand at once).
// The messages and their offsets are those of TableLogic.java; the join (514),
// join reply (514) and heartbeat (275) are defined here (see join and joinReply). Big-endian ints;
// positive types have an 8-byte header, negative types a 12-byte one. It prints one line per message.

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.IntStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class TableServer {
    static final int JOIN = 514, LEAVE = 515, HEARTBEAT = 275, TRUSTEE_LEAVE = 538, TRUSTEE = 539,
            DROPPED = 553, BACK = 554, READY = -2147475440, LIVE = -2147475450, REDEAL_ANSWER = -2147475446,
            SEAT_STATES = -2147483093, TRUSTEE_REPORT = -2147483109, TRUSTEE_LEAVE_REPORT = -2147483110,
            DONE = 8194, BURY = 8195, WATCH = 8199, REDEAL = 8202, TIMED_OUT = 8203, BOTTOM = 8204,
            PLAY = 8205, AUTO = 8206, RULES = 8207, DECLARE = 8209, DECLARE_REFUSED = 8210,
            PLAY_REFUSED = 8211, BURY_REFUSED = 8212, RESULT = 8213, NEW_ROUND = 8214, BID_END = 8216,
            TOTALS = 8217, REVEAL = 8218, RESTORE = 8219, GET_READY = 8220;

    static final Map<Integer, String> NAMES = Map.ofEntries(Map.entry(JOIN, "join"), Map.entry(LEAVE, "leave"),
            Map.entry(HEARTBEAT, "heartbeat"), Map.entry(TRUSTEE_LEAVE, "leave by trusteeship"),
            Map.entry(TRUSTEE, "trusteeship"), Map.entry(DROPPED, "dropped"), Map.entry(BACK, "came back"),
            Map.entry(READY, "ready"), Map.entry(LIVE, "game live"), Map.entry(REDEAL_ANSWER, "redeal answer"),
            Map.entry(SEAT_STATES, "seat states"), Map.entry(TRUSTEE_REPORT, "trusteeship report"),
            Map.entry(TRUSTEE_LEAVE_REPORT, "leave-by-trusteeship answer"), Map.entry(DONE, "done declaring"),
            Map.entry(BURY, "bury"), Map.entry(WATCH, "watch flag"), Map.entry(REDEAL, "redeal request"),
            Map.entry(TIMED_OUT, "timed out"), Map.entry(BOTTOM, "bottom"), Map.entry(PLAY, "play"),
            Map.entry(AUTO, "server plays"), Map.entry(RULES, "rules"), Map.entry(DECLARE, "declare"),
            Map.entry(DECLARE_REFUSED, "declaration refused"), Map.entry(PLAY_REFUSED, "play refused"),
            Map.entry(BURY_REFUSED, "bury refused"), Map.entry(RESULT, "round result"),
            Map.entry(NEW_ROUND, "new round"), Map.entry(BID_END, "declaring over"), Map.entry(TOTALS, "totals"),
            Map.entry(REVEAL, "reveal card"), Map.entry(RESTORE, "restore cards"), Map.entry(GET_READY, "get ready"));

    /** sortCards' suit order: COLOR_SORT[trump suit, 3 before a declaration, 4 no trump][suit]. */
    static final int[][] COLOR_SORT = {{3, 0, 1, 2}, {0, 3, 2, 1}, {1, 0, 3, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}};

    enum Phase { IDLE, DEAL, ANSWER, REDEAL, BURY, PLAY, END }

    /** One server seat: who sits there, its state at the table and in the round, and its message log. */
    static final class Seat {
        String name;
        Client client;
        boolean robot, ready, trustee, left, quit, prompted, answered;
        int watch = 1, rank, total, vote;
        List<Integer> hand = new ArrayList<>(), played = new ArrayList<>();
        final List<byte[]> log = new ArrayList<>();   // what this seat was sent since its round's ready messages

        Seat(int rank) { this.rank = rank; }
    }

    // settings
    String settings = "2 0 60 0 0 0 0 0 10 1 0 0";
    int decks, timeLimit, penalty, jokers, startRank, rulesFlag = 1, handSize, bottomSize;
    boolean progressive;

    // the table
    final Seat[] seats = new Seat[4];
    final List<Client> watchers = new ArrayList<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final Random random = new Random();
    boolean live, pumping, redealAsked;
    Phase phase = Phase.IDLE;
    int nextBanker = -1, banker = -1, rank, dealNo, dealt, offset, idleNo;
    int declSeat = -1, declSuit = -1, declCount, trump = 4;
    int leader, turn, tricks, leadCat, defPoints;
    long reaskAt;
    List<Integer> bottom = new ArrayList<>(), lead = new ArrayList<>();
    List<int[]> leadUnits = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: java stubs/TableServer.java PORT [--settings \"2 0 60 0 0 0 0 0 10 1 0 0\"]"
                    + " [--rules N] [--progressive]");
            return;
        }
        TableServer t = new TableServer();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--settings" -> t.settings = args[++i].trim().replaceAll("\\s+", " ");
                case "--rules" -> t.rulesFlag = Integer.parseInt(args[++i]);
                case "--progressive" -> t.progressive = true;
                default -> throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        t.readSettings();
        t.reset();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            log("stand-in table server on port " + args[0] + ": settings \"" + t.settings + "\", rules "
                    + t.rulesFlag + (t.progressive ? ", dealing card by card" : ", dealing at once"));
            while (true) {
                new Client(t, server.accept()).start();
            }
        }
    }

    void readSettings() {
        String[] f = settings.split(" ");
        decks = field(f, 1, 2);
        timeLimit = field(f, 3, 60);
        penalty = field(f, 9, 10);
        jokers = field(f, 10, 1);
        startRank = field(f, 11, 0);
        if ((decks != 1 && decks != 2) || startRank < 0 || startRank > 12) {
            throw new IllegalArgumentException("settings: decks must be 1 or 2, the starting rank 0..12");
        }
        handSize = decks == 2 ? 25 : 12;
        bottomSize = decks == 2 ? 8 : 6;
    }

    static int field(String[] f, int n, int dflt) { return f.length >= n ? Integer.parseInt(f[n - 1]) : dflt; }

    static void log(String s) {
        synchronized (System.out) {
            System.out.println(LocalTime.now().withNano(0) + " " + s);
        }
    }

    static String describe(byte[] p) { return gi(p, 0) + " " + NAMES.getOrDefault(gi(p, 0), "unknown"); }

    // ---------------------------------------------------------------- packets

    /** An outgoing message: the type and length are set from the size. */
    static final class Msg {
        final ByteBuffer b;

        Msg(int type, int size) {
            b = ByteBuffer.allocate(size);
            b.putInt(0, type).putInt(4, size - (type < 0 ? 12 : 8));
        }

        // fluent setters: int, short, byte, bytes, a name; then the packet
        Msg i(int off, int v) { b.putInt(off, v); return this; }
        Msg s(int off, int v) { b.putShort(off, (short) v); return this; }
        Msg y(int off, int v) { b.put(off, (byte) v); return this; }
        Msg raw(int off, byte[] x) { b.put(off, x); return this; }
        Msg name(int off, String n) { return raw(off, nameBytes(n)); }
        byte[] bytes() { return b.array(); }
    }

    static int gi(byte[] p, int off) { return off + 4 <= p.length ? ByteBuffer.wrap(p).getInt(off) : 0; }

    static String gname(byte[] p, int off) {
        int end = off;
        while (end < Math.min(p.length, off + 20) && p[end] != 0) {
            end++;
        }
        return end <= off ? "" : new String(p, off, end - off, UTF_8).trim();
    }

    /** A name as at most 20 bytes of UTF-8, cut at a character; the rest of the field stays NUL. */
    static byte[] nameBytes(String n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; n != null && i < n.length(); i += Character.charCount(n.codePointAt(i))) {
            byte[] c = new String(Character.toChars(n.codePointAt(i))).getBytes(UTF_8);
            if (out.size() + c.length > 20) {
                break;
            }
            out.writeBytes(c);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- connections

    /** One client socket: a reader thread hands packets to the table, a writer thread sends the queue. */
    static final class Client {
        final TableServer table;
        final Socket socket;
        final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        String name = "";
        int seat = -1;
        boolean joined, watcher, gone;

        Client(TableServer table, Socket socket) {
            this.table = table;
            this.socket = socket;
        }

        String tag() {
            return joined ? (watcher ? "[watch " : "[seat ") + seat + " " + name + "]" : "[new]";
        }

        void start() {
            log(tag() + " connected from " + socket.getRemoteSocketAddress());
            new Thread(this::read, "read-" + socket.getPort()).start();
            new Thread(this::write, "write-" + socket.getPort()).start();
        }

        void send(byte[] p) {
            if (!gone) {
                log(tag() + " <- " + describe(p));
                out.add(p);
            }
        }

        /** Closes the socket once everything queued before is sent. */
        void closeLater() { out.add(new byte[0]); }

        void read() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    int type = in.readInt(), length = in.readInt(), head = type < 0 ? 12 : 8;
                    if (length < 0 || length > 65536) {
                        throw new IOException("bad length " + length + " for type " + type);
                    }
                    byte[] p = new byte[head + length];
                    ByteBuffer.wrap(p).putInt(type).putInt(length);
                    in.readFully(p, 8, p.length - 8);
                    table.receive(this, p);
                }
            } catch (IOException e) {
                log(tag() + " connection closed" + (e instanceof EOFException ? "" : ": " + e.getMessage()));
            } finally {
                closeLater();
                table.closed(this);
            }
        }

        void write() {
            try (OutputStream o = new BufferedOutputStream(socket.getOutputStream())) {
                for (byte[] p = out.take(); p.length > 0; p = out.take()) {
                    o.write(p);
                    if (out.isEmpty()) {
                        o.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                log(tag() + " send failed: " + e.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    List<Client> clients() {
        List<Client> all = new ArrayList<>(watchers);
        Arrays.stream(seats).filter(t -> t.client != null).forEach(t -> all.add(t.client));
        return all;
    }

    /** Sends to a seat's client and watchers, and logs it for that seat's replay. */
    void sendSeat(int s, byte[] p) {
        seats[s].log.add(p);
        if (seats[s].client != null) {
            seats[s].client.send(p);
        }
        watchers.stream().filter(w -> w.seat == s).forEach(w -> w.send(p));
    }

    void broadcast(byte[] p) { broadcastOthers(-1, p); }

    void broadcastOthers(int skip, byte[] p) {
        for (int s = 0; s < 4; s++) {
            if (s != skip) {
                sendSeat(s, p);
            }
        }
    }

    /** Sends to every client without logging it (not part of any replay). */
    void toAll(byte[] p) { clients().forEach(c -> c.send(p)); }

    /** Runs r later on the timer thread under the table's lock. */
    void later(long ms, Runnable r) {
        timer.schedule(() -> {
            synchronized (this) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                pump();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- incoming messages

    synchronized void receive(Client c, byte[] p) {
        int type = gi(p, 0);
        log(c.tag() + " -> " + describe(p));
        try {
            if (type == HEARTBEAT) {
                c.send(new Msg(HEARTBEAT, 8).bytes());
            } else if (type == JOIN) {
                if (!c.joined) {
                    join(c, gname(p, 8));
                }
            } else if (!c.joined || c.gone) {
                log("  ignored: not at the table");
            } else if (c.watcher) {
                if (type == LEAVE) {
                    detach(c, true);
                } else {
                    log("  ignored: from a watcher");
                }
            } else {
                handle(c, c.seat, type, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        pump();
    }

    void handle(Client c, int s, int type, byte[] p) {
        Seat me = seats[s];
        switch (type) {
            case READY -> onReady(s, gi(p, 16));
            case DECLARE -> refuse(c, DECLARE_REFUSED, declare(s, gi(p, 12), gi(p, 16)));
            case DONE -> {
                if (phase == Phase.ANSWER && gi(p, 12) == declCount && !me.answered) {
                    answer(s);
                } else {
                    log("  ignored: no answer expected for " + gi(p, 12) + " cards");
                }
            }
            case BURY -> refuse(c, BURY_REFUSED, onBury(s, p));
            case PLAY -> refuse(c, PLAY_REFUSED, onPlay(s, p));
            case WATCH -> {
                me.watch = gi(p, 12);
                broadcast(new Msg(WATCH, 16).s(8, s).i(12, me.watch).bytes());
            }
            case REDEAL -> {
                if (phase == Phase.REDEAL && !redealAsked && s == asker() && gi(p, 12) != 0) {
                    askRedeal(s);
                } else {
                    log("  ignored: no redeal to ask now");
                }
            }
            case REDEAL_ANSWER -> {
                if (phase == Phase.REDEAL && redealAsked && me.vote == 0) {
                    vote(s, gi(p, 20) != 0);
                } else {
                    log("  ignored: no redeal request to answer");
                }
            }
            case TIMED_OUT -> {
                if (due(s)) {
                    act(s);
                }
            }
            case TRUSTEE -> trusteeship(s, gi(p, 8));
            case TRUSTEE_LEAVE -> {
                toAll(new Msg(TRUSTEE_LEAVE_REPORT, 32).i(8, 1).name(12, me.name).bytes());
                if (live) {
                    me.left = true;
                } else {
                    detach(c, true);
                }
            }
            case LEAVE -> detach(c, true);
            default -> log("  ignored: unknown type");
        }
    }

    /** 8210, 8211 or 8212 with @8 the code, unless the code is 0. */
    void refuse(Client c, int type, int code) {
        if (code != 0) {
            c.send(new Msg(type, 12).i(8, code).bytes());
        }
    }

    // ---------------------------------------------------------------- seating

    /** A name at the table that is still there (a robot, a connected client or a watcher). */
    boolean taken(String n) {
        return Arrays.stream(seats).anyMatch(t -> n.equals(t.name) && (t.robot || t.client != null))
                || watchers.stream().anyMatch(w -> w.name.equals(n));
    }

    int seatOf(String n) { return IntStream.range(0, 4).filter(s -> n.equals(seats[s].name)).findFirst().orElse(-1); }

    boolean gone(int s) { return seats[s].name != null && !seats[s].robot && seats[s].client == null; }

    /** The server plays for robots, dropped seats, seats in trusteeship and seats that left by it. */
    boolean auto(int s) {
        Seat t = seats[s];
        return t.name != null && (t.robot || t.client == null || t.trustee || t.left);
    }

    void join(Client c, String n) {
        if (n.isEmpty() || taken(n)) {
            String why = n.isEmpty() ? "名字不能为空" : "名字 " + n + " 已在桌上";
            c.send(joinReply(-1, 0, why.getBytes(UTF_8)));
            c.closeLater();
            return;
        }
        idleNo++;
        c.name = n;
        c.joined = true;
        int s = seatOf(n);
        if (live && s >= 0 && !seats[s].quit) {
            resume(c, s);
            return;
        }
        for (int free = 0; free < 4 && !live && s < 0; free++) {
            if (seats[free].name == null) {
                seats[free].name = n;
                seats[free].client = c;
                c.seat = free;
                refresh();
                return;
            }
        }
        c.watcher = true;
        c.seat = s >= 0 ? s : watchedSeat();
        watchers.add(c);
        c.send(joinReply(4 + c.seat, live ? 1 : 0));
        replay(c, c.seat);
    }

    int watchedSeat() { return IntStream.range(0, 4).filter(s -> seats[s].client != null).findFirst().orElse(0); }

    /** The join reply: @8 seat code, @12 resume count, @16 start and @18 length of the block at 100. */
    byte[] joinReply(int code, int resume, byte[] block) {
        Msg m = new Msg(JOIN, 104 + block.length).i(8, code).i(12, resume).s(16, 100).s(18, 4 + block.length)
                .i(100, block.length).raw(104, block);
        for (int i = 0; i < 4; i++) {
            m.name(20 + 20 * i, seats[i].name);
        }
        return m.bytes();
    }

    byte[] joinReply(int code, int resume) { return joinReply(code, resume, (settings + "\0").getBytes(UTF_8)); }

    /** The seating changed before the game is live: every client re-reads the seats and the ready seats. */
    void refresh() {
        for (Seat t : seats) {
            t.log.clear();
        }
        for (int s = 0; s < 4; s++) {
            if (seats[s].client != null) {
                seats[s].client.send(joinReply(s, 0));
            }
        }
        for (Client w : watchers) {
            w.send(joinReply(4 + w.seat, 0));
        }
        for (int s = 0; s < 4; s++) {
            if (seats[s].ready) {
                broadcast(readyMsg(s));
            }
        }
    }

    void resume(Client c, int s) {
        Seat t = seats[s];
        broadcastOthers(s, new Msg(BACK, 28).name(8, t.name).bytes());
        t.client = c;
        t.left = false;
        c.seat = s;
        byte[] states = seatStates();
        t.client = null;                        // logged for the replay, sent to the others now
        broadcast(states);
        t.client = c;
        c.send(joinReply(s, 1));
        replay(c, s);
    }

    /** What seat s was sent since its round's ready messages; when the game is live, then its cards. */
    void replay(Client c, int s) {
        for (byte[] p : seats[s].log) {
            c.send(p);
        }
        if (live) {
            List<Integer> hand = seats[s].hand;
            c.send(restore(phase == Phase.DEAL ? hand.subList(0, dealt) : hand, false));
            if (phase == Phase.BURY && s == banker) {
                c.send(restore(bottom, true));
            }
            c.send(new Msg(LIVE, 12).bytes());
            // the replay ran read-only: ask again for the answer (or the redeal) this seat still owes
            if (!c.watcher && (phase == Phase.ANSWER && !seats[s].answered || phase == Phase.REDEAL)) {
                c.send(new Msg(BID_END, 12).s(8, s).bytes());
            }
        }
    }

    /** 8219: @9 ubyte n, @10 ubyte flags (bit 0 set: the bottom), cards from 12. */
    byte[] restore(List<Integer> cards, boolean isBottom) {
        List<Integer> c = phase == Phase.DEAL ? cards : sorted(cards, true);
        Msg m = new Msg(RESTORE, 12 + 28 * c.size()).y(9, c.size()).y(10, isBottom ? 1 : 0);
        for (int i = 0; i < c.size(); i++) {
            card(m, 12 + 28 * i, c.get(i), false);
        }
        return m.bytes();
    }

    byte[] seatStates() {
        Msg m = new Msg(SEAT_STATES, 20 + 24 * 4).i(16, 4);
        for (int i = 0; i < 4; i++) {
            m.name(20 + 24 * i, seats[i].name).i(40 + 24 * i, gone(i) ? 4 : 0);
        }
        return m.bytes();
    }

    /** A client leaves the table (515, or 538 before the game is live) or its socket closed. */
    void detach(Client c, boolean quit) {
        if (!c.joined) {
            return;
        }
        if (c.watcher) {
            watchers.remove(c);
        } else if (seats[c.seat].client == c) {
            int s = c.seat;
            if (!live) {
                seats[s] = new Seat(startRank);
                refresh();
            } else {
                seats[s].client = null;
                seats[s].quit |= quit;
                broadcastOthers(s, new Msg(DROPPED, 28).name(8, seats[s].name).bytes());
                broadcast(seatStates());
            }
        }
        c.joined = false;
        c.watcher = false;
        c.seat = -1;
        if (clients().isEmpty()) {
            int n = ++idleNo;
            if (!live) {
                reset();
            } else {
                log("no client at the table: robots wait; the table is reset after 2 minutes");
                later(120_000, () -> {
                    if (n == idleNo && clients().isEmpty()) {
                        reset();
                    }
                });
            }
        }
    }

    synchronized void closed(Client c) {
        c.gone = true;
        detach(c, false);
    }

    void reset() {
        for (int s = 0; s < 4; s++) {
            seats[s] = new Seat(startRank);
        }
        watchers.clear();
        live = false;
        phase = Phase.IDLE;
        nextBanker = banker = -1;
        dealNo++;
        log("four free seats at the table");
    }

    boolean fillRobots() {
        boolean changed = false;
        for (Seat t : seats) {
            if (t.name == null) {
                int n = 1;
                while (taken("机器人" + n) || seatOf("机器人" + n) >= 0) {
                    n++;
                }
                t.name = "机器人" + n;
                t.robot = true;
                changed = true;
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- robots and the server's moves

    /** Whether seat s has something to do now (the server does it when the seat is auto). */
    boolean due(int s) {
        Seat t = seats[s];
        return switch (phase) {
            case IDLE -> t.name != null && !t.ready && !(t.trustee && t.client != null && !t.left && t.prompted);
            case ANSWER -> !t.answered;
            case REDEAL -> redealAsked ? t.vote == 0 : s == asker() && System.currentTimeMillis() >= reaskAt;
            case BURY -> s == banker;
            case PLAY -> s == turn;
            default -> false;
        };
    }

    void act(int s) {
        Seat t = seats[s];
        switch (phase) {
            case IDLE -> {
                if (t.trustee && t.client != null && !t.left) {
                    t.prompted = true;
                    t.client.send(new Msg(GET_READY, 8).bytes());
                } else {
                    setReady(s);
                }
            }
            case ANSWER -> answer(s);
            case REDEAL -> {
                if (redealAsked) {
                    vote(s, true);
                } else {
                    askRedeal(s);
                }
            }
            case BURY -> bury(s, robotBury(s));
            case PLAY -> doPlay(s, robotPlay(s));
            default -> {
            }
        }
    }

    /** Schedules the next move the server makes for an auto seat; nothing while no client is there. */
    void pump() {
        if (!pumping && !clients().isEmpty() && nextAuto() >= 0) {
            pumping = true;
            later(phase == Phase.PLAY || phase == Phase.BURY ? 600 : 150, () -> {
                pumping = false;
                int s = nextAuto();
                if (s >= 0) {
                    act(s);
                }
            });
        }
    }

    int nextAuto() { return IntStream.range(0, 4).filter(s -> auto(s) && due(s)).findFirst().orElse(-1); }

    /** A robot buries its lowest non-trump cards (at most 25 points with one deck). */
    List<Integer> robotBury(int s) {
        List<Integer> h = sorted(seats[s].hand, false), out = new ArrayList<>();
        h.sort(Comparator.comparing(this::isTrump));
        int pts = 0;
        for (int v : h) {
            if (out.size() < bottomSize && (decks == 2 || pts + points(v) <= 25)) {
                out.add(v);
                pts += points(v);
            }
        }
        for (int v : h) {
            if (out.size() < bottomSize && !out.contains(v)) {
                out.add(v);
            }
        }
        return out;
    }

    /** A robot leads its lowest single; it follows with the led category's lowest pairs, then cards. */
    List<Integer> robotPlay(int s) {
        List<Integer> h = sorted(seats[s].hand, false), out = new ArrayList<>();
        if (leading()) {
            return List.of(h.get(0));
        }
        List<Integer> same = inCat(h, leadCat);
        int wanted = pairs(lead);
        for (int i = 0; i + 1 < same.size() && wanted > 0; i++) {
            if (key(same.get(i)) == key(same.get(i + 1))) {
                out.add(same.get(i));
                out.add(same.get(++i));
                wanted--;
            }
        }
        for (List<Integer> from : List.of(same, h)) {
            for (int v : from) {
                if (out.size() < lead.size() && !out.contains(v)) {
                    out.add(v);
                }
            }
        }
        return out;
    }

    void robotDeclare(int d) {
        if (d != dealNo || phase != Phase.DEAL) {
            return;
        }
        for (int s = 0; s < 4; s++) {
            for (int suit = 0; suit < 4 && auto(s) && declCount < decks && declSeat != s; suit++) {
                if (rankCards(s, suit, handSize) >= decks && declare(s, suit, decks) == 0) {
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- cards

    int key(int v) {
        int m = v % 54;
        if (m >= 52) {
            return m + 3;
        }
        int suit = m / 13, r = m % 13, cs = COLOR_SORT[declCount > 0 ? trump : 3][suit];
        return r == rank ? 51 + cs : cs * 13 + r - (r > rank ? 1 : 0);
    }

    /** TableLogic.normalizeRank: rank cards of other suits (all rank cards with no trump) rank alike. */
    int power(int k) {
        if (trump == 4 && k >= 51 && k <= 54) {
            return 54;
        }
        return k >= 51 && k <= 53 ? 53 : k;
    }

    /** The key next below k in a tractor (TableLogic.countRunAt). */
    static int below(int k) { return k >= 51 && k <= 53 ? 50 : k - 1; }

    static int suitOf(int v) { return v % 54 >= 52 ? v % 54 : v % 54 / 13; }

    static int rankOf(int v) { return v % 54 >= 52 ? v % 54 : v % 54 % 13; }

    static int points(int v) {
        int m = v % 54, r = m % 13;
        return m >= 52 ? 0 : r == 3 ? 5 : r == 8 || r == 11 ? 10 : 0;
    }

    static int points(List<Integer> cards) { return cards.stream().mapToInt(TableServer::points).sum(); }

    boolean isTrump(int v) {
        int m = v % 54;
        return m >= 52 || m % 13 == rank || m / 13 == trump;
    }

    /** The suit category: 4 for trumps (trump suit, rank cards, jokers), else the suit. */
    int cat(int v) { return isTrump(v) ? 4 : v % 54 / 13; }

    List<Integer> inCat(List<Integer> cards, int c) { return cards.stream().filter(v -> cat(v) == c).toList(); }

    List<Integer> sorted(List<Integer> cards, boolean descending) {
        List<Integer> c = new ArrayList<>(cards);
        c.sort(Comparator.comparing((Integer v) -> key(v)).thenComparing(v -> v));
        if (descending) {
            Collections.reverse(c);
        }
        return c;
    }

    int pairs(List<Integer> cards) {
        Map<Integer, Integer> count = new HashMap<>();
        cards.forEach(v -> count.merge(key(v), 1, Integer::sum));
        return count.values().stream().mapToInt(n -> n / 2).sum();
    }

    /** A card of a play message: +0 sort key, +4 suit, +8 rank, +20 accepted. */
    void card(Msg m, int off, int v, boolean accepted) {
        m.i(off, key(v)).i(off + 4, suitOf(v)).i(off + 8, rankOf(v)).i(off + 20, accepted ? 1 : 0);
    }

    /** Takes n cards (28 bytes each from off: +4 suit, +8 rank) out of a copy of hand; null if not held. */
    static List<Integer> takeCards(List<Integer> hand, byte[] p, int off, int n) {
        List<Integer> pool = new ArrayList<>(hand), out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int suit = gi(p, off + 28 * i + 4), r = gi(p, off + 28 * i + 8);
            int m = suit == 52 || suit == 53 ? suit : suit >= 0 && suit < 4 && r >= 0 && r < 13 ? suit * 13 + r : -1;
            Integer v = pool.stream().filter(x -> x % 54 == m).findFirst().orElse(null);
            if (v == null) {
                return null;
            }
            pool.remove(v);
            out.add(v);
        }
        return out;
    }

    /** Splits cards of one category into tractors, pairs and singles: {cards, key...}, biggest first. */
    List<int[]> units(List<Integer> cards) {
        TreeMap<Integer, Integer> count = new TreeMap<>(Comparator.reverseOrder());
        cards.forEach(v -> count.merge(key(v), 1, Integer::sum));
        List<Integer> pairKeys = new ArrayList<>();
        List<int[]> out = new ArrayList<>();
        count.forEach((k, n) -> {
            if (n >= 2) {
                pairKeys.add(k);
            }
            if (n % 2 == 1) {
                out.add(new int[] {1, k});
            }
        });
        for (int i = 0, j; i < pairKeys.size(); i = j) {
            for (j = i + 1; j < pairKeys.size() && power(pairKeys.get(j)) == power(below(pairKeys.get(j - 1))); j++) {
                // extend the tractor
            }
            int[] u = new int[1 + j - i];
            u[0] = 2 * (j - i);
            for (int k = i; k < j; k++) {
                u[1 + k - i] = pairKeys.get(k);
            }
            out.add(u);
        }
        out.sort((a, b) -> a[0] != b[0] ? b[0] - a[0] : power(b[1]) - power(a[1]));
        return out;
    }

    List<Integer> shape(List<int[]> units) { return units.stream().map(u -> u[0]).toList(); }

    static boolean sameSide(int a, int b) { return a % 2 == b % 2; }

    // ---------------------------------------------------------------- the round

    byte[] readyMsg(int s) {
        Msg m = new Msg(READY, 48).i(12, s).i(16, seats[s].watch).i(40, nextBanker);
        for (int i = 0; i < 4; i++) {
            m.i(20 + 4 * i, seats[i].rank);
        }
        return m.bytes();
    }

    boolean allReady() { return Arrays.stream(seats).allMatch(t -> t.ready); }

    void onReady(int s, int watchFlag) {
        if (phase != Phase.IDLE || seats[s].ready) {
            log("  ignored: not waiting for this seat to get ready");
            return;
        }
        seats[s].watch = watchFlag;
        seats[s].ready = true;
        if (fillRobots()) {
            refresh();
        } else {
            broadcast(readyMsg(s));
        }
        if (allReady()) {
            startRound();
        }
    }

    void setReady(int s) {
        seats[s].ready = true;
        broadcast(readyMsg(s));
        if (allReady()) {
            startRound();
        }
    }

    void startRound() {
        if (!live) {
            live = true;
            toAll(new Msg(LIVE, 12).bytes());
        }
        List<byte[]> readies = IntStream.range(0, 4).mapToObj(this::readyMsg).toList();
        for (Seat t : seats) {
            t.log.clear();
            t.log.addAll(readies);
        }
        broadcast(new Msg(RULES, 24).i(8, rulesFlag).i(20, timeLimit).bytes());
        deal();
    }

    void deal() {
        int d = ++dealNo;
        banker = nextBanker;
        rank = banker >= 0 ? seats[banker].rank : startRank;
        declSeat = declSuit = -1;
        declCount = 0;
        trump = 4;
        redealAsked = false;
        defPoints = tricks = 0;
        phase = Phase.DEAL;
        List<Integer> deck = new ArrayList<>(IntStream.range(0, 54 * decks).boxed().toList());
        Collections.shuffle(deck, random);
        offset = progressive ? 1 + random.nextInt(100) : 0;
        dealt = progressive ? 0 : handSize;
        for (int s = 0; s < 4; s++) {
            Seat t = seats[s];
            t.hand = new ArrayList<>(deck.subList(s * handSize, (s + 1) * handSize));
            t.played = new ArrayList<>();
            t.answered = false;
            t.vote = 0;
            Msg m = new Msg(NEW_ROUND, 24 + handSize).i(8, handSize).i(12, banker).i(16, 0).i(20, progressive ? 1 : 0);
            for (int i = 0; i < handSize; i++) {
                m.y(24 + i, t.hand.get(i) + offset);
            }
            sendSeat(s, m.bytes());
        }
        bottom = new ArrayList<>(deck.subList(4 * handSize, deck.size()));
        log("dealt: banker " + banker + ", rank " + rank);
        if (progressive) {
            later(250, () -> reveal(d));
        } else {
            later(2000, () -> dealOver(d));
        }
    }

    /** 8218: @8 byte from, @9 byte count, @10 byte offset. */
    void reveal(int d) {
        if (d != dealNo || phase != Phase.DEAL) {
            return;
        }
        dealt++;
        for (int s = 0; s < 4; s++) {
            sendSeat(s, new Msg(REVEAL, 12).y(8, dealt - 1).y(9, 1).y(10, offset).bytes());
        }
        if (dealt < handSize) {
            later(250, () -> reveal(d));
        } else {
            dealOver(d);
        }
    }

    void dealOver(int d) {
        later(1000, () -> robotDeclare(d));
        later(3000, () -> endDeclaring(d));
    }

    void endDeclaring(int d) {
        if (d != dealNo || phase != Phase.DEAL) {
            return;
        }
        // Nobody declared: TableLogic offers the banker (or seat 0) the redeal at 8216 and shows no answer menu.
        phase = declCount > 0 ? Phase.ANSWER : Phase.REDEAL;
        reaskAt = 0;
        for (int s = 0; s < 4; s++) {
            sendSeat(s, new Msg(BID_END, 12).s(8, s).bytes());
        }
        log(declCount > 0 ? "declaring over" : "nobody declared: seat " + asker() + " may ask for a redeal");
    }

    /** How many rank cards of a suit (or jokers 52/53) seat s holds among its first upTo cards. */
    int rankCards(int s, int suit, int upTo) {
        List<Integer> h = seats[s].hand.subList(0, Math.min(upTo, seats[s].hand.size()));
        return (int) h.stream().map(v -> v % 54)
                .filter(m -> suit >= 52 ? m == suit : m < 52 && m / 13 == suit && m % 13 == rank).count();
    }

    /** Checks and relays a declaration; returns 0, or the 8210 code. */
    int declare(int s, int suit, int count) {
        if (phase != Phase.DEAL && phase != Phase.ANSWER && phase != Phase.REDEAL) {
            return 3;
        }
        boolean joker = suit == 52 || suit == 53;
        if ((!joker && (suit < 0 || suit > 3)) || count < 1 || (joker && (jokers == 0 || count < 2))
                || rankCards(s, suit, dealt) < count) {
            return 3;
        }
        if (declCount > 0) {
            if (s == declSeat && suit != declSuit) {
                return 2;
            }
            if (count < (s != declSeat && joker && declSuit < 4 ? declCount : declCount + 1)) {
                return 1;
            }
        }
        declSeat = s;
        declSuit = suit;
        declCount = count;
        trump = joker ? 4 : suit;
        broadcast(new Msg(DECLARE, 32).s(8, s).i(12, suit).i(16, count).bytes());
        if (phase != Phase.DEAL) {
            phase = Phase.ANSWER;
            redealAsked = false;
            for (int r = 0; r < 4; r++) {
                seats[r].answered = r == s;
                seats[r].vote = 0;
            }
        }
        return 0;
    }

    void answer(int s) {
        seats[s].answered = true;
        broadcast(new Msg(DONE, 16).s(8, s).i(12, declCount).bytes());
        if (Arrays.stream(seats).allMatch(t -> t.answered)) {
            giveBottom();
        }
    }

    int asker() { return banker >= 0 ? banker : 0; }

    void askRedeal(int s) {
        redealAsked = true;
        Arrays.stream(seats).forEach(t -> t.vote = 0);
        seats[s].vote = 1;
        // to all: the asker's own TableLogic marks itself answered in handleRedealRequest
        broadcast(new Msg(REDEAL, 16).i(8, s).i(12, 1).bytes());
    }

    void vote(int s, boolean ok) {
        seats[s].vote = ok ? 1 : 2;
        broadcast(new Msg(REDEAL_ANSWER, 24).i(12, s).i(16, 1).i(20, ok ? 1 : 0).bytes());
        if (Arrays.stream(seats).allMatch(t -> t.vote == 1)) {
            log("everyone agreed: dealing again");
            deal();
        } else if (Arrays.stream(seats).allMatch(t -> t.vote != 0)) {
            log("the redeal was refused");
            redealAsked = false;
            reaskAt = System.currentTimeMillis() + 5000;
            later(5000, () -> { });
        }
    }

    /** 8204: @8 n, @12 banker, the card values as bytes from 24 (-1 for the seats that may not see them). */
    void giveBottom() {
        if (banker < 0) {
            banker = declSeat;
        }
        seats[banker].hand.addAll(bottom);
        phase = Phase.BURY;
        for (int s = 0; s < 4; s++) {
            Msg m = new Msg(BOTTOM, 24 + bottomSize).i(8, bottomSize).i(12, banker);
            for (int i = 0; i < bottomSize; i++) {
                m.y(24 + i, s == banker ? bottom.get(i) : -1);
            }
            sendSeat(s, m.bytes());
        }
    }

    int onBury(int s, byte[] p) {
        if (phase != Phase.BURY || s != banker) {
            return 2;
        }
        int n = (p.length - 12) / 28;
        List<Integer> cards = takeCards(seats[s].hand, p, 12, n);
        if (n != bottomSize || cards == null) {
            return 2;
        }
        if (decks == 1 && points(cards) > 25) {
            return 1;
        }
        bury(s, cards);
        return 0;
    }

    void bury(int s, List<Integer> cards) {
        seats[s].hand.removeAll(cards);
        bottom = cards;
        Msg m = new Msg(BURY, 12 + 28 * cards.size()).i(8, s);
        for (int i = 0; i < cards.size(); i++) {
            card(m, 12 + 28 * i, cards.get(i), false);
        }
        broadcast(m.bytes());
        phase = Phase.PLAY;
        leader = turn = s;
        for (Seat t : seats) {
            t.played = new ArrayList<>();
        }
    }

    boolean leading() { return seats[leader].played.isEmpty(); }

    int onPlay(int s, byte[] p) {
        int n = gi(p, 12);
        if (phase != Phase.PLAY || s != turn || n <= 0 || 36 + 28 * n > p.length) {
            return 127;
        }
        List<Integer> cards = takeCards(seats[s].hand, p, 36, n);
        if (cards == null) {
            return 127;
        }
        int code = legal(s, cards);
        if (code == 0) {
            doPlay(s, cards);
        }
        return code;
    }

    /** 0, or the 8211 code: 4 a lead of several categories; -11 count, -12 suit, -2 pairs not followed. */
    int legal(int s, List<Integer> cards) {
        if (leading()) {
            return cards.stream().allMatch(v -> cat(v) == cat(cards.get(0))) ? 0 : 4;
        }
        if (cards.size() != lead.size()) {
            return -11;
        }
        List<Integer> have = inCat(seats[s].hand, leadCat), put = inCat(cards, leadCat);
        if (put.size() < Math.min(have.size(), cards.size())) {
            return -12;
        }
        return pairs(put) < Math.min(pairs(lead), pairs(have)) ? -2 : 0;
    }

    /** For a lead of several units: its smallest tractor, pair or single that another hand beats, or null. */
    int[] faultyUnit(int s, List<int[]> units) {
        for (int kind : new int[] {4, 2, 1}) {
            int[] low = null;
            for (int[] u : units) {
                if ((kind == 4 ? u[0] >= 4 : u[0] == kind) && (low == null || power(u[1]) < power(low[1]))) {
                    low = u;
                }
            }
            for (int r = 0; r < 4 && low != null; r++) {
                if (r != s) {
                    for (int[] o : units(inCat(seats[r].hand, leadCat))) {
                        if (o[0] >= low[0] && power(o[1]) > power(low[1])) {
                            return low;
                        }
                    }
                }
            }
        }
        return null;
    }

    void doPlay(int s, List<Integer> cards) {
        int fault = 0, delta = 0;
        List<Integer> accepted = cards;
        if (leading()) {
            leader = s;
            leadCat = cat(cards.get(0));
            List<int[]> units = units(cards);
            int[] bad = units.size() > 1 ? faultyUnit(s, units) : null;
            if (bad != null) {
                fault = Math.min(bad[0], 3);
                accepted = new ArrayList<>();
                for (int i = 1; i < bad.length; i++) {
                    int k = bad[i];
                    cards.stream().filter(v -> key(v) == k).limit(bad[0] == 1 ? 1 : 2).forEach(accepted::add);
                }
                delta = sameSide(s, banker) ? penalty : -penalty;
                defPoints += delta;
                log("faulty lead by seat " + s + " (code " + fault + "): " + accepted.size() + " of " + cards.size()
                        + " cards accepted, " + delta + " points to the defenders");
            }
            lead = accepted;
            leadUnits = units(accepted);
        }
        seats[s].hand.removeAll(accepted);
        seats[s].played = new ArrayList<>(accepted);
        int next = (s + 1) % 4, trickNo = tricks + 1;
        boolean over = next == leader;
        if (over) {
            next = winner();
            int pts = Arrays.stream(seats).mapToInt(t -> points(t.played)).sum();
            if (!sameSide(next, banker)) {
                defPoints += pts;
                delta = pts;
            }
            tricks++;
        }
        List<Integer> shown = sorted(cards, true);
        Msg m = new Msg(PLAY, 36 + 28 * shown.size()).i(8, s).i(12, shown.size()).y(16, fault).i(20, delta)
                .y(24, next).i(28, over ? 1 : 0).i(32, trickNo);
        for (int i = 0; i < shown.size(); i++) {
            card(m, 36 + 28 * i, shown.get(i), accepted.contains(shown.get(i)));
        }
        broadcast(m.bytes());
        turn = next;
        if (over) {
            log("trick " + trickNo + " won by seat " + next + "; the defenders have " + defPoints + " points");
            for (Seat t : seats) {
                t.played = new ArrayList<>();
            }
            leader = next;
            if (seats[next].hand.isEmpty()) {
                phase = Phase.END;
                later(1000, this::endRound);
            }
        }
    }

    /** The highest play of the lead's shape, in the led category or in trumps over a non-trump lead. */
    int winner() {
        int best = leader;
        for (int k = 1; k < 4; k++) {
            int r = (leader + k) % 4;
            if (beats(seats[r].played, seats[best].played)) {
                best = r;
            }
        }
        return best;
    }

    boolean beats(List<Integer> f, List<Integer> b) {
        int fc = cat(f.get(0)), bc = cat(b.get(0));
        if (!f.stream().allMatch(v -> cat(v) == fc) || (fc != leadCat && fc != 4)) {
            return false;
        }
        List<int[]> fu = units(f);
        if (!shape(fu).equals(shape(leadUnits))) {
            return false;
        }
        if (fc != bc) {
            return fc == 4;
        }
        return power(fu.get(0)[1]) > power(units(b).get(0)[1]);
    }

    /** 8213 and 8217; the bottom counts double for the defenders when they win the last trick. */
    void endRound() {
        boolean defendersLast = !sameSide(leader, banker);
        int mult = defendersLast ? 2 : 1;
        if (defendersLast) {
            defPoints += points(bottom) * mult;
        }
        boolean held = defPoints < (decks == 2 ? 80 : 40);
        if (held) {
            seats[banker].rank = seats[(banker + 2) % 4].rank = (rank + 1) % 13;
            nextBanker = (banker + 2) % 4;
        } else {
            nextBanker = (banker + 1) % 4;
        }
        Msg m = new Msg(RESULT, 48 + 28 * bottom.size()).i(8, bottom.size()).y(12, mult).i(16, nextBanker)
                .i(20, seats[nextBanker].rank).i(24, tricks).i(28, defendersLast ? 1 : 0);
        Msg totals = new Msg(TOTALS, 24);
        for (int i = 0; i < 4; i++) {
            int change = sameSide(i, held ? banker : banker + 1) ? 1 : -1;
            seats[i].total += change;
            m.i(32 + 4 * i, change);
            totals.i(8 + 4 * i, seats[i].total);
        }
        for (int i = 0; i < bottom.size(); i++) {
            card(m, 48 + 28 * i, bottom.get(i), false);
        }
        log("round over: the defenders have " + defPoints + " points; next banker " + nextBanker + " at rank "
                + seats[nextBanker].rank);
        broadcast(m.bytes());
        broadcast(totals.bytes());
        phase = Phase.IDLE;
        for (Seat t : seats) {
            t.ready = false;
            t.prompted = false;
        }
    }

    /** 539: -2147483109 (@8 mode 1, @12 short on/off, @14 ubyte times, @16 name) and 8206 to all. */
    void trusteeship(int s, int flag) {
        Seat t = seats[s];
        t.trustee = flag != 0;
        t.prompted = false;
        broadcast(new Msg(TRUSTEE_REPORT, 36).i(8, 1).s(12, t.trustee ? 1 : 0).y(14, t.trustee ? 1 : 0)
                .name(16, t.name).bytes());
        broadcast(new Msg(AUTO, 16).i(8, flag).i(12, s).bytes());
    }
}
