/*
 * Keeps the monitor's server records in a database table through ServerInfoContainerMapper and
 * reads them back on every call rather than caching them; only the no-install list is held in
 * memory. The single instance, built on first getInstance, makes sure the local machine and agent
 * are registered and installs database triggers that suit the deployment mode. Scan results come
 * in through putServerInfo and updateAllServerStatus, which match them to stored rows by id, by
 * directory and port, or by ip, port and name. Access probes over HTTP or through a curl run via
 * the K8s helper turn response codes into serverstatus 5 or 6, and getServerState maps those
 * stored values, plus recent warning rows, to display states. Records can also be written to and
 * reloaded from properties files in the external config directory.
 */
package weaver.monitor.rule.common.base.scan.manager;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ContainerServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImLevelDBServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoContainerMapper;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.constant.ServerState;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.WaringMessage;
import weaver.monitor.vo.dto.WaringMessageDTO;

/**
 * Database-backed ServerInfoManager. Its only instance is reached through getInstance, because the
 * constructor is private.
 */
public class ServerInfoContainerManager extends ServerInfoManager {


    protected static final Logger logger = Logger.getLogger(ServerInfoContainerManager.class);

    /**
     * Taken from the Spring context when the instance is built. Only getServerState uses it, to
     * count and read rows in the warning tables with plain SQL.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Filled by putNoInstallServerInfo and written out by saveNoInstallIntoProp. It lives only in
     * memory and grows for the life of the singleton, since saving does not empty it.
     */
    private List<ServerInfo> noInstallServerInfos;
    /**
     * getNodeKeyMap keys its groups by isMasterNode turned into a string, so "1" and "0" select
     * the master and non-master groups. getRobotServerInfos reads the "0" group.
     */
    public static final String LOCAL = "1";
    public static final String ROBOT = "0";

    public static final String JOINER = ".";

    /**
     * By the time this body runs, the instance initializer has already set
     * serverInfoContainerMapper, even though that field is declared further down. Java runs all
     * instance initializers before a constructor body.
     */
    private ServerInfoContainerManager() {

        // The machine and the agent are each registered only when the manager has none yet.
        // isMasterMonitor checks made later through MachineInfoManager depend on a local machine
        // being present.
        if (MachineInfoManager.getInstance().getLocalMachine() == null) {
            MachineInfoManager.getInstance().setLocalMachine();
        }
        Map<String, Object> agent = MonitorAgentManager.getInstance().getLocalAgent();
        if (agent == null || agent.size() == 0) {
            MonitorAgentManager.getInstance().setLocalAgent();
        }
        // Which pair of triggers gets created depends on the deployment mode. Each create call has
        // its own try block and every failure is swallowed, so one failed statement does not stop
        // the others or stop the singleton from being built.
        if (!ContainerUtil.isNewContainerDeploy()) {
            try {
                serverInfoContainerMapper.createUpdateTrigger();
            } catch (Exception e) {
            }
            try {
                serverInfoContainerMapper.createInsertTrigger();
            } catch (Exception e) {
            }
        } else {
            try {
                serverInfoContainerMapper.createUpdateContainerTrigger();
            } catch (Exception e) {
            }
            try {
                serverInfoContainerMapper.createInsertContainerTrigger();
            } catch (Exception e) {
            }
        }
        // The server-info trigger is dropped and then created again each time the singleton is
        // built. A failure in either step is ignored.
        try {
            serverInfoContainerMapper.dropServerInfoTrigger();
        } catch (Exception e) {
        }
        try {
            serverInfoContainerMapper.createUpdateServerInfoTrigger();
        } catch (Exception e) {
        }
        String sort = envConfProp.getProperty("sort");
        noInstallServerInfos = new ArrayList<>();
    }

    /**
     * Builds a ServerInfo from a row map keyed by column name. Every value is read with toString,
     * so a missing key or null value throws NullPointerException. For install_path "/opt/s", the
     * start script is "/opt/s/bin/startup.sh" and both script directories are "/opt/s/bin". enable
     * is "1" only when deleted is "0", enable is "1" and status is "4" all at once. isMasterNode
     * is 1 only when the machine's name equals the fixed name literal. The MachineInfo attached
     * carries only the id.
     */
    @Override
    public ServerInfo makeServerMachineToServerInfo(Map<String, Object> serverMachine) {
        String machineName = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.get("machine_id").toString()).getMachineName();
        MachineInfo machineInfo  = new MachineInfo();
        machineInfo.setId(serverMachine.get("machine_id").toString());
        ServerInfo.ServerInfoBuilder serverInfoBuilder = new ServerInfo.ServerInfoBuilder();
        ServerInfo serverInfo = serverInfoBuilder
            .ID(serverMachine.get("id").toString())
            .machineInfo(machineInfo)
            .serverName(serverMachine.get("server_name").toString())
            .servertype(serverMachine.get("server_type").toString())
            .serverport(serverMachine.get("server_port").toString())
            .serverDir(serverMachine.get("install_path").toString())
            .startServerSh(serverMachine.get("install_path") + "/bin/startup.sh")
            .startServerShDir(serverMachine.get("install_path").toString()+"/bin")
            .stopServerSh( serverMachine.get("install_path").toString() + "/bin/shutdown.sh")
            .stopServerShDir( serverMachine.get("install_path").toString() + "/bin")
            .enable( ("0".equals(serverMachine.get("deleted").toString()) && "1".equals(serverMachine.get("enable").toString()) && "4".equals(serverMachine.get("status").toString()) ) ?"1":"0")
            .installStatus(Integer.parseInt(serverMachine.get("status").toString()))
            .isInstalled(1)
            .isMasterNode("运维平台主节点".equals(machineName)?1:0)
            .build();
        return serverInfo;
    }

    /**
     * Returns true when the mapper reports at least one deleted row, and false when no row had
     * that id.
     */
    @Override
    public boolean deleteServer(String serverId) {
        return this.serverInfoContainerMapper.deleteById(serverId) > 0;
    }

    /**
     * Holder-class idiom. The JVM builds SERVER_INFO_MANAGER once, on the first getInstance call,
     * and class-initialization locking covers concurrent first callers.
     */
    private static class ServerInfoManagerHolder {
        private static final ServerInfoContainerManager SERVER_INFO_MANAGER = new ServerInfoContainerManager();
    }

    public static ServerInfoContainerManager getInstance() {
        return ServerInfoManagerHolder.SERVER_INFO_MANAGER;
    }

    /**
     * Both paths are fixed once, when the class is initialized, from the external config
     * directory. Later changes to that directory do not move them.
     */
    public static String envFilePath = RuntimeUtil.getExtConfigFilePath() + File.separator + "env.properties";
    public static String noInstallServerFilePath = RuntimeUtil.getExtConfigFilePath() + File.separator + "noInstallServer.properties";
    public static File envFile = new File(envFilePath);
    public static File noInstallServerFile = new File(noInstallServerFilePath);

    /**
     * Shared across all callers because it is static. readEnvFromProp replaces it with the file's
     * contents, and saveEnvIntoProp adds entries to it before writing, so keys from earlier loads
     * are kept.
     */
    private static Properties envConfProp = new Properties();
    private static Properties noInstallServerProp = new Properties();
    private ServerInfoContainerMapper serverInfoContainerMapper;

    {
        serverInfoContainerMapper = SpringContextUtil.getBean(ServerInfoContainerMapper.class);
    }


    /**
     * Checked exception that carries only a message.
     */
    public static class ClearServerInfoException extends Exception {

        public ClearServerInfoException(String message) {
            super(message);
        }

    }

    /**
     * Upserts a scanned server. Stored matches come from formatExpServerName. With no match, the
     * server is inserted only when no row has its id yet. With matches, an update happens only for
     * servers that are not weaver-serverless or ecode-ide and are either named redis or of type
     * E10_MICRO without the name weaver-im. For example, around_server "mysql" returns at once.
     * Any Throwable is printed and swallowed, so callers never see a failure.
     */
    @Override
    public void putServerInfo(final ServerInfo serverInfo) {
        try {
            List<ServerInfo> serverInfos = formatExpServerName(serverInfo);
            if (serverInfos.size() > 0) {
                if ((!"redis".equals(serverInfo.getServerName()) && (!"E10_MICRO".equals(serverInfo.getServertype()) || "weaver-im".equals(serverInfo.getServerName()))) || "weaver-serverless".equals(serverInfo.getServerName()) || "ecode-ide".equals(serverInfo.getServerName())){
                    return;
                }
                ServerInfo oldServerInfo = serverInfos.get(0);
                // With several matches, the one whose id equals the incoming id is used and the
                // others are disabled. If none has that id, the first match is used and nothing is
                // disabled.
                if (serverInfos.size() > 1) {
                    boolean findId = false;
                    for (ServerInfo serverInfo1 : serverInfos) {
                        if (serverInfo1.getId().equals(serverInfo.getId())) {
                            findId = true;
                            oldServerInfo = serverInfo1;
                            break;
                        }
                    }
                    if (findId) {
                        //将ipPort重复但不是同一serverId的enable设置为0
                        for (ServerInfo serverInfo1 : serverInfos) {
                            if (!serverInfo1.getId().equals(serverInfo.getId())) {
                                serverInfo1.setEnable("0");
                                serverInfoContainerMapper.updateByServerId(serverInfo1);
                            }
                        }
                    }
                }
                // The incoming record takes the stored id so that updateByServerId writes the
                // matched row. The write is skipped when serverstatus is null or the id is the
                // literal text "null".
                serverInfo.setId(oldServerInfo.getId());
                if (serverInfo.getServerstatus() == null || serverInfo.getId().equals("null")) {
                    logger.error("putServerStatus error!,{}", serverInfo);
                    return;
                }
                serverInfoContainerMapper.updateByServerId(serverInfo);
            } else {
                if (serverInfoContainerMapper.getByID(serverInfo.getId()).size() <= 0) {
                    serverInfoContainerMapper.add(serverInfo);
                }

            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Links a container-env server to an existing record on the same machine name. Any record
     * there of type E10_MICRO, or named e10-front ignoring case, counts as existing, whatever its
     * own name. If one is found, its id is copied into the argument and true is returned with no
     * write. Otherwise the result is whether the insert affected a row.
     */
    @Override
    public boolean addServerInfoInContainerEnv(ServerInfo serverInfo) {

        List<ServerInfo> serverInfos = getServerInfosByMachineName(serverInfo.getMachineInfo().getMachineName())
            .stream().filter(serverInfo1 -> serverInfo1.getServertype().equals("E10_MICRO") || StringUtils.equalsIgnoreCase(serverInfo1.getServerName(),"e10-front")).collect(Collectors.toList());
        if (serverInfos.size() == 0) {
            return serverInfoContainerMapper.add(serverInfo) > 0;
        } else {
            serverInfo.setId(serverInfos.get(0).getId());
            return true;
        }
    }

    /**
     * Falls back to the other spelling of the name only when the exact lookup finds nothing.
     * "foo-service" becomes "foo" and "foo" becomes "foo-service". The endsWith test runs on the
     * trimmed name, but replace removes every "-service" from the untrimmed one, so
     * "a-service-b-service" becomes "a-b". The copy keeps the argument's ip and port, so only the
     * name differs.
     */
    private List<ServerInfo> formatExpServerName(ServerInfo serverInfo) {
        List<ServerInfo> serverInfos = getServerInfosByIpPortServerName(serverInfo);
        if (serverInfos == null || serverInfos.size() == 0) {
            ServerInfo temp = new ServerInfo();
            BeanUtils.copyProperties(serverInfo, temp);
            temp.setServerName(serverInfo.getServerName().trim().endsWith("-service") ?
                serverInfo.getServerName().replace("-service", "") : (serverInfo.getServerName() + "-service"));
            List<ServerInfo> serverInfos_service = getServerInfosByIpPortServerName(temp);
            if (serverInfos_service != null) {
                serverInfos.addAll(serverInfos_service);
            }
        }
        return serverInfos;
    }

    /**
     * Upserts a record from an install row. The status text must parse as an int, and a parse
     * failure is printed and swallowed with nothing written. enable is "1" only for status 4, and
     * "0" otherwise. The row is updated through updateById when getServerInfosByID finds the id,
     * and inserted otherwise.
     */
    public void putInstallServerInfo(ServerMachine serverMachine) {
        try {
            ServerInfo.ServerInfoBuilder serverInfoBuilder = new ServerInfo.ServerInfoBuilder();
            int installStatus = Integer.parseInt(serverMachine.getStatus());
            serverInfoBuilder.ID(serverMachine.getId())
                    .servertype(serverMachine.getServerType())
                    .serverName(serverMachine.getServerName())
                    .machineInfo(serverMachine.getMachineId())
                    .installStatus(installStatus)
                    .serverport(serverMachine.getServerPort())
                    .serverDir(serverMachine.getInstallPath())
                    .isInstalled(1)
                    .enable("0");
            if (installStatus == 4) {
                serverInfoBuilder.enable("1");
            }
            ServerInfo serverInfo = serverInfoBuilder.build();

            List<ServerInfo> serverInfos = getServerInfosByID(serverInfo.getId());
            if (serverInfos.size() > 0) {
                serverInfoContainerMapper.updateById(serverInfo);
            } else {
                serverInfoContainerMapper.add(serverInfo);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void updatePortById(Integer serverPort, String id) {
        serverInfoContainerMapper.updateServerPortById(serverPort, id);
    }

    /**
     * Adds to memory only. Nothing reaches disk until saveNoInstallIntoProp runs.
     */
    @Override
    public void putNoInstallServerInfo(ServerInfo serverInfo) {

        noInstallServerInfos.add(serverInfo);

    }

    /**
     * The six grouping methods below each run a full queryAll and bucket the rows by one field
     * into a HashMap. A null field becomes the null key, and every row with that null shares one
     * bucket. Here the key is isMasterNode plus "", so 1 becomes "1" and a null becomes "null".
     */
    @Override
    public Map<String, List<ServerInfo>> getNodeKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : getAllServerInfos()) {
            String node = serverInfo.getIsMasterNode() + "";
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(node)) {
                serverInfos = rs.get(node);
            }
            serverInfos.add(serverInfo);
            rs.put(node, serverInfos);
        }
        return rs;
    }

    @Override
    public Map<String, List<ServerInfo>> getServerTypeKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : getAllServerInfos()) {
            String servertype = serverInfo.getServertype();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(servertype)) {
                serverInfos = rs.get(servertype);
            }
            serverInfos.add(serverInfo);
            rs.put(servertype, serverInfos);
        }
        return rs;
    }

    @Override
    public Map<String, List<ServerInfo>> getIpPortServerNameKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : getAllServerInfos()) {
            // saveEnvIntoProp relies on these groups and writes only the first record of each.
            String ipPortServerName = serverInfo.getIpPortServerName();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(ipPortServerName)) {
                serverInfos = rs.get(ipPortServerName);
            }
            serverInfos.add(serverInfo);
            rs.put(ipPortServerName, serverInfos);
        }
        return rs;
    }

    @Override
    public Map<String, List<ServerInfo>> getIdKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : getAllServerInfos()) {
            String id = serverInfo.getId();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(id)) {
                serverInfos = rs.get(id);
            }
            serverInfos.add(serverInfo);
            rs.put(id, serverInfos);
        }
        return rs;
    }

    @Override
    public Map<String, List<ServerInfo>> getIpKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : getAllServerInfos()) {
            String ip = serverInfo.getMachineInfo().getIp();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(ip)) {
                serverInfos = rs.get(ip);
            }
            serverInfos.add(serverInfo);
            rs.put(ip, serverInfos);
        }
        return rs;
    }

    @Override
    public Map<String, List<ServerInfo>> getServerNameKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : getAllServerInfos()) {
            String serverName = serverInfo.getServerName();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(serverName)) {
                serverInfos = rs.get(serverName);
            }
            serverInfos.add(serverInfo);
            rs.put(serverName, serverInfos);
        }
        return rs;
    }

    /**
     * Keeps the rows whose machine id MachineInfoManager reports as the master monitor. The filter
     * runs in Java on a full table read.
     */
    @Override
    public List<ServerInfo> getLocalServerInfos() {
        return getAllServerInfos().stream().filter(serverInfo -> MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())).collect(Collectors.toList());
    }

    /**
     * getE10ServerInfoList removes entries from the list it is given. Here that list is a fresh
     * query result, so no caller's list is changed.
     */
    @Override
    public List<ServerInfo> getLocalE10ServerInfos() {
        return getE10ServerInfoList(getLocalServerInfos());
    }

    /**
     * Returns null rather than an empty list when no row has isMasterNode 0, because HashMap.get
     * finds no "0" key.
     */
    @Override
    public List<ServerInfo> getRobotServerInfos() {
        return getNodeKeyMap().get(ROBOT);
    }

    /**
     * Each call queries the table again. A caller that uses several grouping methods triggers one
     * full read per method.
     */
    @Override
    public List<ServerInfo> getAllServerInfos() {
        return serverInfoContainerMapper.queryAll();
    }


    @Override
    public List<ServerInfo> getServerInfosByIp(String ip) {
        return serverInfoContainerMapper.getServerInfosByIp(ip);
    }

    @Override
    public List<ServerInfo> getServerInfosByMachineId(String machineId) {
        return serverInfoContainerMapper.getServerInfosByMachineId(machineId);
    }

    public List<ServerInfo> getServerInfosByMachineName(String machineName){
        return  serverInfoContainerMapper.getServerInfosByMachineName(machineName);
    }

    @Override
    public List<ServerInfo> getServerInfosLikeIp(String ip) {
        return serverInfoContainerMapper.getServerInfosLikeIp(ip);
    }

    @Override
    public List<ServerInfo> getServerInfosByServerName(String serverName) {
        return serverInfoContainerMapper.getServerInfosByServerName(serverName);
    }

    @Override
    public List<ServerInfo> getServerInfosLikeServerName(String serverName) {
        return serverInfoContainerMapper.getServerInfosLikeServerName(serverName);
    }

    /**
     * "ecology" is an alias for the E10_MICRO type. The paged query below maps it the same way.
     */
    @Override
    public List<ServerInfo> getServerInfosByType(String type) {
        if ("ecology".equals(type)) {
            type = "E10_MICRO";
        }
        return serverInfoContainerMapper.getServerInfosByType(type);
    }

    @Override
    public IPage<ServerInfo> getByTypeAndKeywordAndStatusForPage(Page<ServerInfo> page, String type, Integer status, List<String> keywords, Integer cold, Integer attach, Long roleId,String serverId) {
        if ("ecology".equals(type)) {
            type = "E10_MICRO";
        }
        return serverInfoContainerMapper.getByTypeAndKeywordAndStatusForPage(page, type, status, keywords, cold, attach, roleId,serverId);
    }

    @Override
    public IPage<ServerInfo> getByKeywordAndStatusForPage(Page<ServerInfo> page, Integer status, List<String> keywords) {
        return serverInfoContainerMapper.getByKeywordAndStatusForPage(page, status, keywords);
    }

    /**
     * The lookup key is the machine IP, server port and server name, so the ServerInfo must carry
     * a MachineInfo.
     */
    @Override
    public List<ServerInfo> getServerInfosByIpPortServerName(ServerInfo serverInfo) {
        return serverInfoContainerMapper.getServerInfosByIpPortServerName(serverInfo.getMachineInfo().getIp(), serverInfo.getServerport(), serverInfo.getServerName());
    }

    @Override
    public List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName) {
        return serverInfoContainerMapper.getServerInfoByServerNameOrServerInclude(serverName);
    }

    @Override
    public List<ServerInfo> getServerInfosByID(String id) {
        return serverInfoContainerMapper.getServerInfosByID(id);
    }

    /**
     * Returns "" when no row has the id or the first row's name is null or empty. When several
     * rows share the id, only the first is used.
     */
    @Override
    public String getServerNameByID(String id) {
        final String BLANK = "";
        List<ServerInfo> serverInfos = serverInfoContainerMapper.getServerInfosByID(id);
        if (CollectionUtils.isEmpty(serverInfos)) {
            return BLANK;
        }
        ServerInfo serverInfo = serverInfos.get(0);
        String serverName = serverInfo.getServerName();
        if (StringUtils.isEmpty(serverName)) {
            return BLANK;
        }
        return serverName;
    }

    /**
     * Reconciles the stored rows with the servers found by a scan. It returns the stored rows,
     * updated in place, and it may also add leftover scan entries, which are not written here.
     * activatedServers itself is not changed. Its copy in scanServers loses each entry that
     * matches a local stored row.
     */
    @Override
    public List<ServerInfo> updateAllServerStatus(List<ServerInfo> activatedServers) {
        List<ServerInfo> serverInfos = getAllServerInfos();
        List<ServerInfo> scanServers = new ArrayList<>(activatedServers);
        for (ServerInfo serverInfo : serverInfos) {
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                boolean flag = true;
                for (ServerInfo activatedServer : activatedServers) {
                    try {
                            // A match is either the scanned id containing the stored id as a
                            // substring (stored "12" matches scanned "a12b"), or an equal port and
                            // the same absolute directory. One stored row can match several
                            // scanned entries, and each match overwrites it again. A null
                            // directory or port throws, which is logged before the loop moves to
                            // the next scanned entry.
                            if (activatedServer.getId().contains(serverInfo.getId()) || (serverInfo.getServerport().equals(activatedServer.getServerport()) && new File(serverInfo.getServerDir()).getAbsolutePath().equals(new File(activatedServer.getServerDir()).getAbsolutePath()))) {
                            // Scanned values overwrite the stored entry in place, all but its
                            // id, so the access probe writes the stored row. The scanned
                            // entry is then dropped from scanServers, so only unmatched scans are
                            // left for the optional append below.
                            BeanUtils.copyProperties(activatedServer, serverInfo, "id");
                            ServerAction.getInstance().getAccess(serverInfo);
                            flag = false;
                            scanServers.removeIf(si -> si.getId().equals(activatedServer.getId()));
                        }
                    } catch (Exception e) {
                        logger.error("updateAllServerStatus error!", e);
                    }
                }
                // No scanned entry matched this local row. The type test runs before the name
                // tests, so an around_server named weaver-im goes to AroundServerAction. Rows that
                // fit none of the special cases get serverstatus 1, which getServerState reports
                // as RUNNING_STOP.
                if (flag){
                    if ("around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype())){
                        try {
                            AroundServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if ("weaver-serverless".equals(serverInfo.getServerName()) || "ecode-ide".equals(serverInfo.getServerName())){
                        try {
                            ContainerServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if ("weaver-im-leveldb".equals(serverInfo.getServerName())){
                        try {
                            ImLevelDBServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (("weaver-im").equals(serverInfo.getServerName())){
                        try {
                            ImServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        serverInfo.setServerstatus(1);
                        serverInfoContainerMapper.updateServerStatus(serverInfo);
                    }
                }
            } else {
                if ("around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype())){
                    try {
                        AroundServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if ("weaver-serverless".equals(serverInfo.getServerName()) || "ecode-ide".equals(serverInfo.getServerName())){
                    try {
                        ContainerServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if ("weaver-im-leveldb".equals(serverInfo.getServerName())){
                    try {
                        ImLevelDBServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if ("weaver-im".equals(serverInfo.getServerName())){
                    try {
                        ImServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The setting defaults to "0", which leaves unmatched scans out. Any other value, such as
        // "1", renames them through the package-name lookup when it gives a name, then appends
        // them to the returned list.
        String asiis = SystemSetting.getProperty("allow-scanning-into-storage","0");
        if(!"0".equals(asiis)){
            for (ServerInfo serverInfo : scanServers) {
                String realServerName = MicroServerManager.getInstance().getServerNameByPackageName(serverInfo.getServerName());
                if(StringUtils.isNotEmpty(realServerName)){
                    serverInfo.setServerName(realServerName);
                }
            }
            serverInfos.addAll(scanServers);
        }

        return serverInfos;
    }

    @Override
    public void updateInstallStatus(ServerInfo serverInfo) {
        serverInfoContainerMapper.updateInstallStatus(serverInfo);
    }

    /**
     * Probes only rows on the master-monitor machine, or every row in new container mode.
     * Otherwise serverstatus is left as passed, but it is still written at the end. code starts at
     * -1, so a probe that throws leaves -1, which maps to status 5.
     */
    @Override
    public ServerInfo updateAccessStatusById(ServerInfo serverInfo) {
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()) || ContainerUtil.isNewContainerDeploy()) {
            Integer code = -1;
            try {
                // Branches are tried in order, and contains is used for most names. A name
                // containing both "weaver-serverless" and "-gateway" therefore takes the
                // serverless branch. ecode-ide and weaver-file-online are probed at the root path.
                if("weaver-file-online".equals(serverInfo.getServerName()) || serverInfo.getServerName().contains("ecode-ide")){
                    Map<String, Object> response = checkAccessStatus(serverInfo, "", "utf-8", null, 10000);
                    code = (Integer) response.get("code");
                }else if(serverInfo.getServerName().contains("weaver-serverless")){
                    // A serverless server counts as healthy only when the body is exactly
                    // "health". Any other body forces code 405, and 405 gives status 5.
                    Map<String, Object> response = checkAccessStatus(serverInfo,"/api/ecode/serverless/schedule/health","utf-8",null,10000);
                    code = (Integer) response.get("code");
                    String content = (String) response.get("content");
                    if(!StringUtils.equals(content,"health")){
                        logger.error("serverless健康检查接口返回:{}",content);
                        code = 405;
                    }
                }else if(serverInfo.getServerName().contains("-gateway") ){
                    code = (Integer) checkAccessStatus(serverInfo,"","utf-8",null,10000).get("code");
                    // Gateways are tried at their root first. They fall back to the actuator
                    // health path only when the root gives no answer (code 0) or 404.
                    if(code == 0 || code == 404){
                        code = (Integer) checkAccessStatus(serverInfo,"/actuator/health","utf-8",null,10000).get("code");
                    }
                }else if("weaver-intunifyauth-backserver".equals(serverInfo.getServerName()) || "weaver-intunifyauth-backserver-service".equals(serverInfo.getServerName())){
                    code = (Integer) checkAccessStatus(serverInfo,"/remote/health.jsp","utf-8",null,10000).get("code");
                }else{
                    code = (Integer) checkAccessStatus(serverInfo,"/remote/emonitor/health","utf-8",null,10000).get("code");
                }
                logger.info("updateAccessStatus:url:" + serverInfo.getServerUrl() + "/remote/emonitor/health,code:" + code);
            } catch (Throwable e) {
                logger.error("检测访问状态错误!{}:{}", serverInfo.getServerUrl(), e.getMessage());
                logger.error("检测访问状态错误!", e);
                e.printStackTrace();
            }
            // No answer (code 0) gives 5. 400, -1 and anything from 402 up also give 5, except that
            // ecode-ide and weaver-serverless treat 404 as 6. Every other code, 401 and 2xx/3xx
            // included, gives 6.
            if (code == 0) {
                serverInfo.setServerstatus(5);
            } else if (code >= 402 || code == -1 || code == 400) {
                if(serverInfo.getServerName().contains("ecode-ide") || serverInfo.getServerName().contains("weaver-serverless")){
                    if(code == 404){
                        serverInfo.setServerstatus(6);
                    }else{
                        serverInfo.setServerstatus(5);
                    }
                }else{
                    serverInfo.setServerstatus(5);
                }
            } else {
                serverInfo.setServerstatus(6);
            }
        }
        // Runs on both paths, so the incoming serverstatus is persisted even when no probe ran.
        serverInfoContainerMapper.updateServerStatus(serverInfo);
        return serverInfo;

    }

    public Map<String, Object> checkAccessStatus(ServerInfo serverInfo, String address, String charset, String traceId, Integer socketTimeout) {
        if (ContainerUtil.isNewContainerDeploy()) {
            Map<String, Object> rs = new HashMap<>();
            String port = KubectlTools.getPort(serverInfo.getServerName());
            List<String> kbRs = K8s.K8S_COMMON_TOOLS.doCommandGetLinesInPod(
                "curl -s -w 'httpCode:%{http_code}' http://127.0.0.1:" + port + address,
                serverInfo.getMachineInfo().getMachineName(),10000L);
            String curlRs = String.join("\\n", kbRs);
            int code = Integer.parseInt(curlRs.split("httpCode:")[1].trim());
            if(code != 200){
                rs.put("code",code);
                rs.put("content",null);
                return rs;
            }
            rs.put("code",200);
            rs.put("content",null);
            return rs;
        } else {
            return HttpClient.doGetAndTimeOut(serverInfo.getServerUrl() + address, "utf-8", null, 5000);
        }
    }

    /**
     * Changes and returns the same list. For local redis around_server rows whose directory is
     * missing, it tries the directory with the port appended and no separator, so "/opt/redis"
     * with port 6379 becomes "/opt/redis6379". After that, it removes every row whose directory
     * does not exist, and any row whose directory equals the one named by the tongweb.base system
     * property when that property is set.
     */
    @Override
    public List<ServerInfo> scanAfterOperation(List<ServerInfo> serverInfos) {
        for (ServerInfo serverInfo : serverInfos) {
            if ("around_server".equals(serverInfo.getServertype()) && "redis".equals(serverInfo.getServerName()) && MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                File redisDir = new File(serverInfo.getServerDir());
                if (redisDir.exists()) {
                    continue;
                }
                File realRedisDir = new File(redisDir.getAbsolutePath()+ serverInfo.getServerport());
                if (realRedisDir.exists()) {
                    serverInfo.setServerDir(realRedisDir.getAbsolutePath());
                    continue;
                }
            }
        }
        serverInfos.removeIf(serverInfo1 -> !new File(serverInfo1.getServerDir()).exists());
        serverInfos.removeIf(serverInfo1 -> System.getProperty("tongweb.base") != null && new File(serverInfo1.getServerDir()).getAbsolutePath().equals(new File(System.getProperty("tongweb.base")).getAbsolutePath()));
        return serverInfos;
    }

    /**
     * Filters the caller's list in place, so the list must be mutable, and the caller sees the
     * removals. getASServerInfoList below works the same way for around_server.
     */
    @Override
    public List<ServerInfo> getE10ServerInfoList(List<ServerInfo> serverInfos) {
        serverInfos.removeIf(serverInfo -> !"E10_MICRO".equals(serverInfo.getServertype()));
        return serverInfos;
    }

    @Override
    public List<ServerInfo> getASServerInfoList(List<ServerInfo> serverInfos) {
        serverInfos.removeIf(serverInfo -> !"around_server".equals(serverInfo.getServertype()));
        return serverInfos;
    }

    @Override
    public void removeServerInfoByID(String id) {
        serverInfoContainerMapper.removeServerInfoByID(id);
    }

    @Override
    public void removeServerInfosByIp(String ip) {
        serverInfoContainerMapper.removeServerInfosByIp(ip);
    }

    /**
     * Looks up the agent by the machine IP and reads monitorstatus. getServerState treats 0 as a
     * lost agent.
     */
    @Override
    public Integer getMonitorAgentStatus(ServerInfo serverInfo){
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(serverInfo.getMachineInfo().getIp());
        return (Integer) agent.get("monitorstatus");
    }

    /**
     * For rows on a remote machine outside container mode, a lost agent or a zero entry for the
     * machine id in httpLoseCache gives STATUS_LOST before serverstatus is checked. serverstatus
     * -1, 1, 2, 3, 4 and 5 each map to a fixed state, and 6 goes on to the warning check. Any
     * other value, a null status, or an exception falls through to RUNNING_STOP.
     */
    @Override
    public WaringMessageDTO getServerState(ServerInfo serverInfo) {
        try {
            if(!MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()) && !ContainerUtil.isNewContainerDeploy()){
            if(getMonitorAgentStatus(serverInfo) == 0)
                return WaringMessageDTO.builder().status(ServerState.STATUS_LOST.getStatus()).build();
            if(serverInfo.getMachineInfo() != null && serverInfo.getMachineInfo().getId() != null && ServerInfo.httpLoseCache.containsKey(serverInfo.getMachineInfo().getId()))
                if ((Integer) ServerInfo.httpLoseCache.get(serverInfo.getMachineInfo().getId()) == 0)
                    return WaringMessageDTO.builder().status(ServerState.STATUS_LOST.getStatus()).build();
            }
            if (serverInfo.getServerstatus().equals(-1)) {
                return WaringMessageDTO.builder().status(ServerState.STATUS_DEFAULT.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(1)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_STOP.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(2)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_STOPPING.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(3)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_STARTING.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(4)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_CHECKING.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(6)) {
                // The window is the last 300000 ms, that is 5 minutes, formatted as "yyyy-MM-dd
                // HH:mm:ss" strings. Both bounds are exclusive, and only rows with in_white_list 0
                // count. Machine-level warnings are the rows with no server_id and the same IP.
                Long now = System.currentTimeMillis();
                Long before5 = System.currentTimeMillis() - 300000L;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String nowString = sdf.format(now);
                String before5String = sdf.format(before5);
                String sql = "select count(*) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and server_id=? and wm.in_white_list=0";
                // 统计近5分钟内该服务及其所在机器的告警数
                Integer serverWarnCount = jdbcTemplate.queryForObject(sql, new Object[]{nowString, before5String, serverInfo.getId()}, Integer.class);
                String sql1 = "select count(*) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and wm.server_id is null and wm.ip=? and wm.in_white_list=0";
                Integer machineWarnCount = jdbcTemplate.queryForObject(sql1, new Object[]{nowString, before5String, serverInfo.getMachineInfo().getIp()}, Integer.class);
                if ((serverWarnCount != null && serverWarnCount > 0) || (machineWarnCount != null && machineWarnCount > 0)) {
                    // One message text is fetched for the server and one for the machine. A query
                    // that returns no row throws, and that entry is skipped. With server count 0
                    // and machine count 2, only the machine message is added. If that single
                    // message contains the fixed agent-lost text, the result is RUNNING_START
                    // instead of WARNING_WARN.
                    List<WaringMessage> result = new ArrayList<>();
                    try {
                        sql = "select concat(warn_name,title) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and server_id = ? and wm.in_white_list=0 limit 1";
                        result.add(WaringMessage.builder().type(1).message(jdbcTemplate.queryForObject(sql, new Object[]{nowString, before5String, serverInfo.getId()}, String.class)).build());
                    } catch (Exception e) {
                    }
                    try {
                        sql1 = "select concat(warn_name,title) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and wm.server_id is null and wm.ip = ? and wm.in_white_list=0 limit 1";
                        result.add(WaringMessage.builder().type(0).message(jdbcTemplate.queryForObject(sql1, new Object[]{nowString, before5String, serverInfo.getMachineInfo().getIp()}, String.class)).build());
                    } catch (Exception e) {
                    }
                    if (result.size() == 1 && result.get(0).getMessage().contains("代理失联")) {
                        return WaringMessageDTO.builder().status(ServerState.RUNNING_START.getStatus()).build();
                    } else {
                        return WaringMessageDTO.builder().port(serverInfo.getServerport()).ip(serverInfo.getMachineInfo().getIp()).serverName(serverInfo.getServerName()).status(ServerState.WARNING_WARN.getStatus()).messages(result).build();
                    }
                }
                return WaringMessageDTO.builder().status(ServerState.RUNNING_START.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(5)) {
                return WaringMessageDTO.builder().status(ServerState.WARNING_DOWN.getStatus()).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("serverinfoStatus error!,{}", serverInfo);
        }

        return WaringMessageDTO.builder().status(ServerState.RUNNING_STOP.getStatus()).build();
    }

    /**
     * Replaces envConfProp with the file's contents. Each key starting with "serverInfo_" is
     * parsed as JSON into a ServerInfo and passed to putServerInfo, and a failing key is printed
     * and skipped. The call to getInstance builds the singleton if it does not exist yet.
     */
    public static void readEnvFromProp() {
        envConfProp = PropUtil.getProperties(envFile);
        for (Object key : envConfProp.keySet()) {
            try {
                String keyString = (String) key;
                if (keyString.startsWith("serverInfo_")) {
                    String value = envConfProp.getProperty(keyString);
                    getInstance().putServerInfo(JSON.parseObject(value, ServerInfo.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every stored row. Failures are printed and swallowed.
     */
    @Override
    public void clearServerInfos() {
        try {
            serverInfoContainerMapper.clearAll();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Adds one "serverInfo_" entry per ip/port/name group, using the first record's toString, to
     * the shared envConfProp, then writes the whole set to envFile in the UTF-8 charset. Keys
     * loaded earlier and no longer in the table stay in the file. Errors are logged. Closing the
     * writer also closes the file stream it wraps.
     */
    @Override
    public void saveEnvIntoProp() {
        OutputStreamWriter writer = null;
        FileOutputStream fileOutputStream = null;
        try {
            Map<String, List<ServerInfo>> map = getIpPortServerNameKeyMap();
            Set<String> set = map.keySet();
            for (String key : set) {
                envConfProp.setProperty("serverInfo_" + key, map.get(key).get(0).toString());
            }
            fileOutputStream = new FileOutputStream(envFile);
            writer = new OutputStreamWriter(fileOutputStream, Const.UTF8_CHARSET);
            envConfProp.store(writer, "GENERATED BY MONITOR WEB " + Const.UTF8_CHARSET);
        } catch (Exception e) {
            logger.error("saveEnvIntoProp error!", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Any exception is dropped without a log. noInstallServerProp is static and is never reloaded,
     * so keys from earlier saves stay. A later server with the same ip/port/name key overwrites
     * the earlier one.
     */
    @Override
    public void saveNoInstallIntoProp() {
        OutputStreamWriter writer = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(noInstallServerFile);
            writer = new OutputStreamWriter(fileOutputStream, Const.UTF8_CHARSET);
            // Writes the servers collected by putNoInstallServerInfo, keyed by ip/port/name as in
            // saveEnvIntoProp, into the no-install file.
            for (ServerInfo serverInfo : noInstallServerInfos) {
                noInstallServerProp.setProperty("serverInfo_" + serverInfo.getIpPortServerName(), serverInfo.toString());
            }
            noInstallServerProp.store(writer, "GENERATED BY MONITOR WEB " + Const.UTF8_CHARSET);
        } catch (Exception ignored) {
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Soft delete. Every row with that name gets enable 0 and delTime set to now, and the rows
     * stay in the table. The by-id variant below does the same for one id.
     */
    @Override
    public void delServerInContainerEnvByName(String serverName) {
        serverInfoContainerMapper.update(new ServerInfo(), new LambdaUpdateWrapper<ServerInfo>().set(ServerInfo::getEnable,0).set(ServerInfo::getDelTime,new Date()).eq(ServerInfo::getServerName, serverName));
    }

    @Override
    public void delServerInContainerEnvById(String id) {
        serverInfoContainerMapper.update(new ServerInfo(), new LambdaUpdateWrapper<ServerInfo>().set(ServerInfo::getEnable,0).set(ServerInfo::getDelTime,new Date()).eq(ServerInfo::getId, id));
    }

    /**
     * Writes the server back as a server-machine entry with status STARTED. An entry with the same
     * id is updated. Otherwise an entry is created only when none matches the IP, port and path. A
     * task id that fails to load or is empty is replaced by a random UUID. The port must be
     * numeric when present, or NumberFormatException leaves this method. When a match is found by
     * IP, port and path, nothing is written.
     */
    @Override
    public void reverseTriggerStorage(ServerInfo serverInfo) {
        Map<String,Object> selectById = MicroServerManager.getInstance().selectServerMachineById(serverInfo.getId());
        ServerMachine serverMachine = new ServerMachine();
        serverMachine.setId(serverInfo.getId());
        serverMachine.setInstallPath(serverInfo.getServerDir());
        serverMachine.setMachineId(serverInfo.getMachineInfo().getId());
        serverMachine.setProductName(serverInfo.getServerName());
        serverMachine.setServerName(serverInfo.getServerName());
        serverMachine.setServerPort(serverInfo.getServerport());
        serverMachine.setServerType(serverInfo.getServertype());
        serverMachine.setStatus(InstallStatus.STARTED.getStatus() + "");
        if(selectById != null && selectById.size()>0){
            MicroServerManager.getInstance().updateServerMachine(serverMachine);
        }else {
            Map<String, Object> queryId = MicroServerManager.getInstance().queryIdByIpAndPortAndPath(serverInfo.getMachineInfo().getIp(), (serverInfo.getServerport() == null?null:Integer.parseInt(serverInfo.getServerport())), serverInfo.getServerDir());
            if (queryId == null) {
                String taskId = null;
                try {
                    taskId = MicroServerManager.getInstance().getCurrentTaskId();
                } catch (Exception e) {
                }
                if (taskId == null || taskId.equals("")) {
                    taskId = UUID.randomUUID().toString();
                }
                serverMachine.setTaskId(taskId);
                MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
                MicroServerManager.getInstance().updateEnable(taskId);
                MicroServerManager.getInstance().updateStatus(serverMachine.getId(), InstallStatus.STARTED.getStatus());
            }
        }
    }

}
