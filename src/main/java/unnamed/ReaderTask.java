/*
 * Reveals the player's dealt cards one at a time, every 60 ms and under the table's lock, until
 * handSize cards are shown.
 */
package unnamed;

// 摸牌: 把已发到的牌一张张放进手牌, 排序并刷新亮主按钮
public final class ReaderTask implements Runnable {

    private TableLogic table;

    public ReaderTask(TableLogic table) {
        this.table = table;
    }

    public final void run() {
        TableLogic t = table;
        t.bidTime = System.currentTimeMillis();
        GameCanvas.instance.dealPending = true;
        int size = t.handSize;
        int shown = 0;
        while (shown < size) {
            synchronized (t) {
                if (t.seats[3].cardCount < shown) {
                    return;                                   // 新的一局或已离开
                }
                // When no more cards have arrived yet, it just sleeps and polls again, so a deal
                // sent in parts shows up in steps.
                if (shown < t.cardsDealt) {
                    shown++;
                    t.seats[3].cardCount = shown;
                    t.refreshCards();
                    t.updateDeclareButtons();
                }
            }
            try {
                Thread.sleep(60L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
