/*
 * Turns raw scan output into ServerInfo builders keyed by pid text, applying one scan rule per
 * buildServerInfo call. Each call fetches the raw text for the rule's scan mode and the parsed
 * rows for its adapter, and caches both in static maps until initCache swaps them out. A
 * PidScanRule creates the builders, while path and web-config rules only enrich builders whose pid
 * appears in a row. The pid rule must therefore run first, and the map returned by one call is
 * passed into the next.
 */
package weaver.monitor.rule.common.base.scan.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.scanRule.PidScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.ServerPathScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.WebConfScanRule;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 生产serverInfo
 */

public class ServerInfoFactory implements ScanFactory {

	private static Logger logger = LogManager.getLogger(ServerInfoFactory.class);

	/**
	 * Raw scan text keyed by scan mode name, so rules sharing a mode run the scan once per cache
	 * cycle.
	 */
	public static Map<String, String> scanResults = new ConcurrentHashMap<>();

	/**
	 * Parsed rows keyed by adapter name, filled by getParseScanResult.
	 */
	public static Map<String, List<List<String>>> scanParsedResults = new ConcurrentHashMap<>();

	/**
	 * clear scan result
	 */
	public static void initCache() {
		// New maps make the next rules rescan and reparse.
		scanResults = new ConcurrentHashMap<>();
		scanParsedResults = new ConcurrentHashMap<>();
	}

	public Map<String, ServerInfo.ServerInfoBuilder> buildServerInfo(
			Map<String, ServerInfo.ServerInfoBuilder> serverInfoBuilders, ScanRuleGui scanRule) throws ScanRuleException {
		serverInfoBuilders = rucBuildServerInfo(serverInfoBuilders, scanRule);
		return serverInfoBuilders;
	}

	private Map<String, ServerInfo.ServerInfoBuilder> rucBuildServerInfo(
			Map<String, ServerInfo.ServerInfoBuilder> serverInfoBuilders, ScanRuleGui scanRule)
			throws ScanRuleException {
		ScanAdapter scanAdapter = scanRule.getScanAdapter();

		String scanResult = getScanResult(scanRule);

		// A blank or null scan result ends the call with null rather than the incoming map.
		if (!StringUtils.isNotBlank(scanResult)) {
			return null;
		}

		// Must follow getScanResult, because parsing reads the raw text from the scanResults entry
		// that call fills.
		List<List<String>> scanParsedResults = getParseScanResult(scanRule);
		if (!(scanRule instanceof PidScanRule) && serverInfoBuilders.size() == 0) {
			// 非进程规则且之前的进程匹配（一个规则一个规则的）没有规则命中，直接返回
			return serverInfoBuilders;
		}
		// pid信息存在
		for (List<String> scanParsedResult : scanParsedResults) {
			try {
				if (scanParsedResult == null || scanParsedResults.size() <= 0) {
					return null;
				}
				ServerInfo.ServerInfoBuilder serverInfoBuilder = new ServerInfo.ServerInfoBuilder();
				// For non-pid rules, a row is linked to an existing builder when a pid key is an
				// exact element of the row, and the first matching key wins. Otherwise the fresh
				// builder is kept.
				for (String pid : serverInfoBuilders.keySet()) {
					if (!(scanRule instanceof PidScanRule) && scanParsedResult.contains(pid)) {
						serverInfoBuilder = serverInfoBuilders.get(pid);
						break;
					}
				}

				if (!(scanRule instanceof PidScanRule) && serverInfoBuilder != null && serverInfoBuilder.getPid() == null) {
					// 匹配到规则的前提下，serverInfoBuilder为非 PidScanRule规则，且serverinfobuilder为默认构建
					continue;
				}

				// The positions in the returned list are read by the branch for this rule's type
				// below.
				List<String> scanRuleRs = (List<String>) scanRule.scanRuleMethod(scanParsedResult, serverInfoBuilder);

				// Index 0 is the pid and index 1 the wPid, both parsed as ints, so non-numeric
				// text throws and the catch skips the row. The ID is an upper-case UUID without
				// dashes, 32 hex characters, and the map key is the pid text that later rows are
				// matched against.
				if (scanRule instanceof PidScanRule) {
					// the pid rule default create serverInfoBuilder
					serverInfoBuilder.ID(UUID.randomUUID().toString().replace("-", "").toUpperCase()).monitorstatus(1).pid(Integer.parseInt(scanRuleRs.get(0)))
							.wPid(Integer.parseInt(scanRuleRs.get(1)));
					serverInfoBuilders.put(scanRuleRs.get(0), serverInfoBuilder);
				} else if (scanRule instanceof ServerPathScanRule) {
					// Index 0 is the server directory and index 1 the Java path. dev falls back to
					// "default" without a third entry, and the port is set only when a fourth
					// exists.
					serverInfoBuilder.serverDir(scanRuleRs.get(0)).javaPath(scanRuleRs.get(1));
					if (scanRuleRs.size() > 2) {
						serverInfoBuilder.dev(scanRuleRs.get(2));
					}else {
						serverInfoBuilder.dev("default");
					}
					if (scanRuleRs.size() > 3) {
						serverInfoBuilder.serverport(scanRuleRs.get(3));
					}
				} else if (scanRule instanceof WebConfScanRule) {
					// Fewer than two entries drops this pid's builder from the map and ends the
					// row.
					if (scanRuleRs.size() < 2) {
						serverInfoBuilders.remove(serverInfoBuilder.getPid() + "");
						logger.debug(scanRuleRs + "配置文件不存在！忽略此服务:{}", serverInfoBuilder);
						continue;
					}

					// The literal text "null" counts as absent throughout this branch. For
					// example, "file:/opt/app" becomes "/opt/app/" with a Unix separator.
					if (scanRuleRs.get(1) != null && !"null".equals(scanRuleRs.get(1))) {
						serverInfoBuilder.rootdir((scanRuleRs.get(1) + File.separator).replace("file:", ""));
					}
						// For Tomcat, compared case-insensitively, the root dir may be replaced by
						// a directory under serverDir/webapps. It is the one named like index 1
						// when that is set, otherwise one named ROOT. serverDir comes from an
						// earlier ServerPathScanRule pass.
						if ("tomcat".equals(scanAdapter.getScanAdapterWebName().toLowerCase())) {
							// tomcat中将根目录作为端点
							if (StringUtils.isNotBlank(serverInfoBuilder.getServerDir())) {
								File serverDir = new File(serverInfoBuilder.getServerDir() + File.separator + "webapps");
								File[] files = serverDir.listFiles();
								if (files != null) {
									String warName = null;
									for (File chF : files) {
										if (chF.isDirectory()) {
											if (scanRuleRs.get(1) != null && !"null".equals(scanRuleRs.get(1))) {
												if (scanRuleRs.get(1).equals(chF.getName())) {
													serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
													break;
												}
											} else {
												if (warName != null && warName.equals(chF.getName())) {
													serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
													break;
												}
												if (chF.isDirectory() && "ROOT".equals(chF.getName())) {
													serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
													break;
												}
											}

										}
									}
								}
							}
						}

					// Indexes 2 and 3 give port and server name, and 4 to 7 give driver, URL,
					// password and account. A list shorter than eight throws here, and the catch
					// ends the row.
					if (scanRuleRs.get(2) != null && !"null".equals(scanRuleRs.get(2))) {
						serverInfoBuilder.serverport(scanRuleRs.get(2));
					}

					if (scanRuleRs.get(3) != null && !"null".equals(scanRuleRs.get(3))) {
						serverInfoBuilder.serverName(scanRuleRs.get(3));
					}

					List<ConnectionDb> connectionDbs = serverInfoBuilder.getConnectionDbs();
					if(connectionDbs == null) {
						connectionDbs = new ArrayList<>();
					}
					ConnectionDb connectionDb = new ConnectionDb();
					if(scanRuleRs.get(4)!= null && !"null".equals(scanRuleRs.get(4))){
						connectionDb.setDriver(scanRuleRs.get(4));
					}
					if(scanRuleRs.get(5)!= null && !"null".equals(scanRuleRs.get(5))){
						connectionDb.setUrl(scanRuleRs.get(5));
					}
					if(scanRuleRs.get(6)!= null && !"null".equals(scanRuleRs.get(6))){
						connectionDb.setPassword(scanRuleRs.get(6));
					}
					if(scanRuleRs.get(7)!= null && !"null".equals(scanRuleRs.get(7))){
						connectionDb.setAccount(scanRuleRs.get(7));
					}

					// A connection is added, enabled with "1", only when its URL is non-blank and
					// no existing entry has an equal URL.
					boolean noSameDb = true;
					for(ConnectionDb connectionDb1 : connectionDbs) {
						if(connectionDb1.getUrl().equals(connectionDb.getUrl())) {
							noSameDb = false;
							break;
						}
					}
					if(noSameDb && org.apache.commons.lang3.StringUtils.isNotBlank(connectionDb.getUrl())) {
						connectionDb.setEnable("1");
						connectionDbs.add(connectionDb);
					}
					serverInfoBuilder.connectionDbs(connectionDbs);
					serverInfoBuilder.serverConf(scanRuleRs.get(0));
				}
			} catch (Exception e) {
				// An exception affects only the current row, and the loop goes on with the next.
				logger.info("processScanErr进程扫描错误",e);
			}
		}
		return serverInfoBuilders;
	}

	//单例实现
	private ServerInfoFactory(){

	}

	/**
	 * The single instance is created on the first getFactory call, through JVM class
	 * initialization of this holder.
	 */
	private static class ServerInfoFactoryHolder{
		private final static ServerInfoFactory SERVER_INFO_FACTORY = new ServerInfoFactory();
	}

	public static ServerInfoFactory getFactory(){
		return ServerInfoFactoryHolder.SERVER_INFO_FACTORY;
	}

	public List<List<String>> getParseScanResult(ScanRuleGui scanRule) {
		List<List<String>> result = new ArrayList<>();
		ScanAdapter scanAdapter = scanRule.getScanAdapter();
		// A cached entry is the same list object shared by every rule using that adapter.
		if (scanParsedResults.containsKey(scanAdapter.getScanAdapterName())) {
			result = scanParsedResults.get(scanAdapter.getScanAdapterName());
		} else {
			String scanResult = scanResults.get(scanRule.getScanMode().getScanModeName());
			result = (List<List<String>>) scanAdapter.parseScanResult(scanResult);
			scanParsedResults.put(scanAdapter.getScanAdapterName(), result);
		}
		return result;
	}

	private String getScanResult(ScanRuleGui scanRule) {
		String scanResult;
		ScanMode scanMode = scanRule.getScanMode();
		if (scanResults.containsKey(scanMode.getScanModeName())) {
			scanResult = scanResults.get(scanMode.getScanModeName());
		} else {
			scanResult = (String) scanMode.getScanResult();
			scanResults.put(scanMode.getScanModeName(), scanResult);
		}
		return scanResult;
	}
}
