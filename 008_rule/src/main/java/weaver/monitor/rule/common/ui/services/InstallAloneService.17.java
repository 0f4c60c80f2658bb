package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

public class InstallAloneService extends InstallBaseService {
    /**
     * Static, so the messages are shared by every instance of this service.
     */
    private static Map<String, String> StartErrorMap = new HashMap<>();

    /**
     *
     * @param jvmOption JVM 启动参数字符串，双引号内为以空格分隔的参数
     * @param addrs ip1:port,ip2:port
     */
    // 如果分布式表配置-Dweaver.remote.discovery.server-addr，则追加当前机器ip:port
    private static String modifyJvmOption(String jvmOption, List<String> addrs) {
        // 找到第一个和最后一个双引号的位置，并处理包含引号的字符串
        int firstQuoteIndex = jvmOption.indexOf('\"');  // 找到第一个双引号
        // The first and last quotes bound the parameter list, so any quotes in between stay part
        // of the content.
        int lastQuoteIndex = jvmOption.lastIndexOf('\"');  // 找到最后一个双引号

        // 确保找到两个双引号且有内容
        if (firstQuoteIndex != -1 && lastQuoteIndex != -1 && firstQuoteIndex < lastQuoteIndex) {
            // 获取引号里的内容
            String insideQuotes = jvmOption.substring(firstQuoteIndex + 1, lastQuoteIndex).trim();

            // 使用正则表达式或空格分割来获取每个独立的参数
            String[] parts = insideQuotes.split("\\s+");
            List<String> paramList = new ArrayList<>(Arrays.asList(parts));  // 转换为 List

            if (paramList.isEmpty()) {
                return jvmOption;  // 如果参数列表为空，则返回原始字符串
            }

            // 从第二个参数开始处理
            List<String> jvmParams = paramList.subList(1, paramList.size());

            // 用于存储是否修改过的标识
            boolean modified = false;

            // 查找目标参数并修改
            String targetPrefix = "-Dweaver.remote.discovery.server-addr=";
            // Only the first parameter with the prefix is updated; later duplicates are left
            // alone.
            for (int i = 0; i < jvmParams.size(); i++) {
                String param = jvmParams.get(i);
                if (param.startsWith(targetPrefix)) {
                    String value = param.substring(targetPrefix.length());
                    List<String> existing = new ArrayList<>(Arrays.asList(value.split(",")));

                    List<String> newAddrs = new ArrayList<>();
                    for (String addr : addrs) {
                        if (!existing.contains(addr)) {
                            newAddrs.add(addr);
                        }
                    }

                    // If every address is already listed, the original string is returned
                    // unchanged, including its original spacing.
                    if (newAddrs.isEmpty()) {
                        break;
                    }
                    existing.addAll(newAddrs);
                    String newValue = String.join(",", existing);
                    jvmParams.set(i, targetPrefix + newValue);
                    modified = true;
                    break;
                }
            }

            // 如果参数没有更新，返回原始字符串
            if (!modified) {
                return jvmOption;
            }

            // 重新拼接成最终字符串
            List<String> newInsideList = new ArrayList<>();
            newInsideList.add(paramList.get(0));  // 保留第一个参数
            newInsideList.addAll(jvmParams);  // 添加修改过的其他参数
            // Rejoining with single spaces collapses any runs of whitespace inside the quotes, so
            // a modified result can differ from the input in more than the address list.
            String newInside = String.join(" ", newInsideList);

            // 最终组装结果
            return jvmOption.substring(0, firstQuoteIndex + 1) + newInside + jvmOption.substring(lastQuoteIndex);
        }
        return jvmOption;  // 如果没有找到双引号，返回原始字符串
    }

    private static void copyToSecondevServerPath(List<ServerInfo> secondevServerInfos, String seconDir) {
        // 获取临时目录
        File tmpPath = new File(RuntimeUtil.getSplitServerPath(), "E10");

        //  将对应的二开的临时目录文件复制到伴生微服的的二开目录
        // 临时目录jar文件夹
        File srcFile = new File(tmpPath.getAbsolutePath(), seconDir);
        // A missing or empty temporary folder leaves every target folder untouched.
        if (!srcFile.exists() || srcFile.list() == null || srcFile.list().length <= 0) {
            // 二开文件为空，不进行复制二开文件
            return;
        }

        // 遍历参数列表，将【临时目录】jar文件复制到【伴生微服】jar文件夹中
        for (ServerInfo secondevServerInfo : secondevServerInfos) {
            // 目的jar文件夹
            File targetFile = new File(secondevServerInfo.getServerDir(), seconDir);
            if (!targetFile.exists()) {
                cn.hutool.core.io.FileUtil.mkdir(targetFile);
            }
            // The master monitor machine copies with overwrite enabled, and other machines receive
            // the files over HTTP.
            if (MachineInfoManager.getInstance().isMasterMonitor(secondevServerInfo.getMachineInfo().getId())){
                // 本机直接复制，其他机器远程推送
                cn.hutool.core.io.FileUtil.copyContent(srcFile, targetFile, true);
            }else {
                // This sends only top-level entries, as absolute local paths; the check above
                // ensures srcFile is a readable directory here.
                List<String> files = new ArrayList<>(Arrays.asList(srcFile.listFiles())).stream().map(File::getAbsolutePath).collect(Collectors.toList());
                HttpClient.postUpdateSecurity(secondevServerInfo.getMachineInfo().getIp(), false, targetFile.getAbsolutePath(), files);
            }
        }
    }

    private static void getE10SecondevFiles(ServerInfo srcE10, String seconDir, Predicate<String> filter) {
        // 临时目录
        File tmpPath = new File(RuntimeUtil.getSplitServerPath(), "E10");
        // 源文件夹
        File libSeconDir = new File(srcE10.getServerDir(), seconDir);
        // 目的文件夹
        File targetDir = new File(tmpPath.getAbsolutePath(), seconDir);
        // 不存在则创建目的文件夹
        if (!targetDir.exists()) {
            // The temporary folder is not cleared first, so files fetched earlier for the same
            // folder stay and are pushed later too.
            cn.hutool.core.io.FileUtil.mkdir(targetDir);
        }
        // 源文件夹下的文件（按filter过滤）
        List<String> seconDirFiles = RemoteFileUtil.fileList(libSeconDir.getAbsolutePath(), srcE10.getMachineInfo().getId()).stream().filter(filter == null ? s -> true : filter).collect(Collectors.toList());
        // 遍历，拷贝
        for (String seconDirFile : seconDirFiles) {
            // 远程拷贝文件到目标路径
            File seconFile = new File(libSeconDir.getAbsolutePath(), seconDirFile);
            RemoteFileUtil.getFile(seconFile.getAbsolutePath(), targetDir.getAbsolutePath(), srcE10.getMachineInfo().getId());
        }
    }

    private static boolean checkE10Status(String serverId, String serverName) {
        // Only E10 needs the health check; every other service counts as healthy at once.
        if (!"E10".equals(serverName)) {
            return true;
        }
        Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(serverId);
        String machineId = (String) byServerId.get("machine_id"); //机器id
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String url = "http://" + machineInfoById.getIp() + ":" + byServerId.get("server_port") + "/remote/emonitor/health";
        LogUtil.writeLog("开始请求E10的健康接口：" + url);

            // Up to 10 tries with a 60-second wait after each unsuccessful reply, so about 10
            // minutes at worst; an exception skips the wait and retries at once.
            for (int i = 1; i < 11; i++) { //最多请求10次
                try {
                    LogUtil.writeLog("开始第" + i + "次请求...");
                    String s = HttpClient.doGet(url, "utf-8");
                    LogUtil.writeLog("请求结果：" + s);
                    // Success needs a non-blank body containing that exact text; any other reply
                    // counts as not ready.
                    if (StringUtils.isNotBlank(s) && s.contains("接口返回成功")) {
                        return true;
                    } else {
                        LogUtil.writeLog("开始第" + i + "次请求结束，停顿60秒");
                        Thread.sleep(1000 * 60);
                    }
                } catch (Exception e) {
                    LogUtil.writeErrorLog("registerUser 请求异常：", e);
                }
            }
        return false;
    }

    public JsonResponse incrementBackserverConfig(String taskId) {
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-intunifyauth-backserver", taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("没有查到weaver-intunifyauth-backserver的相关信息，无需处理");
            // Returning null means success or nothing to do; only failures return a response.
            return null;
        }
        String dataId = "weaver.properties";
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source";
        String change = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        try {
            NacosUtil.getPropFile(dataId, source);
        } catch (Exception e) {
            writeErrorLog("获取配置异常，原因：", e);
            return failed("获取配置异常");
        }
        String sourcePath = source + File.separator + dataId;
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            writeLog(dataId + "文件没获取到");
            return failed(dataId + "文件没获取到");
        }
        try {
            // The pushed file starts as a copy of the downloaded source, so unrelated keys are
            // kept.
            weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.copyFile(sourceFile, new File(target));
        } catch (Exception e) {
            writeErrorLog("配置文件复制失败，原因：", e);
            return failed("配置文件复制失败");
        }

        Map<String, Object> propMap = new HashedMap();
        // Only the first matching record's ip and serverPort are used.
        String backserverUrl = "http://" + mapList.get(0).get("ip") + ":" + mapList.get(0).get("serverPort");
        propMap.put("weaver.dataMap[intunifyauth.domain]", backserverUrl);
        PropUtil.putSafeObjectProperties(target, propMap);
        // The same entry goes into the change file as well as the target that is pushed.
        PropUtil.putSafeObjectProperties(change, propMap);
        //推送至nacos

        boolean nacosPushResult = NacosUtil.push(dataId, target);
        if (!nacosPushResult) {
            LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return failed("推送配置失败");
        }
        return null;
    }

    public JsonResponse reinstallAlert() {
        Map<String, Object> currentTask = ServerInstallTaskManager.getInstance().getCurrentTask();
        // status must be a non-null Integer here, or the unboxing throws.
        if (!ObjectUtils.isEmpty(currentTask) && ((Integer) currentTask.get("status")).intValue() != 0) {
            String taskId = (String) currentTask.get("task_id");
            boolean isQuickAlone = ServiceUtil.isQuickAlone(taskId);
            // The reinstall hint is only shown for quick alone tasks; all other cases return an
            // empty message.
            if (!isQuickAlone) {
                return successed("");
            }
            Integer status = (Integer) currentTask.get("status");
            String msg = "如需重新安装，请参考安装包中的安装前必读的卸载操作步骤进行卸载，然后重新安装";
            return successed(msg);
        }
        return successed("");
    }

    /**
     * 组合部分机器未成功启动的情况下需要返回失败的提示信息
     */
    public String getStartErrorMsg() {
        // A set merges identical messages from several machines, and their order in the result is
        // not fixed.
        Set<String> msg = new HashSet<>();
        for (String value : StartErrorMap.values()) {
            if(StringUtils.isNotBlank(value)){
                msg.add(value);
            }
        }
        if(ObjectUtils.isEmpty(msg)){
            return "";
        }else{
            return String.join(",",msg);
        }

    }

}
