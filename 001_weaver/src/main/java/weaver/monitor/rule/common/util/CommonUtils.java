package weaver.monitor.rule.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CommonUtils {

    private CommonUtils() {
        super();
    }

    /**
     * Any exclude key present gives false; otherwise every include key must be present. A null
     * array skips its check, and an empty-string key always matches.
     */
    public static boolean includeKeys(String resultMsg, String[] includeKeys,
                                      String[] excludeKeys) {
        if (resultMsg == null)
            return false;
        if (excludeKeys != null) {
            for (String excludeKey : excludeKeys) {
                if (resultMsg.indexOf(excludeKey) >= 0) {
                    return false;
                }
            }
        }
        if (includeKeys != null) {
            for (String includeKey : includeKeys) {
                if (resultMsg.indexOf(includeKey) < 0) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 找到字符串source中第一个关键字key，然后获取关键字之后的第一个数字
     * @param source
     * @param key
     * @return
     */
    public static int firstNumAfter(String source, String key) {
        // Matching ignores case, and -1 means not found. The digits end at the first non-digit or
        // at the end of the string: "cpu 45%" and "cpu 45" both give 45. More than ten digits may
        // exceed the int range, which gives -1.
        if (StringUtils.isBlank(source) || StringUtils.isBlank(key))
            return -1;
        source = source.toLowerCase();
        key = key.toLowerCase();
        int i = source.indexOf(key);
        if (i >= 0) {
            source = source.substring(i + key.length());
            int beginI = -1, endI = source.length();
            for (int j = 0; j < source.length(); j++) {
                char c = source.charAt(j);
                if (Character.isDigit(c)) {
                    if (beginI == -1) {
                        beginI = j;
                    }
                } else {
                    if (beginI != -1) {
                        endI = j;
                        break;
                    }
                }
            }
            if (beginI >= 0 && endI >= 0 && endI > beginI) {
                try {
                    return Integer.parseInt(source.substring(beginI, endI));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
    
    /**
     * 分页参数转换： offset+1, limit, total --> offset, limit, total ===> curPage, pageSize, totalSize
     * @param limit 每页条数 pageSize
     * @param offset 第几页 curPage
     * @param totalSize 总条数 totalSize
     */
    public static Map<String, Integer> convertOldPageMap(int limit, int offset,
            int totalSize) {
        Map<String, Integer> pageParam = new HashMap<>();
        // offset is a zero-based page index: offset 0 becomes curPage 1.
        pageParam.put("curPage", offset + 1);
        pageParam.put("totalSize", totalSize);
        pageParam.put("pageSize", limit);
        return pageParam;
    }

}
