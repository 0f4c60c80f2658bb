/*
 * For the server picked by the SERVERID condition, reads keyword alert settings from a properties
 * file, searches Elasticsearch through EsSearchHelper for recent log lines holding each configured
 * keyword, and builds an alert text for every keyword whose matches exceed a count threshold.
 * Matching lines are parsed into MessageDetail pairs (caller-to-provider flow, Dubbo provider
 * path), which are tallied so the alert can say how often each pair occurred. Returns null when
 * settings, keywords, an available Elasticsearch monitor server or any exceeded threshold are
 * missing; otherwise all keyword texts go into one WarnRawDataList.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class LogKeywordWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(LogKeywordWarning.class);

    /**
     * The settings file sits in the monitor app config directory and is read again on each getData
     * call.
     */
    private static final File propFile = new File(RuntimeUtil.getMonitorAppConf(), "log-keyword-warn.properties");
    private static final String filterServerNameKey = "filter.servername";
    private static final String timeIntervalKey = "threshold.time.interval";
    private static final String countKey = "threshold.count";
    private static final String logNameKey = "log.name";
    private static final String logLevelKey = "log.level";
    private static final String logKeywordsKey = "log.keywords";

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        Properties properties = PropUtil.getProperties(propFile);
        if (!propFile.exists()) {
            return null;
        }
        if (properties.getProperty(logKeywordsKey) == null) {
            return null;
        }
        // A comma-separated list of server names that are never checked; with no key the default
        // "" yields one empty entry, which only an empty server name would match.
        List<String> filterServerNames = new ArrayList<>(Arrays.asList(properties.getProperty(filterServerNameKey, "").split(",")));
        if (filterServerNames.contains(serverInfo.getServerName())) {
            return null;
        }
        // The interval is in minutes (it feeds offsetMinute), and the count is a strict threshold:
        // an alert needs more than count matching lines.
        int timeInterval = Integer.parseInt(properties.getProperty(timeIntervalKey));
        int count = Integer.parseInt(properties.getProperty(countKey));
        List<String> logNames = new ArrayList<>();
        // log.name is optional; without it an empty list of log names is passed to the search.
        if (properties.getProperty(logNameKey) != null) {
            logNames = new ArrayList<>(Arrays.asList(properties.getProperty(logNameKey).split(",")));
        }
        String logLevel = properties.getProperty(logLevelKey);
        List<String> logKeywords = new ArrayList<>(Arrays.asList(properties.getProperty(logKeywordsKey).split(",")));
        if (logKeywords.size() == 0) {
            return null;
        }
        // With no available elasticsearch monitor server there is nothing to search, so no alert
        // is raised.
        if (AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch").size() == 0) {
            return null;
        }
        List<String> rs = new ArrayList<>();
        for (String logKeyword : logKeywords) {
            // Each keyword has its own try, so a failing search or parse is logged and the loop
            // moves on to the next keyword.
            try {
                Date now = new Date();
                // The search window ends now and starts timeInterval minutes earlier, e.g.
                // interval 10 at 12:30 searches from 12:20 to 12:30.
                List<String> contents = EsSearchHelper.search(DateUtil.offsetMinute(now, -timeInterval), now, logNames, serverInfo.getServerName(), serverInfo.getMachineInfo().getIp(), logLevel, logKeyword);
                if (contents.size() > 0) {
                    contents.forEach(content -> logger.debug("logKey-log:{}", new Object[]{content}));
                }
                // Search hits are checked again for the literal keyword, and lines containing the
                // fixed marker phrase are dropped so they are not counted.
                List<MessageDetail> details = contents.stream().filter(content -> content.contains(logKeyword) && !content.contains("日志关键字告警")).map(content -> {
                    try {
                        String dubboAddress = content.split("provider: dubbo://")[1].split("\\?")[0];
                        String provider = dubboAddress.substring(dubboAddress.indexOf("/") + 1);
                        String ipCustomer = null;
                        String ipProvider = null;
                        String serverCustomer = null;
                        String serverProvider = null;
                        try {
                            String ips = content.split(" - ")[1].split("]")[0].replace("[", "");
                            ipCustomer = ips.split("=>")[0].trim();
                            ipProvider = ips.split("=>")[1].trim();
                            String customerPart = content.split("=>")[1];
                            serverCustomer = customerPart.substring(customerPart.lastIndexOf("[") + 1).trim();
                            String providerPart = content.split("=>")[2];
                            serverProvider = providerPart.substring(0, providerPart.indexOf("]")).trim();
                        } catch (Exception e) {
                            // A line with a provider but no parseable flow still counts toward
                            // details.size(), but it is left out of the per-pair tally.
                            return new MessageDetail(null, provider);
                        }
                        String flow = serverCustomer + "(" + ipCustomer + ")=>" + serverProvider + "(" + ipProvider + ")";
                        return new MessageDetail(flow, provider);
                    } catch (Exception e) {
                        return new MessageDetail();
                    }
                }).collect(Collectors.toList());
                // The threshold is compared with all kept lines, including those whose flow or
                // provider could not be parsed.
                if (details.size() > count) {
                    List<String> msgs = new ArrayList<>();
                    try {
                        // MessageDetail gets value-based equals and hashCode from @Data, so equal
                        // flow and provider pairs share one counter.
                        Map<MessageDetail, Integer> map = new HashMap<>();

                        for (MessageDetail obj : details) {
                            if (obj.getFlow() == null || obj.getProvider() == null) {
                                continue;
                            }
                            map.put(obj, map.getOrDefault(obj, 0) + 1);
                        }
                        // HashMap iteration order is not defined, so the order of the detail
                        // entries can vary between runs.
                        for (MessageDetail messageDetail : map.keySet()) {
                            msgs.add(messageDetail.getFlow() + " - " + messageDetail.getProvider() + "出现" + map.get(messageDetail) + "次");
                        }
                    } catch (Exception ignored) {
                    }
                    // Without any fully parsed pair, the alert carries only the total count and
                    // the keyword.
                    if (msgs.size() > 0) {
                        rs.add("告警等级：低，" + timeInterval + "分钟内出现" + details.size() + "次" + logKeyword + "错误,请检查！详情：" + String.join("；", msgs));
                    } else {
                        rs.add("告警等级：低，" + timeInterval + "分钟内出现" + details.size() + "次" + logKeyword + "错误,请检查！");

                    }
                }
            } catch (Exception e) {
                logger.error("logKey-error", e);
            }
        }
        if (rs.isEmpty()) {
            return null;
        }
        // Texts from several keywords are concatenated with no separator into a single data entry.
        return WarnRawDataList.newWarnRawDataList(String.join("", rs));
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class MessageDetail {

        private String flow;
        private String provider;

    }

}
