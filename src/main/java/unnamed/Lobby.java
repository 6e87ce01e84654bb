/*
 * Shows the lobby form and, on join, connects on a background thread and sends a join request with
 * the player's name. The reply comes back into handleJoinReply. On refusal it shows the server's
 * text; otherwise it stores the reply, maps the four seats so that players[3] is the player's own,
 * tells the table and switches to the canvas. A failed connection is reported through the table
 * callback's showReconnect.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// 游戏大厅: 连接服务器, 进入牌桌
public final class Lobby extends Form implements CommandListener, Runnable {

    public static final int JOIN = 514;

    private static final Command ENTER = new Command("进入", Command.OK, 1);
    private static final Command EXIT = new Command("退出", Command.EXIT, 2);

    public NetConnection connection;
    public Packet tablePacket;          // 入座回复, 含牌桌设置
    public Player[] players;
    private GameCanvas canvas;
    private TableCallback table;
    private String address;
    private String name;

    public Lobby(GameCanvas canvas, TableCallback table, String address, String name) {
        super("游戏大厅");
        this.canvas = canvas;
        this.table = table;
        this.address = address;
        this.name = name;
        players = new Player[4];
        for (int i = 0; i < players.length; i++) {
            players[i] = new Player();
        }
        addCommand(ENTER);
        addCommand(EXIT);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == EXIT) {
            canvas.exit();
        } else {
            join();
        }
    }

    public final void join() {
        // Clears the form before each attempt, so repeated joins show a single progress line.
        deleteAll();
        append(name + " 正在进入 " + address + " ...");
        // Connecting blocks, so it runs off the UI thread.
        new Thread(this).start();
    }

    // 连接并请求入座: @8 名字
    public final void run() {
        try {
            connection = new NetConnection(table, this);
            connection.open(address);
            // The table uses this same connection for its own messages.
            canvas.table.connection = connection;
            Packet packet = new Packet(28);
            // 28 bytes in all: the command at 0, the name length 20 at 4, and the padded name from
            // 8 to 27.
            packet.putInt(0, JOIN);
            packet.putInt(4, 20);
            packet.putBytes(8, Dialogs.encodeString(name), 20);
            connection.send(packet.buffer, 0, 28);
        } catch (IOException e) {
            System.out.println("join " + e);
            connection = null;                  // 没连上的连接不留给心跳
            table.showReconnect();
        }
    }

    // 入座回复: @8 座位码(-1拒绝), @12 重入次数, @16/@18 设置的位置和长度, @20+20i 各座位的名字
    public final void handleJoinReply(Packet packet) {
        int seatCode = packet.getInt(8);
        if (seatCode < 0) {
            connection.close();
            // The refusal text is stored as a 4-byte length followed by its bytes.
            int start = packet.getShort(16);
            byte[] text = new byte[packet.getInt(start)];
            packet.getBytes(start + 4, text, text.length);
            table.showMessage(0, Dialogs.decodeString(text, 0));
            return;
        }
        tablePacket = packet;
        // Spectator codes above 3 reduce to the watched seat through modulo 4.
        int ownerId = seatCode % 4;
        for (int i = 0; i < 4; i++) {
            // players[i] gets seat (own + i + 1) mod 4, so players[3] is the own seat; e.g. seat
            // code 1 gives seats 2, 3, 0, 1.
            players[i].seatId = (ownerId + i + 1) % 4;
            // Names are 20-byte fields starting at offset 20, one per seat.
            players[i].name = packet.getString(20 + players[i].seatId * 20, 20);
            players[i].iconIndex = players[i].seatId;
        }
        table.handleSeatPresence(new Incoming(seatCode, packet.getInt(12)));
        // The screen switches only after the table has been told about the seat.
        canvas.setLobbyMode(false);
    }
}
