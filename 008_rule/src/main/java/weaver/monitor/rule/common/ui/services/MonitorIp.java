/*
 * Looks up monitored services held by ServerInfoManager and shapes them into the lists, option
 * sets and pages that the monitoring UI asks for. searchServer filters through searchServerNoPage
 * and then cuts one page from the sorted result. getMonitorIp, getMonitorIpForThread,
 * getServerNames and getIps build option sets of IPs and service names, mostly limited to the
 * E10_MICRO server type. getNodeServer reads servers from the database mapper and labels each one
 * with the time span of its CPU samples. getLogTypes merges a fixed list of log types with entries
 * from a properties file, and callers reach the single shared instance through getInstance.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.serverOperation.CpuInfo;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.ui.vo.logsearch.LogSearchTypeVO;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.GetMonitorIpIptVO;
import weaver.monitor.vo.input.GetNodeServerIptVO;

public class MonitorIp {

    /**
     * Fetched from the Spring context each time a MonitorIp is built; only getNodeServer uses it.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private static final ServerOperationRule serverOperation = ServerOperationRule.getInstance();
    /**
     * Loaded once when the class initialises, from logSearchLogType.properties in the monitor
     * config directory; getLogTypes checks it for null before reading it.
     */
    private static Properties logTypeProperties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorConf(), "logSearchLogType.properties"));

    /**
     * Returns the map built by searchServerNoPage with "serverinfos" replaced by the current page
     * and "size" set to the total match count, not the page length.
     */
    public Map<String, Object> searchServer(Map<String, Object> requestBody) {
        // 拿到所有匹配过滤参数的服务列表
        Map<String, Object> rs = searchServerNoPage(requestBody);
        // 获取不分页时所有的服务
        List<ServerInfo> serverInfoList = (List<ServerInfo>) rs.get("serverinfos");

        // 如果两个参数都为空则表示不进行分页
        if (requestBody.get("size") == null && requestBody.get("page") == null) {
            // When neither size nor page is given, the whole sorted list is returned. If only one
            // of them is given, the int casts below unbox a null, so callers must send both or
            // neither, as Integers.
            rs.put("serverinfos", serverInfoList);
            rs.put("size", serverInfoList.size());
            return rs;
        }

        // 每页展示的服务数量
        int pageSize = (int) requestBody.get("size");
        // 当前所在页
        int page = (int) requestBody.get("page");

        // 计算出上一页分割线所在位置
        int start = (page - 1) * pageSize;
        // 计算出当前分割线所在位置
        int end = page * pageSize;

        // 如果每页设置的值大于本次查询结果，不分页
        if (serverInfoList.size() > pageSize) {
            // 如果当前分割线大于结果数量则以结果数量为分割线
            if (end > serverInfoList.size()) {
                // Example with pageSize 10 and 25 results: page 3 gives start 20 and end 30, which
                // is clamped to 25, so subList(20, 25) returns the last five. On page 5, start is
                // 40 and end is 25, so Math.min makes subList(25, 25), an empty page, instead of
                // throwing.
                end = serverInfoList.size();
            }
            // 当前页列表
            rs.put("serverinfos", serverInfoList.subList(Math.min(start, end), end));
        } else {
            // When all results fit in one page, the full list is returned whatever page was asked
            // for.
            rs.put("serverinfos", serverInfoList);
        }
        // Total number of matches, which the client needs to count pages.
        rs.put("size", serverInfoList.size());

        return rs;
    }

    /**
     * @param requestBody 请求中的过滤参数
     * @return 从缓存中所有拉出的服务列表
     */
    public Map<String, Object> searchServerNoPage(Map<String, Object> requestBody) {
        List<ServerInfo> serverInfoList = new ArrayList<>();
        Map<String, Object> rs = new HashMap<>();
        // 本次得到的服务集合
        Set<ServerInfo> serverinfos = new HashSet<>();
        // rd and mysqlService are created here but no later line of this method reads them.
        RedisService rd = new RedisService();
        MysqlService mysqlService = new MysqlService();
        // 本次请求参数汇总的map
        Map<String, String> searchCriteriaMap = new HashMap<>();
        // 如果传了全局模糊搜索框优先查询
        if (StringUtils.isNotBlank((String) requestBody.get("input"))) {
            String input = (String) requestBody.get("input");
            Set<String> ips = new HashSet<>();
            Set<String> fuctionTypes = new HashSet<>();
            // 解析
            if (input != null) {
                // Comma-separated terms; a key matches when its lowercased text contains at least
                // one lowercased term, so "A,b" matches keys containing "a" or "b".
                String[] ins = input.split(",");
                Map<String, List<ServerInfo>> ipPortServerNameKeyMap = ServerInfoManager.getInstance(ActionType.OTHER).getIpPortServerNameKeyMap();

                // Replaces each entry's list with the result of getE10ServerInfoList before
                // matching, so only those servers can reach the result.
                ipPortServerNameKeyMap.replaceAll((k, v) -> {
                    return ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList(ipPortServerNameKeyMap.get(k));
                });

                for (String ipPortServerName : ipPortServerNameKeyMap.keySet()) {
                    List<ServerInfo> value = ipPortServerNameKeyMap.get(ipPortServerName);
                    ipPortServerName = ipPortServerName.toLowerCase();
                    int flug = 0;
                    for (String inp : ins) {
                        inp = inp.toLowerCase();
                        if (ipPortServerName.contains(inp)) {
                            flug++;
                        }
                    }
                    if (flug != 0) {
                        if (value != null && value.size() != 0) {
                            // Takes the IP from the first server of the matched entry. The type
                            // name comes from a fresh lookup of that server by id, with "-service"
                            // removed.
                            ips.add(value.get(0).getMachineInfo().getIp());
                            fuctionTypes.add(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(value.get(0).getId()).get(0).getServerName().replace("-service", ""));
                            serverinfos.addAll(value);
                        }
                    }
                }
                rs.put("ips", ips);
                rs.put("fuctionTypes", fuctionTypes);
                // The matches are gathered in a HashSet, so the list order here is arbitrary until
                // serverInfoSort runs below.
                serverInfoList = new ArrayList<>(serverinfos);
            }

        } else if (requestBody.get("ips") != null || requestBody.get("types") != null) {
            // Only the IP list drives this branch; types just narrow the servers found for each
            // IP. If ips is empty, nothing is returned even when types are given.
            List<String> ips = (List<String>) requestBody.get("ips");
            List<String> fuctionTypes = (List<String>) requestBody.get("types");

            Map<String, List<ServerInfo>> ipKeyMap = ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap();
            ipKeyMap.replaceAll((k, v) -> {
                return ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList(ipKeyMap.get(k));
            });
            // 如果ip存在的话
            if (ips != null && ips.size() > 0) {
                // 遍历搜索条件中携带的ip
                for (String ip : ips) {
                    // 获取ip符合的服务信息
                    List<ServerInfo> sis = ipKeyMap.get(ip);
                    // An IP that has no entry in the map is skipped.
                    if (sis == null) {
                        continue;
                    }
                    // 搜索条件中是否携带服务类型
                    if (fuctionTypes != null && fuctionTypes.size() > 0) {
                        // 遍历ip下的所有服务并判断是否属于此类
                        for (ServerInfo serverInfo : sis) {
                            // Keeps the server if its name contains any of the requested types.
                            parseType(fuctionTypes, serverinfos, serverInfo);
                        }
                    } else {
                        // 如果不存在类型则添加
                        for (ServerInfo serverInfo : sis) {
                            serverinfos.add(serverInfo);
                        }
                    }
                }
            }

            // The request's own lists are echoed back, and they may be null.
            rs.put("ips", ips);
            rs.put("fuctionTypes", fuctionTypes);
            serverInfoList = new ArrayList<>(serverinfos);
        }
        // Every branch sorts by port before returning, so paging in searchServer cuts a stable,
        // ordered list.
        serverInfoSort(serverInfoList);
        rs.put("serverinfos", serverInfoList);
        return rs;
    }

    /**
     * Sorts in place by port in ascending number order, so "80" comes before "8080", unlike a
     * string sort. A null port compares equal to anything, and a port that is not numeric makes
     * parseInt throw NumberFormatException.
     */
    public static void serverInfoSort(List<ServerInfo> serverInfoList) {
        serverInfoList.sort((o1, o2) -> {
            if (o1.getServerport() == null || o2.getServerport() == null) {
                return 0;
            }
            if (Integer.parseInt(o1.getServerport()) > Integer.parseInt(o2.getServerport())) {
                return 1;
            }
            if (Integer.parseInt(o1.getServerport()) < Integer.parseInt(o2.getServerport())) {
                return -1;
            } else {
                return 0;
            }
        });

    }

    /**
     * Returns true as soon as any server's machine IP equals any of the given IPs.
     */
    private boolean searchRM(List<String> ips, List<ServerInfo> serverInfos) {
        for (ServerInfo serverInfo : serverInfos) {
            for (String ip : ips) {
                if (serverInfo.getMachineInfo().getIp().equals(ip)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Substring test on the server name; break stops at the first matching type, because one match
     * is enough to add the server.
     */
    private void parseType(List<String> fuctionTypes, Set<ServerInfo> serverinfos, ServerInfo serverInfo) {
        for (String type : fuctionTypes) {
            if (serverInfo.getServerName().contains(type)) {
                serverinfos.add(serverInfo);
                break;
            }
        }
    }

    /**
     * Exact, case-sensitive server-name match over the E10_MICRO servers only.
     */
    public List<ServerInfo> getMonitorIpPort(GetMonitorIpIptVO getMonitorIpIptVO) {
        // 机器ip集合
        List<ServerInfo> serverInfoLIst = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        for (ServerInfo serverInfo : serverInfos) {
            if (getMonitorIpIptVO.getServerName().equals(serverInfo.getServerName())) {
                serverInfoLIst.add(serverInfo);
            }
        }
        return serverInfoLIst;
    }

    /**
     * Same as getMonitorIp but keeps full service names, never adds robot-mode services, and
     * always leaves out "gateway" and "weaver-im".
     */
    public Map<String, Collection<String>> getMonitorIpForThread(GetMonitorIpIptVO getMonitorIpIptVO) {
        Map<String, Collection<String>> rs = new HashMap<>();
        // 机器ip集合
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        // The IP set always holds every E10_MICRO machine, whatever IPs the request holds; only
        // the type set depends on them.
        Set<String> ips = new HashSet<>();
        for (ServerInfo serverInfo : serverInfos) {
            ips.add(serverInfo.getMachineInfo().getIp());
        }
        // 服务类型集合
        Set<String> fuctionTypes = new HashSet<>();
        Map<String, List<ServerInfo>> serverNameKeyMap = ServerInfoManager.getInstance(ActionType.OTHER).getServerNameKeyMap();
        for (String serverName : serverNameKeyMap.keySet()) {
            // Skips names whose first server is not E10_MICRO. A name with a null or empty list is
            // not skipped by this test.
            if (serverNameKeyMap.get(serverName) != null && serverNameKeyMap.get(serverName).size() > 0 && !"E10_MICRO".equals(serverNameKeyMap.get(serverName).get(0).getServertype())) {
                continue;
            }

            List<ServerInfo> serverInfoList = serverNameKeyMap.get(serverName);
            // With request IPs, a name is kept only if at least one of its servers runs on one of
            // those IPs.
            if (!CollectionUtils.isEmpty(getMonitorIpIptVO.getIps())) {
                for (ServerInfo serverInfo : serverInfoList) {
                    if (getMonitorIpIptVO.getIps().contains(serverInfo.getMachineInfo().getIp())
                            && !serverName.equals("gateway") && !serverName.equals("weaver-im")) {
                        fuctionTypes.add(serverName);
                    }
                }
            } else {
                if (!serverName.equals("gateway") && !serverName.equals("weaver-im")) {
                    fuctionTypes.add(serverName);
                }
            }

        }
        rs.put("ips", ips);
        rs.put("fuctionTypes", fuctionTypes);
        return rs;
    }

    /**
     * The mapper returns servers for the name and time strings. The platform main-node machine is
     * then removed, and every remaining server gets a timeView label.
     */
    public List<ServerInfo> getNodeServer(GetNodeServerIptVO getMonitorIpIptVO) {
        String serverName = getMonitorIpIptVO.getServerName();
        String startTime = getMonitorIpIptVO.getStartTime();
        String endTime = getMonitorIpIptVO.getEndTime();
        List<ServerInfo> serverList = serverInfoMapper.getServerInfoForServerName(serverName,startTime,endTime);
        List<ServerInfo> serverInfoList = null;
        if (!CollectionUtils.isEmpty(serverList)) {
            // Removes the machine named "运维平台主节点" by exact match on its machine name.
            serverInfoList = serverList.stream().filter(x -> !x.getMachineInfo().getMachineName().equals("运维平台主节点")).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(serverInfoList)) {
            serverInfoList = new ArrayList<>();
        }
        // 时间范围
        serverInfoList = serverInfoList.stream().filter(x ->{

            // 查询CPU的数字时间范围
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // If either time string fails to parse as yyyy-MM-dd HH:mm:ss, the exception is
            // swallowed and that date stays null when passed to queryCPUInfo.
            Date startDate=null,endDate=null;
            try {
                startDate = sdf.parse(startTime);
                endDate = sdf.parse(endTime);
            } catch (Exception e) {

            }
            List<CpuInfo> cpuInfo = serverOperation.queryCPUInfo(startDate, endDate, x.getMachineInfo().getIp());
            // A server with no CPU samples in the range is kept without a timeView.
            if (CollectionUtils.isEmpty(cpuInfo)){
                return true;
            }
            String startT = cpuInfo.get(0).getInfoTime();
            // substring(5, 16) of a "yyyy-MM-dd HH:mm:ss" string is "MM-dd HH:mm", so the label
            // reads "MM-dd HH:mm ~ MM-dd HH:mm" from the first and last samples.
            String start = startT.substring(5,16);
            String endT = cpuInfo.get(cpuInfo.size() - 1).getInfoTime();
            String end = endT.substring(5,16);
            x.setTimeView(start+" ~ "+end);
            return true;
        }).collect(Collectors.toList());
        return serverInfoList;
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class, and
     * the JVM's class initialisation runs that exactly once.
     */
    private static class MonitorIpHolder {
        private static final MonitorIp monitorIp = new MonitorIp();
    }

    public static MonitorIp getInstance() {
        return MonitorIpHolder.monitorIp;
    }

    /**
     * The IP set covers all E10_MICRO machines. The type set holds service names, restricted to
     * the request IPs when any are given; outside new container deployments "-service" is removed
     * from each name.
     */
    public Map<String, Collection<String>> getMonitorIp(GetMonitorIpIptVO getMonitorIpIptVO) {

        Map<String, Collection<String>> rs = new HashMap<>();

        // 机器ip集合
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        Set<String> ips = new HashSet<>();
        for (ServerInfo serverInfo : serverInfos) {
            ips.add(serverInfo.getMachineInfo().getIp());
        }
        // 服务类型集合
        Set<String> fuctionTypes = new HashSet<>();
        Map<String, List<ServerInfo>> serverNameKeyMap = ServerInfoManager.getInstance(ActionType.OTHER).getServerNameKeyMap();
        for (String serverName : serverNameKeyMap.keySet()) {
            if (serverNameKeyMap.get(serverName) != null && serverNameKeyMap.get(serverName).size() > 0 && !"E10_MICRO".equals(serverNameKeyMap.get(serverName).get(0).getServertype())) {
                continue;
            }

            List<ServerInfo> serverInfoList = serverNameKeyMap.get(serverName);
            if (!CollectionUtils.isEmpty(getMonitorIpIptVO.getIps())) {
                for (ServerInfo serverInfo : serverInfoList) {
                    if (getMonitorIpIptVO.getIps().contains(serverInfo.getMachineInfo().getIp())) {
                        // New container deployments keep the full service name; otherwise
                        // "-service" is removed, so "hrm-service" becomes "hrm".
                        if(ContainerUtil.isNewContainerDeploy()){
                            fuctionTypes.add(serverName);
                        } else {
                            fuctionTypes.add(serverName.replace("-service", ""));
                        }
                    }
                }
            } else {
                if(ContainerUtil.isNewContainerDeploy()){
                    fuctionTypes.add(serverName);
                } else {
                    fuctionTypes.add(serverName.replace("-service", ""));
                }
            }
        }
        // 机器人模式下还需添加该IP上的周边服务类型
        if(getMonitorIpIptVO.getRobotStatus()) {
            // Services of type around_server on the first request IP are added by their raw names,
            // without removing "-service".
            List<ServerInfo> aroundServer = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
            for(ServerInfo serverInfo : aroundServer) {
                if (serverInfo.getMachineInfo().getIp().equals(getMonitorIpIptVO.getIps().get(0))) {
                    fuctionTypes.add(serverInfo.getServerName());
                }
            }
            // 也需要日志搜索类型
            List<ServerInfo> elk = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK");
            for(ServerInfo serverInfo : elk) {
                if (serverInfo.getMachineInfo().getIp().equals(getMonitorIpIptVO.getIps().get(0))) {
                    fuctionTypes.add(serverInfo.getServerName());
                }
            }
        }
        rs.put("ips", ips);
        rs.put("fuctionTypes", fuctionTypes);
        return rs;
    }


    /**
     * With server ids, returns E10_MICRO servers whose id is in that collection. Otherwise it
     * matches the search text as a substring of the IP or the server name, so search must not be
     * null.
     */
    public List<ServerInfo> getMonitorList(GetMonitorIpIptVO getMonitorIpIptVO) {
        // 机器ip集合
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        if (!CollectionUtils.isEmpty(getMonitorIpIptVO.getServerIds())) {
            List<ServerInfo> collect = serverInfos.stream().filter(x -> {
                if (getMonitorIpIptVO.getServerIds().contains(x.getId())) {
                    return true;
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
            return collect;
        } else {
            List<ServerInfo> collect = serverInfos.stream().filter(x -> {
                if (x.getMachineInfo().getIp().contains(getMonitorIpIptVO.getSearch())) {
                    return true;
                }
                if (x.getServerName().contains(getMonitorIpIptVO.getSearch())) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
            for (ServerInfo serverInfo : collect) {
                // Renames the returned servers to their display names from ServerShowNameManager,
                // using the stored name when no display name applies.
                serverInfo.setServerName(ServerShowNameManager.getServerShowName(serverInfo.getId(), serverInfo.getServerName()));
            }
            return collect;
        }

    }

    /**
     * Picks one of four lookups by which arguments are blank, then keeps only E10_MICRO servers
     * and returns their distinct names. removeIf edits the list that the manager returns, so those
     * lists must be mutable.
     */
    public Set<String> getServerNames(String search, String ip) {
        Set<String> rs = new HashSet<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        // 有IP无服务名
        if (StringUtils.isNotBlank(ip) && StringUtils.isBlank(search)) {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
            // 有服务名无IP
        } else if (StringUtils.isNotBlank(search) && StringUtils.isBlank(ip)) {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosLikeServerName(search);
            // 服务名IP都有
        } else if (StringUtils.isNotBlank(ip) && StringUtils.isNotBlank(search)) {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosLikeServerName(search);
            // Fuzzy name match first, then an exact IP filter.
            serverInfos.removeIf(serverInfo -> !serverInfo.getMachineInfo().getIp().equals(ip));
            // IP服务名都没有返回所有
        } else {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        }
        serverInfos.removeIf(serverInfo -> !serverInfo.getServertype().equals("E10_MICRO"));
        serverInfos.forEach(serverInfo -> {
            rs.add(serverInfo.getServerName());
        });
        return rs;
    }

    /**
     * Mirrors getServerNames with the roles swapped: fuzzy on IP, exact on server name. It returns
     * the distinct machine IPs of the E10_MICRO servers left.
     */
    public Set<String> getIps(String search, String serverName) {
        Set<String> rs = new HashSet<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        // 有serverName无search
        if (StringUtils.isNotBlank(serverName) && StringUtils.isBlank(search)) {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            // 有IP无服务名
        } else if (StringUtils.isNotBlank(search) && StringUtils.isBlank(serverName)) {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosLikeIp(search);
            // 服务名IP都有
        } else if (StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(search)) {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosLikeIp(search);
            // Fuzzy IP match first, then an exact server-name filter.
            serverInfos.removeIf(serverInfo -> !serverInfo.getServerName().equals(serverName));
            // IP服务名都没有返回所有
        } else {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        }
        serverInfos.removeIf(serverInfo -> !serverInfo.getServertype().equals("E10_MICRO"));
        serverInfos.forEach(serverInfo -> {
            rs.add(serverInfo.getMachineInfo().getIp());
        });
        return rs;
    }

    /**
     * Seven built-in log types come first, then one entry per property: the key is the type and
     * the value is the label. Properties have no defined order.
     */
    public List<LogSearchTypeVO> getLogTypes() {
        List<LogSearchTypeVO> rs = new ArrayList<>();
        rs.add(new LogSearchTypeVO("sys", "业务日志(sys.log)"));
        rs.add(new LogSearchTypeVO("sys-err", "错误日志(sys-err.log)"));
        rs.add(new LogSearchTypeVO("catalina", "中间件日志(catalina.log)"));
        rs.add(new LogSearchTypeVO("sys-dubbo", "rpc日志(sys-dubbo.log)"));
        rs.add(new LogSearchTypeVO("sys-http", "http日志(sys-http.log)"));
        rs.add(new LogSearchTypeVO("sys-redis", "redis日志(sys-redis.log)"));
        rs.add(new LogSearchTypeVO("sys-sql", "sql日志(sys-sql.log)"));
        if (logTypeProperties != null) {
            for (String key : logTypeProperties.stringPropertyNames()) {
                rs.add(new LogSearchTypeVO(key, logTypeProperties.getProperty(key)));
            }
        }
        return rs;
    }
}
