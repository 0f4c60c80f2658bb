/*
 * Holds the description of one monitored server instance: where it sits on a machine, its port,
 * URL, directories, start and stop scripts, the servers it depends on, its database connections
 * and several integer status codes. Instances come either from the public id constructor followed
 * by setters, or from chaining ServerInfoBuilder methods and calling build(), which copies the
 * builder's fields into a new object. build() fills serverUrl from the machine IP and port when no
 * URL was given. Repeated builder calls for wPid and serverConf add to a comma-separated list
 * instead of replacing it. toString renders the object through fastjson, leaving out the
 * master-node flag.
 */
package weaver.monitor.robot.core.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import weaver.monitor.robot.core.base.entity.ConnectionDb;

/**
 * 服务
 *
 */
public class ServerInfo implements Serializable {

    /**
     * Fixed at 1 so that serialized forms stay readable as long as the field layout does not
     * change incompatibly.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Values for monitorstatus; they are plain ints, so nothing in this class stops monitorstatus
     * from holding some other number.
     */
    public static final int MONITOR_STATUS_NORMAL = 1;
    public static final int MONITOR_STATUS_LOST = 0;

    /**
     * Values meant for serverstatus; like the monitor constants they are not checked anywhere in
     * this class, and setServerstatus or the builder accept any Integer, including null.
     */
    public static final int STATUS_DEFAULT = -1; // 未初始化
    public static final int STATUS_STOP = 1; // 已停止
    public static final int STATUS_STOPPING = 2; // 停止中
    public static final int STATUS_STARTING = 3; // 启动中
    public static final int STATUS_CHECKING = 4;
    public static final int STATUS_LOSE = 5;
    public static final int STATUS_START = 6; // 已启动

    /**
     * Identifier copied unchanged by the id constructor, setId and the builder's ID method;
     * nothing here checks it for null or uniqueness.
     */
    private String id;
    /**
     * 单一实例id
     */
    private Integer pid;
    /**
     * Text form of one or more worker ids; when set through the builder it is a comma-separated
     * list such as "12,34", built by repeated wPid calls.
     */
    private String wPid;
    private String dev;
    /**
     * 服务器
     */
    private MachineInfo machineInfo;
    /**
     * 该服务所依赖的服务
     */
    private List<ServerInfo> depServerInfos;
    /**
     * 服务是否被监控
     *
     * @see #MONITOR_STATUS_NORMAL
     * @see #MONITOR_STATUS_LOST
     */
    private Integer monitorstatus;
    /**
     * 服务名称
     */
    private String serverName;
    /**
     * The builder has no method for this field, so objects made by build() leave it null until
     * setShowName is called.
     */
    private String showName;
    /**
     * 服务类型 jetty tomcat
     */
    private String servertype;
    /**
     * 服务方式 java linux client
     */
    private String runType;
    /**
     * 服务的端口号
     */
    private String serverport;
    /**
     * 服务安装地址
     */
    private String installPath;
    /**
     * 服务 url：如http://192.168.1.2:8080
     */
    private String serverUrl;
    /**
     * 服务状态
     */
    private Integer serverstatus;
    /**
     * 根目录
     */
    private String rootdir;
    /**
     * 服务所在目录（package），相对于根目录的相对路径
     */
    private String serverDir;
    /**
     * 服务启动的配置文件地址
     */
    private String serverConfs;
    /**
     * 服务所涉及到的数据库实例
     */
    private List<ConnectionDb> connectionDbs;
    /**
     * java 路径
     */
    private String javaPath;
    /**
     * Stored as an Integer flag where only the value 1 counts as master in isMasterNode(); null or
     * any other value reads as not master.
     */
    private Integer isMasterNode;
    private String scanGroupName;
    private String startServerSh;
    private String startServerShDir;
    private String stopServerSh;
    private String stopServerShDir;
    private String sortOrder;
    private String enable;
    /**
     * installStatus, isInstalled and isScanned are never null on objects built after the matching
     * builder method was called, because those methods take a primitive int that is boxed on
     * assignment.
     */
    private Integer installStatus;
    private Integer isInstalled;
    private Integer isScanned;

    /**
     * Not copied by the builder constructor, so it is null on built objects until setAccessStatus
     * is called.
     */
    private CheckAccessResult accessStatus;

    /**
     * Package-private, so only code in this package can create an empty instance; isMasterNode
     * stays null here, so isMasterNode() returns false.
     */
    ServerInfo() {

    }

    /**
     * Unlike the other constructors, this one marks the server as master by setting the flag to 1,
     * so isMasterNode() returns true until the setter changes it.
     */
    public ServerInfo(String id) {
        this.id = id;
        this.isMasterNode = 1;
    }

    public String getId() {
        return id;
    }

    public Integer getPid() {
        return pid;
    }

    public String getwPid() {
        return wPid;
    }

    public String getDev() {
        return dev;
    }

    public MachineInfo getMachineInfo() {
        return machineInfo;
    }

    public List<ServerInfo> getDepServerInfos() {
        return depServerInfos;
    }

    public Integer getMonitorstatus() {
        return monitorstatus;
    }

    public String getServerName() {
        return serverName;
    }

    public String getShowName() {
        return showName;
    }

    public String getServertype() {
        return servertype;
    }

    public String getRunType() {
        return runType;
    }

    public String getServerport() {
        return serverport;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Integer getServerstatus() {
        return serverstatus;
    }

    public String getRootdir() {
        return rootdir;
    }

    public String getServerDir() {
        return serverDir;
    }

    public String getServerConfs() {
        return serverConfs;
    }

    public List<ConnectionDb> getConnectionDbs() {
        return connectionDbs;
    }

    public String getJavaPath() {
        return javaPath;
    }

    /**
     * Keeps the raw flag out of fastjson output, so toString never shows isMasterNode; the value
     * still has to be set through the setter or builder.
     */
    @JSONField(serialize = false)
    public Integer getIsMasterNode() {
        return isMasterNode;
    }

    public String getScanGroupName() {
        return scanGroupName;
    }

    public String getStartServerSh() {
        return startServerSh;
    }

    public String getStartServerShDir() {
        return startServerShDir;
    }

    public String getStopServerSh() {
        return stopServerSh;
    }

    public String getStopServerShDir() {
        return stopServerShDir;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getEnable() {
        return enable;
    }

    public Integer getInstallStatus() {
        return installStatus;
    }

    public Integer getIsInstalled() {
        return isInstalled;
    }

    public Integer getIsScanned() {
        return isScanned;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public void setwPid(String wPid) {
        this.wPid = wPid;
    }

    public void setDev(String dev) {
        this.dev = dev;
    }

    public void setMachineInfo(MachineInfo machineInfo) {
        this.machineInfo = machineInfo;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show up in this
     * object, and in toString output as nested objects.
     */
    public void setDepServerInfos(List<ServerInfo> depServerInfos) {
        this.depServerInfos = depServerInfos;
    }

    public void setMonitorstatus(Integer monitorstatus) {
        this.monitorstatus = monitorstatus;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setServertype(String servertype) {
        this.servertype = servertype;
    }

    public void setRunType(String runType) {
        this.runType = runType;
    }

    public void setServerport(String serverport) {
        this.serverport = serverport;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setServerstatus(Integer serverstatus) {
        this.serverstatus = serverstatus;
    }

    public void setRootdir(String rootdir) {
        this.rootdir = rootdir;
    }

    public void setServerDir(String serverDir) {
        this.serverDir = serverDir;
    }

    public void setServerConfs(String serverConfs) {
        this.serverConfs = serverConfs;
    }

    public void setConnectionDbs(List<ConnectionDb> connectionDbs) {
        this.connectionDbs = connectionDbs;
    }

    public void setJavaPath(String javaPath) {
        this.javaPath = javaPath;
    }

    public void setIsMasterNode(Integer isMasterNode) {
        this.isMasterNode = isMasterNode;
    }

    public void setScanGroupName(String scanGroupName) {
        this.scanGroupName = scanGroupName;
    }

    public void setStartServerSh(String startServerSh) {
        this.startServerSh = startServerSh;
    }

    public void setStartServerShDir(String startServerShDir) {
        this.startServerShDir = startServerShDir;
    }

    public void setStopServerSh(String stopServerSh) {
        this.stopServerSh = stopServerSh;
    }

    public void setStopServerShDir(String stopServerShDir) {
        this.stopServerShDir = stopServerShDir;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setInstallStatus(Integer installStatus) {
        this.installStatus = installStatus;
    }

    public void setIsInstalled(Integer isInstalled) {
        this.isInstalled = isInstalled;
    }

    public void setIsScanned(Integer isScanned) {
        this.isScanned = isScanned;
    }

    public CheckAccessResult getAccessStatus() {
        return accessStatus;
    }

    public void setAccessStatus(CheckAccessResult accessStatus) {
        this.accessStatus = accessStatus;
    }

    /**
     * Copies each builder field by assignment, so lists are shared with the builder. showName,
     * runType, installPath, sortOrder and accessStatus have no builder counterpart and remain null
     * here.
     */
    private ServerInfo(ServerInfoBuilder serverInfoBuilder) {
        this.id = serverInfoBuilder.id;
        this.pid = serverInfoBuilder.pid;
        this.dev = serverInfoBuilder.dev;
        this.wPid = serverInfoBuilder.wPid;
        this.machineInfo = serverInfoBuilder.machineInfo;
        this.depServerInfos = serverInfoBuilder.depServerInfos;
        this.monitorstatus = serverInfoBuilder.monitorstatus;
        this.serverName = serverInfoBuilder.serverName;
        this.servertype = serverInfoBuilder.servertype;
        this.serverport = serverInfoBuilder.serverport;
        this.serverUrl = serverInfoBuilder.serverUrl;
        this.serverstatus = serverInfoBuilder.serverstatus;
        this.rootdir = serverInfoBuilder.rootdir;
        this.serverDir = serverInfoBuilder.serverDir;
        this.serverConfs = serverInfoBuilder.serverConfs;
        this.connectionDbs = serverInfoBuilder.connectionDbs;
        this.javaPath = serverInfoBuilder.javaPath;
        this.isMasterNode = serverInfoBuilder.isMasterNode;
        this.scanGroupName = serverInfoBuilder.scanGroupName;
        this.startServerSh = serverInfoBuilder.startServerSh;
        this.startServerShDir = serverInfoBuilder.startServerShDir;
        this.stopServerSh = serverInfoBuilder.stopServerSh;
        this.stopServerShDir = serverInfoBuilder.stopServerShDir;
        this.enable = serverInfoBuilder.enable;
        this.installStatus = serverInfoBuilder.installStatus;
        this.isInstalled = serverInfoBuilder.isInstalled;
        this.isScanned = serverInfoBuilder.isScanned;
    }

    /**
     * Serializes the whole object, nested machineInfo, dependency servers and connections
     * included, with fastjson. Getters marked serialize = false are skipped, so changing the
     * annotations changes what appears in logs built from this string.
     */
    @Override
    public String toString() {
        String json = JSON.toJSONString(this);
        return json;
    }

    /**
     * Annotated for both fastjson and Jackson so that neither library writes this derived boolean
     * as an extra property.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isMasterNode() {
        // A null flag, as left by the no-argument and builder paths when isMasterNode was never
        // given, counts as not master instead of failing on unboxing.
        if (isMasterNode == null) {
            return false;
        }
        // Integer == int unboxes the field, so this compares numeric values; for example 1 gives
        // true and 0 or 2 gives false.
        return isMasterNode == 1;
    }

    /**
     * 用于判断该服务依赖那些服务的时候使用，
     */
    @JsonIgnore
    public String getIpPortServerName(){
        // Starts as null so that the value returned when the concatenation throws is null instead
        // of a partial key.
        String rs = null;
        try {
            // Builds a key of the form ip-port-name, for example an ip followed by "-8080-web" for
            // port "8080" and name "web". A null port or name becomes the text "null" in the key,
            // while a null machineInfo throws and is caught below.
            rs = machineInfo.getIp() +"-"+serverport+"-"+serverName;
        }catch (Exception e){
        }
        return rs;
    }


    /**
     * 服务实例建造者类
     */
    public static class ServerInfoBuilder {
        /**
         * Mirrors the ServerInfo fields that build() copies; all start null, so any field not set
         * on the builder stays null on the result.
         */
        private String id;
        private Integer pid;
        private String dev;
        private String wPid;
        private MachineInfo machineInfo;
        private List<ServerInfo> depServerInfos;
        private Integer monitorstatus;
        private String serverName;
        private String servertype;
        private String serverport;
        private String serverUrl;
        private Integer serverstatus;
        private String rootdir;
        private String serverDir;
        private String serverConfs;
        private List<ConnectionDb> connectionDbs;
        private String javaPath;
        private Integer isMasterNode;
        private String scanGroupName;
        private String startServerSh;
        private String startServerShDir;
        private String stopServerSh;
        private String stopServerShDir;
        private String enable;
        private Integer installStatus;
        private Integer isInstalled;
        private Integer isScanned;

        public ServerInfoBuilder ID(String id) {
            this.id = id;
            return this;
        }

        public ServerInfoBuilder pid(Integer pid) {
            this.pid = pid;
            return this;
        }

        public ServerInfoBuilder dev(String dev) {
            this.dev = dev;
            return this;
        }

        public ServerInfoBuilder wPid(Integer wPid) {
            // An existing value that is null, empty or only whitespace is replaced instead of
            // extended, so no leading comma appears. The argument must not be null on the first
            // call, because toString() is called on it; on later calls a null is appended as
            // "null".
            if (this.wPid == null || "".equals(this.wPid.trim())) {
                this.wPid = wPid.toString();
            } else {
                // Appends with a comma, for example calls with 12 and then 34 yield "12,34";
                // duplicates are kept.
                this.wPid = this.wPid + "," + wPid;
            }
            return this;
        }

        public ServerInfoBuilder machineInfo(MachineInfo machineInfo) {
            this.machineInfo = machineInfo;
            return this;
        }

        /**
         * Makes a fresh MachineInfo that carries only the given id, for callers that know the
         * machine id but have not loaded the machine record.
         */
        public ServerInfoBuilder machineInfo(String machineId) {
            MachineInfo machineInfo = new MachineInfo();
            machineInfo.setId(machineId);
            this.machineInfo = machineInfo;
            return this;
        }

        /**
         * Keeps the caller's list reference; build() passes the same reference on to the
         * ServerInfo.
         */
        public ServerInfoBuilder depServerInfos(List<ServerInfo> serverInfos) {
            this.depServerInfos = serverInfos;
            return this;
        }

        public ServerInfoBuilder monitorstatus(Integer monitorstatus) {
            this.monitorstatus = monitorstatus;
            return this;
        }

        public ServerInfoBuilder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public ServerInfoBuilder servertype(String servertype) {
            this.servertype = servertype;
            return this;
        }

        public ServerInfoBuilder connectionDbs(List<ConnectionDb> connectionDbs) {
            this.connectionDbs = connectionDbs;
            return this;
        }

        public ServerInfoBuilder serverport(String serverport) {
            this.serverport = serverport;
            return this;
        }

        public ServerInfoBuilder serverstatus(Integer serverstatus) {
            this.serverstatus = serverstatus;
            return this;
        }

        public ServerInfoBuilder rootdir(String rootdir) {
            this.rootdir = rootdir;
            return this;
        }

        public ServerInfoBuilder serverDir(String serverDir) {
            this.serverDir = serverDir;
            return this;
        }

        /**
         * 追加配置文件地址，多个以逗号分隔
         */
        public ServerInfoBuilder serverConf(String serverConf) {
            // Same accumulation rule as wPid: a blank current value is replaced, otherwise the new
            // path is appended after a comma, so "a.xml" then "b.xml" gives "a.xml,b.xml". A null
            // argument is accepted; on the first call it leaves the value null, later it is
            // appended as "null".
            if (this.serverConfs == null || "".equals(this.serverConfs.trim())) {
                this.serverConfs = serverConf;
            } else {
                this.serverConfs = this.serverConfs + "," + serverConf;
            }
            return this;
        }

        public ServerInfoBuilder javaPath(String javaPath) {
            this.javaPath = javaPath;
            return this;
        }


        public ServerInfoBuilder isMasterNode(Integer isMasterNode) {
            this.isMasterNode = isMasterNode;
            return this;
        }

        public ServerInfoBuilder scanGroupName(String scanGroupName) {
            this.scanGroupName = scanGroupName;
            return this;
        }

        public ServerInfoBuilder startServerSh(String startServerSh) {
            this.startServerSh = startServerSh;
            return this;
        }

        public ServerInfoBuilder startServerShDir(String startServerShDir) {
            this.startServerShDir = startServerShDir;
            return this;
        }

        public ServerInfoBuilder stopServerSh(String stopServerSh) {
            this.stopServerSh = stopServerSh;
            return this;
        }

        public ServerInfoBuilder stopServerShDir(String stopServerShDir) {
            this.stopServerShDir = stopServerShDir;
            return this;
        }

        public ServerInfoBuilder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public ServerInfoBuilder enable(String enable) {
            this.enable = enable;
            return this;
        }

        /**
         * Takes a primitive int, so passing a null Integer here fails with a NullPointerException
         * during unboxing at the call site.
         */
        public ServerInfoBuilder installStatus(int installStatus) {
            this.installStatus = installStatus;
            return this;
        }

        public ServerInfoBuilder isInstalled(int isInstalled) {
            this.isInstalled = isInstalled;
            return this;
        }

        public ServerInfoBuilder isScanned(int isScanned) {
            this.isScanned = isScanned;
            return this;
        }

        /**
         * These getters expose part of the builder's state so callers can read values already set,
         * for example rootdir and serverDir, before deciding what else to set.
         */
        public String getServerDir() {
            return serverDir;
        }

        public String getRootdir() {
            return rootdir;
        }

        public MachineInfo getMachineInfo() {
            return machineInfo;
        }

        public List<ConnectionDb> getConnectionDbs() {
            return connectionDbs;
        }

        /**
         * Same effect as machineInfo(MachineInfo) but does not return the builder, so it cannot be
         * chained.
         */
        public void setMachineInfo(MachineInfo machineInfo) {
            this.machineInfo = machineInfo;
        }

        public String getServerName() {
            return serverName;
        }

        public ServerInfo build() {
            // Each call creates a new ServerInfo from the current builder state, so the builder
            // can be reused; objects built from it share any list references.
            ServerInfo serverInfo = new ServerInfo(this);

            // The URL is derived only when none was supplied and a machine is known; an explicit
            // serverUrl, even an empty string, is kept as given.
            if (serverInfo.serverUrl == null && serverInfo.machineInfo != null) {
                serverInfo.serverUrl = "http://" + serverInfo.machineInfo.getIp() + ":" + serverInfo.serverport;
            }
            return serverInfo;
        }

        @Override
        public String toString() {
            // Hand-assembled JSON-like text: string fields are wrapped in quotes, so a null string
            // prints as "null" in quotes while a null number or object prints as a bare null.
            // Nested machineInfo, depServerInfos and connectionDbs use their own toString.
            return "{" +
                    "\"ServerInfoBuilder\":{" +
                    "\"id\":\"" + id + '\"' +
                    ",\"pid\":" + pid +
                    ",\"dev\":\"" + dev + '\"' +
                    ",\"wPid\":\"" + wPid + '\"' +
                    ",\"machineInfo\":" + machineInfo +
                    ",\"depServerInfos\":" + depServerInfos +
                    ",\"monitorstatus\":" + monitorstatus +
                    ",\"serverName\":\"" + serverName + '\"' +
                    ",\"servertype\":\"" + servertype + '\"' +
                    ",\"serverport\":\"" + serverport + '\"' +
                    ",\"serverUrl\":\"" + serverUrl + '\"' +
                    ",\"serverstatus\":" + serverstatus +
                    ",\"rootdir\":\"" + rootdir + '\"' +
                    ",\"serverDir\":\"" + serverDir + '\"' +
                    ",\"serverConfs\":\"" + serverConfs + '\"' +
                    ",\"connectionDbs\":" + connectionDbs +
                    ",\"javaPath\":\"" + javaPath + '\"' +
                    ",\"isMasterNode\":" + isMasterNode +
                    ",\"scanGroupName\":\"" + scanGroupName + '\"' +
                    ",\"startServerSh\":\"" + startServerSh + '\"' +
                    ",\"startServerShDir\":\"" + startServerShDir + '\"' +
                    ",\"stopServerSh\":\"" + stopServerSh + '\"' +
                    ",\"stopServerShDir\":\"" + stopServerShDir + '\"' +
                    ",\"enable\":\"" + enable + '\"' +
                    ",\"installStatus\":" + installStatus +
                    ",\"isInstalled\":" + isInstalled +
                    ",\"isScanned\":" + isScanned +
                    "}" +
                    '}';
        }

        /**
         * Returns the pid set so far, null if pid(...) was never called.
         */
        public Integer getPid() {
            return pid;
        }

        public String getDev() {
            return dev;
        }
    }

}
