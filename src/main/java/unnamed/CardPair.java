/*
 * Plain holder for one run's length and its highest rank.
 */
package unnamed;

// 拖拉机: 对数和最大的牌
public final class CardPair {

    public int length;
    public int topRank;
}
