package weaver.monitor.rule.common.util;

/**
 * 数字工具
 */
public final class NumberUtil {

    /**
     * 中文数字
     */
    private static final String[] CN_NUMERIC = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    /**
     * 中文数字 单位
     */
    private static final String[] CN_NUMERIC_UNIT = {"", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千"};

    private NumberUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 数字转汉字
     * @param num 数字
     * @return 结果
     */
    public static String numberToChinese(int num) {
        // Digits are taken lowest first and pos indexes CN_NUMERIC_UNIT, whose 12 entries cover
        // every positive int; zero or negative input gives an empty string.
        StringBuilder sb = new StringBuilder();
        boolean needZero = false;
        boolean lastNonZero = false;
        int pos = 0;
        while (num > 0) {
            int bit = num % 10;
            if (bit != 0) {
                if (needZero) {
                    sb.insert(0, CN_NUMERIC[0]);
                }
                sb.insert(0, CN_NUMERIC_UNIT[pos]);
                sb.insert(0, CN_NUMERIC[bit]);
                needZero = false;
            } else {
                // A run of zeros above a non-zero digit emits a single 零 before the next digit or
                // section unit, e.g. 1001 gives 一千零一; 万 and 亿 are emitted whenever their section is non-zero.
                if (pos % 4 == 0 && pos > 0 && num % 10000 != 0) {
                    if (needZero) {
                        sb.insert(0, CN_NUMERIC[0]);
                    }
                    sb.insert(0, CN_NUMERIC_UNIT[pos]);
                    needZero = false;
                } else if (lastNonZero) {
                    needZero = true;
                }
            }
            lastNonZero = bit != 0;
            num = num / 10;
            pos++;
        }
        return sb.toString();
    }
}
