/*
 * Filters multi-line scan output with keyword rules and splits each line that survives into
 * whitespace-separated tokens. The name and the five word strings are set once by the constructor
 * or the static factory and are read back by the getters. parseScanResult runs every line through
 * five filters in a fixed order: or-words, and-words, lowercase and-words, lowercase ban-words,
 * then case-sensitive ban-words. It returns a List of token Lists typed as Object.
 */
package weaver.monitor.robot.core.base.scan.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 扫描结果适配器：过滤扫描返回的有效信息
 *
 */
public class ScanAdapter {
	/**
	 * Each constant spells the name of the field it matches.
	 */
	public static final String SCAN_ADAPTER_NAME="scanAdapterName";
	public static final String SCAN_ADAPTER_WEB_NAME="scanAdapterWebName";
	public static final String SCAN_ADAPTER_LOWERCASE_WORDS="scanAdapterLowerCaseWords";
	public static final String SCAN_OR_ADAPTER_WORDS="scanOrAdapterWords";
	public static final String SCAN_AND_ADAPTER_WORDS="scanAndAdapterWords";
	public static final String SCAN_ADAPTER_LOWERCASE_BAN_WORDS="scanAdapterLowerCaseBanWords";
	public static final String SCAN_ADAPTER_BAN_WORDS="scanAdapterBanWords";


	// 结果解析适配器名称
	private String scanAdapterName;

	// web管理页面显示时的名称
	private String scanAdapterWebName;

	// 或关系，满足其中一个
	private String scanOrAdapterWords;

	// 与关系，必须全部满足
	private String scanAndAdapterWords;

	// 包含 关键字 按 英文小写 过滤
	private String scanAdapterLowerCaseWords;

	// 不能包含 关键字 按 英文 原样 过滤
	private String scanAdapterBanWords;

	// 不包含 关键字 按 英文小写 过滤
	private String scanAdapterLowerCaseBanWords;



	public ScanAdapter(String scanAdapterName, String scanAdapterWebName, String scanOrAdapterWords,
			String scanAndAdapterWords, String scanAdapterLowerCaseWords, String scanAdapterBanWords, String scanAdapterLowerCaseBanWords) {
		this.scanAdapterName = scanAdapterName;
		this.scanAdapterWebName = scanAdapterWebName;
		this.scanOrAdapterWords = scanOrAdapterWords;
		this.scanAndAdapterWords = scanAndAdapterWords;
		this.scanAdapterLowerCaseWords = scanAdapterLowerCaseWords;
		this.scanAdapterBanWords = scanAdapterBanWords;
		this.scanAdapterLowerCaseBanWords = scanAdapterLowerCaseBanWords;
	}

	/**
	 * 构造
	 */
	public static ScanAdapter getScanAdapter(String scanAdapterName, String scanAdapterWebName,String scanOrAdapterWords,
			String scanAndAdapterWords, String scanAdapterLowerCaseWords, String scanAdapterBanWords, String scanAdapterLowerCaseBanWords) {
		return new ScanAdapter(scanAdapterName, scanAdapterWebName, scanOrAdapterWords, scanAndAdapterWords, scanAdapterLowerCaseWords,
				scanAdapterBanWords, scanAdapterLowerCaseBanWords);
	}

	/**
	 * @param params
	 *             0-扫描结果,返回类型为String
	 * 返回格式为 List<List<String>>
	 * 			去除没用的信息, 将扫描结果每行按空白拆分
	 */
	public Object parseScanResult(Object... params) {
		// params[0] must be a String. An empty array throws ArrayIndexOutOfBoundsException, and a
		// null result throws NullPointerException at the split.
		String scanResult = (String) params[0];
		// Splitting on "\n" alone leaves any "\r" at the end of each line, so "a b\r\n" gives the
		// line "a b\r". Trailing empty lines are dropped by split.
		List<String> lines = Arrays.asList(scanResult.split("\n"));
		List<List<String>> resultLines = new ArrayList<List<String>>();

		for (String line : lines) {
			// A line is kept only if it passes all five filters. Each word field is split on
			// commas, so a null field throws NullPointerException. An empty field yields one empty
			// word, which every line contains. It lets all lines through the or, and and lowercase
			// filters, and bans nothing in the two ban filters.
			if (parseOrScanAdapterWords(line,scanOrAdapterWords)
					&& parseScanAdapterWords(line,scanAndAdapterWords)
					&& parseScanAdapterLowerCaseWords(line,scanAdapterLowerCaseWords)
					&& parseScanAdapterLowerCaseBanWords(line,scanAdapterLowerCaseBanWords)
					&& parseScanAdapterBanWords(line,scanAdapterBanWords)) {
				// Leading whitespace produces an empty first token: "  pid 123" becomes ["",
				// "pid", "123"].
				List<String> rs = Arrays.asList(line.split("\\s+"));
				resultLines.add(rs);
			}
		}
		return resultLines;
	}

	/**
	 * 过滤：转小写后必须包含全部关键字
	 */
	private boolean parseScanAdapterLowerCaseWords(String line,String words) {
		// Only the line is lowercased, not the keywords, so a keyword with capitals never matches.
		// For example, "Java" is not found in "java".
		line = line.toLowerCase();
		return parseScanAdapterWords(line,words);
	}

	/**
	 * 过滤：包含其中一个关键字即可
	 */
	private boolean parseOrScanAdapterWords(String line,String words) {
		// Empty items between commas are kept as empty words here. "java,,tomcat" therefore lets
		// every line pass, because every line contains "".
		List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
		for (String saw : scanAdapterWordsList) {
			if (line.contains(saw)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 过滤：必须包含全部关键字
	 */
	private boolean parseScanAdapterWords(String line,String words) {
		List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
		for (String saw : scanAdapterWordsList) {
			// contains is a substring test, so "java" also matches a line that holds "javaw".
			if (!line.contains(saw)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 过滤：转小写后不能包含任何关键字
	 */
	private boolean parseScanAdapterLowerCaseBanWords(String line,String words) {
		// As in the lowercase and-filter, ban words are compared as written, so a ban word with
		// capitals never blocks anything here.
		line = line.toLowerCase();
		return parseScanAdapterBanWords(line,words);
	}

	/**
	 * 过滤：不能包含任何关键字
	 */
	private boolean parseScanAdapterBanWords(String line,String words) {
		List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
		for (String saw : scanAdapterWordsList) {
			// Empty words are skipped, so "a,,b" bans only "a" and "b" and does not reject every
			// line.
			if (!saw.isEmpty() && line.contains(saw)) {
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
