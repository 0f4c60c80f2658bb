/*
 * Compares the services registered in the database with the service directories that actually
 * exist on the machines. Each public method returns a map whose "error" and "warning" keys hold
 * comma-separated message strings. registerServerDet expands each registered E10 server, or each
 * module of a merged service, into a product name. It then calls validate, which checks that one
 * of the product's sign classes exists: on disk on the master monitor machine, or through an HTTP
 * agent call on other machines. unregisteredServerDet works in the reverse direction: it lists
 * service directories locally or through the agent and warns about names that map to no registered
 * server. An agent failure throws ApiException instead of adding a message.
 */
package weaver.monitor.rule.common.commondetect.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * @ClassName BasicDataDetUtil
 * @Description 基础数据配置类检测工具类
 */
public class BasicDataDetUtil {

    /**
     * 60 * 1000, that is 60000; passed as both timeout arguments of every agent request in this
     * class.
     */
    static int OVERTIME = 60 * 1000;
    /**
     * Properties file whose keys are product names and whose values are comma-separated sign class
     * names read by validate.
     */
    static String SIGNPATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "config"
            + File.separator + "server.properties";
    /**
     * Manager instances obtained once and shared by all the static methods.
     */
    static ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
    static MicroServerManager microServerManager = MicroServerManager.getInstance();
    static MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    static MergeModuleManager mergeModuleManager = MergeModuleManager.getInstance();

    /**
     * Walks registered E10 servers and fills the error list for products whose sign class cannot
     * be found; products without a sign class entry only produce warnings.
     */
    public static Map<String, List<String>> registerServerDet() {
        List<String> errorParameter = new ArrayList<>();
        List<String> warningParameter = new ArrayList<>();
        // getE10ServerInfoList narrows all registered servers to the E10 ones before checking.
        List<ServerInfo> serverInfos = serverInfoManager.getE10ServerInfoList(serverInfoManager.getAllServerInfos());
        // 循环数据库注册的服务信息，检测安装路径下标志类是否存在
        for (ServerInfo serverInfo : serverInfos) {
            String ip = serverInfo.getMachineInfo().getIp();
            // Decides whether validate checks files directly or asks the remote agent on ip.
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            String serverName = serverInfo.getServerName();
            // A non-empty module list marks a merged service; each module's serviceInclude is
            // resolved separately, while messages still name the merged serverName.
            List<MergeModule> mergeModules = mergeModuleManager.queryByServiceName(serverName);
            //如果是合体服务
            if (!CollectionUtils.isEmpty(mergeModules)) {
                for (MergeModule mergeModule : mergeModules) {
                    String serviceInclude = mergeModule.getServiceInclude();
                    String productName = microServerManager.getProductByServerName(serviceInclude);
                    // Modules or servers with no mapped product are skipped without any message.
                    if (!StringUtils.isEmpty(productName)) {
                        validate(productName, installPath, isMonitorMaster, ip, serverName, Boolean.TRUE, errorParameter, warningParameter);
                    }
                }
            } else {
                String productName = microServerManager.getProductByServerName(serverName);
                if (!StringUtils.isEmpty(productName)) {
                    validate(productName, installPath, isMonitorMaster, ip, serverName, Boolean.FALSE, errorParameter, warningParameter);
                }
            }
        }
        // Both keys are always present, even when their lists are empty.
        Map<String, List<String>> map = new HashMap<>();
        map.put("error", errorParameter);
        map.put("warning", warningParameter);
        return map;
    }

    /**
     * Finds service directories on enabled machines that have no matching registered server; each
     * one yields a warning and never an error.
     */
    public static Map<String, List<String>> unregisteredServerDet() {
        Map<String, List<String>> map = new HashMap<>();
        List<String> errorParameter = new ArrayList<>();
        List<String> warningParameter = new ArrayList<>();
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        // 得到服务器的安装路径，直接取第一条
        List<String> installPathList = serverInfos.stream().map(ServerInfo::getInstallPath)
                .filter(s -> s.contains("e10" + File.separator + "e10-server0")).collect(Collectors.toList());
        // Without an install path under e10/e10-server0 there is no base directory, so empty lists
        // are returned.
        if (CollectionUtils.isEmpty(installPathList)) {
            map.put("error", errorParameter);
            map.put("warning", warningParameter);
            return map;
        }
        String installPath = installPathList.get(0);
        //得到基本路径（截取到第三个路径分隔符）
        int index = StringUtils.ordinalIndexOf(installPath, File.separator, 3);
        String basePath = installPath.substring(0, index + 1);
        List<MachineInfo> enableMachineInfo = machineInfoManager.getEnableMachineInfo();
        //跑所有服务器
        for (MachineInfo machineInfo : enableMachineInfo) {
            //如果是主服务器，监测主服务器下的路径
            int isMonitorMaster = machineInfoManager.isMasterMonitor(machineInfo.getId()) ? 1 : 0;
            if (isMonitorMaster == 1) {
                File file = new File(basePath);
                //筛选名称包含e10-server或weaver-im的文件
                File[] files = file.listFiles(path -> path.getName().contains("e10-server") || path.getName().contains("weaver-im"));
                if (ArrayUtils.isEmpty(files)) {
                    continue;
                }
                for (File e10File : files) {
                    // Each subdirectory name is treated as a package name and mapped back to a
                    // server name.
                    File[] serverFile = e10File.listFiles(File::isDirectory);
                    if (serverFile == null) {
                        continue;
                    }
                    Arrays.stream(serverFile).forEach(subFile -> {
                        String fileName = subFile.getName();
                        String serverName = microServerManager.getServerNameByPackageName(fileName);
                        // A warning is added only for a non-blank directory name that maps to no
                        // server name.
                        if (StringUtils.isBlank(serverName) && !StringUtils.isBlank(fileName)) {
                            warningParameter.add("基础服务," + fileName + "服务未注册," + fileName + "服务存在于服务器，但未在数据库中注册");
                        }
                    });
                }
                // The master's check is complete, so no agent request is sent for it.
                continue;
            }
            HashMap<String, Object> requestParam = new HashMap<>();
            requestParam.put("basePath", basePath);
            String ip = machineInfo.getIp();
            // The agent lists directories under the same basePath on the remote machine.
            String resp = HttpClient.doPostSecurity("unregisteredServerDet", "e-monitor-robot-server", ip, requestParam, OVERTIME, OVERTIME);
            if (StringUtils.isEmpty(resp)) {
                // The throw aborts the whole detection, so warnings already collected for earlier
                // machines are not returned.
                throw new ApiException(ApiErrorCode.Internal.AGENT_ERROR, new Object[]{ip + "代理连通异常"});
            }
            JSONObject jsonObject = JSON.parseObject(resp);
            String status = jsonObject.getString("status");
            if ("0".equals(status)) {
                //status为0表示代理jar包加载异常，直接抛错误
                throw new ApiException(ApiErrorCode.Internal.AGENT_ERROR, new Object[]{ip + "代理jar包加载异常"});
            }
            // Names returned by the agent go through the same lookup as local directories.
            JSONArray array = jsonObject.getJSONArray("data");
            List<String> list = array.toJavaList(String.class);
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            list.forEach(fileName -> {
                String serverName = microServerManager.getServerNameByPackageName(fileName);
                if (StringUtils.isBlank(serverName) && !StringUtils.isBlank(fileName)) {
                    warningParameter.add("基础服务," + fileName + "服务未注册," + fileName + "服务存在于服务器，但未在数据库中注册");
                }
            });
        }
        map.put("error", errorParameter);
        map.put("warning", warningParameter);
        return map;
    }

    /**
     * 校验服务是否存在
     *
     * @param productName   产品名称
     * @param installPath   服务安装目录
     * @param isMonitorMaster  是否为监控主服务器
     * @param ip            服务所在服务器ip
     * @param serverName    基础服务名称
     * @param isMerge       是否为合体服务
     * @param errorParameter 异常列表
     * @param warningParameter 警告列表
     */
    private static void validate(String productName, String installPath, boolean isMonitorMaster, String ip,
                         String serverName, boolean isMerge, List<String> errorParameter, List<String> warningParameter) {
        // A missing property falls back to "0", which is reported as a warning rather than an
        // error.
        String signClassStr = Util.null2String(PropUtil.getProperties(SIGNPATH, productName), "0");
        if ("0".equals(signClassStr)) {
            warningParameter.add("基础服务," + productName + "服务无法查询标志类," + productName + "服务无法查询标志类");
            return;
        }
        if (isMonitorMaster) {
            //存在嵌套路径
            List<String> signClassList = Arrays.stream(signClassStr.replace(".", File.separator).replace(File.separator + "class", ".class").split(",")).collect(Collectors.toList());
            String basePath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
            for (String signClass : signClassList) {
                // Finding any one sign class is enough; the method returns without adding a
                // message.
                if (new File(basePath + File.separator + signClass).exists()) {
                    return;
                }
            }
            // Merged services report an incomplete merge that names the missing product; plain
            // services report a registered but absent microservice.
            if (isMerge) {
                errorParameter.add("基础服务," + serverName + "合体服务不完整," + serverName + "合体服务应包含" + productName + "微服务，但未在" + ip + "服务器发现");
                return;
            } else {
                errorParameter.add("基础服务," + serverName + "微服务不存在," + serverName + "微服务已在数据库中注册，但不存在于" + ip + "服务器");
                return;
            }
        }
        // For remote machines the raw install path and the unconverted sign class string are sent,
        // and the agent does the check.
        HashMap<String, Object> requestParam = new HashMap<>();
        requestParam.put("installPath", installPath);
        requestParam.put("signClassStr", signClassStr);
        String resp = HttpClient.doPostSecurity("registerServerDet", "e-monitor-robot-server", ip, requestParam, OVERTIME, OVERTIME);
        if (StringUtils.isEmpty(resp)) {
            throw new ApiException(ApiErrorCode.Internal.AGENT_ERROR, new Object[]{ip + "代理连通异常"});
        }
        JSONObject jsonObject = JSON.parseObject(resp);
        // Boolean.parseBoolean gives true only for "true", ignoring case. A null or any other data
        // value is counted as the service being absent.
        boolean result = Boolean.parseBoolean(jsonObject.getString("data"));
        if (!result) {
            if (isMerge) {
                errorParameter.add("基础服务," + serverName + "合体服务不完整," + serverName + "合体服务应包含" + productName + "微服务，但未在" + ip + "服务器发现");
            } else {
                errorParameter.add("基础服务," + serverName + "微服务不存在," + serverName + "微服务已在数据库中注册，但不存在于" + ip + "服务器");
            }
        }
    }
}
