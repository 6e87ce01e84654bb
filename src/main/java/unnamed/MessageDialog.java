/*
 * Shows a modal alert, either a notice with one button or a yes/no question, and reports the
 * answer to the table canvas under a numeric id. Each open call stores the canvas, id and alert in
 * fields, so only one dialog is tracked at a time. The alert goes on screen later through the
 * display's serial queue, and a button press restores the previous screen before calling onDialog.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// 提示框和问答框; 回答按编号交给牌桌画布
public final class MessageDialog implements CommandListener, Runnable {

    private static final Command OK = new Command("确定", Command.OK, 1);
    private static final Command YES = new Command("是", Command.OK, 1);
    private static final Command NO = new Command("否", Command.CANCEL, 2);

    private Alert alert;
    private GameCanvas canvas;
    private int id;
    private Displayable back;

    public final void show(String title, String text, GameCanvas canvas, int id) {
        open(title, text, canvas, id, false);
    }

    public final void showAlert(String title, String text) {
        open(title, text, null, 0, false);
    }

    public final void showAlertFor(String title, String text, GameCanvas canvas, int id) {
        open(title, text, canvas, id, false);
    }

    public final void confirm(String title, String text, GameCanvas canvas, int id) {
        open(title, text, canvas, id, true);
    }

    private void open(String title, String text, GameCanvas canvas, int id, boolean question) {
        this.canvas = canvas;
        this.id = id;
        alert = new Alert(title, text, null, question ? AlertType.CONFIRMATION : AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        if (question) {
            alert.addCommand(YES);
            alert.addCommand(NO);
        } else {
            alert.addCommand(OK);
        }
        alert.setCommandListener(this);
        // 等排队的setCurrent先执行, 否则提示框会被画布盖住
        GameCanvas.display.callSerially(this);
    }

    public final void run() {
        back = GameCanvas.display.getCurrent();
        // A null screen or another alert is replaced by the table canvas, so dismissing never
        // returns to an alert that has already closed.
        if ((back == null) || (back instanceof Alert)) {
            back = GameCanvas.instance;
        }
        GameCanvas.display.setCurrent(alert);
    }

    public final void commandAction(Command c, Displayable d) {
        // The answer is true for OK and YES alike; only NO gives false. With no canvas, as from
        // showAlert, nothing is reported.
        GameCanvas.display.setCurrent(back);
        if (canvas != null) {
            canvas.onDialog(id, c != NO);
        }
    }
}
