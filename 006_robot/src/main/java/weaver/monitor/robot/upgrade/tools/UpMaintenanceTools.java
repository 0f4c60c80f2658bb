/*
 * Switches a front-end nginx in and out of a maintenance mode by editing the weapp.conf in the
 * conf.d directory beside the server's install path, with execute choosing the direction from
 * maintenanceEnable. Enabling checks its input and copies the config to a backup named by
 * configId. It then finds each server block with a small scanner that skips comments, quoted
 * strings and regex arguments. Blocks listening on 9081 are kept as they are; every other block is
 * replaced by one that keeps its listen and ssl lines and answers with a 302 to configContent.
 * Disabling copies that backup back, so it needs an earlier enable with the same configId.
 */
package weaver.monitor.robot.upgrade.tools;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class UpMaintenanceTools {
	public UpgradeLogger logger = new UpgradeLogger();

	public JSONObject execute(Map<String, Object> params) throws Exception {
		try {
			String maintenanceEnable = (String) params.get("maintenanceEnable");//1表示启用，0表示关闭
			// Only the exact strings "1" and "0" are accepted; null or any other value gives a
			// failure result, and a non-String value fails the cast and is caught below.
			if ("1".equals(maintenanceEnable)) {
				return enableMaintenanceMode(params);
			} else if ("0".equals(maintenanceEnable)) {
				return disableMaintenanceMode(params);
			} else {
				return UpHelper.failed("未知的维护模式参数！");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("UpMaintenanceTools execute方法执行失败！" + e.getMessage());
		}
	}

	/**
	 * 启用维护模式
	 */
	public JSONObject enableMaintenanceMode(Map<String, Object> params) {
		try {
			String serverId = (String) params.get("serverId");
			String configContent = (String) params.get("configContent");// 配置内容
			String configId = (String) params.get("configId");// 配置【nginx】、停止【服务】id
			if (Util.isEmpty(configContent)) {
				throw new Exception("configContent不能为空！");
			}
			if (Util.isEmpty(configId)) {
				throw new Exception("configId不能为空！");
			}
			if (configContent.matches("(?s).*[\\r\\n;{}].*")) {
				throw new Exception("configContent不能包含换行、分号或花括号！");
			}
			UpServerInfoManager usim = new UpServerInfoManager();
			List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
			if (Util.isEmpty(usiList)) {
				throw new Exception("未找到前端nginx配置所需的服务信息,无法自动配置nginx！");
			}
			UpServerInfo usi = usiList.get(0);
			String installPath = UpFileUtil.formatLinuxPath(usi.getInstallPath());
			// The config sits one level above the install path: install path /opt/nginx/build
			// gives /opt/nginx/conf.d/weapp.conf.
			File frontConfigF = new File(Paths.get(installPath).getParent() + "/conf.d/weapp.conf");
			if (!frontConfigF.exists()) {
				throw new Exception(usi.getMainInfoMsg() + "前端配置文件" + frontConfigF.getAbsolutePath() + "不存在！无法自动配置nginx！");
			}
			// 备份输出目录
			File bakupF = resolveBackupFile(configId);
			// The backup is written before the config is read and changed, so
			// disableMaintenanceMode can restore the earlier text.
			if (!bakupF.getParentFile().exists()) {
				boolean mkdirs = bakupF.getParentFile().mkdirs();
				if (!mkdirs) throw new Exception("创建备份目录失败：" + bakupF.getParent());
			}
			// 备份原配置文件
			UpFileUtil.copyFile(frontConfigF, bakupF);
			// 读入配置文件全文
			String content = new String(Files.readAllBytes(frontConfigF.toPath()), StandardCharsets.UTF_8);
			List<BlockRange> servers = findAllServerBlocks(content);
			if (servers.isEmpty()) {
				throw new Exception("未在配置文件中找到任何server块！");
			}
			// 按出现顺序拼接，遇到端口=9081的server原样复制；其它替换为拦截模板
			StringBuilder rebuilt = new StringBuilder(content.length() + 1024);
			// cursor marks the end of the text already copied; every gap between blocks, with its
			// comments and other directives, is copied unchanged.
			int cursor = 0;
			for (BlockRange srv : servers) {
				// 先把上一个匹配点到当前server起点之间的内容原样拷回（包含注释、空白、其它指令）
				if (cursor < srv.start) rebuilt.append(content, cursor, srv.start);
				String serverBlock = content.substring(srv.start, srv.end); // 原server块文本（含大括号）
				int braceOpen = serverBlock.indexOf('{');
				// The block ends one past its own closing brace, so the last '}' in it is that
				// brace.
				int braceClose = serverBlock.lastIndexOf('}');// 最后一个右括号
				if (braceOpen < 0 || braceClose < 0 || braceClose <= braceOpen) {
					throw new Exception("检测到损坏的server块（花括号不匹配）！");
				}
				// 提取头部缩进（对重建更友好）
				String leading = leadingWhitespace(serverBlock);
				// Because srv.start is the 's' of "server", leading is empty; the indentation
				// before the keyword was already copied with the preceding gap, so inner lines get
				// four spaces.
				String inner = serverBlock.substring(braceOpen + 1, braceClose);
				String listenLines = extractListenLines(inner);//提取listen行(按出现顺序，含行尾分号)
				boolean is9081 = hasListen9081(inner);//判断是否包含listen9081
				// A block with a 9081 listen line is copied whole, nested locations included.
				if (is9081) rebuilt.append(serverBlock);// 保留原样（含所有子配置）
				else {
					// 重建新的server块内容
					String indent = leading + "    "; // 用 4 空格缩进内层
					StringBuilder newInner = new StringBuilder();
					// 放入原 listen 行（如有），每行单独一行；若存在多行，保持原样顺序
					if (!Util.isEmpty(listenLines)) {
						// trim removes only the first listen line's indentation: "    listen 80;\n
						// listen 443 ssl;\n" becomes "listen 80;\n    listen 443 ssl;\n".
						newInner.append(trimKeepTrailingNewline(listenLines));
						if (newInner.length() == 0 || newInner.charAt(newInner.length() - 1) != '\n') newInner.append('\n');
					}
					// 空行分隔
					newInner.append('\n');
					// server_name 0.0.0.0;
					newInner.append(indent).append("server_name 0.0.0.0;\n\n");
					// 禁止缓存相关（防止命中历史 301/302）
					newInner.append(indent).append("# 禁止缓存重定向（避免命中历史 301/302）\n");
					newInner.append(indent).append("add_header Cache-Control \"no-store, no-cache, must-revalidate, max-age=0\" always;\n");
					newInner.append(indent).append("add_header Pragma \"no-cache\" always;\n");
					newInner.append(indent).append("add_header Expires \"0\" always;\n\n");
					// 主要逻辑：302 跳转
					newInner.append(indent).append("# 自定义维护页面重定向\n");
					newInner.append(indent).append("return 302 ").append(configContent.trim()).append(";\n");
					// 组装完整server块
					rebuilt.append(leading).append("server {\n").append(newInner).append(leading).append("}\n");
				}
				// 移动cursor到该server结束
				cursor = srv.end;
			}
			// 拷贝最后一个server之后到文件结尾的余下内容
			if (cursor < content.length()) rebuilt.append(content, cursor, content.length());
			// 写回
			Files.write(frontConfigF.toPath(), rebuilt.toString().getBytes(StandardCharsets.UTF_8));
			this.logger.info(usi.getMainInfoMsg() + "成功配置nginx维护模式，已对非9081的server块注入302跳转到：" + configContent);
			return UpHelper.successed("配置nginx成功！");
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("配置nginx失败：" + e.getMessage());
		}
	}

	/**
	 * 禁用维护模式
	 */
	public JSONObject disableMaintenanceMode(Map<String, Object> params) {
		try {
			String serverId = (String) params.get("serverId");
			String configId = (String) params.get("configId");// 配置【nginx】、停止【服务】id
			if (Util.isEmpty(configId)) {
				throw new Exception("configId不能为空！");
			}
			UpServerInfoManager usim = new UpServerInfoManager();
			List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
			if (Util.isEmpty(usiList)) {
				throw new Exception("未找到前端nginx配置所需的服务信息,无法自动还原nginx！");
			}
			UpServerInfo usi = usiList.get(0);
			String installPath = UpFileUtil.formatLinuxPath(usi.getInstallPath());
			File frontConfigF = new File(Paths.get(installPath).getParent() + "/conf.d/weapp.conf");
			if (!frontConfigF.exists()) {
				throw new Exception(usi.getMainInfoMsg() + "前端配置文件" + frontConfigF.getAbsolutePath() + "不存在！无法还原！");
			}
			// 备份文件
			File bakupF = resolveBackupFile(configId);
			// The backup is the one enableMaintenanceMode wrote for the same configId; without it
			// the config is left unchanged.
			if (!bakupF.exists()) {
				throw new Exception("未找到备份文件：" + bakupF.getAbsolutePath());
			}
			// 从备份还原配置文件
			UpFileUtil.copyFile(bakupF, frontConfigF);
			this.logger.info(usi.getMainInfoMsg() + "已从备份恢复nginx配置（configId=" + configId + "），维护模式关闭。");
			return UpHelper.successed("禁用维护模式成功！");
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("禁用维护模式失败：" + e.getMessage());
		}
	}

	/**
	 * ======================= 工具方法 =======================
	 */
	private static class BlockRange {
		/**
		 * start is the index of the "server" keyword and end is exclusive, one past the closing
		 * brace, so substring(start, end) yields the whole block.
		 */
		final int start;
		final int end;

		BlockRange(int s, int e) {
			this.start = s;
			this.end = e;
		}
	}

	/**
	 * Builds bakRecordPath + "nginxBak/weapp.conf_" + configId and requires its canonical path to
	 * lie inside the canonical nginxBak directory, so a configId whose segments climb out of it
	 * raises an exception; "12" yields nginxBak/weapp.conf_12.
	 */
	private File resolveBackupFile(String configId) throws Exception {
		File baseDir = new File(GCONSTUClient.bakRecordPath + "nginxBak");
		File bakupF = new File(GCONSTUClient.bakRecordPath + "nginxBak/weapp.conf_" + configId);
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!bakupF.getCanonicalPath().startsWith(basePath)) {
			throw new Exception("configId不合法：" + configId);
		}
		return bakupF;
	}

	/**
	 * Anything but a letter, digit or '_' is a boundary, so "server_name" is not taken as the word
	 * "server".
	 */
	private boolean isWordBoundary(char ch) {
		return !Character.isLetterOrDigit(ch) && ch != '_';
	}

	/**
	 * True when target occurs at index i and the characters on each side, if any, are boundaries;
	 * an out-of-range i gives false.
	 */
	private boolean isWordAt(String s, int i, String target) {
		if (i < 0 || i + target.length() > s.length()) return false;
		if (!s.regionMatches(i, target, 0, target.length())) return false;
		boolean leftOk = (i == 0) || isWordBoundary(s.charAt(i - 1));
		boolean rightOk = (i + target.length() >= s.length()) || isWordBoundary(s.charAt(i + target.length()));
		return leftOk && rightOk;
	}

	/**
	 * Returns the first '{' at or after from that lies outside a '#' comment, a quoted string or a
	 * regex argument, or -1. After '~', whitespace and '*' (as in "~*") are skipped, then the
	 * regex runs until whitespace, ')' or ';', with a backslash skipping the next character. In
	 * "location ~ ^/a{2}$ {" the "{2}" is skipped and the last '{' is returned.
	 */
	private int findNextBraceOpen(String s, int from) {
		boolean inDQ = false, inSQ = false, inComment = false, inRegex = false, waitingRegexStart = false;
		for (int i = Math.max(0, from); i < s.length(); i++) {
			char c = s.charAt(i);
			char prev = i > 0 ? s.charAt(i - 1) : '\0';
			if (inComment) {
				if (c == '\n' || c == '\r') inComment = false;
				continue;
			}
			if (inDQ) {
				if (c == '"' && prev != '\\') inDQ = false;
				continue;
			}
			if (inSQ) {
				if (c == '\'' && prev != '\\') inSQ = false;
				continue;
			}
			if (c == '#') {
				inComment = true;
				continue;
			}
			if (!inRegex) {
				if (waitingRegexStart) {
					if (Character.isWhitespace(c)) continue;
					if (c == '*') continue;
					inRegex = true;
					waitingRegexStart = false;
				} else if (c == '~') {
					waitingRegexStart = true;
					continue;
				}
			} else {
				if (c == '\\') {
					i++;
					continue;
				}
				// The character that ends the regex falls through to the quote and brace checks
				// below.
				if (Character.isWhitespace(c) || c == ')' || c == ';') inRegex = false;
				else continue;
			}
			if (c == '"') {
				inDQ = true;
				continue;
			}
			if (c == '\'') {
				inSQ = true;
				continue;
			}
			if (c == '{') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Uses the same skipping rules as findNextBraceOpen and counts depth from the opening brace,
	 * returning where depth gets back to zero, or -1 when openIdx is not a '{' or the text ends
	 * first.
	 */
	private int findMatchingBrace(String s, int openIdx) {
		if (openIdx < 0 || openIdx >= s.length() || s.charAt(openIdx) != '{') return -1;
		int depth = 0;
		boolean inDQ = false, inSQ = false, inComment = false, inRegex = false, waitingRegexStart = false;
		for (int i = openIdx; i < s.length(); i++) {
			char c = s.charAt(i);
			char prev = i > 0 ? s.charAt(i - 1) : '\0';
			if (inComment) {
				if (c == '\n' || c == '\r') inComment = false;
				continue;
			}
			if (inDQ) {
				if (c == '"' && prev != '\\') inDQ = false;
				continue;
			}
			if (inSQ) {
				if (c == '\'' && prev != '\\') inSQ = false;
				continue;
			}
			if (c == '#') {
				inComment = true;
				continue;
			}
			if (!inRegex) {
				if (waitingRegexStart) {
					if (Character.isWhitespace(c)) continue;
					if (c == '*') continue;
					inRegex = true;
					waitingRegexStart = false;
				} else if (c == '~') {
					waitingRegexStart = true;
					continue;
				}
			} else {
				if (c == '\\') {
					i++;
					continue;
				}
				if (Character.isWhitespace(c) || c == ')' || c == ';') inRegex = false;
				else continue;
			}
			if (c == '"') {
				inDQ = true;
				continue;
			}
			if (c == '\'') {
				inSQ = true;
				continue;
			}
			if (c == '{') depth++;
			else if (c == '}') {
				depth--;
				if (depth == 0) return i;
			}
		}
		return -1;
	}

	private List<BlockRange> findAllServerBlocks(String text) throws Exception {
		List<BlockRange> ranges = new ArrayList<>();
		boolean inDQ = false, inSQ = false, inComment = false, inRegex = false, waitingRegexStart = false;
		for (int i = 0; i < text.length(); i++) {

			char c = text.charAt(i);
			char prev = i > 0 ? text.charAt(i - 1) : '\0';

			if (inComment) {
				if (c == '\n' || c == '\r') inComment = false;
				continue;
			}
			if (inDQ) {
				if (c == '"' && prev != '\\') inDQ = false;
				continue;
			}
			if (inSQ) {
				if (c == '\'' && prev != '\\') inSQ = false;
				continue;
			}
			if (c == '#') {
				inComment = true;
				continue;
			}

			if (!inRegex) {
				if (waitingRegexStart) {
					if (Character.isWhitespace(c) || c == '*') {
						// 继续等
					} else {
						inRegex = true;
						waitingRegexStart = false;
					}
				} else if (c == '~') {
					// 进入等待正则起始模式
					waitingRegexStart = true;
				} else if (isWordAt(text, i, "server")) {
					// 匹配 server 指令（词边界校验）
					int braceOpen = findNextBraceOpen(text, i + "server".length());
					int semi = text.indexOf(';', i);
					if (semi >= 0 && (braceOpen < 0 || semi < braceOpen)) continue; // server 指令行（如upstream内），非server块
					if (braceOpen < 0) throw new Exception("检测到server但找不到'{'！");
					int braceClose = findMatchingBrace(text, braceOpen);
					if (braceClose < 0) throw new Exception("server块花括号不匹配！");
					ranges.add(new BlockRange(i, braceClose + 1)); // end = 块末尾之后下标
					// Set to the closing brace because the loop's i++ then moves past it.
					i = braceClose; // 跳到末尾（下一轮循环会 i++）
				}
			} else {
				// inRegex == true
				if (c == '\\') {
					i++;
					continue;
				}
				if (Character.isWhitespace(c) || c == ')' || c == ';') {
					// 结束正则
					inRegex = false;
				}
			}
		}
		return ranges;
	}

	/**
	 * Multiline and case-insensitive: a line must begin with listen and hold 9081 before its ';',
	 * preceded by a word boundary or ':' and followed by a boundary. "listen 19081;" and "# listen
	 * 9081;" do not match.
	 */
	private boolean hasListen9081(String inner) {
		// 允许: listen 9081; | listen 9081 ssl; | listen 0.0.0.0:9081 ...; | listen [::]:9081 ...;
		Pattern p = Pattern.compile("(?mi)^\\s*listen\\s+[^;\\n]*?(?:\\b|:|\\[::\\]:)9081\\b[^;\\n]*;");
		return p.matcher(inner).find();
	}

	/**
	 * 抽取所有 listen 及 ssl 指令行（原样保留），按出现顺序，保留行尾分号
	 */
	private String extractListenLines(String inner) {
		// Matches lines beginning with listen, ssl or an ssl_ directive such as ssl_certificate,
		// up to the first ';' on that line plus trailing spaces or tabs; ^\s* can cross blank
		// lines, so a match may carry them and the indentation. A directive split over lines is
		// not matched.
		Pattern p = Pattern.compile("(?mi)^\\s*(?:listen|ssl(?:_\\w+)?)\\s+[^;\\r\\n]*;[ \\t]*");
		Matcher m = p.matcher(inner);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			sb.append(m.group());
			// 确保以换行结束
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Counts only spaces and tabs at the start; returns "" when there are none.
	 */
	private String leadingWhitespace(String block) {
		int i = 0;
		while (i < block.length()) {
			char c = block.charAt(i);
			if (c == ' ' || c == '\t') i++;
			else break;
		}
		return i == 0 ? "" : block.substring(0, i);
	}

	/**
	 * null gives ""; otherwise both ends are trimmed and one "\n" is put back when the input ended
	 * with a line break, so "  a;\r\n" becomes "a;\n".
	 */
	private String trimKeepTrailingNewline(String s) {
		if (s == null) return "";
		String trimmed = s.trim();
		if (s.endsWith("\n") || s.endsWith("\r\n")) return trimmed + "\n";
		return trimmed;
	}
}
