/*
 * Bit flags packed into one int: each constant is a distinct power of two, groupOperate ORs them
 * together, and each is* check tests for one bit.
 */
package weaver.monitor.robot.e10.entity;

public class OperateType {
    public static final int DOMAIN = 1;
    public static final int SECONDURL = 2;

    public static final int TITLE = 4;

    public static final int WX = 8;

    /**
     * True when x shares any bit with operate, not all of them: isOperate(1, 5) is true.
     */
    public static boolean isOperate(int x, int operate) {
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
     * Example: groupOperate(DOMAIN, TITLE) gives 1|4 = 5; isTitle(5) is true since 5&4 = 4, while
     * isSecondUrl(5) is false. No arguments gives 0.
     */
    public static int groupOperate(int... operates) {
        int result = 0;
        for (int operate : operates) {
            result |= operate;
        }
        return result;
    }

}
