/*
 * Catalogue of supporting infrastructure services, each with a name, a default port, Linux and
 * Windows install directories, a remark, a wait timeout and, for some, an initial memory size.
 * Static lookups scan the constants by serverName and return the matching field, or null. Install
 * paths are resolved at runtime instead: the local intranet IP is mapped to a machine id, that
 * machine's monitor directory is read, and the service name is placed beside it under the same
 * parent.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;

public enum AroundServerEnum {
    /**
     * Arguments in order are name, port, Linux path, Windows path, remark, wait timeout and
     * initial memory. Constants that omit the last argument use the six-argument constructor.
     */
    NACOS("nacos",20000,"/opt/weaver/nacos","D:\\WEAVER\\nacos", "配置中心,修改配置实时生效", 300, 4096L),
    REDIS("redis",20100,"/opt/weaver/redis","D:\\WEAVER\\redis", "缓存服务", 300, 1024L),
    RABBITMQ("rabbitmq",20200,"/opt/weaver/rabbitmq","D:\\WEAVER\\rabbitmq", "消息队列", 300, 1024L),
    ZOOKEEPER("zookeeper",20300,"/opt/weaver/zookeeper","D:\\WEAVER\\zookeeper", "", 300),
    ELASTICSEARCH("elasticsearch",20400,"/opt/weaver/elasticsearch","D:\\WEAVER\\elasticsearch", "微搜服务使用", 300, 2048L),
    MONGODB("mongodb",20500,"/opt/weaver/mongodb","D:\\WEAVER\\mongodb", "IM及发票云服务使用", 300, 1024L),
    NGINX("nginx",10600,"/opt/weaver/nginx","D:\\WEAVER\\nginx", "周边服务安装集群时使用", 300),
    SKYWALKING("skywalking",20700,"/opt/weaver/skywalking","", "", 300),
    KAFKA("kafka",20800,"/opt/weaver/kafka","D:\\WEAVER\\kafka", "", 300),
    FRONT("e10-front",20900,"/opt/weaver/front","D:\\WEAVER\\front", "前后端分离", 300)
    ;

    private String serverName;
    private Integer serverPort;
    private String installPath;
    private String installPathWin;
    private String remark;
    private Integer waitTimeout;
    private Long initMemoy;
    AroundServerEnum(String serverName, Integer serverPort, String installPath,String installPathWin, String remark, Integer waitTimeout, Long initMemoy){
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.installPath = installPath;
        this.installPathWin = installPathWin;
        this.remark = remark;
        this.waitTimeout = waitTimeout;
        this.initMemoy = initMemoy;
    }
    /**
     * Leaves initMemoy null, which getInitMemory then returns for zookeeper, nginx, skywalking,
     * kafka and e10-front.
     */
    AroundServerEnum(String serverName, Integer serverPort, String installPath,String installPathWin, String remark, Integer waitTimeout){
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.installPath = installPath;
        this.installPathWin = installPathWin;
        this.remark = remark;
        this.waitTimeout = waitTimeout;
    }

    /**
     * Linear scan that compares serverName case-sensitively. It returns the first match, or null
     * when nothing matches, including for a null argument.
     */
    public static AroundServerEnum getAroundServer(String serverName){
    	AroundServerEnum[] values = AroundServerEnum.values();
    	AroundServerEnum around = null;
    	for (AroundServerEnum value : values) {
			if(value.serverName.equals(serverName)){
				around = value;
				break;
			}
		}
    	return around;
    }
    
    /**
     * Same scan as getAroundServer but yields the port: "redis" gives 20100 and an unknown name
     * gives null.
     */
    public static Integer getport(String serverName){
    	AroundServerEnum[] values = AroundServerEnum.values();
    	Integer port = null;
    	for (AroundServerEnum value : values) {
			if(value.serverName.equals(serverName)){
				port = value.serverPort;
				break;
			}
		}
        return port;
    }

    /**
     * Ignores the enum's installPath: with a monitor directory of /opt/weaver/monitor and
     * serverName redis, the result is /opt/weaver/redis.
     */
    public static String getInstallPath(String serverName){
        String monitorPath = getMonitorPath();
        return new File(monitorPath).getParentFile().getAbsolutePath()+File.separator+serverName;
    }

    /**
     * Chained lookup: the local intranet IP comes from AppClusterConfig, then the machine id
     * registered for that IP, then that machine's monitor directory.
     */
    public static String getMonitorPath(){
        String ip_use = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip_use);
        return getMonitorPath(machineId);
    }
    /**
     * Dereferences the MachineInfo directly, so the machine id must resolve to a record.
     */
    public static String getMonitorPath(String machineId){
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfoById.getMonitorDir();
        return monitorDir;
    }

    /**
     * Same body as getInstallPath. The separator comes from the running platform, and
     * installPathWin is not read.
     */
    public static String getInstallPathWin(String serverName){
        String monitorPath = getMonitorPath();
        return new File(monitorPath).getParentFile().getAbsolutePath()+File.separator+serverName;
    }
    
    public static String getRemark(String serverName){
    	AroundServerEnum[] values = AroundServerEnum.values();
    	String remark = null;
    	for (AroundServerEnum value : values) {
    		if(value.serverName.equals(serverName)){
    			remark = value.remark;
    			break;
    		}
    	}
    	return remark;
    }
    /**
     * Returns waitTimeout, which is 300 for every current constant, or null for an unknown name.
     */
    public static Integer getTimeout(String serverName){
    	AroundServerEnum[] values = AroundServerEnum.values();
    	Integer timeOut = null;
    	for (AroundServerEnum value : values) {
    		if(value.serverName.equals(serverName)){
    			timeOut = value.waitTimeout;
    			break;
    		}
    	}
    	return timeOut;
    }

    /**
     * Null both for an unknown name and for constants created without a memory size.
     */
    public static Long getInitMemory(String serverName){
        AroundServerEnum[] values = AroundServerEnum.values();
        Long initMemoy = null;
        for (AroundServerEnum value : values) {
            if(value.serverName.equals(serverName)){
                initMemoy = value.initMemoy;
                break;
            }
        }
        return initMemoy;
    }

    public String getServerName() {
        return serverName;
    }
    /**
     * Renaming mutates the shared constant, so later lookups by the old name no longer find it.
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    public Integer getServerPort() {
        return serverPort;
    }
    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }
    public String getInstallPath() {
        return installPath;
    }
    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }
    public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getInstallPathWin() {
        return installPathWin;
    }
    public void setInstallPathWin(String installPathWin) {
        this.installPathWin = installPathWin;
    }
	public Integer getWaitTimeout() {
		return waitTimeout;
	}
	public void setWaitTimeout(Integer waitTimeout) {
		this.waitTimeout = waitTimeout;
	}
}
