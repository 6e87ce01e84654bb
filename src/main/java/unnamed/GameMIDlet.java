/*
 * Starts the game once: builds the canvas, the table and the lobby in that order, attaches them,
 * shows the lobby and begins joining. destroyApp closes the table's connection.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

// 程序入口: 建立牌桌画布, 牌桌和大厅, 连接并入座
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected final void startApp() {
        // startApp runs again after a pause, so an existing canvas means there is nothing to redo.
        if (canvas != null) {
            return;
        }
        canvas = new GameCanvas(this);
        TableLogic table = new TableLogic(canvas);
        Lobby lobby = new Lobby(canvas, table, getAppProperty("Table-Server"), getAppProperty("Player-Name"));
        canvas.attach(table, lobby);
        GameCanvas.display.setCurrent(lobby);
        lobby.join();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.table.disconnect();
    }
}
