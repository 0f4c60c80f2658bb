/*
 * Defines bit flags for the kinds of path processing to perform, each flag a distinct power of two
 * (1, 2, 4, 8), so several can be packed into one int with groupOperate and tested with isOperate
 * or the per-flag helpers.
 */
package weaver.monitor.rule.common.ui.services.multipath.constant;

public class OperateType {
    /**
     * 处理域名
     */
    public static final int DOMAIN = 1;
    /**
     * 处理二级路径
     */
    public static final int SECONDURL = 1 << 1;

    /**
     * 处理标题
     */
    public static final int TITLE = 1 << 2;

    /**
     * 处理微信文件
     */
    public static final int WX = 1 << 3;

    /**
     * 是否需要进行对应操作
     *
     * @param x
     * @param operate
     * @return boolean
     */
    public static boolean isOperate(int x, int operate) {
        // Any shared bit counts: isOperate(DOMAIN|TITLE, TITLE) is 5 & 4 = 4, so true; an operate
        // value of 0 always yields false.
        return (x & operate) > 0;
    }

    public static boolean isDomain(int x) {
        return (x & DOMAIN) > 0;
    }

    public static boolean isSecondUrl(int x) {
        return (x & SECONDURL) > 0;
    }

    public static boolean isTitle(int x) {
        return (x & TITLE) > 0;
    }

    public static boolean isWx(int x) {
        return (x & WX) > 0;
    }


    /**
     * 组合操作
     * @param operates
     * @return int
     */
    public static int groupOperate(int... operates) {
        int result = 0;
        for (int operate : operates) {
            // OR-ing makes duplicates harmless: groupOperate(DOMAIN, DOMAIN, WX) gives 1|1|8 = 9;
            // with no arguments the result is 0, which no flag test accepts.
            result |= operate;
        }
        return result;
    }
}
