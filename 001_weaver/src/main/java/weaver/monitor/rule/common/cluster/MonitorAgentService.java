package weaver.monitor.rule.common.cluster;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import sun.misc.Unsafe;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.MonitorStatusEnum;
import weaver.monitor.common.NettyStatusEnum;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.MultipartFileParam;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.VersionManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.commondetect.util.ServerMachineDetUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.request.DeleteAgentMachineIp;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.request.MonitorVersionLogsReq;
import weaver.monitor.rule.common.response.BatchUpdateRes;
import weaver.monitor.rule.common.response.MonitorConfigOptionsRes;
import weaver.monitor.rule.common.response.MonitorVersionLogsRes;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upload.UploadInterface;
import weaver.monitor.rule.common.upload.UploadStrategyFactory;
import weaver.monitor.rule.common.util.AESUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DiskUtils;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.HttpDownloadUtil;
import weaver.monitor.rule.common.util.MonitorConfigUtils;
import weaver.monitor.rule.common.util.MonitorFileUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.util.ZipBaseUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;

public class MonitorAgentService {
    /**
     * Logger used by the status-check and batch methods; the log field below is a second logger
     * for the same class, used by the query, upload and script helpers.
     */
    protected static final Logger logger = Logger.getLogger(MonitorAgentService.class);

    private static final int STATUS_DEFAULT = -1;

    private static final int STATUS_STOP = 1;
    private static final int STATUS_STOPPING = 2;

    private static final int STATUS_STARTING = 3;
    private static final int STATUS_CHECKING = 4;
    private static final int STATUS_LOSE = 5;
    private static final int STATUS_START = 6;
    /**
     * Progress numerator for upgrade websocket messages, starting at 1. It is static, so every
     * checkAgent and updateAgent call in the JVM advances the same counter with percent++, and
     * batchUpdateAgent resets it to 1 at the start of each batch.
     */
    private static float percent=1;
    /**
     * Progress denominator; each message sends percent/percentMax rounded down to two decimals. It
     * stays 0 until batchUpdateAgent sets 8 per IP (plus 1 when the request carries a nonzero
     * percentMax), or until updateAgent sets 8 for a lone upgrade or 100 when dockerEnv is "1".
     * Example: percent 6 with percentMax 24 is sent as 0.25.
     */
    private static float percentMax=0;
    /**
     * Looked up from the Spring context whenever an instance is built; the static helpers and the
     * batch lambdas create fresh MonitorAgentService objects, so each of those repeats the lookup.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static final Logger log = Logger.getLogger(MonitorAgentService.class);

    private static AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();

    // 自定义线程池
    private static Executor taskExecutor = SpringContextUtil.getBean("taskExecutor", Executor.class);

    /**
     * Folder of agent upgrade packages. transPackage sends files from here, findAgentZip picks the
     * newest one here, and batchUpdateAgent and updateAgent refuse to go on while it is empty.
     * Like the other paths below, it ends with a separator, so a file name can be appended
     * directly.
     */
    private String robotPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateAgent" + File.separator;

    /**
     * Only this folder's parent is created, in updateAgentPackage.
     */
    private String masterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster" + File.separator;

    /**
     * Root for chunked uploads. Each upload task writes under fileTmp plus its taskId, and
     * uploadAppendFile and mergeFileUpload reject any taskId or file name that resolves outside
     * it.
     */
    private String fileTmp = RuntimeUtil.getWebAppRootPath() + File.separator + "tempFile" + File.separator;

    /**
     * updateAgentPackage moves container-deployment upgrade packages here, and
     * getDockerPackageMessage reads them from here.
     */
    private String dockerPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateDocker" + File.separator;

    /**
     * Holds the combined master-and-agent package, its unpacked contents and the entries
     * getPackageMessage extracts, including message.json and the two rule jars that
     * beforeDoingMethod loads.
     */
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;

    /**
     * Used in place of the other folders when the dockerEnv setting is "1": updateAgentPackage
     * moves and unpacks the upload here, and transPackage sends agent packages from here.
     */
    private String dockerPackage = RuntimeUtil.getWebAppRootPath() + File.separator + "dockerPackage" + File.separator;

    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);

    /**
     * Static so that the static methods and the status-check lambdas can reach it; checkWebsocket
     * uses it to flag a machine as deleted.
     */
    private static MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);

    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    /**
     * Static because the static version-log lookups need it.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);

    /**
     * Regular expressions for the catalina.sh variables that the config-option screens may read
     * and add. getMonitorConfigOptions applies them in this list order. addMonitorConfigOptions
     * accepts a name only if "^" + name + "=.*" equals one of them, so JAVA_OPTS passes and an
     * unlisted name such as CATALINA_LOGS is refused.
     */
    private static List<String> configMatch = new ArrayList<>();

    /**
     * The queue of the chunked upload in progress, shared by all instances. uploadAppendFile
     * creates it on chunk 0, and later chunks and mergeFileUpload use it, so a later chunk that
     * arrives before any chunk 0 finds it null.
     */
    public static StaticStringQueue staticStringQueue = null;

    static {
        configMatch.add("^JAVA_HOME=.*");//语言环境
        configMatch.add("^CATALINA_HOME=.*");//tomcat源文件目录
        configMatch.add("^CATALINA_BASE=.*");//	指定tomcat工作目录
        configMatch.add("^CATALINA_PID=.*");//指定PID文件，另有CATALINA_PID=$CATALINA_BASE/logs/catalina.pid
        configMatch.add("^CATALINA_OPTS=.*");//指定JVM参数
        configMatch.add("^CATALINA_OUT=.*");
        configMatch.add("^CATALINA_TMPDIR=.*");//可声明临时目录
        configMatch.add("^JAVA_OPTS=.*");//指定tomcat的可用jvm参数，对server,client均有效
    }

    /**
     * Gives callers the current upload queue, which is null until the first chunk 0 in this JVM.
     */
    public StaticStringQueue getStaticStringQueue() {
        return staticStringQueue;
    }

    /**
     * Every agent row, including the agenttype values the other queries exclude, with no filtering
     * or paging.
     */
    public List<Map<String, Object>> getAllData() {
        List<Map<String, Object>> mapList = this.jdbcTemplate.queryForList("select ID,ip,port,agenttype,alias from monitoragent");
        return mapList;
    }

    /**
     * One row per machine_id, carrying the number of server_info rows on that machine.
     * checkAgentStatus walks this list and reports each row back by its index.
     */
    public List<Map<String, Object>> getAllMS() {
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("SELECT m.ID,m.ip,m.PORT,mi.machine_name,m.agenttype,count( s.server_name ) servercount FROM monitoragent m LEFT JOIN server_info s ON s.machine_id = m.machine_id LEFT JOIN machine_info mi ON s.machine_id = mi.id GROUP BY m.machine_id");
        return mapList;
    }

    /**
     * An empty or null serverName returns every server joined to its agent by IP; otherwise only
     * servers with that name are returned. Agents of the excluded agenttype are left out in both
     * cases.
     */
    public List<Map<String, Object>> getServerInfoByServerName(String serverName) {
        if (org.apache.commons.lang.StringUtils.isEmpty(serverName)) {
            return jdbcTemplate.queryForList("select distinct  a.ip,a.ID, b.port , a.servertype from serverinfos  a  , monitoragent  b where a.ip = b.ip and b.agenttype!='oracle'");
        } else {
            return jdbcTemplate.queryForList("select distinct  a.ip,a.ID,  b.port , a.servertype from serverinfos  a  , monitoragent  b where a.ip = b.ip and a.servername = ? and b.agenttype!='oracle'", serverName);
        }
    }

    /**
     * Fills monitorStatus on each MonitorInfo from the monitoragent row with the same IP, using
     * one query for the whole list. An empty or null list returns without querying.
     */
    public void getMSByIps(List<MonitorInfo> ips) {
        if (CollectionUtils.isEmpty(ips)) {
            return;
        }
        StringBuffer sqlStr = new StringBuffer();
        List<Object> params = new ArrayList<>();
        sqlStr.append("select * from monitoragent where ip in ( ");
        // One placeholder per IP with commas between them, so three IPs give "in ( ? , ? , ? )"
        // and the IPs travel as bind parameters.
        for (int i = 0; i < ips.size(); i++) {
            sqlStr.append("?");
            params.add(ips.get(i).getIp());
            if (ips.size() - 1 != i) {
                sqlStr.append(" , ");
            }
        }
        sqlStr.append(" ) ");
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sqlStr.toString(), params.toArray());
        Map<String, Integer> result = new HashMap<>();
        for (Map<String, Object> stringObjectMap : mapList) {
            // The column must come back as an Integer or the cast fails. If several rows share an
            // IP, the last one read wins.
            result.put((String) stringObjectMap.get("ip"), (Integer) stringObjectMap.get("monitorstatus"));
        }
        for (MonitorInfo info : ips) {
            // IPs with no agent row get null, which the later status comparisons treat as not
            // normal.
            info.setMonitorStatus(result.get(info.getIp()));
        }
        return;
    }

    /**
     * Unlike getMSByIps, this writes the status into nettyStatus and leaves monitorStatus alone;
     * checkRequest depends on that field. A null argument returns without querying, and an IP with
     * no row gets null.
     */
    public void getMSByIp(MonitorInfo monitorInfo) {
        if (monitorInfo == null) {
            return;
        }
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select * from monitoragent where ip = ?", monitorInfo.getIp());
        Map<String, Integer> result = new HashMap<>();
        for (Map<String, Object> stringObjectMap : mapList) {
            result.put((String) stringObjectMap.get("ip"), (Integer) stringObjectMap.get("monitorstatus"));
        }
        monitorInfo.setNettyStatus(result.get(monitorInfo.getIp()));
        return;
    }

    /**
     * Pages the agents with their machine data for the list screen. The WHERE condition on
     * m2.enable drops agents without a matching enabled machine_info row, even though the join is
     * a left join, and row id '1', which getMasterInfo reads, is always left out. A non-empty
     * keyword is matched against monitorstatus as a bind parameter.
     */
    public PageInfo<MonitorInfo> getPageMS(String keyword, Integer page, Integer size) {
        StringBuffer sqlStr = new StringBuffer();
        sqlStr.append("select m2.id as machineId,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip where m2.enable=1");
        sqlStr.append(" and m1.id !='1' ");
        List<Object> paramList = new ArrayList<>();
        if (StringUtils.isNotEmpty(keyword)) {
            sqlStr.append("and m1.monitorstatus = ? ");
            paramList.add(keyword);
        }
        Object[] param = paramList.toArray();

        return JdbcTemplateUtil.queryListForPage(sqlStr.toString(), param, loadAvgInfoRowMapper, page, size);
    }

    /**
     * Same as getPageMS, but also leaves out machines marked as container deployed, keeping those
     * whose is_container_deploy is null or '0'. The row mapper does not read that column.
     */
    public PageInfo<MonitorInfo> getPageMSForNewContainerDeploy(String keyword, Integer page, Integer size) {
        StringBuffer sqlStr = new StringBuffer();
        sqlStr.append("select m2.id as machineId,m2.is_container_deploy,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip where m2.enable=1 and ( m2.is_container_deploy is null or m2.is_container_deploy = '0' ) ");
        sqlStr.append("and m1.id !='1' ");
        List<Object> paramList = new ArrayList<>();
        if (StringUtils.isNotEmpty(keyword)) {
            sqlStr.append("and m1.monitorstatus = ? ");
            paramList.add(keyword);
        }
        Object[] param = paramList.toArray();

        return JdbcTemplateUtil.queryListForPage(sqlStr.toString(), param, loadAvgInfoRowMapper, page, size);
    }

    /**
     * Reads agent row id '1' with its machine data through the paging helper and returns the first
     * entry. If that row is missing, get(0) on the empty page throws IndexOutOfBoundsException
     * instead of returning null.
     */
    public MonitorInfo getMasterInfo() {
        StringBuffer sqlStr = new StringBuffer();
        sqlStr.append("select  m2.id as machineId,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip ");
        sqlStr.append(" where m1.id ='1' ");
        return JdbcTemplateUtil.queryListForPage(sqlStr.toString(), null, loadAvgInfoRowMapper, 1, 10).getContent().get(0);
    }

    /**
     * 根据ip获取实例信息
     *
     * @param ip
     * @return
     */
    public Map<String, Object> getMSByIp(String ip) {
        // queryForMap needs exactly one result row, so an IP with no matching agent throws
        // EmptyResultDataAccessException. The servers on the IP come back as one comma-joined
        // servername value.
        Map<String, Object> map = jdbcTemplate.queryForMap("select m.*,GROUP_CONCAT(s.servername) servername  from monitoragent m left join serverinfos s on m.ip = s.ip where m.ip=? and m.agenttype!='oracle' group by m.ip", ip);
        return map;
    }


    /**
     * Used by the status and upgrade paths to read the agent's port. queryForMap throws when no
     * row of an allowed agenttype exists for the IP, and also when more than one does.
     */
    public Map<String, Object> getAgentDataByIp(String ip) {
        Map<String, Object> map = jdbcTemplate.queryForMap("select * from monitoragent where ip=? and agenttype!='oracle'", ip);
        return map;
    }

    /**
     * 查询单个ip
     *
     * @param ip
     * @return
     */
    public List<Map<String, Object>> getDataByIp(String ip) {
        // Returns null, not an empty list, when the query throws; an unknown IP gives an empty
        // list.
        List<Map<String, Object>> result = null;
        try {
            result = jdbcTemplate.queryForList("select * from monitoragent where ip=?", ip);
        } catch (Exception e) {
            log.error("不存在ip");
        }
        return result;
    }

    /**
     * 是否程序端口
     *
     * @param port 端口号
     * @return
     */
    private boolean isMonitorAgentPort(String port) {
        // True only for the strings "8132" and "9081"; null and every other value give false.
        if (!"8132".equals(port) && !"9081".equals(port)) {
            return false;
        }
        return true;
    }

    /**
     * 是否数据库程序端口
     *
     * @param port 端口号
     * @return
     */
    private boolean isDatabaseAgentPort(String port) {
        // True only for the string "45679".
        if (!"45679".equals(port)) {
            return false;
        }
        return true;
    }

    /**
     * 根据ip删除一条记录
     *
     * @param requestBody
     * @return
     */
    public boolean deleteData(Map<String, Object> requestBody) {
        // The id is turned into a string, so a missing ID becomes "null" and deletes nothing.
        // Returns true when at least one row was deleted.
        int i = jdbcTemplate.update("delete from monitoragent where ID=?", requestBody.get("ID") + "");
        return i > 0;
    }

    /**
     * 修改数据
     *
     * @param requestBody
     * @return
     */
    public boolean updateData(Map<String, Object> requestBody) {
        // Every value goes through string concatenation, so a missing ip or port is stored as the
        // text "null".
        int i = jdbcTemplate.update("update monitoragent set ip=?,port=? where ID=?", requestBody.get("ip") + "", requestBody.get("port") + "", requestBody.get("ID") + "");
        return i > 0;
    }

    /**
     * 注册代理：ip、port、code（签名用的口令）、alias 记入 monitoragent，machine_id 取 machine_info 中同 ip
     * 的机器，monitorstatus 为请求所给（默认 1：已连接）。该 ip 已有代理（平台自己的 '1' 除外）时更新那一行，
     * 未给的 alias 保留。monitorDir（代理目录）、jdkHome（代理所用JDK）在该机器尚无时记入 machine_info。
     *
     * @param requestBody
     * @return
     */
    public boolean register(Map<String, Object> requestBody) {
        // A missing ip or port becomes the text "null", and that text is what gets stored and
        // matched.
        String ip = requestBody.get("ip") + "";
        String port = requestBody.get("port") + "";
        Object code = requestBody.get("code");
        Object alias = requestBody.get("alias");
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        // A missing monitorstatus defaults to 1.
        Object status = requestBody.get("monitorstatus") == null ? 1 : requestBody.get("monitorstatus");
        // Updates first and inserts only when nothing matched. coalesce keeps the stored alias and
        // machine_id when the request gives no alias or the IP has no machine. The id '1' row and
        // rows of the excluded agenttype are never touched here, so an IP that only has such a row
        // gets a second, new row.
        int i = jdbcTemplate.update("update monitoragent set port=?,code=?,alias=coalesce(?,alias),machine_id=coalesce(?,machine_id),monitorstatus=? where ip=? and id!='1' and (agenttype is null or agenttype!='oracle')",
                port, code, alias, machineId, status, ip);
        if (i == 0) {
            // A new row gets a random UUID as id and an empty agenttype, so later calls to this
            // method update it instead of inserting again.
            i = jdbcTemplate.update("insert into monitoragent (id,ip,machine_id,port,agenttype,alias,monitorstatus,code) values (?,?,?,?,'',?,?,?)",
                    UUID.randomUUID().toString(), ip, machineId, port, alias, status, code);
        }
        // The casts need these values to be strings. The update only fills a column that is still
        // null or empty, so a re-registering agent never overwrites a directory or JDK path that
        // is already recorded.
        if (machineId != null && StringUtils.isNotBlank((String) requestBody.get("monitorDir"))) {
            jdbcTemplate.update("update machine_info set monitor_dir=? where id=? and (monitor_dir is null or monitor_dir='')", requestBody.get("monitorDir"), machineId);
        }
        if (machineId != null && StringUtils.isNotBlank((String) requestBody.get("jdkHome"))) {
            jdbcTemplate.update("update machine_info set jdk_home=? where id=? and (jdk_home is null or jdk_home='')", requestBody.get("jdkHome"), machineId);
        }
        return i > 0;
    }

    /**
     * 修改备注
     *
     * @param requestBody
     * @return
     */
    public boolean updateAliasByIp(Map<String, Object> requestBody) {
        // A missing alias is stored as the text "null".
        int i = jdbcTemplate.update("update monitoragent set alias=? where ip=?", requestBody.get("alias") + "", requestBody.get("ip") + "");
        return i > 0;
    }

    /**
     * 更新实例程序包
     *
     * @param fileName
     */
    public String updateAgentPackage(String fileName, String sourceFilePath, Boolean isMaster, Boolean masterAndRobot, Boolean isDocker) {
        // Writes the platform's upgrade script before any name check, so the script is regenerated
        // even when the upload is rejected below.
        createShell();
        String packagePath = null;
        // isDocker and isMaster are unboxed, so passing null for either throws
        // NullPointerException; masterAndRobot is compared with Boolean.TRUE, so null there simply
        // counts as false.
        if (isDocker) {
            packagePath = dockerPackagePath;
            // A bad name comes back as a message string, while success returns null, so callers
            // must test the returned value. A missing image URL, in contrast, throws.
            if (!fileName.contains("e-monitor-docker") || !fileName.endsWith(".zip")) {
                return "上传文件名有误,必须为：e-monitor-dockerXXX.zip";
            }
            String imageUrl = ContainerUtil.getImageUrl();
            if (StringUtils.isEmpty(imageUrl)) {
                throw new BaseException("500", "获取镜像地址失败，请配置镜像地址后再试");
            }
        } else {
            // With dockerEnv "1", earlier robot update zips in dockerPackage are removed and no
            // name check is made; packagePath stays null on this branch.
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
                XcShellUtils.doLinuxShell("rm -rf " + dockerPackage + "e-monitor-robot-update*.zip");

                List<String> cmdParam = new ArrayList<>();

                cmdParam.add("rm");
                cmdParam.add("-rf");
                cmdParam.add(dockerPackage + "e-monitor-robot-update*.zip");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(dockerPackage), "", 600000, "");
            } else {
                // The non-docker branch removes old robot update zips and makes the cmd scripts
                // executable before it checks the name, so this cleanup runs even for a rejected
                // file.
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("rm");
                cmdParam.add("-rf");
                cmdParam.add(dockerPackage + "e-monitor-robot-update*.zip");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(dockerPackage), "", 600000, "");
                cmdParam = new ArrayList<>();
                cmdParam.add("chmod");
                cmdParam.add("755");
                cmdParam.add("-R");
                cmdParam.add(RuntimeUtil.getWebAppRootPath() + "/cmd/");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(dockerPackage), "", 600000, "");
                packagePath = masterAndAgentPackagePath;

                if (!fileName.contains("e-monitor-update") || !fileName.endsWith(".zip")) {
                    return "上传文件名有误,必须为：e-monitor-updateXXX.zip";
                }
            }

        }

        // All five package folders are created whatever the branch, so later copies and listings
        // find them.
        File dest = new File(masterAndAgentPackagePath + fileName);
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }

        File dest1 = new File(dockerPackagePath + fileName);
        if (!dest1.getParentFile().exists()) {
            dest1.getParentFile().mkdirs();
        }

        File dest2 = new File(robotPackagePath + fileName);
        if (!dest2.getParentFile().exists()) {
            dest2.getParentFile().mkdirs();
        }

        File dest3 = new File(masterPackagePath + fileName);
        if (!dest3.getParentFile().exists()) {
            dest3.getParentFile().mkdirs();
        }

        File dest4 = new File(dockerPackage + fileName);
        if (!dest4.getParentFile().exists()) {
            dest4.getParentFile().mkdirs();
        }
        // dockerEnv is read again here and decides where the file goes, so with "1" this branch
        // runs even when isDocker was false.
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
            try {
                UtilShell.getInstance().doLinuxShell(Arrays.asList("mv", sourceFilePath, dockerPackage + fileName), new File(dockerPackage), "", 600000, "");
            } catch (Exception e) {
                log.error("上传失败 => " + e.getMessage());
                return "上传失败";
            }
            ZipUtils.unpack(dest4, new File(dockerPackage));
            // The robot package name is rebuilt from the fourth dash-separated part of the upload
            // name: "e-monitor-update-3.2-RC.zip" splits into e, monitor, update, 3.2 and RC.zip,
            // and yields "e-monitor-robot-update-3.2-RC.zip". A name with fewer than four parts
            // throws ArrayIndexOutOfBoundsException.
            String[] splitParts = fileName.split("-");
            BaseConfig.setRobotFileName("e-monitor-robot-update-" + splitParts[3] + "-RC.zip");
        } else {
            // Container uploads are moved, so sourceFilePath no longer exists afterwards. Other
            // uploads are copied into masterAndAgentPackagePath, and the source file stays.
            if (isDocker) {
                try {
                    UtilShell.getInstance().doLinuxShell(Arrays.asList("mv", sourceFilePath, dockerPackagePath + fileName), new File(dockerPackagePath), "", 600000, "");
                } catch (Exception e) {
                    log.error("上传失败 => " + e.getMessage());
                    return "上传失败";
                }
            } else {
                try {
                    FileUtil.copyFileToOther(sourceFilePath, masterAndAgentPackagePath);
                } catch (Exception e) {
                    log.error("上传失败 => " + e.getMessage());
                    return "上传失败";
                }

            }
            // Only a combined master-and-robot upload that is not a master upload is decrypted:
            // AESUtils writes an "AES"-prefixed copy, which is then moved over the original name.
            // A decryption or move failure is only printed, and the file-name check below still
            // runs on whatever file is present.
            if (!isMaster && Boolean.TRUE.equals(masterAndRobot)) {
                try {
                    AESUtils.decrypt(masterAndAgentPackagePath + fileName, masterAndAgentPackagePath + "AES" + fileName);
                    UtilShell.getInstance().doLinuxShell(Arrays.asList("mv", masterAndAgentPackagePath + "AES" + fileName, masterAndAgentPackagePath + fileName), new File(masterAndAgentPackagePath), "", 600000, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty map from ZipBaseUtils.checkFileName means the archive was not accepted,
                // and the upload ends with a BaseException.
                Map<String,String> result = ZipBaseUtils.checkFileName(dest);
                if (result.size() == 0){
                    throw new BaseException(500, "文件格式有误请重新检查后再试");
                }
            }
        }

        // null tells the caller that the package was stored.
        return null;

    }

    /**
     * 创建脚本
     */
    public static void createShell() {
        // Writes the script that upgrades the platform itself, choosing by platform: a PowerShell
        // script on Windows, a shell script under the web-app cmd folder on Tomcat, and a shell
        // script under E_MONITOR_ROOT_PATH/app/cmd otherwise. Each version stops the platform,
        // unzips the zip found in app/updateMaster into the parent folder, moves the scanned rules
        // folder to a timestamped backup, recreates it, starts the platform again and renames the
        // zip. Any exception is logged and rethrown as a BaseException with code 500.
        BufferedWriter bw = null;
        try {
            LocalDateTime currentDateTime = LocalDateTime.now();
            int year = currentDateTime.getYear(); int month = currentDateTime.getMonthValue();
            int day = currentDateTime.getDayOfMonth(); int hour = currentDateTime.getHour(); int minute = currentDateTime.getMinute();
            int second = currentDateTime.getSecond();
            // Fourteen digits: four for the year and two each for month, day, hour, minute and
            // second. The shell scripts embed this value, so their rules backup carries the time
            // the script was written, while the Windows script computes its own timestamp when it
            // runs.
            String dateTimeStr = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);

            // The Windows script stops the weaver_emonitor service, force-kills every process
            // whose path contains e-monitor, waits, expands the zip, swaps the rules folder,
            // restarts the service, renames the zip with the timestamp and grants read-execute on
            // app/cmd. This branch deletes no old master packages.
            if (SystemUtils.IS_OS_WINDOWS){
                String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updatemaster.ps1");
                File shell = new File(filePath);
                shell.getParentFile().mkdirs();
                bw = new BufferedWriter(new FileWriter(shell));

                bw.write("<#\n" +
                        "# File: updatemaster.ps1\n" +
                        "# Created Date: 2024-05-22\n" +
                        "# Author: devuser\n" +
                        "# Contact: <devuser@mail.example>\n" +
                        "# Last Modified: Wednesday May 22nd 2024 9:49:25 am\n" +
                        "# Copyright (c) 2024 Example Corp\n" +
                        "# It is never too late to be what you might have been.\n" +
                        "# Dec:\n" +
                        "# -----\n" +
                        "# HISTORY:\n" +
                        "# Date      \t By\tComments\n" +
                        "# ----------\t---\t----------------------------------------------------------\n" +
                        "#>\n" +
                        "# Find the first .zip file in the app/updateMaster directory\n" +
                        "$name = Get-ChildItem -Path \"app/updateMaster\" -Filter \"*.zip\"|Where-Object { $_.Extension -eq '.zip' } | Select-Object -First 1\n" +
                        "$processes = Get-Process\n" +
                        "\n" +
                        "# Filter processes that have 'e-monitor' in their path\n" +
                        "$eMonitorProcesses = @()\n" +
                        "\n" +
                        "foreach ($process in $processes) {\n" +
                        "    try {\n" +
                        "        # Get the process path\n" +
                        "        $processPath = $process.Path\n" +
                        "    }\n" +
                        "    catch {\n" +
                        "        # If the path property is not accessible, continue to the next process\n" +
                        "        continue\n" +
                        "    }\n" +
                        "\n" +
                        "    # Check if the path contains 'e-monitor'\n" +
                        "    if ($processPath -like '*e-monitor*') {\n" +
                        "        $eMonitorProcesses += $process\n" +
                        "    }\n" +
                        "}\n" +
                        "\n" +
                        "# Output the filtered processes\n" +
                        "\n" +
                        "\n" +
                        "try {\n" +
                        "    Stop-Service weaver_emonitor -Force -NoWait\n" +
                        "    foreach ($process in $eMonitorProcesses) {\n" +
                        "        Write-Output \"Process Name: $($process.Name)\"\n" +
                        "        Write-Output \"Process ID: $($process.Id)\"\n" +
                        "        Stop-Process  $($process.Id) -Force\n" +
                        "        Write-Output \"----------\"\n" +
                        "    }\n" +
                        "    \n" +
                        "}\n" +
                        "catch {\n" +
                        "    \n" +
                        "}\n" +
                        "# Run the stop.sh script\n" +
                        "\n" +
                        "\n" +
                        "# Wait for 6 seconds\n" +
                        "Start-Sleep -Seconds 6\n" +
                        "\n" +
                        "# Append the name of the zip file to debug.txt\n" +
                        "$name | Out-File -Append -FilePath \"app/debug.txt\"\n" +
                        "\n" +
                        "# Unzip the file into the parent directory and append the output to debug.txt\n" +
                        "Expand-Archive -Path $name.FullName -DestinationPath \"../\" -Force | Out-File -Append -FilePath \"app/debug.txt\"\n" +
                        "\n" +
                        "# Wait for 3 seconds\n" +
                        "Start-Sleep -Seconds 3\n" +
                        "\n" +
                        "# Move the rules directory to a backup location with timestamp\n" +
                        "$timestamp = Get-Date -Format \"yyyyMMddHHmmss\"\n" +
                        "Move-Item -Path \"app/scanned/rules\" -Destination \"app/scanned/rules_back_$timestamp\"\n" +
                        "\n" +
                        "# Wait for 3 seconds\n" +
                        "Start-Sleep -Seconds 3\n" +
                        "\n" +
                        "# Create a new rules directory\n" +
                        "New-Item -Path \"app/scanned/rules\" -ItemType Directory\n" +
                        "\n" +
                        "\n" +
                        "try {\n" +
                        "    Start-Service weaver_emonitor\n" +
                        "}\n" +
                        "catch {\n" +
                        "}\n" +
                        "\n" +
                        "\n" +
                        "# Rename the zip file by appending \"_1\" to its name\n" +
                        "Rename-Item -Path $name.FullName -NewName ($name.FullName + \"_$timestamp\")\n" +
                        "\n" +
                        "# Set permissions for the cmd directory\n" +
                        "icacls \"app/cmd\" /grant Everyone:(OI)(CI)(RX)\n");

                // The finally block closes the writer again; closing a BufferedWriter a second
                // time does nothing.
                bw.flush();
                bw.close();
            } else { if (PlatformConfigHelper.isTomcat()) {
                // tomcatUpgrade3 chooses between two scripts. While it is not "1", the script also
                // unzips lib_tomcat.zip and the property is then set to "1", so only the first
                // script written after the setting is cleared contains that step; later calls get
                // the shorter script.
                if ("1".equals(SystemSetting.getProperty("tomcatUpgrade3"))){
                    String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updateMaster.sh");
                    File shell = new File(filePath);
                    shell.getParentFile().mkdirs();
                    bw = new BufferedWriter(new FileWriter(shell));
                    // Runs from the platform directory: stop.sh, a 15 s wait, unzip of the package
                    // over ../, backup and re-creation of the rules folder, clean_small_jars.sh on
                    // WEB-INF/lib, start.sh, then renaming the zip with the suffix _1 so that find
                    // does not pick it up again. Output is appended to debug.txt in the web-app
                    // root.
                    bw.write("\n" +
                            "name=$(find app/updateMaster -name \"*.zip\")\n" +
                            "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh \n" +
                            "./stop.sh >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "sleep 15s\n" +
                            "echo ${name} >> " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "unzip -o ${name}  -d  ../ >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "sleep 3s\n" +
                            "mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules_back_" + dateTimeStr + " \n" +

                            "sleep 3s\n" +
                            "mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules \n" +

                            "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/start.sh \n" +
                            "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh \n" +
                            "bash " + RuntimeUtil.getWebAppRootPath() + "/cmd/clean_small_jars.sh  " + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/ >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt  \n" +
                            "./start.sh >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "mv ${name} ${name}_1\n" +
                            "chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd \n");
                    bw.flush();
                    bw.close();

                    // Files in app/updateMaster whose names start with e-monitor-master are
                    // deleted after the script is written. requireNonNullElse turns the null that
                    // listFiles returns for a missing folder into an empty array, so a missing
                    // folder is simply skipped.
                    File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
                    File[] files = Objects.requireNonNullElse(file.listFiles(), new File[0]);
                    for (File file1 : files) {
                        if(file1.getName().startsWith("e-monitor-master")){
                            file1.delete();
                        }
                    }
                }else {
                    String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updateMaster.sh");
                    File shell = new File(filePath);
                    shell.getParentFile().mkdirs();
                    bw = new BufferedWriter(new FileWriter(shell));
                    bw.write("\n" +
                            "name=$(find app/updateMaster -name \"*.zip\")\n" +
                            "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh \n" +
                            "./stop.sh >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "sleep 15s\n" +
                            "echo ${name} >> " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "unzip -o ${name}  -d  ../ >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "sleep 3s\n" +
                            "mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules_back_" + dateTimeStr + " \n" +
                            "unzip -o lib_tomcat.zip >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "sleep 3s\n" +
                            "mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules \n" +

                            "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/start.sh \n" +
                            "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh \n" +
                            "bash " + RuntimeUtil.getWebAppRootPath() + "/cmd/clean_small_jars.sh  " + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/ >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt  \n" +
                            "./start.sh >>  " + RuntimeUtil.getWebAppRootPath() + "/debug.txt\n" +
                            "mv ${name} ${name}_1\n" +
                            "chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd \n");
                    bw.flush();
                    bw.close();
                    File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
                    File[] files = Objects.requireNonNullElse(file.listFiles(), new File[0]);
                    for (File file1 : files) {
                        if(file1.getName().startsWith("e-monitor-master")){
                            file1.delete();
                        }
                    }
                    // Set only after the script and the cleanup have succeeded; an exception
                    // before this line leaves the property unset, and the next call writes the
                    // longer script again.
                    SystemSetting.setProperty("tomcatUpgrade3","1");
                }


            } else {
                // Non-Tomcat platforms write into E_MONITOR_ROOT_PATH/app/cmd and stop and start
                // through the stopMonitor.sh and startMonitor.sh scripts found by plain
                // concatenation with PlatformConfigHelper.monitorMidPath. Here the rules folder is
                // swapped before the 15 s wait rather than after the unzip.
                String filePath = String.format("%s%s%s%s%s", AnsibleConfig.E_MONITOR_ROOT_PATH + "/app", File.separator, "cmd", File.separator, "updateMaster.sh");
                File shell = new File(filePath);
                shell.getParentFile().mkdirs();
                String monitorMidPath = PlatformConfigHelper.monitorMidPath;
                bw = new BufferedWriter(new FileWriter(shell));
                bw.write("\n" +
                        "  " + monitorMidPath + "stopMonitor.sh  >>  /tmp/debug.txt \n" +
                        "name=$(find app/updateMaster -name \"*.zip\")\n" +
                        "mv " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules_back_" + dateTimeStr + " \n" +
                        " mkdir " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules \n" +
                        "sleep 15s\n" +
                        "unzip -o ${name}  -d  ../ >>  " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/debug.txt \n" +
                        "\n" +
                        "sleep 3s\n" +
                        "bash " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/cmd/clean_small_jars.sh  " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/WEB-INF/lib/ >>  " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/debug.txt  \n" +
                        "  " + monitorMidPath + "startMonitor.sh  >>  " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/debug.txt \n" +
                        " mv ${name} ${name}_1\n" +
                        "chmod 755 -R " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/cmd ");
                bw.flush();
                bw.close();
                File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
                File[] files = Objects.requireNonNullElse(file.listFiles(), new File[0]);
                for (File file1 : files) {
                    if(file1.getName().startsWith("e-monitor-master")){
                        file1.delete();
                    }
                }
            }}
        } catch (Exception e){
            // Any failure, from writing the file to updating the property, surfaces as the same
            // BaseException; the real cause appears only in the log.
            log.error("创建升级脚本失败 => " + e.getMessage());
            throw new BaseException(500, "创建升级脚本失败");
        } finally {
            if (bw != null){
                try {
                 bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 检测ip是否停服
     */
    public void checkStop(List<MonitorInfo> monitors, String targetPage) {
        // Polls each agent after a stop request. Each agent gets its own task on the ten-thread
        // pool that ExecutorFactory keeps under this name, and the method returns at once. A task
        // checks up to ten times, 3 s apart (about 30 s); as soon as checkWebsocket reports
        // NOT_START, it pushes the status to targetPage, writes monitorstatus 0 for the IP and
        // stops. An agent that never reaches NOT_START gets no message.
        Executor executor = ExecutorFactory.getFixedThreadPool("checkAgentStatus", 10);
        for (MonitorInfo monitorInfo : monitors) {
            executor.execute(() -> {
                //websocket check状态
                for (int i = 0; i < 10; i++) {
                    monitorInfo.setMonitorStatus(checkWebsocket(monitorInfo));
                    if (MonitorStatusEnum.NOT_START.getType().equals(monitorInfo.getMonitorStatus())){
                        logger.info("Websocket发送ip :" + monitorInfo.getIp() + "未启动");
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                        // 0 is written straight into monitoragent, so the list query shows the
                        // stopped state without waiting for the agent to report.
                        jdbcTemplate.update("update monitoragent set monitorstatus=? where ip=?", 0, monitorInfo.getIp());
                        break;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reports the status of agents whose monitorStatus already holds the netty status read from
     * monitoragent. A normal agent is reported as NORML at once, its machine_info row is updated
     * through updateByIp, and its version is fetched synchronously (up to 10 s per agent with the
     * timeouts in getRobotVersion); a background task then probes /robot/health. Other agents are
     * probed in the background with checkWebsocket. The method returns before the background tasks
     * report.
     */
    public void checkAgentStatusForMonitor(List<MonitorInfo> monitors, String targetPage) {
        Executor executor = ExecutorFactory.getFixedThreadPool("checkAgentStatus", 10);
        for (MonitorInfo monitorInfo : monitors) {

            if (NettyStatusEnum.NORML.getType().equals(monitorInfo.getMonitorStatus())) {
                monitorInfo.setMonitorStatus(MonitorStatusEnum.NORML.getType());
                SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                machineInfoMapper.updateByIp(monitorInfo.getIp());

                String robotVersion = MonitorAgentService.getRobotVersion(monitorInfo.getIp());
                if (!StringUtils.isEmpty(robotVersion)) {
                    // split takes a regular expression, so the dot matches any character;
                    // "2.1.ver3" becomes "2.1", and a version without a match is kept whole.
                    monitorInfo.setVersion(robotVersion.split(".ver")[0]);
                }

                // A health check with 3 s connect and read timeouts. Any status other than 200
                // re-sends the agent as OUT_CONTACT after a 1 s pause, overriding the NORML sent
                // above. Exceptions, including a missing agent row, are only printed.
                executor.execute(() -> {
                    try {
                        MonitorAgentService service = new MonitorAgentService();
                        Map<String, Object> monitoragent = service.getAgentDataByIp(monitorInfo.getIp());
                        int stautsForGet = HttpClient.getStautsForGet("http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/robot/health", "utf-8", 3000, 3000);
                        if (stautsForGet != 200) {
                            Thread.sleep(1000);
                            monitorInfo.setMonitorStatus(MonitorStatusEnum.OUT_CONTACT.getType());
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                executor.execute(() -> {
                    try {
                        monitorInfo.setMonitorStatus(checkWebsocket(monitorInfo));
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

        }

    }

    /**
     * Fetches version.json from the agent's HTTP port (read through getAgentDataByIp) with 10 s
     * connect and socket timeouts, and returns the text of its "message" field. A non-200 status,
     * a missing agent row, a parse error or an absent field all end in null. The response and the
     * client are closed on every path.
     */
    public static String getRobotVersion(String ip) {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            MonitorAgentService service = new MonitorAgentService();
            Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
            HttpGet httpGet = new HttpGet("http://" + ip + ":" + monitoragent.get("port") + "/version.json");
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(10000).setConnectTimeout(10000).build();
            httpGet.setConfig(requestConfig);
            CloseableHttpResponse response = httpclient.execute(httpGet);
            try {
                Map<String, Object> result = new HashMap<>();
                int code = response.getStatusLine().getStatusCode();
                result.put("code", code);
                if (code == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    String respContent = EntityUtils.toString(httpEntity, Charset.forName("utf-8"));
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode jsonNode = objectMapper.readTree(respContent);
                    String version = jsonNode.get("message").asText();
                    return version;
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * 实例检测是否启动
     *
     * @param monitorInfos
     */
    public void checkStartForMonitor(List<MonitorInfo> monitorInfos, String targetPage) {
        // Runs checkMonitorStatus for each agent on the shared ten-thread pool and returns
        // immediately; each task can run for about 30 s.
        Executor executor = ExecutorFactory.getFixedThreadPool("checkAgentStatus", 10);
        for (MonitorInfo monitorInfo : monitorInfos) {
            executor.execute(() -> {

                try {
                    checkMonitorStatus(targetPage, monitorInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Removes, in place, the servers in the request that do not fit requestStatus, judging by the
     * netty status in monitoragent and a fresh checkWebsocket probe. A normal agent is dropped
     * unless requestStatus is 2, 3 or 4; an out-of-contact one is dropped unless it is 2 or 3; a
     * not-started one is dropped unless it is 1 or 4; a probe error always drops the server.
     * Example: requestStatus 1 keeps only servers that are not normal and that probe as not
     * started. A null requestStatus throws when unboxed.
     */
    public void checkRequest(BatchAgentReq batchAgentReq, Integer requestStatus) {
        List<BatchAgentDTO> server = batchAgentReq.getServer();
        Iterator<BatchAgentDTO> iterator = server.iterator();
        while (iterator.hasNext()) {
            BatchAgentDTO  batchAgentDTO = iterator.next();
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.setIp(batchAgentDTO.getIp());
            getMSByIp(monitorInfo);
            if (NettyStatusEnum.NORML.getType().equals(monitorInfo.getNettyStatus()) && !(requestStatus == 3 || requestStatus == 2 || requestStatus == 4) ) {
                //websocket check状态
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤正常");
                continue;
            }
            // Each remaining server costs one remote shell command through checkWebsocket, and
            // these run one after another.
            Integer monitorStatus = checkWebsocket(monitorInfo);
            if (MonitorStatusEnum.OUT_CONTACT.getType().equals(monitorStatus) && !(requestStatus == 3 || requestStatus == 2)) {
                 //websocket check状态
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤失联");
                continue;
            }
            if (MonitorStatusEnum.NOT_START.getType().equals(monitorStatus)&&!(requestStatus == 1 || requestStatus == 4)){
                 //websocket check状态
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤未启动");
                continue;
            }
            if (MonitorStatusEnum.ERROR.getType().equals(monitorStatus)){
                 //websocket check状态
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤异常");
                continue;
            }
        }
        logger.info("Websocket发送检查状态:过滤后的ip集合："+ JSONObject.toJSONString(batchAgentReq));

    }

    /**
     * Up to ten rounds, 3 s apart. Each round reloads monitorStatus from monitoragent through
     * getMSByIps. A normal record is sent as NORML and ends the loop; otherwise the probe result
     * is sent unless it is OUT_CONTACT. The send after the loop also runs after that break, so a
     * normal agent is reported twice, and an agent that never turned normal has its last probe
     * result sent.
     */
    private void checkMonitorStatus(String targetPage, MonitorInfo monitorInfo) {
        for (int i = 0; i < 10; i++) {
            List<MonitorInfo> monInfo = new ArrayList<>();
            monInfo.add(monitorInfo);
            getMSByIps(monInfo);
            if (NettyStatusEnum.NORML.getType().equals(monitorInfo.getMonitorStatus())) {
                monitorInfo.setMonitorStatus(MonitorStatusEnum.NORML.getType());
                SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                logger.info("Websocket发送正常情况：" + JSONObject.toJSONString(monitorInfo));
                break;
            }
            //websocket check状态
            monitorInfo.setMonitorStatus(checkWebsocket(monitorInfo));
            if (!MonitorStatusEnum.OUT_CONTACT.getType().equals(monitorInfo.getMonitorStatus())) {
                logger.info("Websocket发送：" + JSONObject.toJSONString(monitorInfo));
                SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("Websocket发送：" + JSONObject.toJSONString(monitorInfo));
        SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
    }


    /**
     * Probes an agent host over the remote shell and maps the answer to a MonitorStatusEnum type;
     * it never returns NORML. The helper scripts are copied first if cpShell has not marked the
     * IP. Non-Tomcat platforms run lsof on the agent port and Tomcat platforms run monitorPid.sh:
     * empty output means NOT_START, and any output means OUT_CONTACT, with that output stored as
     * the error message. On Tomcat, a failed command means ERROR.
     */
    public Integer checkWebsocket(MonitorInfo monitorInfo) {
        String ip = monitorInfo.getIp();
        if (cpShell.get(ip) == null || !cpShell.get(ip)) {
            cpShell.put(ip, cpShell(ip));
        }
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);

        // The non-Tomcat branch does not look at the success flag; only the output text decides.
        if (!PlatformConfigHelper.isTomcat()) {
            MonitorAgentService service = new MonitorAgentService();
            Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
            String chmodCommond = "lsof -i :" + monitoragent.get("port");

            CreateServerService createServerService = new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell2(ip, chmodCommond, "monitorPid");
            String msg = (String) resultChmodMap.get("msg");
            // A fixed login banner is stripped before the emptiness test, so a host that prints it
            // on every command still counts as giving empty output.
            String result = msg.replaceAll("Authorized users only. All activities may be monitored and reported.", "");
            if (StringUtils.isEmpty(result)) {
                return MonitorStatusEnum.NOT_START.getType();
            } else {
                monitorInfo.setErrorMessage((String) resultChmodMap.get("msg"));
                return MonitorStatusEnum.OUT_CONTACT.getType();
            }
        }

        String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";

        CreateServerService createServerService = new CreateServerService();
        Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell2(ip, chmodCommond, "monitorPid");
        if ((boolean) resultChmodMap.get("success")) {
            // A null or empty msg counts as no process found.
            if (resultChmodMap.get("msg") == null || StringUtils.isEmpty((String) resultChmodMap.get("msg"))) {
                return MonitorStatusEnum.NOT_START.getType();
            } else {
                monitorInfo.setErrorMessage((String) resultChmodMap.get("msg"));
                return MonitorStatusEnum.OUT_CONTACT.getType();
            }
        } else {
            // The command itself failed; its message is kept for display.
            monitorInfo.setErrorMessage((String) resultChmodMap.get("msg"));
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            // With dockerEnv "1", a host whose stored SSH credentials no longer log in is treated
            // as gone: its machine_info rows are flagged deleted, and deleteAgentMachineIp removes
            // its agent, machine and server rows. A host that still accepts the login is kept.
            // Both cases return ERROR.
            if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
                HashMap<String, String> serverInfo = new HashMap<>();
                try {
                    // If the server info cannot be read, the map stays empty and the login check
                    // receives null for the user, password and port.
                    serverInfo = XcShellUtils.getServerInfo(ip);
                } catch (Exception e) {
                }
                boolean canLogin = ServerMachineDetUtil.checkServerLogin(ip, serverInfo.get("user"), serverInfo.get("pass"), serverInfo.get("port"));
                if (!canLogin) {
                    UpdateWrapper<MachineInfo> updateAgent = new UpdateWrapper<>();
                    updateAgent.eq("ip", ip);
                    machineInfoMapper.update(MachineInfo.builder().deleted(1).build(), updateAgent);
                    System.out.println("容器化移除：" + ip);
                    deleteAgentMachineIp(DeleteAgentMachineIp.builder().ip(ip).build());
                } else {
                    System.out.println("容器化移除失败：ssh畅通" + ip);
                }
            }
            return MonitorStatusEnum.ERROR.getType();
        }
    }

    /**
     * 检测实例状态
     *
     * @return
     */
    public List<Map<String, Object>> checkAgentStatus() {
        // Loads every agent through getAllMS and returns that list at once. A cached pool then
        // probes each machine with monitorPid.sh and pushes the map, with agentStatus and its list
        // index added, to the agentSocket page, so the page can update the row at that index. The
        // returned maps are the same objects the tasks fill in later.
        List<Map<String, Object>> agents = getAllMS();
        Executor executor = ExecutorFactory.getCachedThreadPool("checkAgentStatus");
        for (int i = 0; i < agents.size(); i++) {
            Map<String, Object> map = agents.get(i);
            int finalI = i;
            executor.execute(() -> {
                try {
                    String ip = map.get("ip") + "";
                    if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                        cpShell.put(ip, cpShell(ip));
                    }
                    String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                    List<ServerInfo> serverInfosByIp = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
                    String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";
                    CreateServerService createServerService = new CreateServerService();
                    // This probe goes through remoteExeShellForShell; its success flag decides
                    // between a status and the detection-failure label.
                    Map<String, Object> resultChmodMap = CreateServerService.remoteExeShellForShell(ip, chmodCommond, "monitorPid");
                    boolean success = (boolean) resultChmodMap.get("success");
                    //状态设置
                    if (success) {
                        // A null msg becomes the text "null", which is not empty, so it takes the
                        // running-process branch.
                        String msg = resultChmodMap.get("msg") + "";
                        if ("".equalsIgnoreCase(msg)) {
                            map.put("agentStatus", "未启动");
                        } else {
                            // the platform's own agent is the platform, which answers this call: no robot to ask
                            String respon = MonitorAgentManager.LOCAL_AGENT_ID.equals(map.get("id") + "") ? msg : HttpClient.doPostSecurity("STATUS", "e-monitor-robot-e10", ip, new HashMap());
                            // Only a null reply counts as lost; any reply text, including the pid
                            // output used for the platform's own row, counts as normal.
                            map.put("agentStatus", respon == null ? "失联" : "正常");
                        }
                    } else {
                        map.put("agentStatus", "检测异常");
                    }
                    map.put("index", finalI);
                    SendWsProcessor.getInstance().sendWebsocket("agentSocket", "agentStatus", WebsocetRsStatus.SUCCESS, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        return agents;
    }

    /**
     * 批量注销
     *
     * @param data
     * @return
     */
    public String batchUnregister(List<Map<String, Object>> data) {
        // Walks the agents one after another. For each, it reports progress as (i+1)/n, so the
        // third of five shows (3/5), asks rcLogoutServer to log out the machine found by IP, and
        // runs stop.sh in the agent's directory. The results of both calls are ignored, and "1" is
        // always returned.
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> agent = data.get(i);
            String ip = agent.get("ip") + "";
            if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            // 注销
            Map<String, Object> rq = new HashMap<>();
            rq.put("machineId", MachineInfoManager.getInstance().getMachineIdByIp(agent.get("ip") + ""));
            SendWsProcessor.getInstance().sendWebsocket("agentSocket", "batchUnregister", WebsocetRsStatus.LOADING, "正在注销代理，ip:" + agent.get("ip") + "(" + (i + 1) + "/" + data.size() + ")");
            new CreateServerService().rcLogoutServer(rq);
            //云工具停服
            String chmodCommond = "bash " + monitorDir + "/stop.sh";
            CreateServerService createServerService = new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");

        }
        return "1";
    }

    /**
     * 启动实例
     *
     * @param ip
     */
    public String startAgent(String ip) {
        // Starts one agent and returns "1" or "0". Both chmod steps are best effort: any Throwable
        // is printed and the start continues. supervisorctl start e-monitor-robot is issued after
        // the start script on both branches, and its result does not affect the return value.
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        try {
            //赋权
            String chmodCommond = "chmod -R 775 " + monitorDir + "/app/shell";
            CreateServerService createServerService = new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            String chmodCommond = "chmod -R 775 " + monitorDir + "/bin";
            CreateServerService createServerService = new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (PlatformConfigHelper.isTomcat()) {
            String chmodCommond = "nohup bash " + monitorDir + "/bin/startup.sh &";
            // Without withAnsible, the command is wrapped in bash -l -c, so it runs in a login
            // shell that reads the user's profile scripts.
            if (!PlatformConfigHelper.withAnsible) {
                chmodCommond = "bash -l -c '" + chmodCommond + "'";
            }
            CreateServerService createServerService = new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "startAgent");
            boolean success = (boolean) resultChmodMap.get("success");
            CreateServerService createServerService2 = new CreateServerService();
            CreateServerService.remoteExeShell(ip, "supervisorctl start e-monitor-robot", "stopAgent");
            if (!success) {
                return "0";
            } else {
                return "1";
            }
        } else {
            String chmodCommond = "nohup " + monitorDir + "/robotstart.sh &";
            // Non-Tomcat platforms run the MiddlewareContext start command inside monitorDir and
            // keep only the last output line; the XcShellResult success flag decides the result.
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + monitorDir + ";" + MiddlewareContext.getRobotStartSh() + "|tail -1");
            CreateServerService createServerService2 = new CreateServerService();
            CreateServerService.remoteExeShell(ip, "supervisorctl start e-monitor-robot", "stopAgent");
            if (!result.isSuccess()) {
                return "0";
            } else {
                return "1";
            }
        }

    }

    public String clearLib(String ip) {
        // Runs clean_small_jars.sh on the agent's lib folder after making app/cmd executable;
        // transToDomainsPath maps the stored directory first, as the other upgrade steps do. On
        // Tomcat platforms "1" comes back whatever the script did; elsewhere the shell result
        // decides.
        String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
        try {
            //赋权
            String chmodCommond = "chmod -R 775 " + monitorDir + "/app/cmd";
            CreateServerService createServerService = new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String chmodCommond = monitorDir + "/app/cmd/clean_small_jars.sh  " + monitorDir + "/app/WEB-INF/lib";
        if (PlatformConfigHelper.isTomcat()) {
            CreateServerService createServerService = new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "startAgent");
            boolean success = (boolean) resultChmodMap.get("success");
            return "1";
        } else {
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, chmodCommond);
            if (!result.isSuccess()) {
                return "0";
            } else {
                return "1";
            }
        }

    }

    /**
     * Starts the listed agents one after another without checking any command result. Each agent
     * gets a starting message, then supervisorctl start, then the start script for the platform.
     * The real outcome is reported later by checkStartForMonitor, which polls each IP for about 30
     * s after this method has returned "1".
     */
    public String batchStartAgent(BatchAgentReq data) {
        List<MonitorInfo> monitorInfos = new ArrayList<>();
        for (int i = 0; i < data.getServer().size(); i++) {
            String ip = data.getServer().get(i).getIp();
            if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.setIp(ip);
            monitorInfo.setMessage("启动中...");
            SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
            logger.info("Websocket发送：" + JSONObject.toJSONString(monitorInfo));
            CreateServerService createServerService = new CreateServerService();
            // Here supervisorctl start runs before the start script, the reverse of the order in
            // startAgent.
            Map<String, Object> stringObjectMap2 = CreateServerService.remoteExeShell(ip, "supervisorctl start e-monitor-robot", "stopAgent");
            if (PlatformConfigHelper.isTomcat()) {
                String chmodCommond = "nohup bash " + monitorDir + "/bin/startup.sh &";
                if (!PlatformConfigHelper.withAnsible) {
                    chmodCommond = "bash -l -c '" + chmodCommond + "'";
                }
                CreateServerService createServerService2 = new CreateServerService();
                Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "startAgent");

            } else {
                String chmodCommond = "nohup " + monitorDir + "/robotstart.sh &";
                if (!PlatformConfigHelper.withAnsible) {
                    chmodCommond = "bash -l -c '" + chmodCommond + "'";
                }
                CreateServerService createServerService2 = new CreateServerService();
                Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "startAgent");
            }
            monitorInfos.add(MonitorInfo.builder().ip(data.getServer().get(i).getIp()).build());
        }
        checkStartForMonitor(monitorInfos, data.getTargetPage());
        return "1";
    }

    /**
     * 批量停止实例
     *
     * @return
     */
    public String batchStopAgent(BatchAgentReq data) {
        // Stops the listed agents one after another with supervisorctl stop, then stop.sh on
        // Tomcat or robotstop.sh elsewhere, and checks no result. The stored statuses are then
        // loaded into the MonitorInfo list, and checkStop polls each IP in the background, so "1"
        // only means the commands were sent.
        List<MonitorInfo> monitorInfos = new ArrayList<>();
        for (int i = 0; i < data.getServer().size(); i++) {
            String ip = data.getServer().get(i).getIp();
            if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "batchStartAgent", WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在停止代理").build());
            //客户端进行停服
            CreateServerService createServerService1 = new CreateServerService();
            Map<String, Object> stringObjectMap1 = CreateServerService.remoteExeShell(ip, "supervisorctl stop e-monitor-robot", "stopAgent");

            Map<String, Object> stringObjectMap = new HashMap<>();
            if (PlatformConfigHelper.isTomcat()) {
                //云工具停服
                String chmodCommond = "bash " + monitorDir + "/stop.sh";
                CreateServerService createServerService = new CreateServerService();
                stringObjectMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "stopAgent");
            } else {
                //云工具停服
                String chmodCommond = "bash " + monitorDir + "/robotstop.sh";
                CreateServerService createServerService = new CreateServerService();
                stringObjectMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "stopAgent");
            }
            monitorInfos.add(MonitorInfo.builder().ip(data.getServer().get(i).getIp()).build());
        }
        getMSByIps(monitorInfos);
        checkStop(monitorInfos, data.getTargetPage());
        return "1";
    }


    /**
     * 批量重启实例
     *
     * @return
     */
    public String batchReStartAgent(BatchAgentReq data) {
        // Restarts agents in two phases. Stop commands run in parallel on a ten-thread pool, and
        // the method waits for all of them; a host whose stop script fails is reported as ERROR.
        // After a 3 s pause, batchStartAgent runs over the unchanged request, so hosts whose stop
        // failed are started as well.
        Executor executor = ExecutorFactory.getFixedThreadPool("batchReStartAgent", 10);
        List<CompletableFuture<Void>> stopFutures = new ArrayList<>();
        for (int i = 0; i < data.getServer().size(); i++) {
            String ip = data.getServer().get(i).getIp();
            Integer finalI = i;
            stopFutures.add(CompletableFuture.runAsync(() -> {
                List<MonitorInfo> monitorInfos = new ArrayList<>();
                monitorInfos.add(MonitorInfo.builder().ip(ip).build());
                try {
                    if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                        cpShell.put(ip, cpShell(ip));
                    }
                    String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                    SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "batchStartAgent", WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在停止代理...").build());
                    //客户端进行停服
                    String chmodCommond = "";
                    if (PlatformConfigHelper.isTomcat()) {
                        chmodCommond = "bash " + monitorDir + "/stop.sh";
                    } else {
                        chmodCommond = "bash " + monitorDir + "/robotstop.sh";
                    }
                    CreateServerService createServerService = new CreateServerService();
                    Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "stopAgent");
                    boolean success = (boolean) resultChmodMap.get("success");
                    // A failed stop is sent with the agentStatus data type, while the progress
                    // messages use batchStartAgent.
                    if (!success) {
                        MonitorInfo monitorInfo = new MonitorInfo();
                        monitorInfo.setIp(ip);
                        monitorInfo.setMonitorStatus(MonitorStatusEnum.ERROR.getType());
                        logger.info("Websocket发送ip :" + monitorInfo.getIp() + "检测异常");

                        SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                        return;
                    } else {
                        logger.info("Websocket发送ip :" + "正在启动代理...");

                        SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "batchStartAgent", WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在启动代理...").build());
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }, executor));
        }
        // join blocks until every stop task ends. The tasks catch their own exceptions around the
        // remote work, so a failed host does not make join throw.
        CompletableFuture.allOf(stopFutures.toArray(new CompletableFuture[0])).join();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        batchStartAgent(data);
        return "1";
    }

    /**
     * 停止实例
     *
     * @param ip
     */
    public String stopAgent(String ip) {
        // Stops one agent: supervisorctl stop first, with its result ignored, then stop.sh on
        // Tomcat or robotstop.sh elsewhere. "1" or "0" follows only the script's success flag, and
        // updateAgent reads "0" as a failed stop.
        if (cpShell.get(ip) == null || !cpShell.get(ip)) {
            cpShell.put(ip, cpShell(ip));
        }
        //客户端进行停服
        CreateServerService createServerService1 = new CreateServerService();
        Map<String, Object> stringObjectMap = CreateServerService.remoteExeShell(ip, "supervisorctl stop e-monitor-robot", "stopAgent");

        if (PlatformConfigHelper.isTomcat()) {
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            //云工具停服
            String chmodCommond = "bash " + monitorDir + "/stop.sh";
            CreateServerService createServerService = new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");
            boolean success = (boolean) resultChmodMap.get("success");
            if (!success) {
                return "0";
            } else {
                return "1";
            }
        } else {
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            LogUtil.writeLog("upgradeMonitor", "", ip + "停服务" +
                    " monitorDir " + monitorDir);
            //云工具停服
            String chmodCommond = "bash " + monitorDir + "/robotstop.sh";
            CreateServerService createServerService = new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");
            boolean success = (boolean) resultChmodMap.get("success");
            if (!success) {
                return "0";
            } else {
                return "1";
            }
        }

    }


    /**
     * 验证实例状态
     *
     * @param ip
     */
    public String checkAgentStartStatus(String ip) {
        // "1" means the host answered and monitorPid.sh printed something, which is taken as a
        // running agent; a failed command and empty output both give "0".
        if (cpShell.get(ip) == null || !cpShell.get(ip)) {
            cpShell.put(ip, cpShell(ip));
        }
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";
        CreateServerService createServerService = new CreateServerService();
        Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");
        boolean success = (boolean) resultChmodMap.get("success") && StringUtils.isNotBlank((String) resultChmodMap.get("msg"));
        if (!success) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * IPs whose hosts have received monitorPid.sh and stop.sh. Every caller copies the scripts
     * when the entry is missing or false and then stores the result of cpShell(ip), which is
     * always true, so each IP is copied once per JVM run; two threads that both find no entry both
     * copy.
     */
    public static Map<String, Boolean> cpShell = new ConcurrentHashMap<>();

    /**
     * The data type carried by every upgrade progress message, so the page can route them.
     */
    private String dataType = "updateAgent";

    /**
     * Copies monitorPid.sh and then stop.sh to the agent's directory. The transfer results are not
     * read, so true comes back even when a copy failed.
     */
    public boolean cpShell(String ip) {

        String fileName = "monitorPid.sh";
        String s = "stop.sh";
        moveFileToAgent(ip, fileName);
        moveFileToAgent(ip, s);
        return true;
    }

    /**
     * Copies one file from E_MONITOR_ROOT_PATH/e-monitor-robot into the agent's monitor directory
     * through remoteTransFile, described by a key=value string with owner and group root and mode
     * 0755. Example: on a system whose separator is "/", fileName monitorPid.sh gives the source
     * E_MONITOR_ROOT_PATH/e-monitor-robot/monitorPid.sh.
     */
    public void moveFileToAgent(String ip, String fileName) {
        //ansible
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        String robotSrc = String.format("%s%se-monitor-robot%s" + fileName, AnsibleConfig.E_MONITOR_ROOT_PATH, File.separator, File.separator);
        String param = String.format("src=%s dest=%s owner=root group=root mode=0755", robotSrc, monitorDir);
        new CreateServerService().remoteTransFile(ip, "root", robotSrc, param, monitorDir);
    }

    /**
     * Returns the newest file in robotPackagePath whose name contains e-monitor-robot-update. It
     * returns an empty string when the folder is missing, and a prompt asking for an upload when
     * no such file exists, so callers have to tell a file name from that prompt.
     */
    public String findAgentZip() {
        File dest = new File(robotPackagePath);
        if (!dest.exists()) {
            return "";
        }
        File[] files = orderByDate(robotPackagePath);
        for (File file : files) {
            if (file.getName().contains("e-monitor-robot-update")) {
                return file.getName();
            }
        }
        return "请上传e-monitor-robot-update";

    }

    /**
     * 对文件夹内的文件按修改时间倒序进行排序
     *
     * @param filePath
     * @return
     */
    public static File[] orderByDate(String filePath) {
        // Sorts the folder's files newest first by last-modified time. The path must be an
        // existing folder, since listFiles returns null otherwise and the sort then throws.
        // Arrays.sort on objects is stable, so files with equal times keep their listed order.
        File file = new File(filePath);
        File[] files = file.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // A later time on f1 gives a positive difference and -1, which puts f1 first.
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }

            public boolean equals(Object obj) {
                return true;
            }
        });
        return files;
    }


    /**
     * 检测网络
     *
     * @param requestBody
     * @return
     */
    public MonitorInfo checkAgent(Map<String, Object> requestBody, String msg) {
        // Runs the checks that must pass before an agent is upgraded. It returns null when all
        // pass, otherwise a MonitorInfo carrying the reason. In order: the middleware license, the
        // SSH credentials (skipped when agentUpgrade is "http"), the disk space with one log
        // cleanup and a recheck, the presence of unzip on non-Windows platforms (installed with
        // yum through the agent if missing), and a second SSH check. The progress messages advance
        // the shared percent counter.
        String targetPage = (String) requestBody.get("targetPage");
        String ip = requestBody.get("ip") + "";

        //业务代码，检查是否过期，如果过期，提示。
        boolean license = true;
        // A failing license check is only printed; license stays true and the upgrade goes ahead.
        try {
            MidLicenseService midLicenseService = new MidLicenseService();
             license = midLicenseService.checkLicenseInfo(ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!license) {
            return MonitorInfo.builder().ip(ip).message("中间件License已过期，请重新提交后再试 【如有疑问，请联系信创事业部-张三】").build();
        }


        //密码连接性校验
        String agentUpgrade = SystemSetting.getProperty("agentUpgrade");
        if (!"http".equals(agentUpgrade)) {
            // An empty server record ends the check before any connection attempt.
            HashMap<String, String> serverInfo = XcShellUtils.getServerInfo(ip);
            if (serverInfo.isEmpty()) {
                logger.info("服务器," + ip + "服务器SSH连接异常," + ip + ":SSH连接异常");
                return MonitorInfo.builder().ip(ip).message("未找到服务器配置信息，请联系管理员检查后重试").build();
            }
            // The credential-failure messages here and at the end of the method share the wording
            // that batchUpdateAgent searches for when it decides to fall back to the HTTP upgrade.
            CreateServerService.AnsibleRs ansibleRs = XcShellUtils.checkConnConfigOnly(ip);
            if (ansibleRs.isFailed()) {
                SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().type(1).ip(ip).message("服务器密码错误请检查").percent(new BigDecimal(percent/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                logger.info("服务器," + ip + "服务器SSH连接异常," + ip + ":SSH连接异常");
                return MonitorInfo.builder().ip(ip).message("服务器账号密码错误,请检查后重试").build();
            }
        }
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检查磁盘空间是否充足...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
        //判断磁盘空间是否充足
        if (Boolean.FALSE.equals(DiskUtils.checkDiskInfo(1, ip, MachineInfoManager.getInstance().getMonitorDir(ip), false, "http".equals(agentUpgrade)))) {
            // When space is short, the agent's logs are cleared once through ClearLogHelper and
            // the space is checked again; only a second FALSE stops the upgrade. A null from
            // checkDiskInfo counts as enough space.
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("代理空间不足请扩充空间后重新操作...").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
            new ClearLogHelper().clearServerLog(ip);//清理日志
            if (Boolean.FALSE.equals(DiskUtils.checkDiskInfo(1, ip, MachineInfoManager.getInstance().getMonitorDir(ip), false, "http".equals(agentUpgrade)))) {
                return MonitorInfo.builder().ip(ip).message("代理服务器空间不足90%，请清理空间后重试").build();
            }
        }

        //判断unzip命令
        if (!SystemUtils.IS_OS_WINDOWS) {
            // The unzip test goes through the agent's own DO_LINUXSHELL action over HTTP rather
            // than SSH, with long timeouts. An unreadable reply leaves the map empty, so data is
            // null and the host is assumed to have unzip. The test looks for the text "no unzip"
            // in the output.
            Map<String, Object> req = new HashMap<>();
            req.put("shell", "which unzip");

            String respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
            Map<String, Object> resmap = new HashMap<>();
            try {
                resmap = JsonUtil.toObjectMap(respon);
            } catch (Exception e) {
            }
            String data = (String) resmap.get("data");

            if (data != null && data.contains("no unzip")) {
                Map<String, Object> req2 = new HashMap<>();
                req2.put("shell", "yum install -y unzip");
                respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req2, 6000000, 60000);
                req = new HashMap<>();
                req.put("shell", "which unzip");
                respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                try {
                    resmap = JsonUtil.toObjectMap(respon);
                } catch (Exception e) {
                }
                data = (String) resmap.get("data");
                if (data.contains("no unzip")) {
                    return MonitorInfo.builder().ip(ip).message("服务器未安装unzip命令，请安装后再试 【如有疑问，请联系运维平台-李四】").build();
                }
            }

        }

        // For SSH upgrades, this final SSH check decides the result, and an exception here is
        // reported as a connection failure. With agentUpgrade "http", the method ends with null.
        if (!"http".equals(agentUpgrade)) {
            try {
                CreateServerService.AnsibleRs ansibleRs = XcShellUtils.checkConnConfigOnly(ip);
                if (!ansibleRs.isFailed()) {
                    return null;
                } else {
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().type(1).ip(ip).message("服务器密码错误").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                    return MonitorInfo.builder().ip(ip).message("服务器连接失败，请检查账号密码是否正确").build();
                }
            } catch (Exception e) {
                return MonitorInfo.builder().ip(ip).message("服务器连接失败，请检查账号密码是否正确").build();
            }
        }


        return null;
    }

    /**
     * 更新实例信息
     *
     * @param requestBody
     * @return
     */
    public MonitorInfo updateAgent(Map<String, Object> requestBody, String msg) {
        // Upgrades one agent over the remote shell and returns null on success, otherwise a
        // MonitorInfo naming the step that failed. Steps: send the package, stop the agent, rename
        // the old scanned rules, move conf/version aside, unzip, clean the lib folder, start,
        // record the version. Only the transfer, the stop (under the conditions below), the unzip,
        // the start and the version record can end it early; failures in the rename, the version
        // move and the lib cleanup are reported or logged, and the upgrade goes on.
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // percentMax is set here only for a lone upgrade or when dockerEnv is "1"; inside a batch
        // it is already nonzero and keeps the batch total.
        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)){
            percentMax=100;
        } else if (percentMax == 0) {
            percentMax = 8;
        }
        String targetPage = (String) requestBody.get("targetPage");
        String ip = requestBody.get("ip") + "";
        //远程传输补丁包

        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程传输补丁包...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());

        String fileName = (String) requestBody.get("fileName");
        Map<String, String> map = new HashMap<>();
        // The package-folder check and the non-Tomcat backup run only when dockerEnv is unset or
        // empty. listFiles cannot return null here because the folder has just been created.
        if (StringUtils.isEmpty(dockerEnv)) {

            File batchServer = new File(robotPackagePath);
            if (!batchServer.exists()) {
                batchServer.mkdirs();
            }
            if (batchServer.listFiles().length < 1) {
                map.put("status", "0");
                map.put("data", "未上传文件");
                return MonitorInfo.builder().ip(ip).message("未上传文件...").build();
            }


            // Non-Tomcat platforms send a rename of the package to .temp through the remote shell,
            // then call MonitorFileUtils.deleteFiles with the .temp path, the package path and
            // "/lib/". Only an IOException from this step is caught.
            if (!PlatformConfigHelper.isTomcat()) {
                try {
                    //进行备份
                    String chmodCommond = "mv " + robotPackagePath + fileName + " " + robotPackagePath + fileName + ".temp ";
                    CreateServerService createServerService = new CreateServerService();
                    CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");

                    //移除备份
                    MonitorFileUtils.deleteFiles(robotPackagePath + fileName + ".temp", robotPackagePath + fileName, "/lib/");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The success flag is unboxed, so it must be present; a failed transfer ends the upgrade.
        Map<String, Object> stringObjectMap = transPackage(fileName, ip);

        Boolean aBoolean = (Boolean) stringObjectMap.get("success");
        if (!aBoolean) {
            logger.info("远程传输补丁包失败！");
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("远程传输补丁包失败!" + stringObjectMap.get("msg")).percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
            return MonitorInfo.builder().ip(ip).message("远程传输补丁包失败...").build();
        }

        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程停止代理...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());

        // A failed stop is examined only when dockerEnv is empty, and only under withAnsible:
        // monitorPid.sh then runs, and a failed command or any output (a process still running)
        // ends the upgrade. Without withAnsible, the upgrade goes on after a failed stop.
        if ("0".equals(stopAgent(ip)) && StringUtils.isEmpty(SystemSetting.getProperty("dockerEnv"))) {
            if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";
            if (PlatformConfigHelper.withAnsible) {
                CreateServerService createServerService = new CreateServerService();
                Map<String, Object> resultChmodMap = CreateServerService.remoteExeShellForShell(ip, chmodCommond, "monitorPid");
                //状态设置
                if (!(boolean) resultChmodMap.get("success")) {
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("停止代理失败!").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                    return MonitorInfo.builder().ip(ip).message("停止代理失败...").build();
                } else {
                    String msgResult = resultChmodMap.get("msg") + "";
                    if (!"".equalsIgnoreCase(msgResult)) {
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("停止代理失败!").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                        return MonitorInfo.builder().ip(ip).message("停止代理失败...").build();
                    }
                }
            }
        }

        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程重命名旧的规则包...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());

        // A failure here is only reported; the upgrade continues.
        boolean remoteRename = renameScanned(fileName, ip);

        if (!remoteRename) {
            logger.info("重命名旧的规则包失败！");
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("重命名旧的规则包失败!").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
        }
        boolean removeVer = removeConf(fileName, ip);
        if (!removeVer) {
            logger.info("清理ver失败！");
        }

        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程解压补丁包...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());

        boolean remoteUnzip = unzipPackage(fileName, ip);
        if (!remoteUnzip) {
            logger.info("远程解压补丁包失败！");
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("远程解压补丁包失败!").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
            return MonitorInfo.builder().ip(ip).message("远程解压补丁包失败...").build();
        }
        //清理依赖包
        clearLib(ip);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程启动代理...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
        if ("0".equals(startAgent(ip))) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("启动代理失败!").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
            return MonitorInfo.builder().ip(ip).message("启动代理失败...").build();
        } else {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在写入更新日志...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
            // The version row records the current time formatted as yyyy-MM-dd HH-mm-ss, with
            // dashes in the time part, together with the updated status text.
            boolean addFlag = VersionManager.getInstance().addVersionData(ip, "version", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(System.currentTimeMillis()), "", "已更新");
            if (!addFlag) {
                SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("写入更新日志失败!").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                return MonitorInfo.builder().ip(ip).message("写入更新日志失败...").build();
            }
        }

        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, MonitorInfo.builder().ip(ip).message("已完成更新!").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());

        // null tells batchUpdateAgent that this IP succeeded, so the IP is filtered out of the
        // failure list.
        return null;
    }

    /**
     * 规则重命名
     *
     * @param fileName
     * @return
     */
    public boolean renameScanned(String fileName, String ip) {
        // Moves app/plugin/scanned on the agent to scanned-<seconds since the epoch>, so the
        // package unzip can lay down a fresh folder while the old one is kept.
        String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
        LogUtil.writeLog("upgradeMonitor", "", "重命名旧的升级包路径" + monitorDir);
        String unzipCommond = "mv " + monitorDir + "/app/plugin/scanned " + monitorDir + "/app/plugin/scanned-" + (System.currentTimeMillis() / 1000);
        CreateServerService createServerService = new CreateServerService();
        Map<String, Object> resultUnzipMap = CreateServerService.remoteExeShell(ip, unzipCommond, "renameScanned");
        return (boolean) resultUnzipMap.get("success");
    }

    /**
     * 清理ver
     *
     * @param fileName
     * @param ip
     * @return
     */
    public boolean removeConf(String fileName, String ip) {
        // Moves conf/version aside with the epoch seconds appended directly, with no dash: a
        // currentTimeMillis of 1234567 gives conf/version1234.
        String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
        String unzipCommond = "mv " + monitorDir + "/conf/version " + monitorDir + "/conf/version" + (System.currentTimeMillis() / 1000);
        CreateServerService createServerService = new CreateServerService();
        Map<String, Object> resultUnzipMap = CreateServerService.remoteExeShell(ip, unzipCommond, "renameScanned");
        return (boolean) resultUnzipMap.get("success");
    }

    /**
     * 远程解压补丁包
     *
     * @param fileName
     * @param ip
     * @return
     */
    public boolean unzipPackage(String fileName, String ip) {
        // Unzips app/<fileName> in the agent's monitor directory into that directory, overwriting
        // existing files; transPackage must already have placed the zip there.
        String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
        String unzipCommond = "unzip -o " + monitorDir + "/app/" + fileName + " -d " + monitorDir;
        LogUtil.writeLog("upgradeMonitor", "", ip + "解压" + unzipCommond);
        CreateServerService createServerService = new CreateServerService();
        Map<String, Object> resultUnzipMap = CreateServerService.remoteExeShell(ip, unzipCommond, "unzipRobot");
        return (boolean) resultUnzipMap.get("success");
    }

    /**
     * 远程传输补丁包
     *
     * @param fileName 补丁包名称
     * @return
     */
    public Map<String, Object> transPackage(String fileName, String ip) {
        //ansible
        String robotSrc = null;
        // Sends the package to <monitorDir>/app/<fileName> on the agent, reading it from
        // dockerPackage when dockerEnv is "1" and from robotPackagePath otherwise. Returns the map
        // from remoteTransFile, whose success flag updateAgent reads.
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
            robotSrc = new File(dockerPackage, fileName).getAbsolutePath();
        } else {
            robotSrc = new File(robotPackagePath, fileName).getAbsolutePath();
        }
        String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
        String param = String.format("src=%s dest=%s owner=root group=root mode=0755", robotSrc, monitorDir + "/app/" + fileName);

        // Without withAnsible, the target folder is taken back out of the parameter string: for
        // "src=/p/x.zip dest=/opt/m/app/x.zip owner=root ..." the dest value is "/opt/m/app/x.zip"
        // and the folder becomes "/opt/m/app". A destination path containing whitespace is cut at
        // the first space.
        if (!PlatformConfigHelper.withAnsible) {
            String dest = param.split("dest=")[1].split("\\s")[0];
            monitorDir = new File(dest).getParentFile().getAbsolutePath();
        }

        LogUtil.writeLog("upgradeMonitor", "", ip + "远程传输补丁包" + robotSrc + " monitorDir " + monitorDir);

        return new CreateServerService().remoteTransFile(ip, "root", robotSrc, param, monitorDir);
    }

    /**
     * Returns an empty list instead of failing when the query throws.
     */
    public List<Map<String, Object>> getVersionData() {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            list = jdbcTemplate.queryForList("select * from MONITOR_VERSION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same as getVersionData, limited to one IP.
     */
    public List<Map<String, Object>> getVersionDataByIp(String ip) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            list = jdbcTemplate.queryForList("select * from MONITOR_VERSION where ip=?", ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Upgrades many agents in two parallel phases on taskExecutor. Phase one runs checkAgent for
     * every IP; if any failure remains after credential failures are set aside for the HTTP
     * fallback, those failures are returned and no agent is upgraded. Phase two upgrades each IP
     * either through updateAgent or, when agentUpgrade is "http" or the fallback was triggered,
     * through the agent's HTTP actions. The returned list holds one MonitorInfo per failed IP and
     * is empty when everything succeeded.
     */
    public List<MonitorInfo> batchUpdateAgent(BatchUpdateReq batchUpdateReq) {
        percent=1;
        List<String> data = batchUpdateReq.getIpList();
        String targetPage = batchUpdateReq.getTargetPage();
        // Example: three IPs give a percentMax of 25 when the request's percentMax is nonzero and
        // 24 otherwise; the request value is only compared with zero.
        if(batchUpdateReq.getPercentMax() != 0.0){
            percentMax = 8*data.size() + 1;
        }else{
            percentMax = 8*data.size();
        }

        for (String ip : data) {
            // 1/percentMax is float division, so with 24 the first message shows 0.04.
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检查磁盘空间是否充足...").percent(new BigDecimal(1/percentMax).setScale(2,BigDecimal.ROUND_DOWN)).build());
        }
        String fileName = batchUpdateReq.getFileName();
        Map<String, String> map = new HashMap<>();

        List<CompletableFuture<MonitorInfo>> result = new ArrayList<>();
        File batchServer = new File(robotPackagePath);
        if (!batchServer.exists()) {
            batchServer.mkdirs();
        }
        // An empty package folder stops the batch with a BaseException before any agent is
        // contacted.
        if (batchServer.listFiles().length < 1) {
            throw new BaseException("500","未上传文件");
        }
        List<String> ipList = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            String finalFileName = fileName;
            int finalI = i;
            // Each task first copies the helper scripts if needed, then runs checkAgent. An
            // exception from checkAgent becomes a failure entry carrying the exception's message.
            CompletableFuture<MonitorInfo> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                //业务逻辑实现
                String ip = data.get(finalI);

                if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                    cpShell.put(ip, cpShell(ip));
                }
                Map<String, Object> m = new HashMap<>();
                m.put("ip", ip);
                m.put("targetPage", targetPage);
                m.put("fileName", finalFileName);
                int now = finalI + 1;
                try {
                    return checkAgent(m, now + "/" + data.size() + ":");
                } catch (Exception e) {
                    return MonitorInfo.builder().ip(ip).message(e.getMessage()).build();
                }
            }, taskExecutor);
            result.add(objectCompletableFuture);
        }
        // join waits for every check. Null results (checks that passed) are filtered out, leaving
        // one entry per failed IP.
        List<MonitorInfo> collect = result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
        Boolean httpUpgrade = false;
        // Both branches do the same thing: unless ansibleToHttp is "0", failures whose message
        // contains the credential-failure wording are removed and httpUpgrade is set. Any other
        // failure still blocks the batch.
        if (!PlatformConfigHelper.withAnsible) {
            if (!"0".equals(SystemSetting.getProperty("ansibleToHttp"))){
                Iterator<MonitorInfo> iterator = collect.iterator();
                while (iterator.hasNext()) {
                    MonitorInfo next = iterator.next();
                    if (next != null && next.getMessage() != null && next.getMessage().contains("账号密码")) {
                        // 删除当前元素
                        iterator.remove();
                        logger.info("ansible转换http升级方式");
                        httpUpgrade = true;
                    }
                }
            }
        }
        else {
            if (!"0".equals(SystemSetting.getProperty("ansibleToHttp"))){
                Iterator<MonitorInfo> iterator = collect.iterator();
                while (iterator.hasNext()) {
                    MonitorInfo next = iterator.next();
                    if (next != null && next.getMessage() != null && next.getMessage().contains("账号密码")) {
                        // 删除当前元素
                        iterator.remove();
                        logger.info("ansible转换http升级方式");
                        httpUpgrade = true;
                    }
                }
            }
        }
        // Any remaining failure returns here, before openMutEvent, so no agent is touched.
        if (!CollectionUtils.isEmpty(collect)) {
            return collect;
        }

        // openMutEvent with updateMasterAndRobot.json is called once per batch, before any upgrade
        // starts.
        MonitorCheckService.openMutEvent("updateMasterAndRobot.json");
        result = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            String finalFileName = fileName;
            int finalI = i;
            // httpUpgrade applies to every IP in the batch, not only to those whose SSH check
            // failed.
            Boolean finalHttpUpgrade = httpUpgrade;
            CompletableFuture<MonitorInfo> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                //业务逻辑实现
                String ip = data.get(finalI);
                if (cpShell.get(ip) == null || !cpShell.get(ip)) {
                    cpShell.put(ip, cpShell(ip));
                }
                Map<String, Object> m = new HashMap<>();
                m.put("ip", ip);
                m.put("targetPage", targetPage);
                m.put("fileName", finalFileName);
                int now = finalI + 1;
                String agentUpgrade = SystemSetting.getProperty("agentUpgrade");
                // The HTTP path runs a health check on /robot/health, a disk check and an upload
                // of the package with one retry; then the agent's CREATE_LINUXSH action writes an
                // upgrade script and DO_LINUXSH runs it. The replies of these two actions are not
                // checked, so after a successful upload the IP counts as upgraded.
                if ("http".equals(agentUpgrade) || finalHttpUpgrade) {
                    //websocket check状态
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在健康检测...").percent(new BigDecimal(percent++/percentMax).setScale(2,BigDecimal.ROUND_DOWN)).build());

                    MonitorAgentService service = new MonitorAgentService();
                    Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
                    // A non-200 health answer ends this IP as lost. A missing agent row throws
                    // from getAgentDataByIp, and that exception makes the join below throw.
                    int stautsForGet = HttpClient.getStautsForGet("http://" + ip + ":" + monitoragent.get("port") + "/robot/health", "utf-8");
                    if (stautsForGet != 200) {
                        return MonitorInfo.builder().ip(ip).message("代理失联，请检查代理是否正常").build();
                    }
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检查磁盘空间是否充足...").percent(new BigDecimal(percent++/percentMax).setScale(2,BigDecimal.ROUND_DOWN)).build());

                    //判断磁盘空间是否充足
                    if (Boolean.FALSE.equals(DiskUtils.checkDiskInfo(1, ip, MachineInfoManager.getInstance().getMonitorDir(ip), false, finalHttpUpgrade))) {
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("代理空间不足请扩充空间后再更新代理...").percent(new BigDecimal((percent)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                        return MonitorInfo.builder().ip(ip).message("代理空间不足请扩充空间后再更新代理").build();
                    }
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检测磁盘空间...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                    //判断磁盘空间是否充足 end

                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在传文件...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                    // The upload is tried twice; a second failure ends this IP with a transfer
                    // error.
                    try {
                        HttpDownloadUtil.uploadFile(ip, robotPackagePath, finalFileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("开始重试传输升级包");
                        try {
                            HttpDownloadUtil.uploadFile(ip, robotPackagePath, finalFileName);
                        } catch (Exception ioException) {
                            return MonitorInfo.builder().ip(ip).message("文件传输异常，请重新上传后再试").build();
                        }
                    }

                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在生成脚本...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                    Map<String, Object> req = new HashMap<>();
                    String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                    String monitorInstall = null;
                    // monitorInstall is the domains-mapped directory on non-Tomcat platforms and
                    // null on Tomcat; the agent also receives monitorDir and isTomcat.
                    if (!PlatformConfigHelper.isTomcat()) {
                        monitorInstall = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
                    }
                    req.put("monitorInstall", monitorInstall);
                    req.put("monitorDir", monitorDir);
                    req.put("isTomcat", PlatformConfigHelper.isTomcat()); // 是否为tomcat容器
                    req.put("fileName", finalFileName);
                    HttpClient.doPostSecurityByIp("CREATE_LINUXSH", ip, req, 6000000, 60000);
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在调用脚本...").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                    // Any exception from running the script is ignored, and the IP is then
                    // reported as finished.
                    try {
                        HttpClient.doPostSecurityByIp("DO_LINUXSH", ip, req, 6000000, 60000);
                    } catch (Exception e) {
                    }

                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("已完成更新!").percent(new BigDecimal((percent++)/percentMax).setScale(2, BigDecimal.ROUND_DOWN)).build());
                    return null;
                } else {
                    return updateAgent(m, now + "/" + data.size() + ":");
                }
            }, taskExecutor);
            result.add(objectCompletableFuture);

        }
        // These are the phase-two failures. Each failed IP is then removed from the request's own
        // IP list, which the caller may still hold.
        collect = result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(collect)) {
            for (MonitorInfo monitorInfo : collect) {
                // remove(Object) drops only the first equal IP string.
                data.remove(monitorInfo.getIp());
            }
        }
        // An empty list means every agent in the batch was upgraded or was handed its upgrade
        // script.
        return collect;
    }

    /**
     * Inserts a default log-management row for the server id. A DataAccessException, such as a
     * duplicate key, is swallowed, so callers cannot tell whether the row was stored.
     */
    public void saveLogmanageById(Integer ID) {
        try {
            jdbcTemplate.update("insert into logManagerInfo(serverId,isTimmer,clearTime ,logNum ,clearLog ,nextCheck ) values(?,0,1,10,'15',0)", ID);
        } catch (DataAccessException e) {
        }
    }

    /**
     * The pattern allows zero digits, so an empty string counts as numeric; a null argument
     * throws.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Splits "host:8132" at the first colon into ip "host" and port "8132", writes both back into
     * the same map (replacing any port already there) and returns that map. An ip with no colon
     * leaves the map unchanged; with more than one colon, everything after the first goes into
     * port.
     */
    public static Map<String, Object> getIpFromPort(Map<String, Object> requestBody) {
        String ip = requestBody.get("ip") + "";
        if (ip.contains(":")) {
            int i = ip.indexOf(":");
            String port = ip.substring(i + 1);
            ip = ip.substring(0, i);
            requestBody.put("ip", ip);
            requestBody.put("port", port);
        }
        return requestBody;
    }

    /**
     * Jackson's convertValue maps the keys onto the bean's properties.
     */
    public <T> T mapToObject(Map map, Class<T> clz) {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.convertValue(map, clz);
    }

    /**
     * The reverse conversion: a bean to a plain Map through Jackson.
     */
    public Map objectToMap(Object object) {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.convertValue(object, Map.class);
    }

    /**
     * Maps the rows of getPageMS, getPageMSForNewContainerDeploy and getMasterInfo onto
     * MonitorInfo.
     */
    private RowMapper<MonitorInfo> loadAvgInfoRowMapper = new RowMapper<MonitorInfo>() {
        public MonitorInfo mapRow(ResultSet rs, int i) throws SQLException {
            MonitorInfo machineInfo = new MonitorInfo();
            machineInfo.setIp(rs.getString("ip"));
            machineInfo.setMachineName(rs.getString("machine_name"));
            machineInfo.setPort(rs.getString("port"));
            // In those queries the id column is m2.id, so serverId receives the machine_info id,
            // the same value as machineId.
            machineInfo.setServerId(rs.getString("id"));
            // An empty or null monitorstatus becomes 3; a non-numeric value throws
            // NumberFormatException.
            machineInfo.setMonitorStatus(StringUtils.isNotEmpty(rs.getString("monitorstatus")) ? Integer.parseInt(rs.getString("monitorstatus")) : 3);
            machineInfo.setMonitorDir(rs.getString("monitor_dir"));
            machineInfo.setMachineId(rs.getString("machineId"));
            return machineInfo;
        }
    };

    /**
     * Deletes the agent row for the IP and, if a machine_info row exists for it, that machine
     * together with its server_machine and server_info rows. The work runs in a
     * TransactionTemplate built on the JdbcTemplate's data source, so the deletes commit or roll
     * back together. Returns true only when a machine row was found; the agent row is deleted
     * either way.
     */
    @Transactional
    public Boolean deleteAgentMachineIp(DeleteAgentMachineIp deleteAgentMachineIp) {
        return new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource())).execute(status -> {
        jdbcTemplate.update("delete from monitorAgent where ip=?", deleteAgentMachineIp.getIp());
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select *  from machine_info where ip=?", deleteAgentMachineIp.getIp());
        // Only the first machine_info row for the IP is removed, along with its dependent rows.
        if (!CollectionUtils.isEmpty(maps)) {
            Map<String, Object> map = maps.get(0);
            String id = (String) map.get("id");
            jdbcTemplate.update("delete from machine_info where id=?", id);
            jdbcTemplate.update("delete from server_machine where machine_id=?", id);
            jdbcTemplate.update("delete from server_info where machine_id=?", id);
            return true;
        }
        return false;
        });
    }


    /**
     * The newest MASTER_ROBOT version log by update_time, or null when none exists.
     */
    public static MonitorVersionLogs getMonitorNewVersionLog() {
        QueryWrapper<MonitorVersionLogs> queryQ = new QueryWrapper<>();
        queryQ.eq("monitor_type", "MASTER_ROBOT");
        queryQ.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(queryQ);
        if (CollectionUtils.isEmpty(monitorVersionLogs)) {
            return null;
        }
        return monitorVersionLogs.get(0);
    }

    /**
     * The newest MONITOR_DOCKER version log by update_time, or null when none exists.
     */
    public static MonitorVersionLogs getMonitorDockerNewVersionLog() {
        QueryWrapper<MonitorVersionLogs> queryQ = new QueryWrapper<>();
        queryQ.eq("monitor_type", "MONITOR_DOCKER");
        queryQ.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(queryQ);
        if (CollectionUtils.isEmpty(monitorVersionLogs)) {
            return null;
        }
        return monitorVersionLogs.get(0);
    }


    /**
     * Lists the version logs of the requested type, newest first. Each non-blank memo is parsed as
     * a JSON object and copied into memoMap, so a memo that is not a JSON object throws. Every
     * entry gets versionType 1, and the response is marked as not cloud.
     */
    public MonitorVersionLogsRes getMasterAndAgentVersionLog(MonitorVersionLogsReq
                                                                     monitorVersionLogsReq) {
        QueryWrapper<MonitorVersionLogs> queryQ = new QueryWrapper<>();
        queryQ.eq("monitor_type", monitorVersionLogsReq.getMonitorLogType() != null ? monitorVersionLogsReq.getMonitorLogType() : null);
        queryQ.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(queryQ);
        for (MonitorVersionLogs monitorVersionLog : monitorVersionLogs) {
            String memo = monitorVersionLog.getMemo();
            if (StringUtils.isNotBlank(memo)) {
                JSONObject json = JSONObject.parseObject(memo);
                Map<String, Object> data = new HashMap<>();
                Iterator it = json.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
                    data.put(entry.getKey(), entry.getValue());
                }
                monitorVersionLog.setMemoMap(data);
            }
            monitorVersionLog.setVersionType(1);
        }
        return MonitorVersionLogsRes.builder().monitorVersionLogs(monitorVersionLogs).isCloud(false).build();
    }

    /**
     * 代理升级主程序升级判断逻辑
     *
     * @param batchUpdateReq
     * @return
     */
    public BatchUpdateRes getPackageMessage(BatchUpdateReq batchUpdateReq) {
        // Decides what the page shows before a combined upgrade. It unpacks the uploaded package,
        // extracts four entries from the inner master package and runs the pre-upgrade check that
        // the new rule jars supply. It then returns display false when the package matches the
        // newest installed version, a refusal when the check text contains "###", the check text
        // as a notice otherwise, or the package's message.json when the check returns nothing. A
        // BaseException is rethrown; any other failure yields display false.
        try {
            //获取主程序实例信息
            MonitorInfo masterMonitor = getMasterInfo();
            String fileName = batchUpdateReq.getFileName();
            // On Windows, every agent upgrade is switched to the HTTP path by storing agentUpgrade
            // "http", and the upgrade is refused when ServiceUtil reports it closed; an exception
            // from that call leaves it open.
            if (SystemUtils.IS_OS_WINDOWS){
                SystemSetting.setProperty("agentUpgrade", "http");
                boolean openMonitorUpgrade = true;
                try {
                    openMonitorUpgrade = ServiceUtil.isOpenMonitorUpgrade();
                } catch (Exception e) {
                    logger.info("升级状态返回异常");
                    e.printStackTrace();
                }
                // 检查是否需要升级
                if (!openMonitorUpgrade) {
                    return BatchUpdateRes.builder().display(true).refuse(true).message("暂不支持运维平台升级，请先安装好E10").build();
                }
                logger.info("升级状态返回："+openMonitorUpgrade);

            }
            // The outer package is unpacked before the master check, so its contents land in
            // masterAndAgentPackagePath even when the method fails afterwards.
            File dest = new File(masterAndAgentPackagePath + batchUpdateReq.getFileName());
            ZipUtils.unpack(dest, new File(masterAndAgentPackagePath));

            if (masterMonitor == null) {
                throw new BaseException("500", "运维平台基础数据有误请联系管理员");
            }

            List<String> cmdParam = new ArrayList<>();

            cmdParam.add("unzip");
            cmdParam.add("-o");
            // replace changes every occurrence of "update", so "e-monitor-update-3.2.zip" becomes
            // "e-monitor-master-update-3.2.zip", the inner package that unzip reads.
            cmdParam.add("app/updateMasterAndAgent/" + batchUpdateReq.getFileName().replace("update", "master-update"));
            cmdParam.add("e-monitor/app/update/rules/rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar");
            cmdParam.add("e-monitor/app/update/rules/rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar");
            cmdParam.add("e-monitor/conf/version/message.json");
            cmdParam.add("e-monitor/app/config/logstash.conf");
            cmdParam.add("-d");
            cmdParam.add("app/updateMasterAndAgent/");
            // The unzip runs in the master's monitor directory, so the relative
            // app/updateMasterAndAgent paths resolve under it. The two jars extracted here are the
            // ones beforeDoingMethod loads.
            String output = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000, "");
            // A missing unzip is detected by this error text in UtilShell's output; yum then
            // installs it, and the extraction is tried once more.
            if (output.contains("Cannot run program \"unzip\"")) {
                UtilShell.getInstance().doLinuxShell(Arrays.asList("yum", "install", "-y", "unzip"), new File(masterAndAgentPackagePath), "", 60000, "");
                cmdParam = new ArrayList<>();

                cmdParam.add("unzip");
                cmdParam.add("-o");
                cmdParam.add("app/updateMasterAndAgent/" + batchUpdateReq.getFileName().replace("update", "master-update"));
                cmdParam.add("e-monitor/app/update/rules/rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar");
                cmdParam.add("e-monitor/app/update/rules/rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar");
                cmdParam.add("e-monitor/conf/version/message.json");
                cmdParam.add("e-monitor/app/config/logstash.conf");
                cmdParam.add("-d");
                cmdParam.add("app/updateMasterAndAgent/");

                output = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000, "");
                if (output.contains("Cannot run program \"unzip\"")){

                    return BatchUpdateRes.builder().display(true).refuse(true).message("服务器 " + masterMonitor.getIp() + "未安装unzip命令，请安装后再试 【如有疑问，请联系运维平台-李四】").build();
                }

            }

            //调用主程序更新升级前的校验接口
            String s = beforeDoingMethod();
            // The version comparison runs after the pre-upgrade check, so the check is executed
            // even for a package that is already installed. Example: a newest version of "3.2"
            // matches the file "e-monitor-update-3.2.zip", and nothing is displayed.
            if (getMonitorNewVersionLog() != null && ("e-monitor-update-" + getMonitorNewVersionLog().getVersion() + ".zip").equals(fileName)) {
                return BatchUpdateRes.builder().display(false).build();
            }
            if (!StringUtils.isEmpty(s)) {
                // "blocked###details" splits into two parts and is returned as a refusal showing
                // "blocked"; text without "###" is shown but does not refuse.
                String[] split = s.split("###");
                if (split.length > 1) {
                    return BatchUpdateRes.builder().display(true).message(split[0]).refuse(true).build();
                } else {
                    return BatchUpdateRes.builder().display(true).message(s).build();
                }

            } else {

                BufferedReader reader = null;
                try {
                    // The message.json extracted above is read line by line and joined without
                    // line breaks; a read error gives display false.
                    reader = new BufferedReader(new FileReader(masterAndAgentPackagePath + "e-monitor/conf/version/message.json"));
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                    reader.close();
                    return BatchUpdateRes.builder().display(true).message(content.toString()).build();
                } catch (IOException e) {
                    e.printStackTrace();

                }
                return BatchUpdateRes.builder().display(false).build();
            }
        } catch (Exception e) {
            if (e instanceof BaseException) {
                throw e;
            }
            return BatchUpdateRes.builder().display(false).build();
        }
    }

    /**
     * Shows a container package's release notes. It gives display false when the file matches the
     * newest MONITOR_DOCKER version; otherwise it returns the message.json at the zip root joined
     * into one string. A missing entry or any IOException also gives display false. The reader
     * uses the platform's default charset.
     */
    public Object getDockerPackageMessage(BatchUpdateReq batchUpdateReq) {
        String fileName = batchUpdateReq.getFileName();
        if (getMonitorDockerNewVersionLog() != null && ("e-monitor-docker-" + getMonitorDockerNewVersionLog().getVersion() + ".zip").equals(fileName)) {
            return BatchUpdateRes.builder().display(false).build();
        }
        try {
            // 加载 ZIP 文件
            String jsonFileName = "message.json";
            try (ZipFile zipFile = new ZipFile(dockerPackagePath + batchUpdateReq.getFileName())) {
                // 获取 ZIP 文件中的 JSON 文件
                ZipEntry entry = zipFile.getEntry(jsonFileName);
                if (entry != null) {
                    try (InputStream inputStream = zipFile.getInputStream(entry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                        // 读取 JSON 文件内容
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            content.append(line);
                        }
                        return BatchUpdateRes.builder().display(true).message(content.toString()).build();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return BatchUpdateRes.builder().display(false).build();
    }


    /**
     * Lists the catalina.sh variables that match configMatch for one agent, each with its index as
     * id, and caches the raw lines as a JSON array in the system property "monitor_config" plus
     * the cookie value; update and delete later look up lines by that id. The platform's own host
     * is read locally, any other host is asked through the agent's getMonitorConfigValue action,
     * and an empty reply returns null.
     */
    public List<MonitorConfigOptionsRes> getMonitorConfigOptions(MonitorConfigOptionsDTO
                                                                         monitorConfigOptions) {
        List<MonitorConfigOptionsRes> resultRes = new ArrayList<>();
        // Fails with a BaseException when the platform's own record or its IP is missing.
        MonitorInfo masterInfo = checkMonitorInfo();

        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        String ip = masterInfo.getIp();
        List<String> resultMonitor = new ArrayList<>();
        if (monitorConfigOptions.getIp().equals(ip)) {
            for (String match : configMatch) {
                List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, robotDir + "/bin/catalina.sh");
                if (!CollectionUtils.isEmpty(monitorConfigValue)) {
                    resultMonitor.addAll(monitorConfigValue);
                }
            }
            // The cache key includes the cookie value, so listings opened in different sessions do
            // not overwrite each other. The property lasts for the JVM's lifetime until an update,
            // add or delete clears it.
            System.setProperty("monitor_config" + monitorConfigOptions.getCookieValue(), JSONObject.toJSONString(resultMonitor));
            for (int i = 0; i < resultMonitor.size(); i++) {
                // Each line is split at the first "=", and quotes are removed from the value:
                // JAVA_OPTS="-Xmx2g" gives the name JAVA_OPTS and the value -Xmx2g. The id is the
                // position in the cached list, which is what update and delete index.
                String[] result = resultMonitor.get(i).split("=", 2);
                String varName = result[0].trim();
                String varValue = result[1].replaceAll("\"|'", "");
                resultRes.add(MonitorConfigOptionsRes.builder()
                        .id (i)
                        .configName(varName)
                        .configValue(varValue).build());
            }
            return resultRes;
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("configMatch", String.join(",", configMatch));
            // The patterns travel as one comma-joined string. The data field of the reply, a JSON
            // array of lines, is cached as received, so the ids follow its order.
            String response = HttpClient.doPostSecurity("getMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            if (org.apache.commons.lang.StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                List<String> data = JSONObject.parseObject(result.getString("data"), List.class);
                System.setProperty("monitor_config" + monitorConfigOptions.getCookieValue(), result.getString("data"));
                for (int i = 0; i < data.size(); i++) {
                    String[] nameAndValue = data.get(i).split("=", 2);
                    String varName = nameAndValue[0].trim();
                    String varValue = nameAndValue[1].replaceAll("\"|'", "");
                    resultRes.add(MonitorConfigOptionsRes.builder()
                            .id(i)
                            .configName(varName)
                            .configValue(varValue).build());
                }
                return resultRes;
            }
        }
        return null;
    }

    /**
     * Deletes heap dump files for E10_MICRO servers, except those whose names contain weaver-im or
     * gateway. For servers on the platform's own host, it reads JAVA_OPTS from the server's
     * catalina.sh and deletes every .hprof file in the -XX:HeapDumpPath folder; for other hosts,
     * it sends deleteDump to the agent there. Always returns null.
     */
    public List<MonitorConfigOptionsRes> getE10ConfigOptions(MonitorConfigOptionsDTO
                                                                     monitorConfigOptions){
        List<MonitorConfigOptionsRes> resultRes = new ArrayList<>();
        List<String> resultMonitor = new ArrayList<>();
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        List<ServerInfo> result = new ArrayList();
        for (ServerInfo info : allServerInfos) {
            String type = info.getServertype();
            if(type.equalsIgnoreCase("E10_MICRO") && !info.getServerName().contains("weaver-im") && !info.getServerName().contains("gateway") ){
                // Server records are fetched again by id, and every record returned is added.
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(info.getId());
                if (!CollectionUtils.isEmpty(infoList)) {
                    result.addAll(infoList);
                }
            }
        }
        MonitorInfo masterInfo = checkMonitorInfo();
        String ip = masterInfo.getIp();
        for(ServerInfo serverInfo : result){
            if (ip.equals(serverInfo.getMachineInfo().getIp())) {
                List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue("^JAVA_OPTS=.*", serverInfo.getInstallPath() + "/bin/catalina.sh");
                if (!CollectionUtils.isEmpty(monitorConfigValue)) {
                    resultMonitor.addAll(monitorConfigValue);
                }
                // resultMonitor is not cleared between servers, so each local server also goes
                // through the lines gathered for earlier ones.
                for (int i = 0; i < resultMonitor.size(); i++) {
                    String[] nameAndValue = resultMonitor.get(i).split("=", 2);
                    String varName = nameAndValue[0].trim();
                    String varValue = nameAndValue[1].replaceAll("\"|'", "");
                    // For "-XX:HeapDumpPath=/data/dump/a.hprof" the path is not a folder, so its
                    // parent /data/dump is scanned; a folder path is scanned itself.
                    if (varValue.contains("-XX:HeapDumpPath=")){
                        Pattern pattern = Pattern.compile("-XX:HeapDumpPath=(\\S+)");
                        Matcher matcher = pattern.matcher(varValue);
                        String value =null;
                        if (matcher.find()) {
                            value = matcher.group(1);
                        }
                        File path = new File(value);
                        // 获取转储目录
                        File parentFile = path.isDirectory() ? path : path.getParentFile();
                        File[] files = parentFile.listFiles();
                        for (File file : files) {
                            if (file.getName().endsWith(".hprof")){
                                System.out.println("hprof日志清理"+file.getName());
                                file.delete();
                            }
                        }

                    }

                }
            }else{
                // Remote servers are handled by the agent on their host; its reply is not read.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("filePath", serverInfo.getInstallPath() + "/bin/catalina.sh");
                paramMap.put("configMatch", String.join(",", Arrays.asList("^JAVA_OPTS=.*")));
                String response = HttpClient.doPostSecurity("deleteDump", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp() , paramMap, 1800000, 15000);
            }
        }
        return null;
    }

    /**
     * Same as getMasterInfo, but a missing record or an empty IP becomes a BaseException with code
     * 500.
     */
    private MonitorInfo checkMonitorInfo() {
        MonitorInfo masterInfo = getMasterInfo();
        if (masterInfo == null) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        if (StringUtils.isEmpty(masterInfo.getIp())) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        return masterInfo;
    }

    /**
     * Replaces one cached catalina.sh line, picked by id, with NAME="value".
     * getMonitorConfigOptions must have run with the same cookie value; otherwise the property is
     * missing and the call fails. The property is cleared afterwards, so a second edit needs a
     * fresh listing. The local host's file is edited directly, other hosts go through the agent's
     * updateMonitorConfigValue, and an empty remote reply gives false.
     */
    public Boolean updateMonitorConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        String value = System.getProperty("monitor_config" + monitorConfigOptions.getCookieValue());
        if (value == null) {
            throw new BaseException("500","修改失败，请重新再试");
        }
        List<String> data = JSONObject.parseObject(value, List.class);
        // Example: with the cached list [JAVA_HOME=/jdk, CATALINA_OPTS="-Xms1g"], id 1, the name
        // CATALINA_OPTS and the value -Xms2g replace the line CATALINA_OPTS="-Xms1g" with
        // CATALINA_OPTS="-Xms2g". An id outside the list throws.
        String oldValue = data.get(monitorConfigOptions.getId());
        String newValue = monitorConfigOptions.getConfigValue();
        MonitorInfo masterInfo = getMasterInfo();
        String ip = masterInfo.getIp();
        if (monitorConfigOptions.getIp().equals(ip)) {
            Boolean aBoolean = MonitorConfigUtils.updateMonitorConfigValue(oldValue, monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"", robotDir + "/bin/catalina.sh");
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            return aBoolean;
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("oldValue", oldValue);
            paramMap.put("newValue", monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"");
            String response = HttpClient.doPostSecurity("updateMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                return JSONObject.parseObject(result.getString("data"), Boolean.class);
            }
        }
        return false;
    }

    /**
     * Adds a variable only if its name appears in configMatch. The old and the new line passed on
     * are the same NAME="value" text; what that does to catalina.sh is decided by
     * updateMonitorConfigValue locally or by the agent's action remotely. The cached listing is
     * cleared afterwards, as in update.
     */
    public Boolean addMonitorConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        String newValue = monitorConfigOptions.getConfigValue();
        if (!configMatch.contains("^" + monitorConfigOptions.getConfigName() + "=.*")) {
            throw new BaseException("500","暂不支持该项配置请联系管理员");
        }
        MonitorInfo masterInfo = getMasterInfo();
        String ip = masterInfo.getIp();
        if (monitorConfigOptions.getIp().equals(ip)) {
            Boolean aBoolean = MonitorConfigUtils.updateMonitorConfigValue(monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"", monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"", robotDir + "/bin/catalina.sh");
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            return aBoolean;
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("oldValue", monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"");
            paramMap.put("newValue", monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"");
            String response = HttpClient.doPostSecurity("updateMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                return JSONObject.parseObject(result.getString("data"), Boolean.class);
            }
        }
        return false;
    }

    /**
     * Removes one cached line, picked by id, by replacing it with an empty string. The same cache
     * and clearing rules apply as in updateMonitorConfigOptions, but the platform record is
     * checked with checkMonitorInfo first.
     */
    public Boolean deleteMonitorConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        MonitorInfo masterInfo = checkMonitorInfo();
        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        String value = System.getProperty("monitor_config" + monitorConfigOptions.getCookieValue());
        if (value == null) {
            throw new BaseException("500","修改失败，请重新再试");
        }
        List<String> data = JSONObject.parseObject(value, List.class);
        String oldValue = data.get(monitorConfigOptions.getId());
        if (monitorConfigOptions.getIp().equals(masterInfo.getIp())) {
            Boolean aBoolean = MonitorConfigUtils.updateMonitorConfigValue(oldValue, "", robotDir + "/bin/catalina.sh");
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            return aBoolean;
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("oldValue", oldValue);
            paramMap.put("newValue", "");
            String response = HttpClient.doPostSecurity("updateMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                return JSONObject.parseObject(result.getString("data"), Boolean.class);
            }
        }
        return false;
    }

    /**
     * Stores one chunk of an upload under fileTmp/taskId/fileName and passes its path to the
     * shared queue; every chunk is written to that same file from offset 0. Chunk 0 must come
     * first: it starts a new queue, created with the chunk size plus one, and resets the upload
     * flags. The chunk whose number equals totalChunks marks the upload as finished, so with
     * totalChunks 3 the flag is set when chunk 3 arrives.
     */
    public Boolean uploadAppendFile(MultipartFileParam multipartFileParam) {
        Map<String, String> map = new HashMap<>();
        //文件分片给予的顺序
        long chunkNumber = multipartFileParam.getChunkNumber();
        //总分片数，这里用不上
        long totalChunks = multipartFileParam.getTotalChunks();

        String taskId = multipartFileParam.getTaskId();
        //文件块状流
        MultipartFile file = multipartFileParam.getFile();
        //这个是文件的原始名称
        String fileName = multipartFileParam.getFileName();
        //获取后缀名 .rar  .txt ...
        String fileSuffix = cn.hutool.core.io.FileUtil.extName(fileName);
        //文件的父路径文件夹
        String localPath = "";
        String separator = cn.hutool.core.io.FileUtil.FILE_SEPARATOR;
        //文件保存的文件分片夹
        File folder = new File(fileTmp + taskId);
        // taskId must resolve inside fileTmp and the file name inside the task folder: a taskId of
        // "../x" or a file name of "../../y" resolves outside and is rejected before anything is
        // written.
        if (!isInsideFolder(new File(fileTmp), folder) || !isInsideFolder(folder, new File(folder, fileName))) {
            throw new BaseException(500, "文件路径有误");
        }
        if(!folder.getParentFile().exists()){
            folder.getParentFile().mkdirs();
        }
        //文件的主文件夹不存在，创建文件夹
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new BaseException(500, "文件夹创建失败");
        }

        //文件的保存路径
        localPath = folder.getPath() + separator;

        RandomAccessFile raf = null;
        InputStream is = null;
        File tempFile = null;
        try {
            String tempFileName = fileName;
            //判断文件夹存不存在，不存在自己创建
            File fileDir = new File(localPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            //拼接源文件的完整路径
            tempFile = new File(localPath, tempFileName);
            //判断有没有创建过，没创建我们创建。
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            // Opening in "rw" mode creates the file if needed and keeps existing content; seek(0)
            // makes each chunk overwrite from the start.
            raf = new RandomAccessFile(tempFile, "rw");
            // 文件切片的输入流
            is = file.getInputStream();
            raf.seek(0);
            int len = 0;
            //每次读取的缓冲区
            byte[] bytes = new byte[10240];
            while ((len = is.read(bytes)) != -1) {
                raf.write(bytes, 0, len);
            }
            raf.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            map.put("result","上传异常");
            return false;
        }finally {
            try {
                if(raf!=null){
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(is!=null){
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The chunk file and the queue entry use the same path, fileTmp + taskId + separator +
        // fileName.
        logger.info("分片上传>>taskId {}>> 分片{},文件名{}",taskId,multipartFileParam.getChunkNumber(),fileTmp + taskId + File.separator + fileName);
        // StaticStringQueue.fileName holds the bare name from checkMD5 until chunk 0 prefixes it
        // with the task folder; a later chunk 0 for the same task then finds the folder in it and
        // is refused while that upload runs.
        if(chunkNumber == 0){

            if( StaticStringQueue.fileName.contains(fileTmp + taskId + File.separator)){
                throw new BaseException("500", "当前有用户正在上传,请稍后再试");
            }
            // If the previous upload has not both finished uploading and merged, its queue is
            // cleared and stopped, and the method waits 3 s before replacing it.
            if (!(StaticStringQueue.uploadEnd && StaticStringQueue.mergeend)){
                if (staticStringQueue !=null){
                    staticStringQueue.clear();
                    StaticStringQueue.start = false;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

           }
            StaticStringQueue.uploadEnd = false;
            StaticStringQueue.fileName = fileTmp + taskId + File.separator+ StaticStringQueue.fileName;
            // getChunkSize goes through its string form into parseInt, so the value must fit in an
            // int.
            staticStringQueue = new StaticStringQueue(Integer.parseInt(multipartFileParam.getChunkSize()+"")+1);
            //防止单文件上传导致StaticStringQueue不启动
            staticStringQueue.enqueue(fileTmp + taskId + File.separator + fileName+"");
            StaticStringQueue.start = true;
        }else{
            // Later chunks need the queue created by chunk 0; if none was ever created, this
            // throws NullPointerException.
            staticStringQueue.enqueue(fileTmp + taskId + File.separator + fileName+"");
            if(chunkNumber == multipartFileParam.getTotalChunks()){
                StaticStringQueue.uploadEnd = true;
            }
        }
        return true;
    }

    /**
     * Finishes a chunked upload. It stops intake, waits in 1 s steps, with no time limit, until
     * the queue is empty and the merge flag is set, hands the file to the upload strategy for the
     * upload type, then clears the file name and deletes the task folder. On success, the MD5 is
     * stored in a system property keyed by file name plus upload type, which lets checkMD5 later
     * report that this file is already present.
     */
    public Object mergeFileUpload(MultipartFileParam multipartFileParam) {
        logger.info("分片合并", multipartFileParam.getTaskId());
        StaticStringQueue.start = false;
        while (!staticStringQueue.isEmpty() || !StaticStringQueue.mergeend) {
            // 阻塞等待队列消费完毕
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.info("循环检测"+StaticStringQueue.mergeend);
        }
        //文件保存的文件分片夹
        String taskId = multipartFileParam.getTaskId();

        File folder = new File(fileTmp + taskId);
        if (!isInsideFolder(new File(fileTmp), folder) || !isInsideFolder(folder, new File(folder, multipartFileParam.getFileName()))) {
            throw new BaseException(500, "文件路径有误");
        }
        // The strategy receives the original file name and the path of the assembled file in the
        // task folder.
        UploadInterface strategy = UploadStrategyFactory.getStrategy(multipartFileParam.getUploadType());
        HttpResponse<Object> o = strategy.uploadMethod(multipartFileParam.getFileName(),fileTmp + taskId + File.separator + multipartFileParam.getFileName());
        // Cleared so that the next upload's checkMD5 and chunk 0 start from a fresh name.
        StaticStringQueue.fileName = null;
        // 删除临时目录中的分片文件
        logger.info("清理分片文件"+fileTmp + taskId);
        // The folder is deleted whether or not the strategy succeeded.
        deleteDirectory(fileTmp + taskId);
        if (o.getSuccess()){
            System.setProperty(multipartFileParam.getFileName()+multipartFileParam.getUploadType(),multipartFileParam.getFileMd5());
        }
        return o;

    }
    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The target must equal the
     * base or start with the base plus a separator, so a base of /tmp/a does not accept /tmp/ab.
     * An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Files.walk lists a folder before its contents, so reversing the order deletes children first
     * and each folder is empty when its turn comes. A single failed delete is printed and the walk
     * goes on; a missing folder ends in the outer catch.
     */
    private static void deleteDirectory(String directoryPath) {
        Path path = Paths.get(directoryPath);
        try {
            Files.walk(path)
                    .sorted(Comparator.reverseOrder()) // 按照倒序排序，确保先删除文件，再删除目录本身
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                            System.out.println("Deleted: " + p);
                        } catch (IOException e) {
                            System.err.println("Failed to delete: " + p);
                            e.printStackTrace();
                        }
                    });
            System.out.println("Directory deleted successfully: " + path);
        } catch (IOException e) {
            System.err.println("Failed to delete directory: " + path);
            e.printStackTrace();
        }
    }


    public static void mergeFiles(File[] files, String
            targetFilePath) {

    }

    /**
     * Copies one part file into the target at partPosition through memory-mapped buffers: the part
     * is mapped read-only, the same-length region of the target read-write, and the bytes pass
     * through a heap array, so a part must be at most Integer.MAX_VALUE bytes to fit the int cast.
     * Both mappings are released through Unsafe.invokeCleaner instead of waiting for garbage
     * collection. Every exception is swallowed.
     */
    private void asyncMergeFilePart(FileChannel targetFileRaChannel, FileChannel partFileRaChannel, long partPosition) {
        try {
            long currentPartLength = partFileRaChannel.size();
            MappedByteBuffer partFileRaMapped = partFileRaChannel.map(FileChannel.MapMode.READ_ONLY, 0, partFileRaChannel.size());
            MappedByteBuffer targetFileRaMapped = targetFileRaChannel.map(FileChannel.MapMode.READ_WRITE, partPosition, currentPartLength);

            byte[] partFileArr = new byte[(int) currentPartLength];
            partFileRaMapped.get(partFileArr);
            targetFileRaMapped.put(partFileArr);

            java.lang.reflect.Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            ((Unsafe) theUnsafe.get(null)).invokeCleaner(partFileRaMapped);
            ((Unsafe) theUnsafe.get(null)).invokeCleaner(targetFileRaMapped);
        } catch (Exception e) {
        }
    }

    /**
     * Records the bare file name in StaticStringQueue.fileName for the coming chunk 0, then
     * reports whether an earlier successful merge stored the same MD5 for this name and upload
     * type; every other case gives false.
     */
    public Boolean checkMD5(MultipartFileParam multipartFileParam) {
        StaticStringQueue.fileName = multipartFileParam.getFileName();
        String md5 = System.getProperty(multipartFileParam.getFileName() + multipartFileParam.getUploadType());
        if (StringUtils.isNotEmpty(md5)) {
            if (md5.equals(multipartFileParam.getFileMd5())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A plain holder of a success flag, a message and data; only data can be changed after
     * construction.
     */
    public static class ResultDto {

        boolean success;
        String msg;
        Object data;

        public ResultDto() {
        }

        public ResultDto(boolean type, String msg) {
            this.success = type;
            this.msg = msg;
        }

        public ResultDto(boolean type, String msg, Object data) {
            this.success = type;
            this.msg = msg;
            this.data = data;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

    }

    /**
     * Runs the pre-upgrade check shipped in the new package. A URLClassLoader is built over every
     * jar in WEB-INF/lib plus the two rule jars getPackageMessage extracted, with the
     * application's loader as parent. MonitorRuleService is loaded through it, instantiated and
     * its beforeMethod called. Any failure is printed and returns null, which getPackageMessage
     * treats as no objection and answers with message.json. The loader is closed in every case.
     */
    private String beforeDoingMethod() {
        String uiJarPath = masterAndAgentPackagePath + "e-monitor/app/update/rules/rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar";
        String baseJarPath = masterAndAgentPackagePath + "e-monitor/app/update/rules/rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar";
        URLClassLoader classLoader = null;
        try {
            List<URL> urlList = new ArrayList<>();
            // listFiles returns null when WEB-INF/lib is missing; the loop then throws into the
            // catch.
            File jarFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF/lib/");
            File[] files = jarFile.listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".jar")) {
                    urlList.add(new URL("file:" + file.getPath()));
                }
            }
            urlList.add(new URL("file:" + uiJarPath));
            urlList.add(new URL("file:" + baseJarPath));
            // URLClassLoader asks its parent first, so the jars listed here supply
            // MonitorRuleService only when the parent cannot load that class name.
            classLoader = new URLClassLoader(urlList.toArray(new URL[urlList.size()]), SpringContextUtil.getApplicationContext().getClassLoader());
            // 从新升级包中加载规则服务并调用升级前校验
            Class<?> aesUtilsClass = classLoader.loadClass("weaver.monitor.rule.common.ui.imservice.service.MonitorRuleService");
            // newInstance requires an accessible no-argument constructor.
            Object masterMonitorCheckServiceInstance = aesUtilsClass.newInstance();
            Method beforeMethod = aesUtilsClass.getDeclaredMethod("beforeMethod");
            return (String) beforeMethod.invoke(masterMonitorCheckServiceInstance);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (classLoader != null) {
                try {
                    classLoader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


}
