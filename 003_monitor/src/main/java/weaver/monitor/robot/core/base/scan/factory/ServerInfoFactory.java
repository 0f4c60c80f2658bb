/*
 * Builds and enriches server entries from raw scan output, one scan rule per call. A pid rule
 * creates new builders keyed by process id. Later path and web-config rules find the builder whose
 * pid appears in a parsed row and fill in directories, ports, names and database connections. Raw
 * output is cached per scan mode and parsed rows per adapter, in static maps shared by all
 * callers, so repeated rules reuse one scan until initCache clears them. A pid rule must run
 * first, because the other rules do nothing on an empty map.
 */
package weaver.monitor.robot.core.base.scan.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.entity.ConnectionDb;
import weaver.monitor.robot.core.base.scan.exception.ScanRuleException;
import weaver.monitor.robot.core.base.scan.manager.ScanAdapter;
import weaver.monitor.robot.core.base.scan.manager.ScanMode;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGui;
import weaver.monitor.robot.core.base.scan.manager.scanRule.PidScanRule;
import weaver.monitor.robot.core.base.scan.manager.scanRule.ServerPathScanRule;
import weaver.monitor.robot.core.base.scan.manager.scanRule.WebConfScanRule;
import weaver.monitor.robot.core.entity.ServerInfo.ServerInfoBuilder;

/**
 * 解析、创建ServerInfo
 *
 */
public class ServerInfoFactory implements ScanFactory {
    private static Logger logger = LogManager.getLogger(ServerInfoFactory.class);

    /**
     * Raw scan text keyed by scan mode name, filled lazily by getScanResult.
     */
    public static Map<String, String> scanResults = new ConcurrentHashMap<>();
    /**
     * Parsed rows keyed by adapter name rather than mode name, filled lazily by
     * getParseScanResult.
     */
    public static Map<String, List<List<String>>> scanParsedResults = new ConcurrentHashMap<>();

    /**
     * Replaces both caches with empty maps, so the next rules run a fresh scan and parse instead
     * of reusing earlier output.
     */
    public static void initCache() {
        scanResults = new ConcurrentHashMap<>();
        scanParsedResults = new ConcurrentHashMap<>();
    }

    /**
     * Returns the same map it was given, updated in place, or null when the raw scan output is
     * blank or a parsed row is null.
     */
    public Map<String, ServerInfoBuilder> buildServerInfo(Map<String, ServerInfoBuilder> serverInfoBuilders, ScanRuleGui scanRule) throws ScanRuleException {
        serverInfoBuilders = rucBuildServerInfo(serverInfoBuilders, scanRule);
        return serverInfoBuilders;
    }

    private Map<String, ServerInfoBuilder> rucBuildServerInfo(Map<String, ServerInfoBuilder> serverInfoBuilders,
                                                              ScanRuleGui scanRule) throws ScanRuleException {
        ScanAdapter scanAdapter = scanRule.getScanAdapter();
        //获得扫描采集到的文件
        String scanResult = getScanResult(scanRule);
        // Blank raw output skips all work and returns null.
        if (StringUtils.isNotBlank(scanResult)) {
            //获得扫描采集到的文件 解析后的结果集
            List<List<String>> scanParsedResults = getParseScanResult(scanRule);

            //非pid规则需已有pid扫描得到的服务
            if (!(scanRule instanceof PidScanRule) && serverInfoBuilders.size() == 0) {
                // Non-pid rules can only enrich builders that a pid rule already created, so an
                // empty map is returned unchanged.
                return serverInfoBuilders;
            }
            //遍历组装ServerInfo
            for (List<String> scanParsedResult : scanParsedResults) {
                // Each row is handled inside its own try, so a failure such as an unparsable pid
                // or a short result list is logged and only that row is skipped.
                try {
                    if (scanParsedResult != null && scanParsedResults.size() > 0) {
                        ServerInfoBuilder serverInfoBuilder = new ServerInfoBuilder();
                        // For non-pid rules, the first pid key found as a whole element of the row
                        // selects the existing builder. The pid rule keeps the fresh builder.
                        for (String pid : serverInfoBuilders.keySet()) {
                            if (!(scanRule instanceof PidScanRule) && scanParsedResult.contains(pid)) {
                                serverInfoBuilder = serverInfoBuilders.get(pid);
                                break;
                            }
                        }
                        // A fresh builder has no pid, so a non-pid row that matched no known
                        // process is ignored.
                        if (!(scanRule instanceof PidScanRule) && (serverInfoBuilder != null && serverInfoBuilder.getPid() == null)) {
                            continue;
                        }
                        // The rule extracts its fields from the row, and the branches below read
                        // them by position.
                        List<String> scanRuleRs = (List<String>) scanRule.scanRuleMethod(scanParsedResult, serverInfoBuilder);
                        if (scanRule instanceof PidScanRule) {
                            //pid扫描新建服务并以pid为key写入map
                            serverInfoBuilder.ID(UUID.randomUUID().toString().replace("-", "").toUpperCase())
                                    .monitorstatus(1)
                                    .pid(Integer.parseInt(scanRuleRs.get(0)))
                                    .wPid(Integer.parseInt(scanRuleRs.get(1)));
                            // IM rows take their config from column 8 and their directory from
                            // column 7. For a directory "/opt/IM/node1/bin", the text after "/IM/"
                            // up to the next slash gives "node1", used as both name and port.
                            if ("IMpidScanRule".equals(scanRule.getScanRuleName())) {
                                serverInfoBuilder.serverConf(scanParsedResult.get(8));
                                serverInfoBuilder.serverDir(scanParsedResult.get(7));
                                serverInfoBuilder.rootdir(scanParsedResult.get(7));
                                serverInfoBuilder.servertype("IM");
                                String serverName = scanParsedResult.get(7).split("/IM/")[1].split("/")[0];
                                serverInfoBuilder.serverName(serverName);
                                serverInfoBuilder.serverport(serverName);
                            }
                            // Keyed by the pid text exactly as returned, so later rules match rows
                            // that contain that same text.
                            serverInfoBuilders.put(scanRuleRs.get(0), serverInfoBuilder);
                            continue;
                        } else if (scanRule instanceof ServerPathScanRule) {
                            // Index 0 is the server directory and index 1 the Java path. The
                            // optional index 2 is the dev value and the optional index 3 is the
                            // port.
                            serverInfoBuilder.serverDir(scanRuleRs.get(0))
                                    .javaPath(scanRuleRs.get(1));
                            if (scanRuleRs.size() > 2) {
                                serverInfoBuilder.dev(scanRuleRs.get(2));
                            } else {
                                serverInfoBuilder.dev("default");
                            }
                            if (scanRuleRs.size() > 3) {
                                serverInfoBuilder.serverport(scanRuleRs.get(3));
                            }
                        } else if (scanRule instanceof WebConfScanRule) {
                            // Fewer than two values means no config was found, so the process is
                            // dropped from the map and the row skipped.
                            if (scanRuleRs.size() < 2) {
                                serverInfoBuilders.remove(serverInfoBuilder.getPid() + "");
                                logger.info(scanRuleRs + "配置文件不存在！忽略此服务:{}", serverInfoBuilder);
                                continue;
                            }
                            // The literal text "null" counts as missing here and for every later
                            // field.
                            if (scanRuleRs.get(1) != null && !"null".equals(scanRuleRs.get(1))) {
                                serverInfoBuilder.rootdir((scanRuleRs.get(1) + File.separator).replace("file:", ""));
                            }
                            // For Tomcat, the root directory is replaced by a matching directory
                            // under webapps when one exists.
                            if ("tomcat".equals(scanAdapter.getScanAdapterWebName().toLowerCase()) && StringUtils.isNotBlank(serverInfoBuilder.getServerDir())) {
                                //在tomcat的webapps下查找应用目录
                                File serverDir = new File(serverInfoBuilder.getServerDir() + File.separator + "webapps");
                                File[] files = serverDir.listFiles();
                                if (files != null) {
                                    String warName = null;
                                    for (File chF : files) {
                                        if (chF.isDirectory()) {
                                            // When index 1 names an application, only a directory
                                            // with exactly that name is taken; otherwise the ROOT
                                            // directory is used.
                                            if (!(scanRuleRs.get(1) == null || "null".equals(scanRuleRs.get(1)))) {
                                                if (scanRuleRs.get(1).equals(chF.getName())) {
                                                    serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
                                                    break;
                                                }
                                            } else if (warName != null && warName.equals(chF.getName())) {
                                                serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
                                                break;
                                            } else if (chF.isDirectory() && "ROOT".equals(chF.getName())) {
                                                serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }


                            // Index 2 is the port and index 3 the server name. Each overwrites the
                            // builder only when present.
                            if (scanRuleRs.get(2) != null && !"null".equals(scanRuleRs.get(2))) {
                                serverInfoBuilder.serverport(scanRuleRs.get(2));
                            }
                            if (scanRuleRs.get(3) != null && !"null".equals(scanRuleRs.get(3))) {
                                serverInfoBuilder.serverName(scanRuleRs.get(3));
                            }
                            //新增数据库连接
                            List<ConnectionDb> connectionDbs = serverInfoBuilder.getConnectionDbs();
                            if (connectionDbs == null) {
                                connectionDbs = new ArrayList<>();
                            }
                            ConnectionDb connectionDb = new ConnectionDb();
                            // Indexes 4 to 7 are driver, url, password and account. The result
                            // must have at least eight entries, or the catch below skips the row.
                            if (scanRuleRs.get(4) != null && !"null".equals(scanRuleRs.get(4))) {
                                connectionDb.setDriver(scanRuleRs.get(4));
                            }
                            if (scanRuleRs.get(5) != null && !"null".equals(scanRuleRs.get(5))) {
                                connectionDb.setUrl(scanRuleRs.get(5));
                            }
                            if (scanRuleRs.get(6) != null && !"null".equals(scanRuleRs.get(6))) {
                                connectionDb.setPassword(scanRuleRs.get(6));
                            }
                            if (scanRuleRs.get(7) != null && !"null".equals(scanRuleRs.get(7))) {
                                connectionDb.setAccount(scanRuleRs.get(7));
                            }

                            // A connection whose URL already exists on the builder is not added
                            // again.
                            boolean noSameDb = true;
                            for (ConnectionDb existingDb : connectionDbs) {
                                if (existingDb.getUrl().equals(connectionDb.getUrl())) {
                                    noSameDb = false;
                                    break;
                                }
                            }
                            // Only a new connection with a non-blank URL is kept, and it is marked
                            // enabled with "1".
                            if (noSameDb && StringUtils.isNotBlank(connectionDb.getUrl())) {
                                connectionDb.setEnable("1");
                                connectionDbs.add(connectionDb);
                            }
                            serverInfoBuilder.connectionDbs(connectionDbs);
                            // Index 0 is the config file path.
                            serverInfoBuilder.serverConf(scanRuleRs.get(0));
                        }
                    } else {
                        return null;
                    }

                } catch (Exception e) {
                    logger.error("processScanErr进程扫描错误", e);
                }
            }
            return serverInfoBuilders;

        }
        return null;
    }

    /**
     * The private constructor leaves getFactory as the only way to obtain an instance.
     */
    private ServerInfoFactory() {
    }

    /**
     * The holder class is loaded on the first getFactory call, and the JVM creates the single
     * instance once during that class initialization.
     */
    private static class ServerInfoFactoryHolder {
        private final static ServerInfoFactory SERVER_INFO_FACTORY = new ServerInfoFactory();
    }

    public static ServerInfoFactory getFactory() {
        return ServerInfoFactoryHolder.SERVER_INFO_FACTORY;
    }

    //获得扫描采集到的文件 解析后的结果 集
    public List<List<String>> getParseScanResult(ScanRuleGui scanRule) {
        List<List<String>> result = new ArrayList<>();
        ScanAdapter scanAdapter = scanRule.getScanAdapter();
        // Parsed rows are reused per adapter, so two rules on the same adapter parse only once.
        if (scanParsedResults.containsKey(scanAdapter.getScanAdapterName())) {
            result = scanParsedResults.get(scanAdapter.getScanAdapterName());
        } else {
            // The raw text is read from the mode cache, which getScanResult must have filled
            // earlier in the same build.
            String scanResult = scanResults.get(scanRule.getScanMode().getScanModeName());
            result = (List<List<String>>) scanAdapter.parseScanResult(scanResult);
            scanParsedResults.put(scanAdapter.getScanAdapterName(), result);
        }
        return result;
    }


    /**
     * Runs the mode's scan only when its name is not yet cached, then stores the output, so rules
     * sharing a mode scan once.
     */
    private String getScanResult(ScanRuleGui scanRule) {
        ScanMode scanMode = scanRule.getScanMode();
        String scanResult;
        if (scanResults.containsKey(scanMode.getScanModeName())) {
            scanResult = scanResults.get(scanMode.getScanModeName());
        } else {
            scanResult = (String) scanMode.getScanResult();
            scanResults.put(scanMode.getScanModeName(), scanResult);
        }
        return scanResult;
    }
}
