/*
 * Carries a join reply's seat code and resume count to the table's seat handler.
 */
package unnamed;

// 入座结果: 座位码(>3 为旁观座位码-4), 断线重入次数(>0 时服务器回放)
public final class Incoming {

    public int seatCode;
    public int resumeCount;

    public Incoming(int seatCode, int resumeCount) {
        this.seatCode = seatCode;
        this.resumeCount = resumeCount;
    }
}
