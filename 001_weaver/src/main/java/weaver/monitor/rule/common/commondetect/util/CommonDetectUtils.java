/*
 * Runs the server-machine and database-parameter detections and caches their combined errors and
 * warnings. It also turns a list of detection error strings into a JSON failure response that
 * carries per-item fields and an HTML summary. allDetect calls serverMachineDetect first, then
 * databaseDetect, and writes the merged lists into CacheManager.commonDetCache under "error" and
 * "warning". buildPublicDetectFailedResult resolves the database type and a contact from
 * configuration. It then splits each error into type, sketch and detail, extracts a database
 * identity with the regex patterns and strips that identity from the detail. Finally it groups the
 * items by database to render the HTML message.
 */
package weaver.monitor.rule.common.commondetect.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.rule.common.cache.CacheManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.model.DatabaseDetectorFactory;
import weaver.monitor.rule.common.commondetect.response.DetectResponse;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class CommonDetectUtils {
	/**
	 * Throwing here makes instantiation fail even through reflection, so the class is only used
	 * through its static methods.
	 */
	private CommonDetectUtils() {
        throw new IllegalStateException("Utility class");
    }
	/**
	 * The value stops at whitespace, an ASCII or full-width comma or colon, or ')'.
	 */
	private static final Pattern DBNAME_PATTERN = Pattern.compile("dbName\\s*=\\s*([^\\s,，:：)]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern ADDRESS_DB_PATTERN = Pattern.compile("([\\w.-]+:\\d+)\\s*/\\s*([\\w$#.-]+)");
	/**
	 * Matches only "url=" with no spaces around the equals sign, case-insensitively, and the value
	 * stops at whitespace or an ASCII or full-width comma.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("url=([^\\s,，]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * The bare host:port fallback is used when no database name can be found.
	 */
	private static final Pattern ADDRESS_PATTERN = Pattern.compile("([\\w.-]+:\\d+)");
	/**
	 * Synchronized on the class so overlapping runs cannot interleave their cache writes. The
	 * cache is written only when a successful install task exists and DBUtil.isAutoMysql() is
	 * false; otherwise the previous cached lists stay as they are.
	 */
	public static synchronized void allDetect() throws Exception {
		ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
		if(successTask != null && !DBUtil.isAutoMysql()) {
			List<String> errorTotals = new ArrayList<>();
			List<String> warningTotals = new ArrayList<>();
			MethodResultDTO<Map<String, List<String>>> serverMachineDetResult = serverMachineDetect();
    		Map<String, List<String>> serverMachineDetMap = serverMachineDetResult.getData();
			// CollectionUtils.isEmpty accepts a null map, so a result without data adds nothing
			// instead of failing.
			if(!CollectionUtils.isEmpty(serverMachineDetMap)) {
				if(serverMachineDetMap.containsKey("error")) errorTotals.addAll(serverMachineDetMap.get("error"));
				if(serverMachineDetMap.containsKey("warning")) warningTotals.addAll(serverMachineDetMap.get("warning"));
			}
			// Server findings are appended before database findings, which fixes the order of the
			// cached lists. An exception from databaseDetect propagates before the cache is
			// touched.
			MethodResultDTO<Map<String, List<String>>> databaseDetResult = databaseDetect();
			Map<String, List<String>> databaseDetMap = databaseDetResult.getData();
			if(!CollectionUtils.isEmpty(databaseDetMap)) {
				if(databaseDetMap.containsKey("error")) errorTotals.addAll(databaseDetMap.get("error"));
				if(databaseDetMap.containsKey("warning")) warningTotals.addAll(databaseDetMap.get("warning"));
			}
			// Both keys are replaced on every qualifying run, so a clean run stores empty lists
			// rather than leaving stale findings.
			CacheManager.commonDetCache.put("error", errorTotals);
			CacheManager.commonDetCache.put("warning", warningTotals);
		}
		return ;
	}
	//1.检测参数 jdbc
	public static MethodResultDTO<Map<String, List<String>>> databaseDetect() throws Exception {
		// 首先识别数据库类型，然后检查各个参数
		String dbType = UpDBUtils.getCommondbOrgindbtype();
		// The type check happens before the enable flag is read, so an unrecognised type is
		// reported as a failure even when detection is switched off.
		DatabaseDetector databaseDetector = DatabaseDetectorFactory.createDetector(dbType);
		if (databaseDetector == null) {
			return MethodResultDTO.buildFailed("无法识别的数据库类型！");
		}
        // A missing or blank property counts as "1"; only the exact value "0" disables the
        // parameter check.
        String enable = StringUtils.defaultIfBlank(PropUtil.getProperties(
                ConfigPath.COMMON_DET_CONFIG, "enable"), "1");
        if (enable.equals("0")) {
            return MethodResultDTO.buildSuccess("关闭检测");
        }
        return databaseDetector.parameterDetect();
	}
	//2.服务器检测 服务器基础环境 机器基本环境
	public static MethodResultDTO<Map<String, List<String>>> serverMachineDetect() {
		Map<String, List<String>> resultMap = ServerMachineDetUtil.serverMachineDet();
		List<String> errorList = resultMap.get("error");
		// Both outcomes use buildSuccess, and only the message differs, so callers must inspect
		// the error list in the map to tell pass from fail.
		if(CollectionUtils.isEmpty(errorList)) return MethodResultDTO.buildSuccess("服务器检测通过！", resultMap);
		return MethodResultDTO.buildSuccess("服务器检测不通过！", resultMap);
	}
	
	//3.基础数据检测
	public static MethodResultDTO<Map<String, List<String>>> basicDataDet() {
		// 注册服务器检测
		Map<String, List<String>> registerServerMap = BasicDataDetUtil.registerServerDet();
		// Copying through the ArrayList constructor requires both "error" and "warning" to be
		// present and non-null in each map; a null list throws a NullPointerException.
		List<String> totalErrors = new ArrayList<>(registerServerMap.get("error"));
		List<String> totalWarnings = new ArrayList<>(registerServerMap.get("warning"));
		// 未注册服务器检测
		Map<String, List<String>> unRegisterServerMap = BasicDataDetUtil.unregisteredServerDet();
		totalErrors.addAll(unRegisterServerMap.get("error"));
		totalWarnings.addAll(unRegisterServerMap.get("warning"));
		// LinkedHashSet drops duplicates but keeps first-seen order, so ["a","b","a"] becomes
		// ["a","b"].
		LinkedHashSet<String> errorsHashSet = new LinkedHashSet<>(totalErrors);
		LinkedHashSet<String> warningsHashSet = new LinkedHashSet<>(totalWarnings);
		Map<String, List<String>> resultMap = new HashMap<>();
		resultMap.put("error", new ArrayList<>(errorsHashSet));
		resultMap.put("warning", new ArrayList<>(warningsHashSet));
		// Emptiness is the same before and after de-duplication, so checking the raw list gives
		// the same verdict.
		if(CollectionUtils.isEmpty(totalErrors)) {
			return MethodResultDTO.buildSuccess("基础数据检测检测通过！", resultMap);
		}
		return MethodResultDTO.buildFailed("基础数据检测不通过！", resultMap);
	}
	
	//组织公共组件检测失败的返回内容
	public static JSONObject buildPublicDetectFailedResult(String message, List<String> errorList) throws Exception {
		String dbType = Util.null2String(UpDBUtils.getCommondbOrgindbtype());
		// The contact is resolved once because both the items and the HTML header embed it.
		String contact = getDatabaseContact(dbType);
		List<JSONObject> items = buildPublicDetectItems(errorList, dbType, contact);
		String prettyMessage = buildPublicDetectMessage(message, dbType, contact, items);
		JSONObject res = DetectResponse.failed(prettyMessage);
		res.put("commonDetectItems", items);
		res.put("commonDetectDbType", dbType);
		res.put("commonDetectContact", contact);
		return res;
	}

	/**
	 * A null or empty error list yields an empty item list, and the message then shows its "no
	 * items" notice.
	 */
	private static List<JSONObject> buildPublicDetectItems(List<String> errorList, String dbType, String contact) {
		List<JSONObject> items = new ArrayList<>();
		if (CollectionUtils.isEmpty(errorList)) {
			return items;
		}
		for (String error : errorList) {
			String raw = Util.null2String(error);
			String type = "数据库";
			String sketch = "";
			String detail = raw;
			if (!Util.isBlank(raw) && raw.contains(",")) {
				// The limit of 3 keeps commas inside the detail. For example,
				// "数据库,参数检查,dbName=ecology: max_connections too low" gives type "数据库", sketch
				// "参数检查" and that detail. With only two parts, the second part serves as both
				// sketch and detail. Blank parts keep their defaults, and text without a comma
				// stays whole as the detail.
				String[] parts = raw.split(",", 3);
				if (parts.length >= 1 && !Util.isBlank(parts[0])) type = parts[0].trim();
				if (parts.length >= 2 && !Util.isBlank(parts[1])) sketch = parts[1].trim();
				if (parts.length >= 3 && !Util.isBlank(parts[2])) detail = parts[2].trim();
				else if (parts.length == 2) detail = parts[1].trim();
			}
			// The identity is parsed from the whole raw string, not just the detail, so a database
			// named in the type or sketch part also counts.
			String database = parseDatabaseIdentity(raw);
			detail = normalizeDetectDetail(detail, database);
			JSONObject item = new JSONObject();
			item.put("type", type);
			item.put("sketch", sketch);
			item.put("detail", detail);
			// Blank values are omitted rather than stored empty; grouping later files items
			// without "database" under "未知".
			if (!Util.isBlank(database)) item.put("database", database);
			if (!Util.isBlank(dbType)) item.put("dbType", dbType);
			if (!Util.isBlank(contact)) item.put("contact", contact);
			items.add(item);
		}
		return items;
	}

	// 去掉明细开头或结尾重复出现的数据库标识
	private static String normalizeDetectDetail(String detail, String database) {
		// Only the literal spellings dbName and dbname are stripped, whereas DBNAME_PATTERN
		// matches any case, so "DBNAME=x" is identified but left in the detail. Pattern.quote
		// makes the dots and other characters in an address match literally.
		String normalized = Util.null2String(detail).trim();
		if (Util.isBlank(normalized) || Util.isBlank(database)) {
			return normalized;
		}
		String escapedDb = Pattern.quote(database);
		// Continuing the earlier example, the second pattern removes "dbName=ecology: " from
		// "dbName=ecology: max_connections too low", leaving "max_connections too low".
		normalized = normalized.replaceFirst("^\\s*" + escapedDb + "\\s*[:：]\\s*", "");
		normalized = normalized.replaceFirst("^\\s*(dbName|dbname)\\s*=\\s*" + escapedDb + "\\s*[:：]?\\s*", "");
		normalized = normalized.replaceFirst("^\\s*(url)\\s*=\\s*" + escapedDb + "\\s*[:：]?\\s*", "");
		normalized = normalized.replaceFirst("\\s*(,|;|，|；)?\\s*(url)\\s*=\\s*" + escapedDb + "\\s*$", "");
		normalized = normalized.replaceFirst("\\s*(,|;|，|；)?\\s*(dbName|dbname)\\s*=\\s*" + escapedDb + "\\s*$", "");
		return normalized.trim();
	}

	private static String buildPublicDetectMessage(String message, String dbType, String contact, List<JSONObject> items) {
		String rawMessage = Util.null2String(message);
		String normalizedMessage = rawMessage.trim();
		// The title is centred only for a blank message or the exact default text, once any
		// trailing ASCII or full-width exclamation marks are ignored.
		boolean centerTitle = false;
		if (Util.isBlank(normalizedMessage)) {
			centerTitle = true;
		} else {
			String withoutPunct = normalizedMessage.replaceAll("[!！]+$", "");
			if ("数据库校验不通过".equals(withoutPunct)) {
				centerTitle = true;
			}
		}
		// Every dynamic value passes through escapeHtml before it is appended to the markup. A
		// blank message falls back to the fixed default title below.
		String safeMessage = escapeHtml(rawMessage);
		String safeDbType = escapeHtml(Util.isBlank(dbType) ? "未知" : dbType);
		String safeContact = escapeHtml(Util.null2String(contact, "系统管理员"));
		StringBuilder sb = new StringBuilder();
		sb.append("<div style=\"line-height:1.7;font-size:13px;color:#333;\">");
		sb.append("<div style=\"display:flex;align-items:center;");
		if (centerTitle) {
			sb.append("justify-content:center;text-align:center;");
		}
		sb.append("\">");
		sb.append("<span style=\"display:inline-block;width:16px;height:16px;border-radius:50%;background:#fff1f0;border:1px solid #ff4d4f;color:#ff4d4f;text-align:center;line-height:16px;font-weight:700;margin-right:6px;\">!</span>");
		sb.append("<span style=\"font-size:14px;font-weight:600;color:#d4380d;\">");
		if (Util.isBlank(rawMessage)) {
			sb.append("数据库校验不通过");
		} else {
			sb.append(safeMessage);
		}
		sb.append("</span>");
		sb.append("</div>");
		sb.append("<div style=\"margin-top:6px;color:#666;\">");
		sb.append("数据库类型：").append(safeDbType);
		sb.append("<span style=\"margin:0 8px;color:#bbb;\">|</span>");
		sb.append("建议联系人：").append(safeContact);
		sb.append("<span style=\"margin:0 8px;color:#bbb;\">|</span>");
		// This counts items, not databases, so three findings on two databases show 3.
		sb.append("未通过项：").append(items == null ? 0 : items.size()).append("项");
		sb.append("</div>");
		// The early return must close the outer div itself, because the closing append at the end
		// is skipped.
		if (CollectionUtils.isEmpty(items)) {
			sb.append("<div style=\"margin-top:8px;color:#555;\">未获取到具体检测项，请查看日志。</div>");
			sb.append("</div>");
			return sb.toString();
		}
		Map<String, List<JSONObject>> grouped = groupDetectItemsByDatabase(items);
		// Zero or one group gets a plain box, while several groups each get a collapsible details
		// element.
		if (grouped.size() <= 1) {
			for (Map.Entry<String, List<JSONObject>> entry : grouped.entrySet()) {
				String database = escapeHtml(entry.getKey());
				List<JSONObject> dbItems = entry.getValue();
				sb.append("<div style=\"margin-top:10px;padding:10px 12px;border:1px solid #f0f0f0;border-radius:8px;background:#fafafa;\">");
				sb.append("<div style=\"display:flex;align-items:center;font-weight:600;color:#333;\">");
				sb.append("<span>数据库：").append(database).append("</span>");
				sb.append("</div>");
				sb.append("<ul style=\"margin:6px 0 0 0;padding:0;list-style:none;\">");
				for (JSONObject item : dbItems) {
					if (item == null) continue;
					// escapeHtml returns "" for blank input, so the blank check on the escaped
					// value triggers the placeholder text.
					String detail = escapeHtml(item.getString("detail"));
					sb.append("<li style=\"margin-bottom:8px;\">");
					String displayDetail = Util.isBlank(detail) ? "未提供具体信息" : detail;
					sb.append("<div style=\"color:#555;\">");
					sb.append("<span style=\"display:inline-block;width:6px;height:6px;border-radius:50%;background:#ff4d4f;margin-right:6px;position:relative;top:-1px;\"></span>");
					sb.append(displayDetail);
					sb.append("</div>");
					sb.append("</li>");
				}
				sb.append("</ul>");
				sb.append("</div>");
			}
		} else {
			int index = 0;
			for (Map.Entry<String, List<JSONObject>> entry : grouped.entrySet()) {
				String database = escapeHtml(entry.getKey());
				List<JSONObject> dbItems = entry.getValue();
				int dbItemCount = dbItems == null ? 0 : dbItems.size();
				// Only the first group is rendered open; the rest start collapsed.
				sb.append("<details ").append(index == 0 ? "open " : "").append("style=\"margin-top:10px;padding:8px 10px;border:1px solid #f0f0f0;border-radius:8px;background:#fafafa;\">");
				sb.append("<summary style=\"cursor:pointer;font-weight:600;color:#333;\">");
				sb.append("数据库：").append(database).append("（").append(dbItemCount).append("项）");
				sb.append("</summary>");
				sb.append("<ul style=\"margin:6px 0 0 0;padding:0;list-style:none;\">");
				for (JSONObject item : dbItems) {
					if (item == null) continue;
					String detail = escapeHtml(item.getString("detail"));
					sb.append("<li style=\"margin-bottom:8px;\">");
					String displayDetail = Util.isBlank(detail) ? "未提供具体信息" : detail;
					sb.append("<div style=\"color:#555;\">");
					sb.append("<span style=\"display:inline-block;width:6px;height:6px;border-radius:50%;background:#ff4d4f;margin-right:6px;position:relative;top:-1px;\"></span>");
					sb.append(displayDetail);
					sb.append("</div>");
					sb.append("</li>");
				}
				sb.append("</ul>");
				sb.append("</details>");
				index++;
			}
		}
		sb.append("</div>");
		return sb.toString();
	}

	private static Map<String, List<JSONObject>> groupDetectItemsByDatabase(List<JSONObject> items) {
		// LinkedHashMap keeps groups in the order their databases first appear in the items.
		Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();
		for (JSONObject item : items) {
			if (item == null) continue;
			String database = Util.null2String(item.getString("database"));
			String key = Util.isBlank(database) ? "未知" : database;
			grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
		}
		return grouped;
	}

	private static String escapeHtml(String value) {
		if (Util.isBlank(value)) {
			return "";
		}
		// Five characters are escaped: ampersand, both angle brackets and both quote marks. The
		// extra 16 capacity leaves room for a few entities before the builder has to grow.
		StringBuilder escaped = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(ch);
					break;
			}
		}
		return escaped.toString();
	}

	// 依次按 dbName、地址/库名、url、地址 从文本中识别数据库标识
	private static String parseDatabaseIdentity(String text) {
		String content = Util.null2String(text);
		if (Util.isBlank(content)) {
			return "";
		}
		Matcher matcher = DBNAME_PATTERN.matcher(content);
		if (matcher.find()) {
			return matcher.group(1);
		}
		matcher = ADDRESS_DB_PATTERN.matcher(content);
		if (matcher.find()) {
			return matcher.group(1) + "/" + matcher.group(2);
		}
		matcher = URL_PATTERN.matcher(content);
		if (matcher.find()) {
			return matcher.group(1);
		}
		matcher = ADDRESS_PATTERN.matcher(content);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return "";
	}

	/**
	 * Lookup order is the type-specific key with a lowercased type ("Oracle" becomes
	 * contact.database.oracle), then contact.database, then contact.default, and finally 系统管理员
	 * passed to Util.null2String.
	 */
	private static String getDatabaseContact(String dbType) {
		String contact = "";
		if (!Util.isBlank(dbType)) {
			contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG,
					"contact.database." + dbType.toLowerCase());
		}
		if (Util.isBlank(contact)) {
			contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG,
					"contact.database");
		}
		if (Util.isBlank(contact)) {
			contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG,
					"contact.default");
		}
		return Util.null2String(contact, "系统管理员");
	}
}
