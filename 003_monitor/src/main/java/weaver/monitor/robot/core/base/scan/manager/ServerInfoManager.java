/*
 * Keeps an in-memory registry of monitored servers keyed by id, saves it to env.properties, and
 * checks each non-master server's health over HTTP or a port check. Entries enter through
 * putServerInfo, which validates them and reuses the id of a matching stored entry so a re-put
 * replaces it instead of adding a duplicate. readEnvFromProp replays saved entries the same way,
 * and syncId rekeys entries to ids returned by SyncServerId. The static envConfProp is shared by
 * load and save, so readEnvFromProp must run before saveEnvIntoProp or removeServerInfo if keys
 * not written by this class are to survive the rewrite. updateAllServerStatus and
 * updateAccessStatusById turn probe results into status codes and copy them onto the caller's
 * activated list.
 */
package weaver.monitor.robot.core.base.scan.manager;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.SyncServerId;
import weaver.monitor.robot.core.connect.HttpClient;
import weaver.monitor.robot.core.entity.CheckAccessResult;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.WeaverImHelper;
import weaver.monitor.robot.core.util.RuntimeUtil;

public class ServerInfoManager {
    protected static final Logger logger = LogManager.getLogger(ServerInfoManager.class);
    /**
     * The list-returning readers below copy values into new lists, but the ServerInfo objects
     * inside are the stored ones, so changing them changes the registry.
     */
    private final ConcurrentHashMap<String, ServerInfo> serverInfos = new ConcurrentHashMap<>();
    public static final String LOCAL = "1";
    public static final String ROBOT = "0";
    public static final String JOINER = ".";

    /**
     * 对服务执行的后置操作
     */
    public void scanAfterOperation(List<ServerInfo> activatedServers){
        // 个别服务启动目录会变，特批处理下
        for (ServerInfo serverInfo : serverInfos.values()) {
            // The loop walks the registry rather than activatedServers. When a stored redis
            // directory is missing, the port is appended to the path with no separator, e.g.
            // /opt/redis and port 6379 give /opt/redis6379, and the stored path is replaced only
            // if that directory exists.
            if("around_server".equals(serverInfo.getServertype()) && "redis".equals(serverInfo.getServerName())){
                File redisDir = new File(serverInfo.getServerDir());
                if(redisDir.exists()){
                    continue;
                }
                File realRedisDir = new File(redisDir.getAbsolutePath() + serverInfo.getServerport());
                if(realRedisDir.exists()){
                    serverInfo.setServerDir(realRedisDir.getAbsolutePath());
                }
            }
        }
        // 处理扫描现已不存在的服务
        activatedServers.removeIf(activatedServer -> !new File(activatedServer.getServerDir()).exists());
        // 处理java监测，不展示中间件
        activatedServers.removeIf(activatedServer -> System.getProperty("tongweb.base") != null &&
                new File(activatedServer.getServerDir()).getAbsolutePath().equals(new File(System.getProperty("tongweb.base")).getAbsolutePath()));
    }


    /**
     * Returns null for an unknown id, yet the file is still rewritten. If another entry shares the
     * removed server's ipPortServerName, saveEnvIntoProp writes that key again from the remaining
     * entry.
     */
    public ServerInfo removeServerInfo(String serverId) {
        ServerInfo serverInfo = serverInfos.remove(serverId);
        // The file is rewritten straight after removal. saveEnvIntoProp only sets keys and never
        // clears them, so the removed server's key is dropped here first.
        if (serverInfo != null) {
            envConfProp.remove("serverInfo_" + serverInfo.getIpPortServerName());
        }
        saveEnvIntoProp();
        return serverInfo;
    }

    public void syncId() {
        // The values are copied first because putServerInfo below can remove an entry and re-add
        // it under a new id while the loop runs.
        List<ServerInfo> serverInfosTmp = new ArrayList<>(serverInfos.values());
        for (ServerInfo serverInfo : serverInfosTmp) {
            try {
                // The lookup key joins ipPortServerName and the absolute server directory with a
                // dash.
                String syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(serverInfo.getIpPortServerName() + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                // With no match, the -service suffix is toggled and the lookup retried. On a hit,
                // serverName is renamed to the variant that matched, e.g. weaver-x-service becomes
                // weaver-x when only the key without the suffix is found.
                if (syncServerId == null) {
                    if (serverInfo.getServerName().trim().endsWith("-service")) {
                        String ipPortServerName = serverInfo.getIpPortServerName().replace("-service", "");
                        syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                        if (syncServerId != null) {
                            serverInfo.setServerName(serverInfo.getServerName().trim().replace("-service", ""));
                        }
                    } else {
                        String ipPortServerName = serverInfo.getIpPortServerName() + "-service";
                        syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                        if (syncServerId != null) {
                            serverInfo.setServerName(serverInfo.getServerName().trim() + "-service");
                        }
                    }
                }
                if (syncServerId != null) {
                    // The sync_ prefix tells putServerInfo to adopt this id and drop the entry
                    // stored under the old one.
                    serverInfo.setId("sync_" + syncServerId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A lookup failure skips the re-put, so the entry keeps its old id.
                continue;
            }
            // Entries with no sync id are re-put under their own id, which also resets
            // isMasterNode to 0. A ServerInfoException thrown here is outside the try and ends the
            // loop.
            putServerInfo(serverInfo);
        }
    }

    private static class ServerInfoManagerHolder {
        /**
         * Holder idiom: JVM class initialization creates the single instance lazily and only once,
         * on the first getInstance call.
         */
        private static final ServerInfoManager SERVER_INFO_MANAGER = new ServerInfoManager();
    }

    public static ServerInfoManager getInstance() {
        return ServerInfoManagerHolder.SERVER_INFO_MANAGER;
    }

    /**
     * Resolved once when the class is initialized, and envFile is built from it then, so
     * reassigning envFilePath later does not change where reads and saves go.
     */
    public static String envFilePath = RuntimeUtil.getAppConfPath() + File.separator + "env.properties";
    public static File envFile = new File(envFilePath);
    /**
     * Keys loaded from the file stay here and are written back on every save, while saves only add
     * or overwrite serverInfo_ keys.
     */
    private static Properties envConfProp = new Properties();

    public void putServerInfo(ServerInfo serverInfo) {
        // Every stored entry is forced to non-master here, before validation, so the isMasterNode
        // check in checkParams cannot fail on this path.
        serverInfo.setIsMasterNode(0);
        checkParams(serverInfo);
        // A sync_ id comes from syncId. The prefix is stripped, and the first stored entry with
        // the same port, name, absolute directory and IP is removed, e.g. an entry stored under
        // abc that arrives as sync_42 ends up under 42 with abc gone.
        if (serverInfo.getId().startsWith("sync_")) {
            String sid = serverInfo.getId().replace("sync_", "");
            serverInfo.setId(sid);
            String oldId = null;
            for (String id : serverInfos.keySet()) {
                ServerInfo oldServerInfo = serverInfos.get(id);
                if (oldServerInfo.getServerport().equals(serverInfo.getServerport()) && oldServerInfo.getServerName().equals(serverInfo.getServerName())
                        && new File(oldServerInfo.getServerDir()).getAbsolutePath().equals(new File(serverInfo.getServerDir()).getAbsolutePath()) &&
                        oldServerInfo.getMachineInfo().getIp().equals(serverInfo.getMachineInfo().getIp())) {
                    oldId = id;
                    break;
                }
            }
            if (oldId != null) {
                serverInfos.remove(oldId);
            }
        } else {
            // Otherwise the object takes the id of the first entry with the same ipPortServerName
            // and absolute directory. It also inherits that entry's scan group and server URL, and
            // the old values override the new object's whenever they are non-null.
            for (String id : serverInfos.keySet()) {
                ServerInfo oldServerInfo = serverInfos.get(id);
                if (oldServerInfo.getIpPortServerName().equals(serverInfo.getIpPortServerName()) && new File(oldServerInfo.getServerDir()).getAbsolutePath().equals(new File(serverInfo.getServerDir()).getAbsolutePath())) {
                    if(oldServerInfo.getScanGroupName() != null){
                        serverInfo.setScanGroupName(oldServerInfo.getScanGroupName());
                    }
                    if (oldServerInfo.getServerUrl() != null) {
                        serverInfo.setServerUrl(oldServerInfo.getServerUrl());
                    }
                    serverInfo.setId(id);
                    break;
                }
            }
        }
        // With no match, the caller's own id is used, which checkParams has already required to be
        // non-null.
        serverInfos.put(serverInfo.getId(), serverInfo);
    }

    private static class ServerInfoException extends RuntimeException {
        public ServerInfoException() {
            super("ServerInfoList only ServerInfoType!");
        }

        public ServerInfoException(String message) {
            super(message);
        }
    }

    /**
     * Failures throw the unchecked ServerInfoException with the object appended to the message.
     * readEnvFromProp catches it per entry.
     */
    private void checkParams(ServerInfo serverInfo) {
        if (serverInfo.getIsMasterNode() == null) {
            throw new ServerInfoException("IsMasterNode must not be null" + serverInfo);
        }
        if (serverInfo.getServertype() == null) {
            throw new ServerInfoException("ServerType must not be null" + serverInfo);
        }
        if (serverInfo.getServerName() == null) {
            throw new ServerInfoException("ServerName must not be null" + serverInfo);
        }
        if (serverInfo.getMachineInfo().getIp() == null) {
            throw new ServerInfoException("Ip must not be null" + serverInfo);
        }
        if (serverInfo.getServerport() == null) {
            throw new ServerInfoException("Port must not be null:" + serverInfo);
        }
        if (serverInfo.getId() == null) {
            throw new ServerInfoException("ID must not be null" + serverInfo);
        }
    }

    /**
     * Builds a new map on each call. Entries that share an ipPortServerName but differ in
     * directory land in the same list, in registry iteration order.
     */
    public Map<String, List<ServerInfo>> getIpPortServerNameKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : serverInfos.values()) {
            List<ServerInfo> serverInfoList = new ArrayList<>();
            if (rs.containsKey(serverInfo.getIpPortServerName()) && rs.get(serverInfo.getIpPortServerName()) != null) {
                serverInfoList = rs.get(serverInfo.getIpPortServerName());
            }
            serverInfoList.add(serverInfo);
            rs.put(serverInfo.getIpPortServerName(), serverInfoList);
        }
        return rs;
    }

    /**
     * An entry counts as local when isMasterNode is 1. putServerInfo stores every entry with 0, so
     * only entries changed afterwards through the shared objects are returned.
     */
    public List<ServerInfo> getLocalServerInfos() {
        List<ServerInfo> rs = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos.values()) {
            if (serverInfo.getIsMasterNode() == 1) {
                rs.add(serverInfo);
            }
        }
        return rs;
    }

    public List<ServerInfo> getRobotServerInfos() {
        List<ServerInfo> rs = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos.values()) {
            // The complement of getLocalServerInfos: every entry whose isMasterNode is not 1.
            if (serverInfo.getIsMasterNode() != 1) {
                rs.add(serverInfo);
            }
        }
        return rs;
    }

    public List<ServerInfo> getAllServerInfos() {
        return new ArrayList<ServerInfo>(serverInfos.values());
    }

    public List<ServerInfo> getServerInfosByIp(String ip) {
        List<ServerInfo> rs = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos.values()) {
            if (serverInfo.getMachineInfo().getIp().equals(ip)) {
                rs.add(serverInfo);
            }
        }
        return rs;
    }

    public List<ServerInfo> getServerInfosByServerName(String serverName) {
        List<ServerInfo> rs = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos.values()) {
            if (serverInfo.getServerName().equals(serverName)) {
                rs.add(serverInfo);
            }
        }
        return rs;
    }

    public List<ServerInfo> getServerInfosByIpPortServerName(String ipPortServerName) {
        List<ServerInfo> rs = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos.values()) {
            if (serverInfo.getIpPortServerName().equals(ipPortServerName)) {
                rs.add(serverInfo);
            }
        }
        return rs;
    }

    /**
     * Always a one-element list; for an unknown id that element is null rather than the list being
     * empty.
     */
    public List<ServerInfo> getServerInfosByID(String id) {
        List<ServerInfo> rs = new ArrayList<>();
        rs.add(serverInfos.get(id));
        return rs;
    }

    /**
     * Only non-master registry entries are checked. Each one is matched against every activated
     * server, either when the activated id contains the stored id as a substring or when port and
     * absolute directory are equal. Each match triggers a fresh probe and copies the status onto
     * the activated object, so two matches mean two probes.
     */
    public void updateAllServerStatus(List<ServerInfo> activatedServers) {
        for (ServerInfo serverInfo : serverInfos.values()) {
            try {
                if (serverInfo.getIsMasterNode() == 0) {
                    boolean flag = true;
                    for (ServerInfo activatedServer : activatedServers) {
                        if (activatedServer.getId().contains(serverInfo.getId()) || (serverInfo.getServerport().equals(activatedServer.getServerport()) && new File(serverInfo.getServerDir()).getAbsolutePath().equals(new File(activatedServer.getServerDir()).getAbsolutePath()))) {
                            updateAccessStatusById(serverInfo);
                            activatedServer.setServerstatus(serverInfo.getServerstatus());
                            flag = false;
                        }
                    }
                    // An unmatched E10_MICRO entry whose name lacks weaver-im gets status 1
                    // without a probe. Other unmatched entries keep their previous status.
                    if (flag && serverInfo.getServertype().equals("E10_MICRO") && !serverInfo.getServerName().contains("weaver-im")) {
                        serverInfo.setServerstatus(1);
                    }
                }
            } catch (Exception e) {
                // An error on one entry, such as a null field, is printed and the loop continues
                // with the next.
                e.printStackTrace();
            }
        }
    }

    public ServerInfo updateAccessStatusById(ServerInfo serverInfo) {
        // Master entries are returned unchanged. For the others, the endpoint is chosen by name
        // and the first matching branch wins, e.g. a name containing both ecode-ide and -gateway
        // takes the ecode-ide branch.
        if (serverInfo.getIsMasterNode() == 0) {
            // -1 marks that no code was obtained. It stays -1 when an exception is thrown before
            // any code is read.
            Integer code = -1;
            String error = null;
            try {
                if ("weaver-file-online".equals(serverInfo.getServerName())) {
                    Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl(), new HashMap<>(), "utf-8");
                    code = (Integer) response.get("code");
                    error = (String) response.get("error");
                } else if (serverInfo.getServerName().contains("ecode-ide")) {
                    Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl(), new HashMap<>(), "utf-8");
                    code = (Integer) response.get("code");
                    error = (String) response.get("error");
                } else if (serverInfo.getServerName().contains("weaver-serverless")) {
                    // Serverless must answer with the exact body health. Any other body forces
                    // code 405, which maps to status 1 below, and the error falls back to the body
                    // text when the client reports none.
                    Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl() + "/api/ecode/serverless/schedule/health", new HashMap<>(), "utf-8");
                    code = (Integer) response.get("code");
                    String content = (String) response.get("content");
                    if (!StringUtils.equals(content, "health")) {
                        logger.error("serverless健康检查接口返回:{}", content);
                        code = 405;
                        error = response.get("error") == null ? content : (String) response.get("error");
                    }
                } else if (serverInfo.getServerName().contains("-gateway")) {
                    Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl(), new HashMap<>(), "utf-8");
                    code = (Integer) response.get("code");
                    // Gateways are tried at their base URL first and fall back to /actuator/health
                    // when that gives no code or 404. The error then comes from whichever response
                    // was used last.
                    if (code == null ||code == 404){
                        response = HttpClient.doGetAndCode(serverInfo.getServerUrl()+"/actuator/health", new HashMap<>(), "utf-8");
                        code = (Integer) response.get("code");
                    }
                    error = (String) response.get("error");
                } else if ("weaver-intunifyauth-backserver".equals(serverInfo.getServerName()) || "weaver-intunifyauth-backserver-service".equals(serverInfo.getServerName())) {
                    Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl() + "/remote/health.jsp", new HashMap<>(), "utf-8");
                    code = (Integer) response.get("code");
                    error = (String) response.get("error");
                } else if("weaver-im".equals(serverInfo.getServerName())){
                    // weaver-im is judged by WeaverImHelper.checkPortByNetStat on its port instead
                    // of HTTP, mapped to 200 or 500, and no error text is set.
                    code = WeaverImHelper.checkPortByNetStat(serverInfo.getServerport())?200:500;
                } else {
                    Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl()+"/remote/emonitor/health", new HashMap<>(), "utf-8");
                    code = (Integer) response.get("code");
                    error = (String) response.get("error");
                }
            } catch (Throwable e) {
                // Any Throwable ends up here, including a failed cast of a response field. The
                // code keeps its last assigned value.
                error = "检测异常" + e.getMessage();
                logger.error("检测访问状态错误!{}:{}", serverInfo.getIpPortServerName(), e);
            }
            // Any code below 402 other than -1 gives status 6, e.g. 200 or 401. Anything else,
            // including null, gives 5, except for ecode-ide and serverless: there 404 still gives
            // 6 and all other failures give 1.
            if (code != null && code < 402 && code != -1) {
                serverInfo.setServerstatus(6);
            } else {
                if (serverInfo.getServerName().contains("ecode-ide") || serverInfo.getServerName().contains("weaver-serverless")) {
                    if (code != null && code == 404) {
                        serverInfo.setServerstatus(6);
                    } else {
                        serverInfo.setServerstatus(1);
                    }
                } else {
                    serverInfo.setServerstatus(5);
                }
            }
            // The access message is replaced on every probe with the current error, which is null
            // unless the response or an exception supplied one.
            serverInfo.setAccessStatus(CheckAccessResult.builder().msg(error).build());
        }

        return serverInfo;
    }

    public static void readEnvFromProp() {
        FileInputStream fileInputStream = null;
        try {
            // If the file cannot be opened or loaded, the failure is swallowed and the replay
            // below uses whatever envConfProp already holds.
            fileInputStream = new FileInputStream(envFile);
            envConfProp.load(fileInputStream);
        } catch (Exception e) {
        } finally {
            try {
                fileInputStream.close();
            } catch (Exception e) {
            }
        }
        for (Object key : envConfProp.keySet()) {
            try {
                String keyString = (String) key;
                // Only serverInfo_ keys are parsed as JSON into ServerInfo and sent through
                // putServerInfo, so they are validated and merged like scanned entries. A bad
                // entry is printed and skipped.
                if (keyString.startsWith("serverInfo_")) {
                    String value = envConfProp.getProperty(keyString);
                    ServerInfoManager.getInstance().putServerInfo(JSON.parseObject(value, ServerInfo.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveEnvIntoProp() {
        OutputStreamWriter writer = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Opening the stream truncates the file before anything is written. store then writes
            // all of envConfProp, so the result holds every loaded key plus one serverInfo_ key
            // per ipPortServerName group.
            fileOutputStream = new FileOutputStream(envFile);
            writer = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            Map<String, List<ServerInfo>> map = getIpPortServerNameKeyMap();
            Set<String> set = map.keySet();
            for (String key : set) {
                // Only the first server of each group is saved, so two directories under one
                // ipPortServerName save as one entry. The value is the object's toString, which
                // readEnvFromProp later parses as JSON.
                envConfProp.setProperty("serverInfo_" + key, map.get(key).get(0).toString());
            }
            envConfProp.store(writer, "GENERATED BY MONITOR WEB " + StandardCharsets.UTF_8);
        } catch (Exception e) {
            // The error is logged and not rethrown. The truncation done when the stream was opened
            // may already have happened.
            logger.error("保存env配置失败!{}", envFilePath, e);
        } finally {
            // Closing the writer also closes the FileOutputStream beneath it.
            IOUtils.closeQuietly(writer);
        }
    }
}
