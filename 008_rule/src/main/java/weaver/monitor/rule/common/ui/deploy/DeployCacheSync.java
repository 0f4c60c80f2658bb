/*
 * Pushes the cache sync code onto every node of a cluster in two halves. On the platform, deploy
 * asks each host's monitor over HTTP to install it. On a node, copyCacheSyncCode copies the folder
 * cacheSync from the monitor's app data path into the configured ecology root. deploy keeps going
 * after a failed host and reports all failed IPs at once. The hosts list must be set through the
 * two-argument constructor before deploy is called, since the no-argument one leaves it null.
 */
package weaver.monitor.rule.common.ui.deploy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.deploy.vo.DeployHostVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployMsg;
import weaver.monitor.rule.common.ui.deploy.vo.DeployShareDiskVo;

/**
 * 集群部署：缓存同步。平台请各节点的monitor（hookenSyncCode.json）把随monitor带的缓存同步代码
 * （app/data/cacheSync）复制进本机ecology目录。
 */
public class DeployCacheSync {

    private static final Logger logger = Logger.getLogger(DeployCacheSync.class);

    private static final String SYNC_CODE_URL = "/cp/hookenSyncCode.json";

    private List<DeployHostVo> hosts;
    private DeployShareDiskVo disk;

    public DeployCacheSync() {
    }

    public DeployCacheSync(List<DeployHostVo> hosts, DeployShareDiskVo disk) {
        this.hosts = hosts;
        this.disk = disk;
    }

    public DeployMsg deploy() {
        List<String> failed = new ArrayList<>();
        for (DeployHostVo host : hosts) {
            // A host counts as failed when its monitor port is blank, the call throws, the reply
            // is empty or either success flag is false.
            if (!syncCode(host.getIp(), host.getmPort())) {
                failed.add(host.getIp());
            }
        }
        if (!failed.isEmpty()) {
            return new DeployMsg(false, "缓存同步部署失败：" + String.join(",", failed));
        }
        return new DeployMsg(true, "缓存同步部署成功");
    }

    /** asks the monitor at ip:port to copy the cache sync code into its ecology */
    static boolean syncCode(String ip, String port) {
        if (StringUtils.isBlank(port)) {
            return false;
        }
        try {
            // Posts an empty form, reaching the monitor by plain HTTP on its monitor port.
            String resp = HttpClient.doPost("http://" + ip + ":" + port + SYNC_CODE_URL, new HashMap<>());
            if (StringUtils.isBlank(resp)) {
                return false;
            }
            JSONObject json = JSON.parseObject(resp);
            // Worked cases: {"success":true} passes, {"success":true,"data":{"success":false}}
            // fails, and a data object without its own success key passes.
            JSONObject data = json.getJSONObject("data");
            // the dispatcher may wrap the answer of copyCacheSyncCode in its own response
            return json.getBooleanValue("success") && (data == null || !data.containsKey("success") || data.getBooleanValue("success"));
        } catch (Exception e) {
            logger.error("缓存同步部署失败：" + ip, e);
            return false;
        }
    }

    /**
     * On a node: copies the cache sync code shipped with the monitor into the ecology directory.
     */
    public JsonResponse copyCacheSyncCode() {
        File source = new File(RuntimeUtil.getAppDataPath(), "cacheSync");
        Object ecologyPath = MonitorConfig.getProperty("ecologyRootDirectory");
        if (!source.isDirectory()) {
            return new JsonResponse(false, "缓存同步代码不存在：" + source.getPath());
        }
        if (ecologyPath == null || StringUtils.isBlank(ecologyPath.toString())) {
            return new JsonResponse(false, "未获取到ecology目录");
        }
        try {
            // copyDirectory merges the folder into the ecology root, overwriting files of the same
            // name and leaving other files in place.
            FileUtils.copyDirectory(source, new File(ecologyPath.toString()));
            return new JsonResponse(true, "缓存同步代码复制成功");
        } catch (Exception e) {
            logger.error("复制缓存同步代码失败", e);
            return new JsonResponse(false, "复制缓存同步代码失败：" + e.getMessage());
        }
    }
}
