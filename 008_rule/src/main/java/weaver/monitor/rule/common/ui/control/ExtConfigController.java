/*
 * Reads or updates a service's configuration file when the system keeps configuration locally
 * rather than in Nacos. doPost picks a handler by the operation name. Both handlers check that
 * dataId and serverName are single path segments, resolve the final service name through
 * MicroServerManager, and work in a folder for that service under ConfigPath.TEMP_DIR_PATH, which
 * they delete first. A read pulls the file into that folder with NacosUtil and returns its text.
 * An update writes the given content there and pushes it to each machine that UpServerInfoManager
 * lists for the service. When useLocalConfig is false, both return a useNacos response and touch
 * no files.
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 配置文件处理控制器
 */
public class ExtConfigController extends BaseControl {

    /**
     * Operation names that doPost matches exactly against the incoming operation.
     */
    private static final String OP_READ_CONFIG = "readConfig.json";
    private static final String OP_UPDATE_CONFIG = "updatedConfig.json";

    private static final String MSG_USE_NACOS = "系统使用 Nacos，无需处理";
    private static final String MSG_READ_SUCCESS = "读取配置文件成功";
    @SuppressWarnings("unused")
    private static final String MSG_READ_FAILED = "读取配置文件失败";
    private static final String MSG_UPDATE_SUCCESS = "更新配置成功";
    @SuppressWarnings("unused")
    private static final String MSG_GET_SERVER_INFO_FAILED = "获取服务信息失败";
    @SuppressWarnings("unused")
    private static final String MSG_PUSH_CONFIG_FAILED = "推送配置失败";

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // Any other operation name falls through to the null return below.
        if (OP_READ_CONFIG.equals(operation)) {
            return handleReadConfig(requestBody);
        }
        if (OP_UPDATE_CONFIG.equals(operation)) {
            return handleUpdateConfig(requestBody);
        }
        return null;
    }

    /**
     * 处理读取配置文件请求
     */
    private Object handleReadConfig(Map<String, Object> requestBody) {
        // These are plain casts, so a non-String value in the body throws ClassCastException
        // before any check runs.
        String dataId = (String) requestBody.get("dataId");
        String serverName = (String) requestBody.get("serverName");

        if (StrUtil.isBlank(dataId) || StrUtil.isBlank(serverName)) {
            throw new BaseException("500", "参数不能为空");
        }

        // dataId 作为文件名使用，不允许包含路径
        if (dataId.contains("..") || dataId.contains("/") || dataId.contains("\\")) {
            throw new BaseException("500", "参数不合法");
        }

        // serverName 作为目录名使用，不允许包含路径
        if (serverName.contains("..") || serverName.contains("/") || serverName.contains("\\")) {
            throw new BaseException("500", "参数不合法");
        }

        // The mode check comes after validation, so bad parameters are rejected even in Nacos
        // mode.
        if (!NacosService.useLocalConfig()) {
            return createNacosResponse();
        }

        try {
            // The resolved name comes from the manager, not the request, and it also becomes a
            // directory name, so it is checked again.
            serverName = MicroServerManager.getInstance().getFinalServiceName(serverName);
            if (serverName.contains("..") || serverName.contains("/") || serverName.contains("\\")) {
                throw new BaseException("500", "参数不合法");
            }
            // The name is joined without a separator, so the folder is the constant's text
            // followed directly by the service name.
            String configPath = ConfigPath.TEMP_DIR_PATH + serverName;
            // Deleting the folder first means a file left by an earlier read or update of the same
            // service cannot be returned as this read's content.
            FileUtil.del(configPath);

            // 从配置中心拉取配置到本地
            NacosUtil.pullPropToLocalPath(dataId, configPath + File.separator + dataId, serverName);

            // 读取文件内容
            String content = FileUtil.readUtf8String(configPath + File.separator + dataId);

            JSONObject result = createSuccessResponse(MSG_READ_SUCCESS);
            result.put("content", content);
            return HttpResponse.createInstance(result);

        } catch (IOException e) {
            // This catch must stay ahead of the general Exception catch, because Java rejects a
            // catch for a subclass that follows its superclass.
            LoggerUtil.writeErrorLog(e, "文件操作失败");
            throw new BaseException("500", "文件操作失败: " + e.getMessage());
        } catch (Exception e) {
            // The BaseException thrown above inside the try also lands here, so its message is
            // rethrown with this prefix.
            LoggerUtil.writeErrorLog(e, "读取配置文件失败");
            throw new BaseException("500", "读取配置文件失败: " + e.getMessage());
        }
    }

    /**
     * 处理更新配置请求
     */
    private Object handleUpdateConfig(Map<String, Object> requestBody) {
        String serverName = (String) requestBody.get("serverName");
        String content = (String) requestBody.get("content");
        String dataId = (String) requestBody.get("dataId");

        // Content must be non-blank, so an update can never write an empty file.
        if (StrUtil.isBlank(serverName) || StrUtil.isBlank(content) || StrUtil.isBlank(dataId)) {
            throw new BaseException("500", "参数不能为空");
        }

        // dataId 作为文件名使用，不允许包含路径
        if (dataId.contains("..") || dataId.contains("/") || dataId.contains("\\")) {
            throw new BaseException("500", "参数不合法");
        }

        // serverName 作为目录名使用，不允许包含路径
        if (serverName.contains("..") || serverName.contains("/") || serverName.contains("\\")) {
            throw new BaseException("500", "参数不合法");
        }

        if (!NacosService.useLocalConfig()) {
            return createNacosResponse();
        }

        try {
            serverName = MicroServerManager.getInstance().getFinalServiceName(serverName);
            if (serverName.contains("..") || serverName.contains("/") || serverName.contains("\\")) {
                throw new BaseException("500", "参数不合法");
            }

            // 获取服务器信息列表
            UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
            List<UpServerInfo> serverInfos = upServerInfoManager.getServerInfosByServerName(serverName);

            // The update is rejected before any local file is written when no servers are known
            // for the service.
            if (serverInfos == null || serverInfos.isEmpty()) {
                throw new BaseException("500", "未找到对应的服务信息");
            }

            // 准备本地配置文件
            FileUtil.del(ConfigPath.TEMP_DIR_PATH + serverName);
            // For example, serverName "svc" and dataId "app.properties" give TEMP_DIR_PATH + "svc"
            // + separator + "app.properties".
            String configPath = ConfigPath.TEMP_DIR_PATH + serverName + File.separator + dataId;
            // Hutool's touch creates the missing parent folder that the delete above removed.
            FileUtil.touch(configPath);
            FileUtil.writeUtf8String(content, configPath);

            LoggerUtil.writeInfoLog("ExtConfigController: " + serverName + " " + dataId);

            // 推送配置到各个服务器
            for (UpServerInfo serverInfo : serverInfos) {
                String machineId = serverInfo.getMachineInfo().getId();
                String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                // For example, an installPath of "/opt/app" gives
                // "/opt/app/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/".
                // formatLinuxPath is applied before and after the suffix is added.
                String targetPath = SharedUtility.formatLinuxPath(installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/");

                boolean result = NacosUtil.pushLocalConfig(machineId, configPath, targetPath);
                // The loop stops at the first failed push. Machines earlier in the list keep the
                // new file, and later ones are not tried.
                if (!result) {
                    LoggerUtil.writeInfoLog("ExtConfigController: 推送配置失败: " + serverName + " " + dataId);
                    throw new BaseException("500", "推送配置失败: " + serverName + " " + dataId);
                }
                LoggerUtil.writeInfoLog("更新配置成功: " + machineId);
            }

            JSONObject result = createSuccessResponse(MSG_UPDATE_SUCCESS);
            return HttpResponse.createInstance(result);

        } catch (Exception e) {
            // Every failure in the update, including the "service not found" and push errors
            // above, is logged and rethrown with this prefix.
            LoggerUtil.writeErrorLog(e, "获取服务信息失败");
            throw new BaseException("500", "获取服务信息失败: " + e.getMessage());
        }
    }

    /**
     * 创建 Nacos 模式响应
     */
    private Object createNacosResponse() {
        JSONObject jsonObject = new JSONObject();
        // Both response builders set useNacos, so the client can tell a skipped request (true)
        // from a handled one (false).
        jsonObject.put("useNacos", true);
        jsonObject.put("message", MSG_USE_NACOS);
        return HttpResponse.createInstance(jsonObject);
    }

    /**
     * 创建成功响应
     */
    private JSONObject createSuccessResponse(String message) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("useNacos", false);
        jsonObject.put("message", message);
        return jsonObject;
    }
}
