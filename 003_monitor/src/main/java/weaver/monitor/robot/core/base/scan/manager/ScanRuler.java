/*
 * Base class for scan rules that holds a rule's name, mode and adapter, plus regex helpers for
 * testing values and pulling them out of tokens. matching tests whether a whole string fits a
 * pattern. matchingToString returns the first match after handling optional "<prefix,...>" and
 * "<concat,...>" markers in the pattern. parseParams takes a key's value from a "key=value" token,
 * or else from the token after it, and passes that value through matchingToString.
 */
package weaver.monitor.robot.core.base.scan.manager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 扫描规则基类
 */
public class ScanRuler {

    /**
     * 扫描规则名称
     */
    public static final String SCAN_RULE_NAME = "scanRuleName";

    /**
     * 扫描规则类型
     */
    public static final String SCAN_RULE_TYPE = "scanRuleType";

    /**
     * 扫描制式
     */
    public static final String SCAN_MODE = "scanMode";

    /**
     * 扫描适配器
     */
    public static final String SCAN_ADAPTER = "scanAdapter";

    /**
     * 空白分隔符
     */
    public static final String DELIMITER = "\\s+";

    /**
     * 扫描规则名称
     */
    public String scanRuleName;

    /**
     * 扫描制式
     */
    public ScanMode scanMode;

    /**
     * 扫描适配器
     */
    public ScanAdapter scanAdapter;

    /**
     * 是否匹配
     *
     * @param toBeMatched  待匹配的字符串
     * @param verifyRegular 校验规则
     * @return boolean true 匹配，false 不匹配
     */
    protected boolean matching(String toBeMatched, String verifyRegular) {
        // A blank pattern accepts any input.
        if (StringUtils.isBlank(verifyRegular)) {
            return true;
        }
        // Compiled on every call; an invalid pattern throws PatternSyntaxException.
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        // matches() requires the whole string to fit, unlike the find() used in matchingToString.
        return m.matches();
    }

    /**
     * 匹配字符串，并以String类型返回匹配结果
     *
     * @param toBeMatched 待匹配字符串
     * @param verifyRegular 验证规则
     * @return String 返回匹配结果
     */
    protected String matchingToString(String toBeMatched, String verifyRegular) {
        // A blank pattern returns the input unchanged, including null.
        if (StringUtils.isBlank(verifyRegular)) {
            return toBeMatched;
        }
        // The first "<prefix,X>" marker is cut out of the pattern and X is appended to the end of
        // the input; for pattern "\\d+<prefix,ab>" and input "12", the input becomes "12ab" and
        // the result is "12".
        if (verifyRegular.contains("<prefix,")) {
            String replaceString = verifyRegular.substring(verifyRegular.indexOf("<prefix,"));
            replaceString = replaceString.substring(0, replaceString.indexOf(">") + 1);
            verifyRegular = verifyRegular.replace(replaceString, "");
            // Only the text between the first and second comma of the marker is used.
            String[] replaceStrings = replaceString.replace("<", "").replace(">", "").split(",");
            toBeMatched = toBeMatched.concat(replaceStrings[1]);
        }
        // Handled the same way, after the prefix marker, so both pieces of text can be appended.
        if (verifyRegular.contains("<concat,")) {
            String replaceString = verifyRegular.substring(verifyRegular.indexOf("<concat,"));
            replaceString = replaceString.substring(0, replaceString.indexOf(">") + 1);
            verifyRegular = verifyRegular.replace(replaceString, "");
            String[] replaceStrings = replaceString.replace("<", "").replace(">", "").split(",");
            toBeMatched = toBeMatched.concat(replaceStrings[1]);
        }
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        // find() looks for the first match anywhere in the input; null means nothing matched.
        if (!m.find()) {
            return null;
        }
        // group() is the whole match, not a capture group.
        toBeMatched = m.group();
        return toBeMatched;
    }

    /**
     * 参数解析
     *
     * @param resultArray    结果数组
     * @param serverPath     服务路径
     * @param i              索引
     * @param rs             当前结果项
     * @param serverPathKey  服务路径键
     * @param serverPathRegular 服务路径校验规则
     * @return String 解析结果
     */
    protected String parseParams(List<String> resultArray, String serverPath, int i, String rs, String serverPathKey,
                                 String serverPathRegular) {
        // Removes the key and every "=", then trims; for key "-Dpath" and token "-Dpath =
        // /opt/app" this gives "/opt/app".
        if (rs.contains("=")) {
            String s = StringUtils.replace(rs, serverPathKey, "").trim().replace("=", "").trim();
            serverPath = matchingToString(s, serverPathRegular);
        } else if (serverPathKey != null && !"".equals(serverPathKey)) {
            // When the token is the last one there is no following token, and the serverPath
            // argument is returned unchanged.
            if (i != resultArray.size() - 1) {
                String s = resultArray.get(i + 1);
                serverPath = matchingToString(s, serverPathRegular);
            }
        } else {
            // With no key, the pattern runs against an empty string, so a blank pattern returns
            // "".
            serverPath = matchingToString("", serverPathRegular);
        }
        return serverPath;
    }
}
