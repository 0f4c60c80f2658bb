/*
 * Filters the text output of a scan command down to matching lines and splits each kept line into
 * whitespace-separated fields. Each instance holds a name, a web name and five comma-separated
 * word lists. parseScanResult applies these lists to every line: an any-of list, an all-of list,
 * an all-of list checked on the lowercased line, and two ban lists, one of them checked on the
 * lowercased line. ScanAdapterManager builds instances from module property files through
 * getScanAdapter and keys them by the name field.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScanAdapter {
    /**
     * Property keys read by ScanAdapterManager; each one supplies the constructor argument of the
     * same name.
     */
    public static final String SCAN_ADAPTER_NAME = "scanAdapterName";
    public static final String SCAN_ADAPTER_WEB_NAME = "scanAdapterWebName";
    public static final String SCAN_ADAPTER_LOWERCASE_WORDS = "scanAdapterLowerCaseWords";
    public static final String SCAN_OR_ADAPTER_WORDS = "scanOrAdapterWords";
    public static final String SCAN_AND_ADAPTER_WORDS = "scanAndAdapterWords";
    public static final String SCAN_ADAPTER_LOWERCASE_BAN_WORDS = "scanAdapterLowerCaseBanWords";
    public static final String SCAN_ADAPTER_BAN_WORDS = "scanAdapterBanWords";

    private String scanAdapterName;
    private String scanAdapterWebName;
    /**
     * Any-of list: a line is kept when it contains at least one entry. An empty string lets every
     * line through, because splitting it gives one empty entry and every string contains the empty
     * string.
     */
    private String scanOrAdapterWords;
    private String scanAndAdapterWords;
    /**
     * Checked against the lowercased line while the entries themselves are not lowercased, so
     * entries must be written in lowercase to match.
     */
    private String scanAdapterLowerCaseWords;
    private String scanAdapterBanWords;
    private String scanAdapterLowerCaseBanWords;

    public ScanAdapter(String scanAdapterName, String scanAdapterWebName, String scanOrAdapterWords,
                       String scanAndAdapterWords, String scanAdapterLowerCaseWords, String scanAdapterBanWords,
                       String scanAdapterLowerCaseBanWords) {
        this.scanAdapterName = scanAdapterName;
        this.scanAdapterWebName = scanAdapterWebName;
        this.scanOrAdapterWords = scanOrAdapterWords;
        this.scanAndAdapterWords = scanAndAdapterWords;
        this.scanAdapterLowerCaseWords = scanAdapterLowerCaseWords;
        this.scanAdapterBanWords = scanAdapterBanWords;
        this.scanAdapterLowerCaseBanWords = scanAdapterLowerCaseBanWords;
    }

    public static ScanAdapter getScanAdapter(String scanAdapterName, String scanAdapterWebName, String scanOrAdapterWords,
                                             String scanAndAdapterWords, String scanAdapterLowerCaseWords, String scanAdapterBanWords,
                                             String scanAdapterLowerCaseBanWords) {
        return new ScanAdapter(scanAdapterName, scanAdapterWebName, scanOrAdapterWords, scanAndAdapterWords,
                               scanAdapterLowerCaseWords, scanAdapterBanWords, scanAdapterLowerCaseBanWords);
    }

    /**
     *
     * @param params
     * 0 - 扫描模式返回的结果 String类型
     * @return 0 - List<List<String>>
     */
    public Object parseScanResult(Object... params) {
        // params[0] must be a String. An empty params array throws ArrayIndexOutOfBoundsException,
        // and a null result throws NullPointerException at the split.
        String scanResult = (String) params[0];
        List<String> lines = Arrays.asList(scanResult.split("\n"));
        List<List<String>> resultLines = new ArrayList<>();
        for (String line : lines) {
            // All five checks must pass, and every word list must be non-null because each check
            // calls split on it. Example: line "java 1234 tomcat" with or-words "java,python",
            // and-words "tomcat", empty lowercase lists and ban words "grep" passes and becomes
            // [java, 1234, tomcat].
            if (parseOrScanAdapterWords(line, scanOrAdapterWords)
                    && parseScanAdapterWords(line, scanAndAdapterWords)
                    && parseScanAdapterLowerCaseWords(line, scanAdapterLowerCaseWords)
                    && parseScanAdapterLowerCaseBanWords(line, scanAdapterLowerCaseBanWords)
                    && parseScanAdapterBanWords(line, scanAdapterBanWords)) {
                // Leading whitespace yields an empty first field, e.g. "  12 java" gives ["",
                // "12", "java"]; trailing empty fields are dropped by split.
                List<String> rs = Arrays.asList(line.split("\\s+"));
                resultLines.add(rs);
            }
        }
        return resultLines;
    }

    private boolean parseScanAdapterLowerCaseWords(String line, String words) {
        line = line.toLowerCase();
        return parseScanAdapterWords(line, words);
    }

    private boolean parseOrScanAdapterWords(String line, String words) {
        List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
        for (String saw : scanAdapterWordsList) {
            if (line.contains(saw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All-of check: returns false at the first entry the line lacks. An empty entry, as from an
     * empty list or a doubled comma, always matches.
     */
    private boolean parseScanAdapterWords(String line, String words) {
        List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
        for (String saw : scanAdapterWordsList) {
            if (!line.contains(saw)) {
                return false;
            }
        }
        return true;
    }

    private boolean parseScanAdapterLowerCaseBanWords(String line, String words) {
        line = line.toLowerCase();
        return parseScanAdapterBanWords(line, words);
    }

    /**
     * Ban check: empty entries are skipped, so an empty list bans nothing. The first non-empty
     * entry found in the line rejects it.
     */
    private boolean parseScanAdapterBanWords(String line, String words) {
        List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
        for (String saw : scanAdapterWordsList) {
            if (StringUtils.isNotEmpty(saw) && line.contains(saw)) {
                return false;
            }
        }
        return true;
    }

    public String getScanAdapterName() {
        return scanAdapterName;
    }

    public String getScanAdapterWebName() {
        return scanAdapterWebName;
    }

    public String getScanOrAdapterWords() {
        return scanOrAdapterWords;
    }

    public String getScanAndAdapterWords() {
        return scanAndAdapterWords;
    }

    public String getScanAdapterLowerCaseWords() {
        return scanAdapterLowerCaseWords;
    }

    public String getScanAdapterBanWords() {
        return scanAdapterBanWords;
    }

    public String getScanAdapterLowerCaseBanWords() {
        return scanAdapterLowerCaseBanWords;
    }
}
