/*
 * Holds the runs and pairs found in one hand, in fixed arrays of 16 whose used length is kept in
 * runCount and pairCount.
 */
package unnamed;

// 一手牌中的拖拉机和对
public final class CardGroup {

    public CardPair[] runs;
    public int runCount;
    public int[] pairs;
    public int pairCount;

    public CardGroup() {
        runs = new CardPair[16];
        for (int i = 0; i < runs.length; i++) {
            runs[i] = new CardPair();
        }
        pairs = new int[16];
    }
}
