/*
 * Validates a text made only of nginx location blocks, rewrites it in a fixed indentation and
 * pushes it to each front-end nginx server the monitor finds, restarting each one afterwards.
 * syncNginxConfig picks the targets, then for each server either merges the blocks into a config
 * file on this machine (syncConfigLocally) or asks the agent on that host to do it over HTTP
 * (syncConfigRemotely). Merging into an existing file is handed to NginxConfigTextEditor. The
 * class also holds a regex-based merge of location blocks inside one server block, where
 * LocationBlockProcessor replaces existing blocks by path and appends new ones. Invalid input
 * throws NginxConfigValidationException before any server is contacted.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import hotswap.NginxConfigTextEditor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

public class NginxConfigSynchronizer {
	private static final Logger logger = LoggerFactory.getLogger(NginxConfigSynchronizer.class);
	/**
	 * Group 1 is the path up to the first "{", trailing spaces included (callers trim it); group 2
	 * is the body up to the first "}", so a nested block would end the match early.
	 * validateAndFormatNginxConfig rejects nested blocks before it uses this pattern.
	 */
	private static final Pattern LOCATION_BLOCK_PATTERN = Pattern.compile(
			"\\s*location\\s+([^{]+)\\s*\\{([^}]*)\\}", 
			Pattern.DOTALL
	);
	/**
	 * Matches a whole line that starts with a letter or underscore and ends with a semicolon, so a
	 * line starting with a digit or "$" fails.
	 */
	private static final Pattern VALID_DIRECTIVE_PATTERN = Pattern.compile(
			"^\\s*[a-zA-Z_]+.*?;\\s*$"
	);
	/**
	 * Both managers are singletons fetched once at class load; the server manager is the instance
	 * for the UPGRADE action type.
	 */
	private static final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
	private static final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

	/**
	 * Checks a location body line by line and throws on the first bad line. Blank and comment
	 * lines are skipped but still counted, so the reported line number is the position within the
	 * trimmed body, starting at 1.
	 */
	private static void validateLocationBlock(String blockContent, String path, int locationIndex) {
		if (blockContent == null || blockContent.trim().isEmpty()) {
			throw new NginxConfigValidationException(
					String.format("Location块 #%d (%s): 配置内容不能为空", 
							locationIndex, path)
			);
		}
		String[] lines = blockContent.trim().split("\n");
		int lineNum = 1;
		boolean hasValidDirective = false;
		for (String line : lines) {
			String trimmedLine = line.trim();
			if (!trimmedLine.isEmpty() && !trimmedLine.startsWith("#")) {
				if (trimmedLine.contains("location")) {
					throw new NginxConfigValidationException(
							String.format("Location块 #%d (%s): 第%d行不允许嵌套location配置: %s", 
									locationIndex, path, lineNum, trimmedLine)
					);
				}
				if (!trimmedLine.endsWith(";")) {
					throw new NginxConfigValidationException(
							String.format("Location块 #%d (%s): 第%d行缺少分号结尾: %s", 
									locationIndex, path, lineNum, trimmedLine)
					);
				}
				if (!VALID_DIRECTIVE_PATTERN.matcher(trimmedLine).matches()) {
					throw new NginxConfigValidationException(
							String.format("Location块 #%d (%s): 第%d行指令格式不正确: %s", 
									locationIndex, path, lineNum, trimmedLine)
					);
				}
				// Set only by a line that passed all three checks, so a body with nothing but
				// comments ends in the error below.
				hasValidDirective = true;
			}
			lineNum++;
		}
		if (!hasValidDirective) {
			throw new NginxConfigValidationException(
					String.format("Location块 #%d (%s): 必须包含至少一个有效的指令", 
							locationIndex, path)
			);
		}
	}

	/**
	 * The input is validated and reformatted once, before any server is touched. A write failure
	 * on one server is collected and the loop continues. The restart step runs even when that
	 * server's write failed; restart errors are logged and collected as well.
	 */
	public static void syncNginxConfig(String nginxConfigContent) {
		try {
			String validatedConfig = validateAndFormatNginxConfig(nginxConfigContent);
			String nginxDeployType = ServiceUtil.getServerDeployType("nginx");
			List<ServerInfo> serverInfos;
			// For a docker deployment every server named nginx is targeted. Otherwise the front
			// info list drives the choice: each entry contributes only the first ServerInfo for
			// its server id, and ids with no ServerInfo are dropped.
			if (StrUtil.isNotEmpty(nginxDeployType) && "docker".equals(nginxDeployType)) {
				serverInfos = serverInfoManager.getServerInfosByServerName("nginx");
			} else {
				List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
				if (CollectionUtils.isEmpty(frontInfoList)) {
					serverInfos = serverInfoManager.getServerInfosByServerName("nginx");
				} else {
					serverInfos = frontInfoList.stream().flatMap((frontInfo) -> {
						List<ServerInfo> infos = serverInfoManager.getServerInfosByID(frontInfo.getServerId());
						return !CollectionUtils.isEmpty(infos) ? Stream.of(infos.get(0)) : Stream.empty();
					}).collect(Collectors.toList());
				}
			}
			// The stream can also come out empty when no front info id resolves, which fails the
			// whole call here.
			if (CollectionUtils.isEmpty(serverInfos)) {
				throw new RuntimeException("未找到任何前端服务器");
			}
			List<String> errors = new ArrayList<>();
			for (ServerInfo frontServer : serverInfos) {
                try {
					String installPath = SharedUtility.formatLinuxPath(frontServer.getInstallPath());
					// A server named "nginx" keeps its config at conf.d/weapp.conf under the
					// install path, or at conf.d/front.conf when the Windows case below applies.
					// Any other server name has nginx in a subfolder, using
					// nginx/conf.d/front.conf.
					String ngConfigPath;
					String serverName = frontServer.getServerName();
					// The Windows check looks at the machine running this code, so it applies only
					// when the target server is that machine.
					if ("nginx".equals(serverName)) {
						if (SystemUtil.getOsInfo().isWindows() && machineInfoManager.isMasterMonitor(frontServer.getMachineInfo().getId())) {
							ngConfigPath = installPath + File.separator + "conf.d" + File.separator + "front.conf";
						} else {
							ngConfigPath = installPath + "/" + "conf.d" + "/" + "weapp.conf";
						}
					} else {
						ngConfigPath = installPath + "/" + "nginx" + "/" + "conf.d" + "/" + "front.conf";
					}
					MachineInfo frontMachine = frontServer.getMachineInfo();
					// The master monitor machine is the one running this code, so its file is
					// written directly; every other machine is reached through its agent.
					if (machineInfoManager.isMasterMonitor(frontMachine.getId())) {
						syncConfigLocally(ngConfigPath, validatedConfig, installPath);
						LoggerUtil.writeInfoLog("成功同步到主节点服务器: {}", new Object[]{frontMachine.getIp()});
					} else {
						syncConfigRemotely(frontMachine.getIp(), ngConfigPath, validatedConfig, installPath);
						LoggerUtil.writeInfoLog("成功同步到代理节点服务器: {}", new Object[]{frontMachine.getIp()});
					}
                } catch (Exception e) {
                    String errorMsg = String.format("同步到服务器 %s 失败: %s", frontServer.getMachineInfo().getIp(), e.getMessage());
                    logger.error(errorMsg, e);
					errors.add(errorMsg);
				}
				try {
					// The restart method depends on this server's own deploy type. "normal" stops
					// and then starts it through ServerAction, keyed by id and serverName.
					// "docker" runs "docker restart nginx", either locally or through the agent's
					// execSystemCommand. Any other type is not restarted.
					String deployType = ServiceUtil.getServerDeployType(frontServer.getServerName());
					if ("normal".equals(deployType)) {
						Map<String, Object> requestMap = new HashMap<>();
						requestMap.put("id", frontServer.getId());
						requestMap.put("serverName", frontServer.getServerName());
						ServerAction.getInstance().stopServer(requestMap);
						LoggerUtil.writeInfoLog("Nginx E10 配置修改-停止 " + frontServer.getMachineInfo().getIp() + " Nginx 成功");
						ServerAction.getInstance().startServer(requestMap);
						LoggerUtil.writeInfoLog("Nginx E10 配置修改-启动 " + frontServer.getMachineInfo().getIp() + " Nginx 成功");
					} else if ("docker".equals(deployType)) {
						String cmd = "docker restart nginx";
						if (machineInfoManager.isMasterMonitor(frontServer.getMachineInfo().getId())) {
							CommandUtil.execSystemCommand(cmd);
						} else {
							Map<String, Object> params = new HashMap<>();
							params.put("command", cmd);
							HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", frontServer.getMachineInfo().getIp(), params, 60 * 1000, 60 * 1000);
						}
					}
				} catch (Exception e) {
					LoggerUtil.writeErrorLog(e, "重启周边失败");
					errors.add(String.format("重启服务器 %s 失败: %s", frontServer.getMachineInfo().getIp(), e.getMessage()));
				}
			}
			// All per-server messages are joined one per line, so one exception reports every
			// failed write and restart.
			if (!errors.isEmpty()) {
				throw new RuntimeException("部分服务器同步失败:\n" + String.join("\n", errors));
			}
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "同步 nginx 配置失败");
			// Only the message is passed on. Callers get a plain RuntimeException even for a
			// NginxConfigValidationException, and the original stack trace appears only in the log
			// written above.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * The file is read before the backup is made, so a missing file fails before anything is
	 * written. The backup name adds a minute stamp; a second sync in the same minute overwrites
	 * that backup. Reading and writing use UTF-8.
	 */
	private static void syncConfigLocally(String ngConfigPath, String nginxConfigContent, String installPath) {
		try {
			String existingConfig = new String(Files.readAllBytes(Paths.get(ngConfigPath)), StandardCharsets.UTF_8);
			// The merge runs before the backup and the write. A merge error is a
			// NginxConfigValidationException, not an IOException, so it passes through the catch
			// below unchanged and leaves the file untouched.
			String updatedConfig = updateNginxConfig(existingConfig, nginxConfigContent);
			String dataStr = DateUtil.format(new Date(),"yyyyMMddHHmm");
			FileUtil.copy(ngConfigPath, ngConfigPath + "-" + dataStr, true);
			Files.write(Paths.get(ngConfigPath), updatedConfig.getBytes(StandardCharsets.UTF_8));
			LoggerUtil.writeInfoLog("[NginxConfigSync] 本地 Nginx 配置同步完成");
		} catch (IOException e) {
			LoggerUtil.writeErrorLog(e, "本地 Nginx 配置同步失败");
			throw new RuntimeException("本地 Nginx 配置同步失败: " + e.getMessage());
		}
	}

	/**
	 * Sends the already formatted blocks with the target path, and the agent does the merge.
	 * installPath is sent as well.
	 */
	private static void syncConfigRemotely(String ip, String ngConfigPath, String nginxConfigContent, String installPath) {
		Map<String, Object> params = new HashMap<>();
		params.put("ngConfigPath", ngConfigPath);
		params.put("nginxConfigContent", nginxConfigContent);
		params.put("installPath", installPath);
		// The call passes two 60-second timeout values.
		String resp = HttpClient.doPostSecurity("syncNginxConfig", "e-monitor-robot-upgrade", ip, params, 60000, 60000);
		if (resp != null && !resp.isEmpty()) {
			JSONObject result = JSON.parseObject(resp);
			// Only status "0" counts as failure. Any other value counts as success, including a
			// missing status, which String.valueOf turns into "null".
			String status = String.valueOf(result.get("status"));
			if ("0".equals(status)) {
				throw new RuntimeException("在代理节点同步配置失败: " + result.getString("message"));
			} else {
				LoggerUtil.writeInfoLog("远程 Nginx 配置同步完成");
			}
		} else {
			// A null or empty reply is treated as a connection failure to that agent.
			throw new RuntimeException("代理节点" + ip + "连接异常");
		}
	}

	/**
	 * Runs <installPath>/nginx/sbin/nginx -s reload on this machine, using the platform separator,
	 * and rethrows any failure as a RuntimeException carrying the message.
	 */
	private static void reloadNginx(String installPath) {
		try {
			String nginxPath = installPath + File.separator + "nginx" + File.separator + "sbin" + File.separator + "nginx";
			String command = nginxPath + " -s reload";
			CommandUtil.execSystemCommand(command);
			LoggerUtil.writeInfoLog("[NginxConfigSync] Nginx配置重载成功");
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "Nginx重载失败");
			throw new RuntimeException("Nginx重载失败: " + e.getMessage());
		}
	}

	/**
	 * The choice depends on whether "http" followed by optional whitespace and "{" appears
	 * anywhere, ignoring case. Both branches end in the same editor call; the http branch passes
	 * only the body of the http block.
	 */
	private static String updateNginxConfig(String existingConfig, String newConfig) {
		StringBuilder mergedConfig = new StringBuilder();
		Pattern httpPattern = Pattern.compile("http\\s*\\{", Pattern.CASE_INSENSITIVE);
		Matcher httpMatcher = httpPattern.matcher(existingConfig);
		if (httpMatcher.find()) {
			return updateConfigWithHttpBlock(existingConfig, newConfig);
		} else {
			return updateConfigWithoutHttpBlock(existingConfig, newConfig);
		}
	}

	private static String updateConfigWithHttpBlock(String existingConfig, String newConfig) {
		StringBuilder result = new StringBuilder();
		// Group 1 is everything up to the first "http {". Group 3 is the last "}" that is followed
		// only by whitespace up to the end, and group 2 is everything between them. For "events
		// {}\nhttp {\n server {...}\n}\n" this gives "events {}\nhttp {", "\n server {...}\n" and
		// "}\n", so the http block is assumed to close the file.
		Pattern httpBlockPattern = Pattern.compile(
				"(.*?http\\s*\\{)(.*?)(\\}\\s*)$", 
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE
		);
		Matcher httpBlockMatcher = httpBlockPattern.matcher(existingConfig);
		if (httpBlockMatcher.find()) {
			String beforeHttp = httpBlockMatcher.group(1);
			String httpContent = httpBlockMatcher.group(2);
			String afterHttp = httpBlockMatcher.group(3);
			String updatedHttpContent = updateServerBlockInHttp(httpContent, newConfig);
			// A newline is inserted after the opening brace before the updated body is appended.
			result.append(beforeHttp).append("\n");
			result.append(updatedHttpContent);
			result.append(afterHttp);
		} else {
			throw new NginxConfigValidationException("HTTP块格式不正确");
		}
		return result.toString();
	}

	/**
	 * Any editor failure is logged and turned into a validation error that keeps only its message.
	 */
	private static String updateServerBlockInHttp(String httpContent, String newConfig) {
		try {
			return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(httpContent, newConfig);
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "更新 http 块内 server 配置失败");
			throw new NginxConfigValidationException("更新 http 块内 server 配置失败: " + e.getMessage());
		}
	}

	/**
	 * Same editor call on the whole file text, for configs such as conf.d includes that have no
	 * http wrapper.
	 */
	private static String updateConfigWithoutHttpBlock(String existingConfig, String newConfig) {
		try {
			return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(existingConfig, newConfig);
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "处理location块时发生错误");
			throw new NginxConfigValidationException("更新 Nginx 配置失败: " + e.getMessage());
		}
	}

	/**
	 * Counts braces from startPos and returns the text up to the brace that closes the first one
	 * opened. For "server { location / { } } x" from 0 this returns everything before " x". It
	 * returns null if that brace is never closed.
	 */
	private static String extractCompleteServerBlock(String content, int startPos) {
		int braceCount = 0;
		boolean inServerBlock = false;
		for (int pos = startPos; pos < content.length(); pos++) {
			char c = content.charAt(pos);
			if (c == '{') {
				braceCount++;
				inServerBlock = true;
			} else if (c == '}') {
				braceCount--;
				if (inServerBlock && braceCount == 0) {
					return content.substring(startPos, pos + 1);
				}
			}
		}
		return null;
	}

	/**
	 * Each indicator is a regex wrapped in ".*" and tested with String.matches against the
	 * lower-cased block; a hit means an SSL block. Otherwise the block counts as plain HTTP only
	 * if some "listen <port>" has a port other than 443 and no "ssl" later on that line, e.g.
	 * "listen 80;".
	 */
	private static boolean isHttpServerBlock(String serverBlock) {
		String[] sslIndicators = {"ssl on", "ssl_certificate", "ssl_certificate_key", 
				"listen.*ssl", "listen.*443"};

		String lowerCaseBlock = serverBlock.toLowerCase();
		for (String indicator : sslIndicators) {
			if (lowerCaseBlock.matches(".*" + indicator + ".*")) {
				return false;
			}
		}
		Pattern httpListenPattern = Pattern.compile("listen\\s+(?!443\\b)\\d+(?!.*ssl)", Pattern.CASE_INSENSITIVE);
		Matcher httpListenMatcher = httpListenPattern.matcher(serverBlock);
		return httpListenMatcher.find();
	}

	/**
	 * The lazy group runs up to the last "}" that is followed only by whitespace, so the group
	 * holds the server body without its outer braces. The body is rebuilt under a fresh "server {"
	 * header.
	 */
	private static String updateServerBlockContent(String serverBlock, String newConfig) {
		Pattern serverContentPattern = Pattern.compile(
				"server\\s*\\{(.*?)\\}\\s*$", 
				Pattern.DOTALL
		);
		Matcher serverContentMatcher = serverContentPattern.matcher(serverBlock);
		if (!serverContentMatcher.find()) {
			throw new NginxConfigValidationException("Server块格式不正确");
		}
		String serverContent = serverContentMatcher.group(1);
		StringBuilder result = new StringBuilder();
		result.append("server {\n");
		try {
			Map<String, String> newLocationBlocks = parseLocationBlocks(newConfig);
			processLocationBlocks(result, serverContent, newLocationBlocks);
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "处理server块中的location时发生错误");
			throw new NginxConfigValidationException("更新server块失败: " + e.getMessage());
		}
		// formatFinalConfig adds the closing brace only if the trimmed text does not already end
		// with "}".
		return formatFinalConfig(result.toString());
	}

	private static void processLocationBlocks(
			StringBuilder result, 
			String serverContent, 
			Map<String, String> newLocationBlocks) {

		// Comment lines directly before a location are part of the match, so they are replaced or
		// dropped together with their block. A body containing "}" is not matched as one block.
		Pattern locationBlockPattern = Pattern.compile(
				"\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*",
				Pattern.DOTALL
		);

		Matcher locationMatcher = locationBlockPattern.matcher(serverContent);
		LocationBlockProcessor processor = new LocationBlockProcessor(result, newLocationBlocks);
		int lastEnd = 0;
		while (locationMatcher.find()) {
			// Text between matches, such as plain server directives, is handed over so the
			// processor can keep it in place.
			String beforeContent = serverContent.substring(lastEnd, locationMatcher.start());
			String locationPath = normalizeLocationPath(locationMatcher.group(2).trim());
			processor.processLocationBlock(beforeContent, locationPath, locationMatcher.group());
			lastEnd = locationMatcher.end();
		}
		// 处理最后剩余的内容
		processor.processRemainingBlocks(serverContent.substring(lastEnd));
	}

	/**
	 * Holds the state of one merge pass. result is the output being built, and newLocationBlocks
	 * is consumed as entries are placed, so whatever is left at the end is appended as new blocks.
	 */
	private static class LocationBlockProcessor {
		private final StringBuilder result;
		private final Map<String, String> newLocationBlocks;
		/**
		 * Existing paths already emitted; a later block with the same path is dropped.
		 */
		private final Set<String> processedPaths = new HashSet<>();
		/**
		 * Records that the new /api/file/visitstatic block was placed before /api, so
		 * processRemainingBlocks does not add it again.
		 */
		private boolean visitstaticAdded = false;
		public LocationBlockProcessor(StringBuilder result, Map<String, String> newLocationBlocks) {
			this.result = result;
			this.newLocationBlocks = newLocationBlocks;
		}
		public void processLocationBlock(String beforeContent, String locationPath, String locationBlock) {
			if ("/api".equals(locationPath)) {
				processApiLocation(beforeContent, locationBlock);
			} else if ("/api/file/visitstatic".equals(locationPath)) {
				processApiFileVisitstaticLocation(beforeContent, locationPath, locationBlock);
			} else {
				processNormalLocation(beforeContent, locationPath, locationBlock);
			}
		}
		/**
		 * The incoming visitstatic block is placed directly before the existing /api block, and
		 * /api itself is always kept as it is. A new "/api" entry is not consumed here, so it
		 * stays in the map and processRemainingBlocks appends it.
		 */
		private void processApiLocation(String beforeContent, String locationBlock) {
			result.append(beforeContent);
			if (newLocationBlocks.containsKey("/api/file/visitstatic")) {
				result.append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
				newLocationBlocks.remove("/api/file/visitstatic");
				visitstaticAdded = true;
			}
			result.append(locationBlock);
		}
		/**
		 * If the new config brings its own visitstatic block, the existing one is dropped. The new
		 * one is placed before /api or at the end instead.
		 */
		private void processApiFileVisitstaticLocation(String beforeContent, String locationPath, String locationBlock) {
			if (!beforeContent.trim().isEmpty()) {
				result.append(beforeContent);
			}
			if (newLocationBlocks.containsKey(locationPath)) {
				return;
			}
			processNormalLocation("", locationPath, locationBlock);
		}

		/**
		 * The first block for a path is swapped for the matching new block, or kept if there is
		 * none. Whitespace-only text before a block is not copied.
		 */
		private void processNormalLocation(String beforeContent, String locationPath, String locationBlock) {
			if (!beforeContent.trim().isEmpty()) {
				result.append(beforeContent);
			}
			if (!processedPaths.contains(locationPath)) {
				processedPaths.add(locationPath);
				String matchingPath = findMatchingPath(locationPath, newLocationBlocks.keySet());
				if (matchingPath != null) {
					result.append(newLocationBlocks.get(matchingPath)).append("\n");
					newLocationBlocks.remove(matchingPath);
				} else {
					result.append(locationBlock);
				}
			}
		}
		/**
		 * Adds, in order, the new visitstatic block if not yet placed, then every unconsumed new
		 * block in the insertion order of the parsed map, then the trailing server text. Removing
		 * visitstatic first keeps it from being appended twice.
		 */
		public void processRemainingBlocks(String remainingContent) {
			if (!visitstaticAdded && newLocationBlocks.containsKey("/api/file/visitstatic")) {
				result.append("    ").append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
				newLocationBlocks.remove("/api/file/visitstatic");
			}
			if (!newLocationBlocks.isEmpty()) {
				for (String newLocation : newLocationBlocks.values()) {
					result.append("    ").append(newLocation).append("\n\n");
				}
			}
			if (!remainingContent.trim().isEmpty()) {
				result.append(remainingContent);
			}
		}
	}
	private static String formatFinalConfig(String config) {
		String finalConfig = config.trim();
		if (!finalConfig.endsWith("}")) {
			finalConfig += "\n}";
		}
		return finalConfig;
	}
	/**
	 * Adds a leading slash and strips one trailing slash unless the path is just "/". So "api/"
	 * becomes "/api", and a modified path such as "~ ^/a" becomes "/~ ^/a".
	 */
	private static String normalizeLocationPath(String path) {
		path = path.trim();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		// 移除尾部的斜杠
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
	/**
	 * Compares both sides after normalization and returns the key as stored, so the caller can
	 * fetch and remove that exact entry.
	 */
	private static String findMatchingPath(String existingPath, Set<String> newPaths) {
		String normalizedExisting = normalizeLocationPath(existingPath);
		for (String newPath : newPaths) {
			String normalizedNew = normalizeLocationPath(newPath);
			if (normalizedExisting.equals(normalizedNew)) {
				return newPath;
			}
		}
		return null;
	}
	private static Map<String, String> parseLocationBlocks(String config) {
		Map<String, String> locationBlocks = new LinkedHashMap<>();
		Pattern locationPattern = Pattern.compile(
				"\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*",
				Pattern.DOTALL
		);
		Matcher matcher = locationPattern.matcher(config);
		while (matcher.find()) {
			String fullBlock = matcher.group().trim();
			String path = normalizeLocationPath(matcher.group(2).trim());
			// Keys are normalized paths. For a repeated path the later block replaces the value
			// but keeps the first position in the LinkedHashMap.
			locationBlocks.put(path, fullBlock);
		}
		return locationBlocks;
	}
	/**
	 * Checks brace balance, then checks that the text is made only of well-formed location blocks,
	 * then validates each block and re-emits it with four-space indentation for "location", eight
	 * for body lines, and a blank line after each block.
	 */
	private static String validateAndFormatNginxConfig(String nfsConfigContent) {
		if (nfsConfigContent == null || nfsConfigContent.trim().isEmpty()) {
			throw new NginxConfigValidationException("nginx 配置内容不能为空");
		}
		// The running count must never go below zero: "} {" fails at its first character even
		// though the totals balance.
		int openBraces = 0;
		for (char c : nfsConfigContent.toCharArray()) {
			if (c == '{') openBraces++;
			if (c == '}') openBraces--;
			if (openBraces < 0) {
				throw new NginxConfigValidationException("配置文件中存在多余的右大括号 '}'");
			}
		}
		if (openBraces > 0) {
			throw new NginxConfigValidationException("配置文件中存在未闭合的左大括号 '{'");
		}
		// Each strict match needs a non-empty body and no "}" inside it. For "location / { if (x)
		// { a; } }" the match stops at the first "}", leaving " }" behind, which is reported as an
		// incomplete block.
		Pattern strictLocationPattern = Pattern.compile(
				"\\s*location\\s+([^{]+?)\\s*\\{([^}]+)\\}", 
				Pattern.DOTALL
		);
		Matcher strictMatcher = strictLocationPattern.matcher(nfsConfigContent);
		String remainingContent = nfsConfigContent;
		while (strictMatcher.find()) {
			// String.replace removes every copy of the matched text, so identical blocks repeated
			// in the input are all removed in one step.
			remainingContent = remainingContent.replace(strictMatcher.group(), "");
		}
		remainingContent = remainingContent.trim();
		// Leftover text without "location" or braces, such as a stray directive, is allowed; it is
		// never emitted because only location blocks are written below.
		if (!remainingContent.isEmpty()) {
			if (remainingContent.contains("location")) {
				throw new NginxConfigValidationException("发现格式不正确的location块配置:\n" + remainingContent);
			} else if (remainingContent.contains("{") || remainingContent.contains("}")) {
				throw new NginxConfigValidationException("发现不完整的配置块:\n" + remainingContent);
			}
		}
		StringBuilder formattedConfig = new StringBuilder();
		Matcher matcher = LOCATION_BLOCK_PATTERN.matcher(nfsConfigContent);
		boolean foundLocation = false;
		int locationCount = 0;
		while (matcher.find()) {
			foundLocation = true;
			locationCount++;
			String path = matcher.group(1).trim();
			String blockContent = matcher.group(2);
			validateLocationPath(path, locationCount);
			validateLocationBlock(blockContent, path, locationCount);
			formattedConfig.append("    location ")
					.append(normalizePath(path))
					.append(" {\n");
			String formattedBlock = formatLocationBlock(blockContent, locationCount);
			formattedConfig.append(formattedBlock);
			formattedConfig.append("    }\n\n");
		}
		if (!foundLocation) {
			throw new NginxConfigValidationException("配置必须包含至少一个有效的location块");
		}
		return formattedConfig.toString();
	}

	/**
	 * Only "/" or "~" may begin a path, so modifiers such as "=" or "^~" are rejected. A regex
	 * such as "~ \.php$" is rejected too, because of the backslash in the illegal character check
	 * below.
	 */
	private static void validateLocationPath(String path, int locationIndex) {
		if (path == null || path.trim().isEmpty()) {
			throw new NginxConfigValidationException(
					String.format("Location块 #%d: 路径不能为空", locationIndex)
			);
		}
		String trimmedPath = path.trim();
		if (!trimmedPath.startsWith("/") && !trimmedPath.startsWith("~")) {
			throw new NginxConfigValidationException(
					String.format("Location块 #%d: 路径必须以/或~开头，当前路径: %s", 
							locationIndex, path)
			);
		}
		if (trimmedPath.contains("..")) {
			throw new NginxConfigValidationException(
					String.format("Location块 #%d: 路径不能包含'..'，当前路径: %s", 
							locationIndex, path)
			);
		}
		if (trimmedPath.contains("//")) {
			throw new NginxConfigValidationException(
					String.format("Location块 #%d: 路径不能包含连续的//，当前路径: %s", 
							locationIndex, path)
			);
		}
		if (trimmedPath.matches(".*[<>\"'|\\\\]+.*")) {
			throw new NginxConfigValidationException(
					String.format("Location块 #%d: 路径包含非法字符，当前路径: %s", 
							locationIndex, path)
			);
		}
	}
	/**
	 * Comment lines are kept, and other lines get a semicolon if they lack one. Blank lines are
	 * dropped, and every kept line is indented by eight spaces.
	 */
	private static String formatLocationBlock(String blockContent, int locationIndex) {
		StringBuilder formatted = new StringBuilder();
		String[] lines = blockContent.trim().split("\n");
		for (String line : lines) {
			String trimmedLine = line.trim();
			if (!trimmedLine.isEmpty()) {
				if (trimmedLine.startsWith("#")) {
					formatted.append("        ")
							.append(trimmedLine)
							.append("\n");
				} else {
					if (!trimmedLine.endsWith(";")) {
						trimmedLine += ";";
					}
					formatted.append("        ")
							.append(trimmedLine)
							.append("\n");
				}
			}
		}
		return formatted.toString();
	}
	/**
	 * Unlike normalizeLocationPath, regex paths starting with "~" are returned unchanged; other
	 * paths get a leading slash and lose one trailing slash.
	 */
	private static String normalizePath(String path) {
		String trimmedPath = path.trim();
		if (trimmedPath.startsWith("~")) {
			return trimmedPath;
		}
		if (!trimmedPath.startsWith("/")) {
			trimmedPath = "/" + trimmedPath;
		}
		if (trimmedPath.length() > 1 && trimmedPath.endsWith("/")) {
			trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
		}
		return trimmedPath;
	}
	/**
	 * Unchecked, so validation errors propagate from the private helpers without any declarations.
	 */
	private static class NginxConfigValidationException extends RuntimeException {
		public NginxConfigValidationException(String message) {
			super(message);
		}
	}
}
