/*
 * Collects front-end resource reports and packs them into combined, compressed bundles. A single
 * shared Timer debounces work, so a burst of calls runs only the last task after the quiet delay.
 * processTask splits resources by type and page, orders them by request start time and cuts them
 * into batches by time gap and total size. Each batch gets one pack name, which is stamped on its
 * resources and sent as a compress request to every front machine that has a machine id, either
 * handled locally or posted over HTTP.
 */
package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.FrontResource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.services.FrontResourceActionService;
import weaver.monitor.rule.common.ui.vo.FrontResourceCompressConfig;
import weaver.monitor.util.ContainerUtil;

/**
 * @description 前端静态资源压缩合并工具类
 */

public class FrontResourceDebounceUtil {
    protected static final Logger logger = Logger.getLogger(FrontResourceDebounceUtil.class);

    /**
     * Replaced on every debounce call; cancelling the old instance discards whatever it still had
     * pending.
     */
    private static Timer timer = new Timer();

    static List<FrontResource> reportResourceList = new ArrayList<>();

    public static void submitTask(FrontResource frontResource) {
        // Appends to the shared static list.
        reportResourceList.add(frontResource);
    }

    /**
     * Synchronized so cancel and replace happen as one step. With a delay of 1000, calls at 0 ms
     * and 500 ms leave only the second task, which runs at 1500 ms.
     */
    public static synchronized void debounce(Runnable task, long delay) {
        timer.cancel(); // 取消之前的任务
        timer = new Timer(); // 创建一个新的 Timer 实例
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, delay); // 设置新的延迟执行
    }

    public static void processTask(List<FrontResource> frontResources) {
        logger.info("开始压缩任务 processTask：参数： " + JSONObject.toJSONString(frontResources));
        if (CollectionUtils.isEmpty(frontResources)) {
            return;
        }
        // The key joins type and page with "_", so "js" and "/home" give "js_/home".
        Map<String, List<FrontResource>> frontResourceMap = frontResources.stream().collect(Collectors.groupingBy(n -> n.getResourceType() + "_" + n.getPageUrl()));
        logger.info("文件类型分组： " + JSONObject.toJSONString(frontResourceMap));
        frontResourceMap.forEach((k, v) -> {
            if (CollectionUtils.isEmpty(v)) {
                return;
            }
            // 按照requestStartTime进行排序
            v.sort(Comparator.comparingLong(obj -> obj.getRequestStartTime().getTime()));

            // 分组
            List<List<FrontResource>> result = new ArrayList<>();
            List<FrontResource> currentGroup = new ArrayList<>();
            Date previousRequestTime = null;
            long currentSizeSum = 0;

            // The gap is measured from the previous resource, not from the first in the batch.
            // With an interval of 1000 and a maximum of 100, sizes 40, 50 and 30 at 0, 500 and 600
            // ms give the batches [40, 50] and [30].
            for (FrontResource resource : v) {
                if ((previousRequestTime == null
                        || resource.getRequestStartTime().getTime() - previousRequestTime.getTime() <= FrontResourceCompressConfig.requestInterval)
                        && currentSizeSum + resource.getResourceSize() <= FrontResourceCompressConfig.maxPackSize) {
                    // 当前分组的条件符合
                    currentGroup.add(resource);
                    currentSizeSum += resource.getResourceSize();
                    previousRequestTime = resource.getRequestStartTime();
                } else {
                    // 创建新的分组
                    if (!currentGroup.isEmpty()) { result.add(currentGroup); }
                    currentGroup = new ArrayList<>();
                    currentSizeSum = 0;

                    currentGroup.add(resource);
                    currentSizeSum += resource.getResourceSize();
                    previousRequestTime = resource.getRequestStartTime();
                }
            }

            // 添加最后一个分组
            if (!currentGroup.isEmpty()) {
                result.add(currentGroup);
            }

            // 分组键为 资源类型_页面地址，页面地址本身可能含有下划线
            result.forEach(n ->
                packageResourceList(n,k.split("_", 2)[0],k.split("_", 2)[1])
            );


        });
    }

    static void packageResourceList (List<FrontResource> resources, String fileType, String pageUrl) {
        logger.info("开始压缩资源文件 resources：" + JSONObject.toJSONString(resources) + "，fileType： {}" + fileType + "pageUrl: " + pageUrl);
        // The pack name is the current epoch millis plus the type, such as "<millis>.css". It is
        // stamped on every resource in the batch.
        String packName = System.currentTimeMillis() + "." + fileType;
        resources.forEach(n -> n.setAllinonePackName(packName));
        Map<String, Object> paramMap = new HashMap<>();  // 存放压缩文件的请求参数
        paramMap.put("fileType", fileType);  // 压缩文件类型
        // Each entry carries its hash as a version query, e.g. "/a.js?v=abc", and entries are
        // joined by commas.
        paramMap.put("files", resources.stream().map(n -> n.getResourceUrl() + "?v=" + n.getResourceHash()).collect(Collectors.joining(",")));  // 资源文件路径
        paramMap.put("packName", packName);  // 压缩包名称 当前时间戳.后缀
        paramMap.put("pageHash", FrontResourceActionService.getMD5(pageUrl));  // 页面地址的MD5

        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> frontendServerInfos = serverInfoManager.getAllServerInfos().stream()
                .filter(n -> n.getServerName().equals("e10-front")).collect(Collectors.toList());

        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
        frontInfoList = Optional.ofNullable(frontInfoList).orElse(new ArrayList<>())
                .stream().filter(n -> n.getMachineId() != null).collect(Collectors.toList());

        logger.info("前端资源服务器列表：" + JSONObject.toJSONString(frontendServerInfos));
        for (FrontInfo frontendServerInfo : frontInfoList) {
            // The same map is reused for every machine, and dirPath is overwritten on each pass.
            if (ContainerUtil.isNewContainerDeploy()) {
                paramMap.put("dirPath", ConfigPath.DOCKER_SERVER_PATH + File.separator + "front" + File.separator + "nginx");
            } else {
                paramMap.put("dirPath", frontendServerInfo.getInstallPath());
            }
            logger.info("压缩文件参数列表：" + JSONObject.toJSONString(paramMap));
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(frontendServerInfo.getMachineId());
            // In container deployment every machine is compressed locally at the fixed Docker
            // path. Otherwise only the master monitor is handled locally, and other machines get a
            // request with a 30-minute timeout.
            if (isMaster || ContainerUtil.isNewContainerDeploy()) {
                // master机器或容器部署时在本地压缩
                FrontResourceUpgradeUtil.handleCompressFrontResource(paramMap);
            } else {
                // 当前服务器是agent机器
                HttpClient.doPostSecurity("compressFrontResource", "e-monitor-robot-server", frontendServerInfo.getIp(), paramMap, 30 * 60 * 1000, 30 * 60 * 1000);
            }
        }
    }

}
