/*
 * Keeps the in-memory state of one upgrade run: the chosen server ids, a per-server UpProcess map
 * keyed by server id, the package list, the status, batch and step counters, and flags for SQL and
 * database checks that are each set once. The constructor gives a fresh task a generated id, empty
 * collections, status CREATE_TASK and the current time. The nested Builder starts from that same
 * constructor and then overwrites a set of fields. Grouping by IP and removing a server by name
 * both walk the selected ids and look each one up in the UpProcess map, so every id they touch
 * needs an entry there. Counters and flags are atomic holders, so several threads can update one
 * instance without locking.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * 升级任务
 */
public class UpTask {

    UpgradeLogger logger = new UpgradeLogger();

    /**
     * Static, so one value is shared by every UpTask in the JVM rather than held per task.
     */
    public static String targetPage = "";

    private String id;

    /**
     * 任务id
     */
    private String taskId;

    // 升级人员IP
    private String ip;

    // IP是否变更
    private boolean ipChanged = false;

    // 容器类型
    private ContainerTypeEnum containerType;

    /**
     * 升级模式
     */
    private UpPolicyEnum upPolicy;
    /**
     * emonitor版本号
     */
    private String emonitorVersion;

    /**
     * 升级工具的版本
     */
    private String upgradeToolVersion;

    // 每个服务器的进度
    private Map<String, UpProcess> upProcessMap;

    // 选中升级服务器的id集合的list
    private List<List<String>> selectedServerIdsList;

    // 当前执行中的选中服务器id
    private List<String> runningSelectServerIds;

    // 记录被自动重启的节点id
    private List<String> autoSkipErrorRestartServerIds;

    /**
     * Copy-on-write list: a reader iterates a snapshot, so packages added from another thread do
     * not disturb a loop already running. The cost is a full array copy on each write.
     */
    private CopyOnWriteArrayList<UpPackageFile> upgradePackages;

    private Status status;

    private String skipPackage;

    /**
     * Stays null until setOperateRequestIp is called, because neither the constructor nor the
     * Builder creates it.
     */
    private HashSet<String> operateRequestIp;

    // 升级进度百分比
    private float percent = 0f;
    /**
     * Held as a plain float next to percent. Only the setters change it: the constructor leaves it
     * at 0 and changeProcess does not touch it.
     */
    private float percentBase = 0f;

    // 当前进度步骤
    private AtomicInteger currentIndex = new AtomicInteger(0);

    // 总任务数
    private AtomicInteger total = new AtomicInteger(0);

    // 当前第几批
    private AtomicInteger currentBatch = new AtomicInteger(1);

    // 多少批
    private AtomicInteger totalBatch = new AtomicInteger(0);

    // 执行公共sql
    private AtomicBoolean executedPublicSql = new AtomicBoolean(false);

    // 执行mongosql
    private AtomicBoolean executedMongodb = new AtomicBoolean(false);

    // 数据库校验是否通过
    private AtomicBoolean dbCheckPassed = new AtomicBoolean(false);

    /**
     * The constructor creates this with the generated taskId. A later setTaskId, or a taskId
     * passed through the Builder, changes only the field and does not recreate the tracker.
     */
    private SqlExecTimeTracker sqlExecTimeTracker;

    // 当前正在执行的操作名称
    private String currentOperation;

    private String backupPath;

    // 是否已取消
    private boolean canceled;
    
    // 创建时间
    private String createTime;

    // 更新时间
    private String updateTime;

    private String crmId;

    // 不执行的sql集合
    private String dontExecuteSql;

    /**
     * Defaults to false and changes only through its setter.
     */
    private boolean hasExtractAllPackageSqls = false;

    // 是否已经解析过commondbSql
    public boolean alreadyParseCommondbSql = false;

    // 重复升级开关
    public boolean openRepeatedUpgrade = false;

    // 是否不需要再次校验
    private boolean isNotNeedCheck = false;

    private Integer addInstallStatus = 0;
    private String configFilePath;
    private int isPreUpgrade;

    // 逻辑检测时自动再次升级的标识
    private int reconnectUpgradeFlag = 0;

    /**
     * Static, so it acts as a flag for the whole process rather than for one task. The field is
     * public and non-final, so other code could swap in a new instance; volatile makes such a swap
     * visible to other threads, while the AtomicBoolean itself carries the flag value.
     */
    public  static volatile  AtomicBoolean isAutoUpgradeRunning  = new AtomicBoolean(false);

    public JSONObject getUpgradeResultJson() {
        return upgradeResultJson;
    }

    /**
     * The setter is synchronized on the task but getUpgradeResultJson is not, so the lock only
     * orders writers against each other.
     */
    public synchronized void setUpgradeResultJson(JSONObject upgradeResultJson) {
        this.upgradeResultJson = upgradeResultJson;
    }

    private JSONObject upgradeResultJson;

    private Thread executesqlThread = null;

    private long restartTime;

    private int isSpecialUpgrade;

    public int allbakfilecount = 0;
    public int bakfilecount = 0;

    /**
     * The helper and the WebSocket utility are created per task and exposed as public fields, so
     * callers reach them directly through the task.
     */
    public UpHelper helper = new UpHelper();

    public WebSocketUtil webSocket = new WebSocketUtil();

    /**
     * A string flag rather than a boolean, defaulting to "0" when nothing sets it.
     */
    private String upgradeMonitorRestart = "0";



    /**
     * 以项目为单位的映射关系
     * 没升级之前的包名 ： 升级之后的包名称
     *
     */
    public static final  Map<String, String> projectToFolderMap = new HashMap<String, String>() { {
        // Double-brace initialisation creates an anonymous HashMap subclass holding six entries.
        // final fixes only the reference, so the map contents can still change, and HashMap gives
        // no synchronization.
        put("workflowcharts", "weapp-workflowchart");
        put("intcommon", "weapp-intcenter-common-ui");
        put("em","weapp-emmessage");
        put("em-jssdk","weapp-emjssdk");
        put("corpInvoice","weapp-corp_invoice");
        put("invoiceWeb","weapp-web_invoice");
    }};

    /**
     * Resolved once in the constructor from DBUtil.getFinalDB("eteams"). It has a getter but no
     * setter, and the Builder does not copy it, so each task keeps the value computed when it was
     * created.
     */
    private String commondbName = "";

    /**
     * Sets the defaults that both direct construction and Builder.build rely on: a UUID task id, a
     * ConcurrentHashMap for per-server progress, empty mutable lists and CREATE_TASK status.
     */
    public UpTask() {
        this.taskId = Util.getUUID();
        this.upProcessMap = new ConcurrentHashMap<>();
        this.selectedServerIdsList = new ArrayList<>();
        this.runningSelectServerIds = new ArrayList<>();
        this.autoSkipErrorRestartServerIds = new ArrayList<>();
        this.upgradePackages = new CopyOnWriteArrayList<>();
        this.status = Status.CREATE_TASK;
        this.createTime = TimeUtil.getCurrentTimeString();
        this.commondbName = DBUtil.getFinalDB("eteams");
        // Built last so it receives the taskId generated above; moving it earlier would pass null.
        this.sqlExecTimeTracker = new SqlExecTimeTracker(this.taskId);
    }

    /**
     * Groups the running server ids by the IP of each server's machine, keeping ids within a group
     * in runningSelectServerIds order. Example: running [a, b, c], where a and c share IP X and b
     * has IP Y, gives {X=[a, c], Y=[b]}. Each running id needs an UpProcess with server and
     * machine info, or the chained getters throw NullPointerException.
     */
    public Map<String,List<String>> getSelectServerIdsGroupByIp(){
        Map<String,List<String>> resMap = new HashMap<>();
        for (int i = 0; i < getRunningSelectServerIds().size(); i++) {
            String serverId = getRunningSelectServerIds().get(i);
            UpProcess upProcess = getUpProcessById(serverId);
            UpServerInfo upServerInfo = upProcess.getUpServerInfo();
            String ip = upServerInfo.getMachineInfo().getIp();
            List<String> serverIds;
            // The existing group is copied into a new list before the id is appended, and that
            // list is put back, so the map value is replaced by a fresh list on each step.
            if (resMap.containsKey(ip)){
                serverIds = new ArrayList<>(resMap.get(ip));
            }else {
                serverIds = new ArrayList<>();
            }
            serverIds.add(serverId);
            resMap.put(ip, serverIds);
        }
        return resMap;
    }

    public UpProcess getUpProcessById(String serverId) {
        return upProcessMap.get(serverId);
    }

    /**
     * 更新进度信息
     */
    public void changeProcess(float percent, int index, int total){
        // Stores index and total in the atomic counters that getCurrentIndex and getTotal read.
        this.currentIndex.set(index);
        this.total.set(total);
    }

    /**
     * 统计所有升级包的lable并按版本排序
     */
    public List<String> getUpLables() {
        // toSet drops duplicate labels, so packages labelled x, y, x give two entries. These are
        // then ordered by VersionUtil.comparatorVersion with the flag false, and the same list
        // object is returned.
        Set<String> set = upgradePackages.stream().map(UpPackageFile::getLable).collect(Collectors.toSet());
        List<String> list = new ArrayList<String>(set);
        VersionUtil.comparatorVersion(list, false);
        return list;
    }

    /**
     * Flattens all groups into one list. The LinkedHashSet keeps first-seen order and drops
     * repeats, so [[s1, s2], [s2, s3]] becomes [s1, s2, s3]. An empty group list yields a new
     * empty list, and either way the caller gets a fresh list it may change.
     */
    public List<String> getAllSelectServerIds() {
        Set<String> idsList = new LinkedHashSet<>();
        if (!Util.isEmpty(selectedServerIdsList)){
            for (List list : selectedServerIdsList) {
                idsList.addAll(list);
            }
            return new ArrayList<>(idsList);
        }else {
            return new ArrayList<>();
        }
    }

    /**
     * Builds a one-line summary in Chinese from the status, the first package's file name, the
     * container type, the logged-in user name and the operator IP. Only upgradePackages.get(0) is
     * reported, even when there are several packages. containerType must be non-null here, because
     * getName is called on it directly.
     */
    public String getCurrentTaskMsg(HttpServletRequest request) {
        String statusStr = "任务状态："+(status==null?"未知":status.getName())+ "，";
        String upgNameStr = Util.isEmpty(upgradePackages)?"":"补丁包名："+ upgradePackages.get(0).getPgFileName() + "，";
        String containerTypeStr = "升级类型为：" + containerType.getName() + "，";
        String username ="";
        // Any exception while reading the Spring Security authentication, such as getName on a
        // null authentication when no user is bound to the thread, is caught and printed. username
        // then stays blank, and the text shows 未知.
        try {
            username = SecurityContextHolder.getContext().getAuthentication().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String emonitorUser = "用户名：" + (Util.isBlank(username) ? "未知" : username) + "，";
        String ipStr = "升级人员IP：" + this.ip + "。";
        return statusStr + upgNameStr + containerTypeStr+emonitorUser+ipStr;

    }


    /**
     * Returns an HTML fragment with an inline SVG icon and styled text. It reports the stored
     * operator IP and the current step, and says that the task is running from another computer.
     * It also explains what taking the task over does and where to get the code needed to
     * continue.
     */
    public String getCurrentTaskMsgNew(HttpServletRequest request) {
        String svg = "<svg viewBox=\"64 64 896 896\" focusable=\"false\" data-icon=\"exclamation-circle\" width=\"1em\" height=\"1em\" fill=\"currentColor\" aria-hidden=\"true\"><path d=\"M512 64C264.6 64 64 264.6 64 512s200.6 448 448 448 448-200.6 448-448S759.4 64 512 64zm-32 232c0-4.4 3.6-8 8-8h48c4.4 0 8 3.6 8 8v272c0 4.4-3.6 8-8 8h-48c-4.4 0-8-3.6-8-8V296zm32 440a48.01 48.01 0 010-96 48.01 48.01 0 010 96z\"></path></svg>";
        // A null status is shown as 未知, matching the plain-text variant above.
        String statusStr = "<div style='color: #faad14;line-height:1.9;'>"+svg+" 检测到来自另一台计算机（IP："+this.ip+"）的升级任务正在执行（当前步骤："+(status==null?"未知":status.getName())+ "）！请确认是否由本机接管此升级任务。" +
                "<br/><span style='color:#000000d9'>接管影响：若确认接管，原计算机上的升级任务将中断，转由本机继续执行，原计算机将不再显示此任务。</span>" +
                "<br/><span style='color:#000000d9'>接管步骤：<span style='color:red'>运维平台>升级中心->历史升级->升级任务右侧“下载接回码”</span><span style='color:#000000d9'>，获取填入后继续升级。</span>"+
                "</div>";
        return statusStr;
    }

    public String getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(String currentOperation) {
        this.currentOperation = currentOperation;
    }

    public List<String> getRunningSelectServerIds() {
        return runningSelectServerIds;
    }

    public void setRunningSelectServerIds(List<String> runningSelectServerIds) {
        this.runningSelectServerIds = runningSelectServerIds;
    }

    public List<String> getAutoSkipErrorRestartServerIds() {
        return autoSkipErrorRestartServerIds;
    }

    public void setAutoSkipErrorRestartServerIds(List<String> autoSkipErrorRestartServerIds) {
        this.autoSkipErrorRestartServerIds = autoSkipErrorRestartServerIds;
    }

    public int getReconnectUpgradeFlag() {
        return reconnectUpgradeFlag;
    }

    public void setReconnectUpgradeFlag(int reconnectUpgradeFlag) {
        this.reconnectUpgradeFlag = reconnectUpgradeFlag;
    }

    public boolean isNotNeedCheck() {
        return isNotNeedCheck;
    }

    public void setNotNeedCheck(boolean notNeedCheck) {
        isNotNeedCheck = notNeedCheck;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isIpChanged() {
        return ipChanged;
    }

    public void setIpChanged(boolean ipChanged) {
        this.ipChanged = ipChanged;
    }

    public boolean isAlreadyParseCommondbSql() {
        return alreadyParseCommondbSql;
    }

    public void setAlreadyParseCommondbSql(boolean alreadyParseCommondbSql) {
        this.alreadyParseCommondbSql = alreadyParseCommondbSql;
    }

    public boolean isOpenRepeatedUpgrade() {
        return openRepeatedUpgrade;
    }

    public void setOpenRepeatedUpgrade(boolean openRepeatedUpgrade) {
        this.openRepeatedUpgrade = openRepeatedUpgrade;
    }

    public boolean getHasExtractAllPackageSqls() {
        return hasExtractAllPackageSqls;
    }

    public void setHasExtractAllPackageSqls(boolean hasExtractAllPackageSqls) {
        this.hasExtractAllPackageSqls = hasExtractAllPackageSqls;
    }

    public SqlExecTimeTracker getSqlExecTimeTracker() {
        return sqlExecTimeTracker;
    }

    public void setSqlExecTimeTracker(SqlExecTimeTracker sqlExecTimeTracker) {
        this.sqlExecTimeTracker = sqlExecTimeTracker;
    }

    /**
     * Removes, across all groups, every id whose server name equals serverName, and marks that
     * server's UpProcess as UPGRADE_FAILED. Groups keep their order and can end up empty. Each
     * inner list must support Iterator.remove, as ArrayList does and fixed-size lists do not, and
     * each id needs an UpProcess.
     */
    public void removeUpgradeServer(String serverName){
        Iterator<List<String>> iterator = selectedServerIdsList.iterator();
        while (iterator.hasNext()) {
            List<String> list = iterator.next();
            Iterator<String> serverIdIterator = list.iterator();
            while (serverIdIterator.hasNext()) {
                String serverId = serverIdIterator.next();
                UpProcess upProcess = getUpProcessById(serverId);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                // equals is called on the stored name, so a null serverName matches nothing.
                if (upServerInfo.getServerName().equals(serverName)){
                    // Removing through the iterator rather than the list avoids
                    // ConcurrentModificationException while the loop is running.
                    serverIdIterator.remove();
                    // The UpProcess stays in upProcessMap, so the removed server can still be
                    // found by id and shows as failed.
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
                }
            }
        }
    }

    public long getRestartTime() {
        return restartTime;
    }

    public void setRestartTime(long restartTime) {
        this.restartTime = restartTime;
    }

    public int getCurrentIndex() {
        return this.currentIndex.get();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex.set(currentIndex);
    }

    public int getTotal() {
        return this.total.get();
    }

    public void setTotal(int total) {
        this.total.set(total);
    }

    public int getCurrentBatch() {
        return this.currentBatch.get();
    }

    public void setCurrentBatch(int currentBatch) {
        this.currentBatch.set(currentBatch);
    }

    public int getTotalBatch() {
        return this.totalBatch.get();
    }

    public void setTotalBatch(int totalBatch) {
        this.totalBatch.set(totalBatch);
    }

    /**
     * Returns the shared AtomicBoolean rather than its value, and the same holds for
     * getExecutedMongodb and getDbCheckPassed. Callers can therefore compareAndSet on one instance
     * and every holder sees the same flag. None of the three has a setter, so each instance lasts
     * as long as the task.
     */
    public AtomicBoolean getExecutedPublicSql() {
        return this.executedPublicSql;
    }

    public AtomicBoolean getExecutedMongodb() {
        return this.executedMongodb;
    }

    public AtomicBoolean getDbCheckPassed() {
        return this.dbCheckPassed;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getSkipPackage() {
        return skipPackage;
    }

    public void setSkipPackage(String skipPackage) {
        this.skipPackage = skipPackage;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(String crmId) {
        this.crmId = crmId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public HashSet<String> getOperateRequestIp() {
        return operateRequestIp;
    }

    public void setOperateRequestIp(HashSet<String> operateRequestIp) {
        this.operateRequestIp = operateRequestIp;
    }

    /**
     * Hands out the live list, so callers that add or remove packages change this task's packages
     * directly.
     */
    public CopyOnWriteArrayList<UpPackageFile> getUpgradePackages() {
        return upgradePackages;
    }

    public void setUpgradePackages(CopyOnWriteArrayList<UpPackageFile> upgradePackages) {
        this.upgradePackages = upgradePackages;
    }

    public String getCommondbName() {
        return commondbName;
    }


    public List<List<String>> getSelectedServerIdsList() {
        return selectedServerIdsList;
    }

    public void setSelectedServerIdsList(List<List<String>> selectedServerIdsList) {
        this.selectedServerIdsList = selectedServerIdsList;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public float getPercentBase() {
        return percentBase;
    }

    public void setPercentBase(float percentBase) {
        this.percentBase = percentBase;
    }

    public ContainerTypeEnum getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerTypeEnum containerType) {
        this.containerType = containerType;
    }

    /**
     * Returns the live ConcurrentHashMap; callers register per-server UpProcess entries through
     * it, since there is no setter.
     */
    public Map<String, UpProcess> getUpProcessMap() {
        return upProcessMap;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getDontExecuteSql() {
        return dontExecuteSql;
    }

    public void setDontExecuteSql(String dontExecuteSql) {
        this.dontExecuteSql = dontExecuteSql;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public UpPolicyEnum getUpPolicy() {
        return upPolicy;
    }

    public void setUpPolicy(UpPolicyEnum upPolicy) {
        this.upPolicy = upPolicy;
    }

    public String getUpgradeToolVersion() {
        return upgradeToolVersion;
    }

    public void setUpgradeToolVersion(String upgradeToolVersion) {
        this.upgradeToolVersion = upgradeToolVersion;
    }

    public String getEmonitorVersion() {
        return emonitorVersion;
    }

    public void setEmonitorVersion(String emonitorVersion) {
        this.emonitorVersion = emonitorVersion;
    }

    /**
     * A static factory named like the class, equal to new UpTask.Builder().
     */
    public static UpTask.Builder Builder() {
        return new UpTask.Builder();
    }

    public Integer getAddInstallStatu() {
        return addInstallStatus;
    }

    public void setAddInstallStatu(Integer status) {
        this.addInstallStatus = status;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public int getIsPreUpgrade() {
        return isPreUpgrade;
    }

    public void setIsPreUpgrade(int isPreUpgrade) {
        this.isPreUpgrade = isPreUpgrade;
    }

    public String getUpgradeMonitorRestart() {
        return upgradeMonitorRestart;
    }

    public void setUpgradeMonitorRestart(String upgradeMonitorRestart) {
        this.upgradeMonitorRestart = upgradeMonitorRestart;
    }

    /**
     * Collects values for a subset of UpTask's fields. Unset ints and floats default to 0 and
     * unset references to null.
     */
    public static class Builder {
        private String id;
        private String taskId;
        private String ip;
        private ContainerTypeEnum containerType;
        private Status status;
        private int currentBatch;
        private int totalBatch;
        private int currentIndex;
        private int total;
        private float percent;
        private String dontExecuteSql;
        private String createTime;
        private String updateTime;
        private boolean canceled;
        private UpPolicyEnum upPolicy;
        private String upgradeToolVersion;
        private String emonitorVersion;
        private String crmId;
        private int isPreUpgrade;

        public UpTask.Builder id(String id) {
            this.id = id;
            return this;
        }

        public UpTask.Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public UpTask.Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public UpTask.Builder containerType(ContainerTypeEnum containerType) {
            this.containerType = containerType;
            return this;
        }

        public UpTask.Builder status(Status status) {
            this.status = status;
            return this;
        }

        public UpTask.Builder currentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
            return this;
        }

        public UpTask.Builder total(int total) {
            this.total = total;
            return this;
        }

        public UpTask.Builder percent(float percent) {
            this.percent = percent;
            return this;
        }

        public UpTask.Builder dontExecuteSql(String dontExecuteSql) {
            this.dontExecuteSql = dontExecuteSql;
            return this;
        }

        public UpTask.Builder createTime(String createTime) {
            this.createTime = createTime;
            return this;
        }

        public UpTask.Builder updateTime(String updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public UpTask.Builder canceled(boolean canceled) {
            this.canceled = canceled;
            return this;
        }

        public UpTask.Builder upPolicy(UpPolicyEnum upPolicy) {
            this.upPolicy = upPolicy;
            return this;
        }

        public UpTask.Builder upgradeToolVersion(String upgradeToolVersion) {
            this.upgradeToolVersion = upgradeToolVersion;
            return this;
        }

        public UpTask.Builder emonitorVersion(String emonitorVersion) {
            this.emonitorVersion = emonitorVersion;
            return this;
        }

        public UpTask.Builder crmId(String crmId) {
            this.crmId = crmId;
            return this;
        }

        public UpTask.Builder currentBatch(int currentBatch) {
            this.currentBatch = currentBatch;
            return this;
        }

        public UpTask.Builder totalBatch(int totalBatch) {
            this.totalBatch = totalBatch;
            return this;
        }

        public UpTask.Builder isPreUpgrade(int isPreUpgrade) {
            this.isPreUpgrade = isPreUpgrade;
            return this;
        }

        /**
         * Starts from new UpTask(), so collections, commondbName and the tracker come from the
         * constructor, then copies every builder field over them. A field not set on the builder
         * overwrites the constructor value with its default. An unset taskId or createTime becomes
         * null instead of the UUID or current time, and an unset status becomes null instead of
         * CREATE_TASK.
         */
        public UpTask build() {
            UpTask o = new UpTask();
            o.id = this.id;
            o.taskId = this.taskId;
            o.ip = this.ip;
            o.containerType = this.containerType;
            o.status = this.status;
            // currentBatch starts at 1 in UpTask but at 0 in the Builder, so a task built without
            // currentBatch(...) reports batch 0.
            o.currentBatch.set(this.currentBatch);
            o.totalBatch.set(this.totalBatch);
            o.currentIndex.set(this.currentIndex);
            o.total.set(this.total);
            o.percent = this.percent;
            o.dontExecuteSql = this.dontExecuteSql;
            o.createTime = this.createTime;
            o.updateTime = this.updateTime;
            o.canceled = this.canceled;
            o.upPolicy = this.upPolicy;
            o.upgradeToolVersion = this.upgradeToolVersion;
            o.emonitorVersion = this.emonitorVersion;
            o.crmId = this.crmId;
            o.isPreUpgrade = this.isPreUpgrade;
            return o;
        }
    }
}
