/*
 * Serves as both a leaf button and a container bar. A bar lays out its visible children in rows,
 * tracks one focused child and paints them, while a leaf paints a labeled box. GameCanvas nests
 * bars under one root, so focus has two levels: the root's focus picks the bar and the bar's focus
 * picks the child.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 控件: 按钮, 按钮条, 手牌区, 牌
public class CardView {

    public boolean visible = true;
    public boolean enabled = true;
    public boolean active = true;
    public String label;
    public CardView[] children;         // 子控件, 手牌区的子控件就是手牌数组
    public CardView focus;              // 当前焦点子控件
    public int cardsPerRow;             // 每行个数, 0为自动
    public int shown = 99;              // 只排列和绘制前shown个子控件
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected GameCanvas canvas;

    public CardView(GameCanvas canvas, String label, int width, int height) {
        this.canvas = canvas;
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setFocus(CardView child) {
        focus = child;
        refresh();
    }

    public final boolean hasFocus() {
        return canvas.focusRoot.focus == this;
    }

    /**
     * The area is widened by 1 pixel for the border and raised 8 pixels to cover raised selected
     * cards.
     */
    public final void refresh() {
        canvas.repaint(x, y - 8, width + 1, height + 9);
    }

    // 按行排列可见的子控件
    public final void update() {
        // Only the first shown children take part, and hidden ones leave no gap.
        int count = 0;
        int end = Math.min(shown, children.length);
        for (int i = 0; i < end; i++) {
            if (children[i].visible) {
                count++;
            }
        }
        int perRow = cardsPerRow;
        if (perRow <= 0) {
            // With automatic rows, up to 13 cards fit on one row and more split into two rows;
            // e.g. 20 cards give 10 per row.
            perRow = (count <= 13) ? count : (count + 1) / 2;
        }
        perRow = Math.max(1, perRow);
        int rows = (count + perRow - 1) / perRow;
        int n = 0;
        for (int i = 0; i < end; i++) {
            CardView c = children[i];
            if (!c.visible) {
                continue;
            }
            if (!(c instanceof Card)) {
                // Buttons get an equal share of the width, while cards keep their own width and
                // overlap instead.
                c.width = width / perRow;                     // 按钮平分一行
            }
            // Spacing shrinks so the last child ends at the bar's edge; e.g. a 168-wide bar with
            // 10 cards of width 22 gives a step of min(22, 146/9) = 16, and a 62-high bar with 2
            // rows gives a rowStep of min(30, 32) = 30.
            int step = (perRow > 1) ? Math.min(c.width, (width - c.width) / (perRow - 1)) : 0;
            int rowStep = (rows > 1) ? Math.min(c.height, (height - c.height) / (rows - 1)) : 0;
            c.setPosition(x + (n % perRow) * step, y + (n / perRow) * rowStep);
            n++;
        }
        // If the focused child is gone, beyond shown or hidden, focus moves to the first visible
        // child, or to null when none is visible.
        int f = children.length - 1;
        while (f >= 0 && children[f] != focus) {
            f--;
        }
        if ((f < 0) || (f >= end) || !focus.visible) {
            focus = next(null, 1);
        }
        refresh();
    }

    public final void setCardsPerRow(int n) {
        cardsPerRow = n;
        update();
    }

    // from之后(step为1)或之前(step为-1)的下一个可见子控件
    public final CardView next(CardView from, int step) {
        // An unknown or null from starts the scan at -1, so stepping forward begins at index 0,
        // while stepping back finds nothing and returns from unchanged.
        int i = children.length - 1;
        while (i >= 0 && children[i] != from) {
            i--;
        }
        for (i += step; i >= 0 && i < children.length && i < shown; i += step) {
            if (children[i].visible) {
                return children[i];
            }
        }
        return from;
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (children != null) {
            for (int i = 0; i < children.length && i < shown; i++) {
                if (children[i].visible) {
                    children[i].paint(g);
                }
            }
            return;
        }
        // A leaf is highlighted when it is the focused child of the focused bar.
        boolean focused = (canvas.focusRoot.focus != null) && (canvas.focusRoot.focus.focus == this);
        g.setColor(focused ? 0xFFCC00 : 0x336633);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        // Disabled buttons draw their label in grey-green.
        g.setColor(enabled ? (focused ? 0x000000 : 0xFFFFFF) : 0x88AA88);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(label, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
    }
}
