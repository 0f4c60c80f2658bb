/*
 * Rewrites the middleware connection settings in a set of Nacos configuration files during a
 * migration, then sends them back. refresh runs three steps in a fixed order:
 * downloadNacosProperties fills a local working directory under EXPAND_PATH, modifyAll edits every
 * file there in place, and pushNacosProperties sends the same files out again. That directory on
 * disk is the only state the steps share, so each step works on whatever the one before it left
 * there. The deployment mode decides where files come from and go to: an in-use machine named E10
 * means copying to and from that node's config-center folder through the shell helpers, otherwise
 * a Nacos service is used.
 */
package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.mapper.NacosMapper;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

/**
 * Declares no instance fields, only the two constants, so every instance works on the same local
 * working directory.
 */
public class NacosConfigService {

    //日志模块标识，用于统一管理和区分日志来源
    private static final String LOG_MODULE = "nacosconfig";

    //配置文件扩展路径：监控根目录下的xc_nacos_config文件夹，用于存放Nacos相关配置文件
    private static final String EXPAND_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "xc_nacos_config" + File.separator;

    /**
     * Stops at the first step that returns false and never runs the later ones, so nothing is
     * pushed unless both download and modification fully succeed. Any exception thrown from the
     * three steps, including unchecked ones, is caught here, logged with its stack text and turned
     * into false.
     */
    public Boolean refresh() {
        try {
            //1.下载Nacos配置文件（远程→本地）
            if (!downloadNacosProperties()) {
                LogUtil.writeLog(LOG_MODULE, "", "下载Nacos配置文件失败");
                return false;
            }
            LogUtil.writeLog(LOG_MODULE, "", "下载Nacos配置文件成功");

            //2.批量修改Nacos配置文件的集群地址（中间件地址与最新集群对齐）
            if (!modifyAll()) {
                LogUtil.writeLog(LOG_MODULE, "", "修改Nacos配置文件失败");
                return false;
            }
            LogUtil.writeLog(LOG_MODULE, "", "修改Nacos配置文件成功");

            //3.推送修改后的Nacos配置文件（本地→远程/Nacos服务）
            if (!pushNacosProperties()) {
                LogUtil.writeLog(LOG_MODULE, "", "推送Nacos配置文件失败");
                return false;
            }
            LogUtil.writeLog(LOG_MODULE, "", "推送Nacos配置文件成功");

        } catch (Exception e) {
            LogUtil.writeLog(LOG_MODULE, "", "刷新Nacos配置文件失败，异常信息：" + XcUtils.getExceptionString(e));
            return false;
        }
        return true;
    }

    /**
     * 下载Nacos配置文件到本地
     * 1. 适配不同部署模式（单机/集群）；
     * 2. 获取配置数据后存储到指定目录
     * @return Boolean - 下载是否成功（true：成功；false：失败）
     */
    public Boolean downloadNacosProperties() {
        // Chooses the source by mode. With an E10_MICRO machine named E10, every file in that
        // node's config-center folder is copied over the shell helper. Otherwise a Nacos server is
        // asked to export its data. In both branches the existing local directory is first renamed
        // aside and then recreated, and false is returned when no source can be found.
        LogUtil.writeLog(LOG_MODULE, "", "开始执行Nacos配置文件下载操作");

        // 1. 获取所有在用的服务器机器列表
        List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse();
        LogUtil.writeLog(LOG_MODULE, "", String.format("获取到所有在用的服务器机器列表，总数：%d", serverMachineList != null ? serverMachineList.size() : 0));
        // 过滤出E10_MICRO类型的服务器
        serverMachineList = serverMachineList.stream()
                .filter(s -> "E10_MICRO".equals(s.getServerType()))
                .collect(Collectors.toList());
        LogUtil.writeLog(LOG_MODULE, "", String.format("过滤出E10_MICRO类型的服务器数量：%d", serverMachineList.size()));

        // 2. 判断是否为单机模式（存在E10命名的实例）
        boolean standalone = serverMachineList.stream()
                .anyMatch(s -> "E10".equals(s.getServerName()));
        LogUtil.writeLog(LOG_MODULE, "", String.format("检测是否为单机模式（存在E10节点）：%s", standalone));

        if (standalone) {
            LogUtil.writeLog(LOG_MODULE, "", "进入单机模式（E10节点）Nacos配置下载流程");

            // 3.1 从列表中获取第一个E10节点
            Optional<ServerMachine> e10Optional = serverMachineList.stream()
                    .filter(s -> "E10".equals(s.getServerName()))
                    .findFirst();
            if (!e10Optional.isPresent()) {
                LogUtil.writeLog(LOG_MODULE, "", "未找到可用的E10节点");
                return false;
            }
            ServerMachine serverMachine = e10Optional.get();
            LogUtil.writeLog(LOG_MODULE, "", String.format("找到E10节点，机器ID：%s，服务器名称：%s，安装路径：%s",
                    serverMachine.getMachineId(), serverMachine.getServerName(), serverMachine.getInstallPath()));

            // 3.2 拼接E10节点的远程配置文件目录
            String configDir = serverMachine.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
            String machineId = serverMachine.getMachineId();
            LogUtil.writeLog(LOG_MODULE, "", String.format("E10节点配置文件目录：%s，机器ID：%s", configDir, machineId));

            // 3.3 获取E10节点的IP地址
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfo == null) {
                LogUtil.writeLog(LOG_MODULE, "", String.format("根据机器ID：%s 未查询到机器信息", machineId));
                return false;
            }
            String ip = machineInfo.getIp();
            LogUtil.writeLog(LOG_MODULE, "", String.format("E10节点IP地址：%s", ip));

            //  查询E10节点远程配置文件列表
            LogUtil.writeLog(LOG_MODULE, "", String.format("开始查询远程配置文件列表，目录：%s，机器ID：%s", configDir, machineId));
            // Listing happens before the local backup, so an empty or null remote listing returns
            // false and leaves the previous local files in place.
            List<String> configFileList = RemoteFileUtil.fileList(configDir, machineId);
            if (CollectionUtils.isEmpty(configFileList)) {
                LogUtil.writeLog(LOG_MODULE, "", "未查询到配置文件列表");
                return false;
            }
            LogUtil.writeLog(LOG_MODULE, "", String.format("查询到配置文件列表，数量：%d，文件列表：%s",
                    configFileList.size(), String.join(",", configFileList)));
            LogUtil.writeLog(LOG_MODULE, "", "配置文件列表大小：" + configFileList.size());

            //  准备本地存储目录（原目录+时间戳备份目录）
            String nacosDataDir = EXPAND_PATH + File.separator + "nacos" + File.separator;
            String nacosDataDirBak = EXPAND_PATH + File.separator + "nacos" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            LogUtil.writeLog(LOG_MODULE, "", String.format("开始备份Nacos目录，原目录：%s，备份目录：%s", nacosDataDir, nacosDataDirBak));

            File originalDir = new File(nacosDataDir);
            if (originalDir.exists()) {
                File bakDir = new File(nacosDataDirBak);
                // The rename result is only logged, and the method continues whether it succeeded
                // or not.
                boolean renameResult = originalDir.renameTo(bakDir);
                LogUtil.writeLog(LOG_MODULE, "", String.format("原Nacos目录已存在，执行重命名备份，结果：%s，原目录：%s，备份目录：%s",
                        renameResult, originalDir.getAbsolutePath(), bakDir.getAbsolutePath()));
            } else {
                LogUtil.writeLog(LOG_MODULE, "", String.format("原Nacos目录不存在，无需备份，目录路径：%s", originalDir.getAbsolutePath()));
            }

            // 重建原目录
            boolean mkdirResult = originalDir.mkdirs();
            LogUtil.writeLog(LOG_MODULE, "", String.format("创建Nacos目录结果：%s，目录路径：%s", mkdirResult, originalDir.getAbsolutePath()));

            //  循环下载远程配置文件到本地
            LogUtil.writeLog(LOG_MODULE, "", "开始下载远程配置文件到本地");
            int successCount = 0;
            int failCount = 0;
            // Each file is tried on its own, and one failed copy does not stop the rest. Any
            // failure still makes the method return false. For example, 10 files with 1 failure
            // give successCount 9, failCount 1 and a false result.
            for (String cf : configFileList) {
                String remoteFilePath = configDir + File.separator + cf;
                String localFilePath = nacosDataDir + cf;
                LogUtil.writeLog(LOG_MODULE, "", String.format("开始下载文件，远程路径：%s，本地路径：%s，目标IP：%s", remoteFilePath, localFilePath, ip));
                try {
                    // 调用远程下载工具，将文件从E10节点下载到本地
                    XcShellUtils.getFileFromRemote(ip, remoteFilePath, nacosDataDir);
                    LogUtil.writeLog(LOG_MODULE, "", String.format("文件下载成功：%s", cf));
                    successCount++;
                } catch (Exception e) {
                    LogUtil.writeLog(LOG_MODULE, "", String.format("文件下载失败：%s，异常信息：%s", cf, e.getMessage()));
                    failCount++;
                }
            }
            LogUtil.writeLog(LOG_MODULE, "", String.format("配置文件下载完成，成功数量：%d，失败数量：%d", successCount, failCount));

            LogUtil.writeLog(LOG_MODULE, "", "单机模式（E10节点）Nacos配置下载操作执行完成");
            return failCount == 0; // 全部下载成功返回true，有失败返回false

        } else { // ===================== 集群模式逻辑（E10_MICRO架构）=====================
            LogUtil.writeLog(LOG_MODULE, "", "进入集群模式Nacos配置下载流程");

            // 4.1 从监控服务中查询Nacos集群信息
            List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
            LogUtil.writeLog(LOG_MODULE, "", String.format("查询到Nacos服务器信息列表，数量：%d", infoNacos != null ? infoNacos.size() : 0));

            if (null != infoNacos && !infoNacos.isEmpty()) {
                // 4.2 筛选状态正常的Nacos节点（状态码6=正常在线）
                ServerInfo nacosInfo = null;
                for (ServerInfo info : infoNacos) {
                    int status = info.getServerstatus();
                    LogUtil.writeLog(LOG_MODULE, "", String.format("检查Nacos服务器状态，服务器名称：%s，端口：%s，状态码：%d", info.getServerName(), info.getServerport(), status));
                    // Takes the first node whose status code is 6. When none has that code, the
                    // first entry is used whatever its status, so any non-empty list yields a
                    // node.
                    if (status == 6) {
                        nacosInfo = info;
                        LogUtil.writeLog(LOG_MODULE, "", String.format("找到状态正常的Nacos节点，服务器名称：%s，端口：%s", info.getServerName(), info.getServerport()));
                        break; // 找到第一个正常节点即退出
                    }
                }
                if (nacosInfo == null) {
                    nacosInfo = infoNacos.get(0); // 兜底取第一个Nacos节点
                    LogUtil.writeLog(LOG_MODULE, "", String.format("未找到状态为6的Nacos节点，使用第一个节点，服务器名称：%s，端口：%s", nacosInfo.getServerName(), nacosInfo.getServerport()));
                }

                // 4.3 从Nacos节点关联的机器信息中获取IP，拼接Nacos访问地址
                MachineInfo nacosMachineInfo = nacosInfo.getMachineInfo();
                if (nacosMachineInfo == null) {
                    LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos节点：%s 未关联机器信息", nacosInfo.getServerName()));
                    return false;
                }
                String ip = nacosMachineInfo.getIp();
                String port = nacosInfo.getServerport();
                String nacosUrl = "http://" + ip + ":" + port;
                LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos节点访问地址：%s，IP：%s，端口：%s", nacosUrl, ip, port));

                // 4.4 准备备份
                String nacosDataDir = EXPAND_PATH + File.separator + "nacos" + File.separator;
                String nacosDataDirBak = EXPAND_PATH + File.separator + "nacos" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                LogUtil.writeLog(LOG_MODULE, "", String.format("开始备份Nacos目录，原目录：%s，备份目录：%s", nacosDataDir, nacosDataDirBak));

                File originalDir = new File(nacosDataDir);
                if (originalDir.exists()) {
                    File bakDir = new File(nacosDataDirBak);
                    boolean renameResult = originalDir.renameTo(bakDir);
                    LogUtil.writeLog(LOG_MODULE, "", String.format("原Nacos目录已存在，执行重命名备份，结果：%s，原目录：%s，备份目录：%s", renameResult, originalDir.getAbsolutePath(), bakDir.getAbsolutePath()));
                } else {
                    LogUtil.writeLog(LOG_MODULE, "", String.format("原Nacos目录不存在，无需备份，目录路径：%s", originalDir.getAbsolutePath()));
                }
                boolean mkdirResult = originalDir.mkdirs();
                LogUtil.writeLog(LOG_MODULE, "", String.format("创建Nacos目录结果：%s，目录路径：%s", mkdirResult, originalDir.getAbsolutePath()));

                //  调用NacosBakProperties工具，从Nacos服务下载配置备份到本地
                LogUtil.writeLog(LOG_MODULE, "", String.format("开始调用Nacos备份工具，Nacos地址：%s，本地存储目录：%s", nacosUrl, nacosDataDir));
                // The export tool writes into the freshly created directory, and its boolean is
                // passed straight back to the caller.
                boolean succ = NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);
                LogUtil.writeLog(LOG_MODULE, "", "nacos备份结果：" + succ);
                LogUtil.writeLog(LOG_MODULE, "", String.format("集群模式Nacos配置下载操作完成，备份结果：%s", succ));

                if (!succ) {
                    LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos备份失败，访问地址：%s，存储目录：%s", nacosUrl, nacosDataDir));
                }
                return succ; // 返回备份结果（成功/失败）
            }
        }

        // Reached only when there is no E10 node and the nacos server lookup returns null or an
        // empty list.
        LogUtil.writeLog(LOG_MODULE, "", "未找到可用的E10节点");
        return false; // 兜底：未找到任何可用节点
    }

    /**
     * 批量修改Nacos本地配置文件
     * 替换nginx地址并更新配置项中的中间件地址
     * @return Boolean - 整体修改是否成功（true：全部成功；false：存在失败）
     */
    public Boolean modifyAll() {
        // For each file, the old nginx address is first swapped for the current one as plain text.
        // The file is then loaded as properties, and keys for four middleware types are rewritten
        // from AroundServerManager records. A file is saved only if all four types succeed. One
        // failed type, or an exception, leaves that file's property edits unsaved and makes the
        // whole result false, while the remaining files are still processed.
        LogUtil.writeLog(LOG_MODULE, "", "========== 开始批量修改Nacos配置文件 ==========");
        // This list sets the order in which types are applied and logged. Each name must match a
        // case in modifySingleConfigType, or that type fails for every file.
        List<String> configTypes = Arrays.asList("rabbitmq", "mongodb", "elasticsearch", "redis");
        LogUtil.writeLog(LOG_MODULE, "", String.format("待修改的配置类型：%s", String.join(",", configTypes)));

        // 1.获取Nacos本地配置目录并校验
        String nacosDirPath = EXPAND_PATH + File.separator + "nacos" + File.separator;
        File nacosDir = new File(nacosDirPath);
        LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置目录：%s，目录是否存在：%s", nacosDir.getAbsolutePath(), nacosDir.exists()));
        if (!nacosDir.exists()) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置目录不存在，路径：%s，修改操作终止", nacosDirPath));
            return false;
        }
        // listFiles returns null when the path is not a readable directory, and that case is
        // handled the same as an empty folder.
        File[] files = nacosDir.listFiles();
        if (files == null || files.length == 0) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置目录下无文件，路径：%s，修改操作终止", nacosDirPath));
            return false;
        }
        LogUtil.writeLog(LOG_MODULE, "", String.format("获取到待处理配置文件数量：%d", files.length));

        //  2.初始化批量处理统计变量
        boolean allSuccess = true;       // 整体修改结果（默认全部成功）
        int successFileCount = 0;        // 修改成功的文件数
        int failFileCount = 0;           // 修改失败的文件数
// 2、获取最近一次部署的nginx记录url
        NacosMapper nacosMapper = new NacosMapper();
        // The last deployed nginx address is the text searched for in each file. It is matched as
        // a literal string, not as a pattern.
        String lastNginxUrl = nacosMapper.getLastNginxUrl();
        String nowNginxUrl = "";
//        查询现在的nginx
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");

        if (null != mapList && mapList.size() > 0){
            Map<String, Object> map = mapList.get(0);
            // A missing ip or port leaves the address empty, so no replacement is made below.
            // Only the first nginx entry is used.
            String ip = Objects.toString(map.get("ip"), "");
            String port = Objects.toString(map.get("port"), "");
            if (StringUtils.isNotBlank(ip) && StringUtils.isNotBlank(port)) {
                // For example, host-n and port p give "host-n:p" with no scheme, so only host:port
                // text in the files is replaced and any scheme or path around it stays as it was.
                nowNginxUrl = ip+":"+port;
            }
        }

        // 3.遍历每个Nacos配置文件，循环修改指定配置类型
        for (File file : files) {
            // 跳过子目录，仅处理文件
            if (file.isDirectory()) {
                LogUtil.writeLog(LOG_MODULE, "", String.format("跳过目录，仅处理文件：%s", file.getAbsolutePath()));
                continue;
            }
            LogUtil.writeLog(LOG_MODULE, "", String.format("\n开始处理文件：%s，文件大小：%d字节", file.getAbsolutePath(), file.length()));

            //把文件中的nginx地址进行替换
            if (StringUtils.isNotBlank(lastNginxUrl) && StringUtils.isNotBlank(nowNginxUrl)){
                boolean replaceNginxStr = replaceFileStr(file.getAbsolutePath(), lastNginxUrl, nowNginxUrl);
                LogUtil.writeLog(LOG_MODULE, "", String.format("nginx地址 %s 替换为 %s 结果：%s", lastNginxUrl, nowNginxUrl, replaceNginxStr ? "成功" : "失败"));
            }else{
                LogUtil.writeLog(LOG_MODULE, "", String.format("lastNginxUrl或者nowNginxUrl 为空 不进行替换，lastNginxUrl：%s，nowNginxUrl：%s", lastNginxUrl, nowNginxUrl));
            }

            // 3.1 初始化单文件修改结果（标记每个类型是否修改成功）
            Map<String, Boolean> typeModifyResult = new HashMap<>();
            boolean fileModifySuccess = true; // 单文件整体修改结果（关联所有配置类型）

            try {
                // 3.2 读取当前配置文件内容
                Properties properties = PropUtil.getProperties(file);
                LogUtil.writeLog(LOG_MODULE, "", String.format("读取配置文件[%s]成功，配置项总数：%d", file.getName(), properties.size()));

                // 3.3 循环修改当前文件的所有指定配置类型
                for (String configType : configTypes) {
                    // Each call queries AroundServerManager again, so the lookup runs once per
                    // type per file. Each type in turn changes the same properties object.
                    boolean typeResult = modifySingleConfigType(configType, file, properties);
                    typeModifyResult.put(configType, typeResult);
                    LogUtil.writeLog(LOG_MODULE, "", String.format("文件[%s]-%s配置修改结果：%s", file.getName(), configType, typeResult ? "成功" : "失败"));
                    if (!typeResult) {
                        fileModifySuccess = false; // 单个类型失败 → 整个文件标记为失败
                    }
                }

                // 3.4 仅当所有配置类型都修改成功时，才保存并更新文件
                if (fileModifySuccess) {
                    // The properties object, holding the edits from all four types, is handed to
                    // PropUtil with the file's absolute path as the target.
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                    successFileCount++;
                    LogUtil.writeLog(LOG_MODULE, "", String.format("文件[%s]所有配置类型修改成功，已保存到文件", file.getName()));
                } else {
                    // When a type fails, the edits already made in memory are dropped. The nginx
                    // text replacement has already been written to disk, however, and stays.
                    allSuccess = false;
                    failFileCount++;
                    LogUtil.writeLog(LOG_MODULE, "", String.format("文件[%s]存在配置类型修改失败，未保存修改：%s", file.getName(), getFailConfigTypes(typeModifyResult)));
                }

            } catch (Exception e) {
                allSuccess = false;
                failFileCount++;
                String errorMsg = String.format("处理文件[%s]时发生异常：%s，堆栈信息：%s",
                        file.getAbsolutePath(), e.getMessage(), XcUtils.getExceptionString(e));
                LogUtil.writeLog(LOG_MODULE, "", errorMsg);
            }
        }

        // 4.输出详细的批量处理汇总日志
        LogUtil.writeLog(LOG_MODULE, "", "\n========== Nacos配置批量修改汇总 ==========");
        LogUtil.writeLog(LOG_MODULE, "", String.format("总扫描文件数：%d", files.length));
        LogUtil.writeLog(LOG_MODULE, "", String.format("修改成功文件数：%d", successFileCount));
        LogUtil.writeLog(LOG_MODULE, "", String.format("修改失败文件数：%d", failFileCount));
        LogUtil.writeLog(LOG_MODULE, "", String.format("整体修改结果：%s", allSuccess ? "全部成功" : "存在失败项"));
        LogUtil.writeLog(LOG_MODULE, "", "============================================");

        return allSuccess;
    }

    /**
     * 替换文件内容中的指定字符串
     * @param filePath 文件路径
     * @param sourceStr 待替换字符串
     * @param targetStr 替换后字符串
     * @return Boolean - 替换是否成功（true：成功；false：失败）
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        // Reads the whole file into memory in 1024-char chunks with FileReader, which uses the
        // platform default charset. It then replaces every literal occurrence of sourceStr and
        // writes the result back over the same path. True means the rewrite finished, even when
        // nothing matched. Any exception prints a stack trace and returns false. For example,
        // "url=a:1/x a:1" with source "a:1" and target "b:2" becomes "url=b:2/x b:2".
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            // read returns -1 at the end of the stream, which ends the loop. Each pass appends
            // only the rn chars actually read, not the whole buffer.
            while ((rn = fis.read(data)) > 0) {
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            str = str.replace(sourceStr, targetStr);
            // FileWriter truncates the file when it opens, which is why the full content is read
            // into memory before this point.
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 修改单个文件的指定配置类型
     * 先检查占位符，再修改对应类型的配置
     * @param configType 配置类型（rabbitmq/mongodb/elasticsearch/redis）
     * @param file 配置文件对象
     * @param properties 加载后的配置文件内容
     * @return Boolean - 类型修改是否成功（true：成功；false：失败）
     */
    private boolean modifySingleConfigType(
            String configType,
            File file,
            Properties properties
    ) {
        // Returns true with no change when no server of this type is recorded. Otherwise only the
        // first record is used: its ip, port and password, with missing values turned into empty
        // strings, go to the matching modifier, and that result is returned at once, so later
        // records are never read.
        LogUtil.writeLog(LOG_MODULE, "", String.format("开始修改[%s]类型配置，文件：%s", configType, file.getName()));

        // 步骤1：查询当前类型对应的服务器配置
        List<Map<String, Object>> serverConfigList = AroundServerManager.getInstance().queryByType(configType);
        if (CollectionUtils.isEmpty(serverConfigList)) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("未查询到[%s]类型的服务器配置，无需修改", configType));
            // 无服务器配置 → 视为「修改成功」（无需执行修改操作）
            return true;
        }

        // 步骤2：遍历服务器配置，修改配置项
        for (Map<String, Object> serverConfig : serverConfigList) {
            String ip = Objects.toString(serverConfig.get("ip"), "");
            String port = Objects.toString(serverConfig.get("port"), "");
            String password = Objects.toString(serverConfig.get("password"), "");

            // 校验IP合法性
            if (ip == null || ip.length() < 2) {
                String errorMsg = String.format("修改[%s]配置失败：IP地址不合法，IP：%s，端口：%s", configType, ip, port);
                LogUtil.writeLog(LOG_MODULE, "", errorMsg);
                return false; // IP非法 → 类型修改失败
            }

            // 根据配置类型，调用对应的修改方法
            boolean modifySuccess = false;
            // Each type has its own modifier; only the Elasticsearch one takes no password.
            switch (configType) {
                case "rabbitmq":
                    modifySuccess = modifyRabbitmqConfig(properties, ip, port, password, file);
                    break;
                case "mongodb":
                    modifySuccess = modifyMongodbConfig(properties, ip, port, password, file);
                    break;
                case "elasticsearch":
                    modifySuccess = modifyElasticsearchConfig(properties, ip, port, file);
                    break;
                case "redis":
                    modifySuccess = modifyRedisConfig(properties, ip, port, password, file);
                    break;
                default:
                    LogUtil.writeLog(LOG_MODULE, "", String.format("不支持的配置类型：%s", configType));
                    return false;
            }
            return modifySuccess; // 仅取第一个服务器的修改结果
        }

        LogUtil.writeLog(LOG_MODULE, "", String.format("[%s]配置修改无有效服务器配置", configType));
        return false;
    }

    /**
     * 修改RabbitMQ相关配置项
     */
    private boolean modifyRabbitmqConfig(Properties properties, String ip, String port, String password, File file) {
        // 步骤补充1：有占位符，则跳过
        String checkKey = "spring.rabbitmq.host";
        // The host key decides whether this file is edited. Edits are skipped, and counted as
        // success, only when the value contains "${" and does not contain "null". For example,
        // "${MQ_HOST}" is skipped, while "host-a" or a missing key carries on. When the key is
        // missing, updatePropIfValid then skips that key as well.
        String value = properties.getProperty(checkKey);
        if (value == null || value.contains("null") || !value.contains("${")) {
            // 无占位符：继续执行修改
        } else {
            // 有占位符：跳过修改，视为成功
            LogUtil.writeLog(LOG_MODULE, "", String.format("文件[%s]引用了占位符，跳过RabbitMQ配置修改：%s", file.getName(), value));
            return true;
        }

        // 更新RabbitMQ配置项
        updatePropIfValid(properties, "spring.rabbitmq.host", ip);
        updatePropIfValid(properties, "weaver.rabbitmq.host", ip);
        updatePropIfValid(properties, "spring.rabbitmq.password", password);
        updatePropIfValid(properties, "weaver.rabbitmq.pwd", password);
        updatePropIfValid(properties, "spring.rabbitmq.port", port);
        updatePropIfValid(properties, "weaver.rabbitmq.port", port);

        LogUtil.writeLog(LOG_MODULE, "", "RabbitMQ配置修改完成");
        return true;
    }

    /**
     * 修改MongoDB相关配置项
     */
    private boolean modifyMongodbConfig(Properties properties, String ip, String port, String password, File file) {
        // 步骤补充1：有占位符，则跳过
        String checkKey = "weaver.im.mongodb.ip";
        // The placeholder check uses only the weaver.im ip key, so a file holding only
        // spring.data.mongodb keys is never skipped here.
        String value = properties.getProperty(checkKey);
        if (value == null || value.contains("null") || !value.contains("${")) {
            // 无占位符：继续执行修改
        } else {
            LogUtil.writeLog(LOG_MODULE, "", String.format("文件[%s]引用了占位符，跳过MongoDB配置修改：%s", file.getName(), value));
            return true;
        }

        // 更新MongoDB配置项
        updatePropIfValid(properties, "weaver.im.mongodb.pwd", password);
        updatePropIfValid(properties, "weaver.im.mongodb.ip", ip);
        updatePropIfValid(properties, "spring.data.mongodb.host", ip);
        updatePropIfValid(properties, "spring.data.mongodb.password", password);
        updatePropIfValid(properties, "spring.data.mongodb.port", port);
        updatePropIfValid(properties, "weaver.im.mongodb.port", port);

        LogUtil.writeLog(LOG_MODULE, "", "MongoDB配置修改完成");
        return true;
    }

    /**
     * 修改Elasticsearch相关配置项
     */
    private boolean modifyElasticsearchConfig(Properties properties, String ip, String port, File file) {
        // 步骤补充1：有占位符，则跳过
        String checkKey = "weaver.common.esearch.client.elasticsearch.hosts";
        // The hosts key is both the placeholder check and one of the two keys rewritten below.
        String value = properties.getProperty(checkKey);
        if (value == null || value.contains("null") || !value.contains("${")) {
            // 无占位符：继续执行修改
        } else {
            LogUtil.writeLog(LOG_MODULE, "", String.format("文件[%s]引用了占位符，跳过ES配置修改：%s", file.getName(), value));
            return true;
        }

        // 拼接ES集群地址
        String esAddress = buildClusterAddress(ip, port);

        // 更新ES配置项
        updatePropIfValid(properties, "weaver.common.esearch.client.elasticsearch.hosts", esAddress);
        updatePropIfValid(properties, "spring.elasticsearch.rest.uris", esAddress);

        LogUtil.writeLog(LOG_MODULE, "", String.format("ES配置修改完成，地址：%s", esAddress));
        return true;
    }

    /**
     * 修改Redis相关配置项
     */
    private boolean modifyRedisConfig(Properties properties, String ip, String port, String password, File file) {
        // 步骤补充1：有占位符，则跳过
        String checkKey = "weaver.cache.layering-cache.redis.host";
        String value = properties.getProperty(checkKey);
        if (value == null || value.contains("null") || !value.contains("${")) {
            // 无占位符：继续执行修改
        } else {
            LogUtil.writeLog(LOG_MODULE, "", String.format("文件[%s]引用了占位符，跳过Redis配置修改：%s", file.getName(), value));
            return true;
        }

        // 1. 更新Redis基础配置
        updatePropIfValid(properties, "weaver.cache.layering-cache.redis.host", ip);
        updatePropIfValid(properties, "cas.ticket.registry.redis.host", ip);
        updatePropIfValid(properties, "cas.ticket.registry.redis.port", port);
        updatePropIfValid(properties, "weaver.dbproxy.redis.pwd", password);
        updatePropIfValid(properties, "weaver.state.redis.pwd", password);
        updatePropIfValid(properties, "weaver.hook.redis.pwd", password);
        updatePropIfValid(properties, "weaver.cache.layering-cache.redis.password", password);
        updatePropIfValid(properties, "weaver.cache.layering-cache.redis.port", port);

        // 2. 构建Redis集群地址
        String redisAddress = buildClusterAddress(ip, port);

        // 3. 区分IM文件和普通文件，适配Redis IP格式
        boolean isImFile = file.getName().contains("weaver-im");
        if (!isImFile) {
            // 普通文件：IP和IP:PORT配置项单独处理
            updatePropIfValid(properties, "weaver.dbproxy.redis.ip", ip + ":" + port);
            updatePropIfValid(properties, "weaver.state.redis.addr", ip + ":" + port);
            updatePropIfValid(properties, "weaver.hook.redis.addr", ip + ":" + port);
        } else {
            // IM文件：统一用集群地址
            updatePropIfValid(properties, "weaver.dbproxy.redis.ip", redisAddress);
            updatePropIfValid(properties, "weaver.state.redis.addr", redisAddress);
            updatePropIfValid(properties, "weaver.hook.redis.addr", redisAddress);
            LogUtil.writeLog(LOG_MODULE, "", String.format("IM文件Redis集群地址：%s", redisAddress));
        }

        // 4. 处理Redis集群/单机模式
        if (ip.contains(",")) {
            // 集群模式
            updatePropIfValid(properties, "weaver.cache.layering-cache.redis.deploy", "sentinel");
            updatePropIfValid(properties, "weaver.cache.layering-cache.redis.cluster", redisAddress);
        } else {
            // 单机模式
            updatePropIfValid(properties, "weaver.cache.layering-cache.redis.deploy", "standalone");
            updatePropIfValid(properties, "weaver.cache.layering-cache.redis.cluster", ip + ":" + port);
        }

        LogUtil.writeLog(LOG_MODULE, "", "Redis配置修改完成");
        return true;
    }

    /**
     * 辅助方法1：构建集群地址（IP:PORT格式）
     */
    private String buildClusterAddress(String ip, String port) {
        // Splits on commas, appends the port to each part behind a leading comma, then drops that
        // first character. Parts are not trimmed, so "a, b" with port "p" yields "a:p, b:p".
        // Trailing empty parts are dropped by split, so "a,b," also gives "a:p,b:p".
        if (ip.contains(",")) {
            String[] ips = ip.split(",");
            StringBuilder sb = new StringBuilder();
            for (String singleIp : ips) {
                sb.append(",").append(singleIp).append(":").append(port);
            }
            return sb.substring(1); // 去掉开头的逗号
        } else {
            return ip + ":" + port;
        }
    }

    /**
     * 辅助方法2：有效值更新配置项
     */
    private void updatePropIfValid(Properties properties, String key, String value) {
        // Overwrites only a key that already exists and whose value does not contain the substring
        // "null" (case-sensitive). For example, "null" or "host-null" stay unchanged, and a
        // missing key is never added. The new value itself is not checked, so an empty password
        // from the server record replaces an existing password with an empty string.
        String oldValue = properties.getProperty(key);
        if (oldValue != null && !oldValue.contains("null")) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("更新配置项[%s]：%s → %s", key, oldValue, value));
            properties.setProperty(key, value);
        } else if (oldValue == null) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("配置项[%s]不存在，跳过更新", key));
        } else {
            LogUtil.writeLog(LOG_MODULE, "", String.format("配置项[%s]值为null，跳过更新", key));
        }
    }

    /**
     * 辅助方法3：获取修改失败的配置类型字符串
     */
    private String getFailConfigTypes(Map<String, Boolean> typeResultMap) {
        // Entries come from a HashMap, so the failing types are joined in no fixed order. For
        // example, redis and mongodb failing may give "redis,mongodb" or the reverse.
        StringBuilder failTypes = new StringBuilder();
        for (Map.Entry<String, Boolean> entry : typeResultMap.entrySet()) {
            if (!entry.getValue()) {
                failTypes.append(",").append(entry.getKey());
            }
        }
        return failTypes.length() > 0 ? failTypes.substring(1) : "无";
    }

    /**
     * 推送本地Nacos配置文件
     * 适配单机模式（推送到E10节点）和集群模式（推送到Nacos服务）
     * @return Boolean - 推送是否成功（true：成功；false：失败）
     */
    public Boolean pushNacosProperties() {
        // Works out the mode again instead of reusing the choice made during download. Any in-use
        // machine named E10 means standalone, and then at least one E10_MICRO machine named E10
        // must exist, or false is returned before any file is touched. In standalone mode every
        // local file goes to every such node. In microservice mode each file goes to Nacos through
        // NacosUtil.
        LogUtil.writeLog(LOG_MODULE, "", "========== 开始执行Nacos配置文件推送操作 ==========");

        // 1. 获取所有在用的服务器机器列表
        LogUtil.writeLog(LOG_MODULE, "", "步骤1：获取所有在用的服务器机器列表");
        List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse();

        // 2. 生成E10单体服务节点列表（过滤出E10_MICRO类型的E10节点）
        LogUtil.writeLog(LOG_MODULE, "", "步骤2：筛选E10单体服务节点");
        List<ServerMachine> e10StandaloneServerMachineList = serverMachineList
                .stream()
                .filter(s -> "E10_MICRO".equals(s.getServerType()))
                .filter(s -> "E10".equals(s.getServerName()))
                .collect(Collectors.toList());
        LogUtil.writeLog(LOG_MODULE, "", String.format("筛选出E10单体服务节点数量：%d", e10StandaloneServerMachineList.size()));

        // 3. 判断是否为单机模式（存在E10命名的服务器节点）
        boolean standalone = false;
        // Unlike the download step, this name test runs on the unfiltered list. A machine named
        // E10 with another type and no E10_MICRO match therefore returns false here, while the
        // download step on the same machines takes the cluster path.
        if (serverMachineList.stream().anyMatch(s -> "E10".equals(s.getServerName()))) {
            LogUtil.writeLog(LOG_MODULE, "", "检测到存在E10命名的服务器节点，进入单体模式判断");
            if (CollectionUtils.isEmpty(e10StandaloneServerMachineList)) {
                LogUtil.writeLog(LOG_MODULE, "", "扩展配置信息时未找到E10单体服务信息");
                return false;
            }
            standalone = true;
            LogUtil.writeLog(LOG_MODULE, "", "确认当前环境为E10单体模式");
        } else {
            LogUtil.writeLog(LOG_MODULE, "", "确认当前环境为微服务模式");
        }
        LogUtil.writeLog(LOG_MODULE, "", String.format("当前部署模式：%s", standalone ? "单体" : "微服务"));

        // 4. 准备本地Nacos配置文件目录
        LogUtil.writeLog(LOG_MODULE, "", "步骤3：准备Nacos配置文件目录");
        // Reads the directory that modifyAll left behind. When called through refresh, this runs
        // only after every file there was modified and saved.
        String nacosDataDir = EXPAND_PATH + File.separator + "nacos" + File.separator;
        File nacosDir = new File(nacosDataDir);
        LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置文件目录：%s，目录是否存在：%s", nacosDir.getAbsolutePath(), nacosDir.exists()));
        if (!nacosDir.exists()) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置目录不存在：%s", nacosDir.getAbsolutePath()));
            return false;
        }
        File[] files = nacosDir.listFiles();
        if (files == null || files.length == 0) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置目录下无文件：%s", nacosDir.getAbsolutePath()));
            return false;
        }
        LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置目录下找到文件数量：%d", files.length));

        // 5. 遍历处理目录下的所有文件（跳过子目录）
        LogUtil.writeLog(LOG_MODULE, "", "步骤4：开始遍历处理配置文件");
        boolean allSucc = true;          // 整体推送是否成功（默认全部成功）
        int successCount = 0;            // 推送成功的文件数
        int failCount = 0;               // 推送失败的文件数

        for (File file : files) {
            // 跳过文件夹，仅处理文件
            if (file.isDirectory()) {
                LogUtil.writeLog(LOG_MODULE, "", String.format("跳过目录，仅处理文件：%s", file.getAbsolutePath()));
                continue;
            }
            LogUtil.writeLog(LOG_MODULE, "", String.format("开始处理配置文件：%s，文件大小：%d字节", file.getAbsolutePath(), file.length()));

            try {
                // 单体模式：推送文件到E10节点的配置目录
                if (standalone) {
                    LogUtil.writeLog(LOG_MODULE, "", String.format("单体模式：开始推送配置文件[%s]至E10节点", file.getName()));

                    // 循环所有E10单体节点
                    for (ServerMachine machine : e10StandaloneServerMachineList) {
                        String machineId = machine.getMachineId();
                        LogUtil.writeLog(LOG_MODULE, "", String.format("处理E10节点：机器ID=%s，服务器名称=%s", machineId, machine.getServerName()));

                        // 通过机器ID获取机器详细信息（IP地址）
                        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                        if (machineInfo == null) {
                            LogUtil.writeLog(LOG_MODULE, "", String.format("根据机器ID[%s]未找到机器信息，推送失败", machineId));
                            allSucc = false;
                            failCount++;
                            continue;
                        }

                        // 拼接E10节点的远程配置目录
                        String configDir = machine.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
                        LogUtil.writeLog(LOG_MODULE, "", String.format("E10节点[%s]远程配置目录：%s", machineInfo.getIp(), configDir));

                        // 远程推送本地配置文件到E10节点
                        XcShellResult result = XcShellUtils.
                                sendFileRemoteWithResult(machineInfo.getIp(), file.getAbsolutePath(), configDir);
                        LogUtil.writeLog(LOG_MODULE, "", String.format("%s 单体配置文件%s 发送结果: %s，执行日志：%s", machineInfo.getIp(), file.getAbsolutePath(), result.isSuccess(), result.getResult()));
                        if (!result.isSuccess()) {
                            LogUtil.writeLog(LOG_MODULE, "", String.format("推送文件[%s]至E10节点[%s]失败：%s", file.getName(), machineInfo.getIp(), result.getResult()));
                            allSucc = false;
                            failCount++;

                        } else {
                            LogUtil.writeLog(LOG_MODULE, "", String.format("推送文件[%s]至E10节点[%s]成功", file.getName(), machineInfo.getIp()));
                            successCount++;
                        }
                    }
                } else {
                    // 微服务模式：通过NacosUtil工具推送到Nacos服务
                    LogUtil.writeLog(LOG_MODULE, "", String.format("微服务模式：开始推送配置文件[%s]至Nacos服务", file.getName()));
                    // The group is fixed to DEFAULT_GROUP and is passed along with the file name
                    // and path. No server address is given, so NacosUtil picks the target, not the
                    // node chosen during download.
                    boolean pushSucc = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
                    LogUtil.writeLog(LOG_MODULE, "", String.format("Nacos配置推送结果：文件=%s，分组=DEFAULT_GROUP，结果=%s", file.getName(), pushSucc));
                    if (!pushSucc) {
                        LogUtil.writeLog(LOG_MODULE, "", String.format("推送配置文件[%s]至Nacos失败", file.getName()));
                        allSucc = false;
                        failCount++;
                    } else {
                        LogUtil.writeLog(LOG_MODULE, "", String.format("推送配置文件[%s]至Nacos成功", file.getName()));
                        successCount++;
                    }
                }

            } catch (Exception e) {
                String errorMsg = String.format("处理配置文件[%s]时发生异常：%s，堆栈信息：%s",
                        file.getAbsolutePath(), e.getMessage(), XcUtils.getExceptionString(e));
                LogUtil.writeLog(LOG_MODULE, "", errorMsg);
                allSucc = false;
                failCount++;
            }
        }

        // 6. 输出详细的批量处理汇总日志
        LogUtil.writeLog(LOG_MODULE, "", "========== Nacos配置文件推送操作汇总 ==========");
        LogUtil.writeLog(LOG_MODULE, "", String.format("总处理文件数：%d", files.length));
        LogUtil.writeLog(LOG_MODULE, "", String.format("成功数：%d，失败数：%d", successCount, failCount));
        LogUtil.writeLog(LOG_MODULE, "", String.format("整体推送结果：%s", allSucc ? "成功" : "失败"));
        LogUtil.writeLog(LOG_MODULE, "", "==============================================");

        // One failure makes the result false, even though the other files and nodes were still
        // pushed; nothing already sent is undone.
        return allSucc;
    }
}
