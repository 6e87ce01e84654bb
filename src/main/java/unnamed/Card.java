/*
 * Draws one playing card inside a bar and keeps its value, sort fields and selection flags. The
 * hand panel and the table layout set its position and size, and paint turns the value into a card
 * face.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 一张牌: 牌值(-2为无牌), 花色, 点数, 排序值
public final class Card extends CardView {

    public static final int WIDTH = 22;
    public static final int HEIGHT = 30;
    private static final String RANKS = "234567890JQKA";
    private static final String SUITS = "方梅红黑";

    /**
     * Negative values are never painted, so the default of -2 keeps a new card blank.
     */
    public int value = -2;
    public int color;
    public int rank;
    public int sortKey;
    public boolean selected;
    public boolean marked;
    public boolean hidden;
    public int multiplier = 1;

    public Card(GameCanvas canvas) {
        super(canvas, null, WIDTH, HEIGHT);
        visible = false;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
        // refresh repaints an area that reaches 8 pixels above the card, so the 6-pixel raise of a
        // selected card is redrawn as well.
        refresh();
    }

    public final void paint(Graphics g) {
        if (!visible || value < 0) {
            return;
        }
        int top = selected ? y - 6 : y;
        g.setColor(hidden ? 0x3355AA : 0xFFFFFF);
        g.fillRoundRect(x, top, width - 1, height - 1, 4, 4);
        // The border turns red only when the hand panel holds root focus and this card is its
        // focused child.
        g.setColor((canvas.focusRoot.focus == canvas.handPanel && canvas.handPanel.focus == this) ? 0xFF0000 : 0x000000);
        g.drawRoundRect(x, top, width - 1, height - 1, 4, 4);
        if (hidden) {
            return;
        }
        // Values of 54 and above draw the same face as the value minus 54; 52 and 53 are the two
        // jokers.
        int v = value % 54;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (v >= 52) {
            g.setColor(v == 53 ? 0xCC0000 : 0x000000);
            g.drawString(v == 53 ? "大" : "小", x + 2, top + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString("王", x + 2, top + 14, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Suits 0 and 2 draw red and suits 1 and 3 black; e.g. v = 28 gives suit 2 (red) and rank
        // index 2, drawn as "4".
        g.setColor(((v / 13) % 2 == 0) ? 0xCC0000 : 0x000000);
        // Index 8 of the rank string holds only "0", so that rank is written out as "10".
        String r = (v % 13 == 8) ? "10" : RANKS.substring(v % 13, v % 13 + 1);
        g.drawString(r, x + 2, top + 1, Graphics.TOP | Graphics.LEFT);
        // Won cards are shrunk to 14 by 16, which trips this check.
        if (height < HEIGHT) {
            return;                                           // 小牌只画点数
        }
        g.drawString(SUITS.substring(v / 13, v / 13 + 1), x + 2, top + 14, Graphics.TOP | Graphics.LEFT);
    }
}
