/*
 * Routes upgrade-center requests to a per-controller UpCenterHandler by matching _upcenter_ tokens
 * in the type parameter. These cover backup cleanup and restore, log, handbook and config
 * downloads, jar and version checks, and post-install component upgrades. There is no pre-check
 * and no task enrichment here. An unknown type yields a failed result naming the type, and the
 * restore and config-query branches turn exceptions into failed results. Any status-0 result gets
 * TaskManager's common tip, or its own specialCommonTip, appended once to its message.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCenterHandler;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * 升级中心控制器
 */
public class UpCenterController {
    protected Logger logger;
    /**
     * Each controller instance owns its own handler, created directly rather than fetched from a
     * shared instance.
     */
    private final UpCenterHandler upCenterHandler = new UpCenterHandler();
    public UpCenterController(){
        logger = LogManager.getLogger("weaver.monitor.upgrade");
    }
    public JSONObject doMethod(HashMap<String, String> params, HttpServletRequest req) {
        // Matching uses contains, so any prefix may come before the _upcenter_ token. A missing
        // type parameter fails at trim.
        String type = params.get("type").trim();
        JSONObject  res = null;
        if(type.contains("_upcenter_getAllTaskInfo")){ //升级操作页面数据
            res = upCenterHandler.getAllTaskInfo(req);
        }else if(type.contains("_upcenter_clearBakupFiles")){ //清理备份文件
            res = upCenterHandler.deleteBackupFiles(req);
        }else if(type.contains("_upcenter_returnBakupRecord")){ //恢复备份文件弹出框
            res = upCenterHandler.returnBakupRecord(req);
        }else if(type.contains("_upcenter_restoreBakupFile")){ //还原服务文件
            // A failing restore is written to the error log and answered with a failed result that
            // has the exception's text appended.
            try {
                res = upCenterHandler.restoreBakupFile(req);
            }catch (Exception e){
                LoggerUtil.writeErrorLog(e, "还原服务文件失败");
                res = UpHelper.failed("还原服务文件失败，"+e);
            }
        }else if(type.contains("_upcenter_downloadTaskLog")){ //升级任务日志
            res = upCenterHandler.downloadTaskLog(req);
        }else if(type.contains("_upcenter_refreshFrontVersion")){ //前台版本刷新
            res = upCenterHandler.refreshFrontVersion(req);
        }else if(type.contains("_upcenter_deleteFrontSpecialFile")){ //特殊文件还原升级
            res = upCenterHandler.deleteFrontSpecialFile(req);
        }else if(type.contains("_upcenter_downloadReconnectUpgradeCode")){ //下载重新升级码
            res = upCenterHandler.downloadReconnectUpgradeCode(req);
        }else if(type.contains("_upcenter_deleteUpgradeRecord")){ //删除升级记录
            res = upCenterHandler.deleteUpgradeRecord(req);
        }else if(type.contains("_upcenter_clearBakRecord")){ //数据库备份删除备份记录
            res = upCenterHandler.clearBakRecord(req);
        }else if(type.contains("_upcenter_refreshBakupRecord")){ //刷新备份记录
            res = upCenterHandler.refreshBakupRecord(req);
        }else if(type.contains("_upcenter_getExportJsonFile")){ //获取备份数据
            res = upCenterHandler.getExportJsonFile(req);
        }else if(type.contains("_upcenter_downloadUpgradeHandbook")){ //升级手册下载
            res = upCenterHandler.downloadUpgradeHandbook(req);
        }else if(type.contains("_upcenter_fileUpload")){ //升级文件上传
            res = upCenterHandler.fileUpload(req);
        }else if(type.contains("_upcenter_versionFileCompare")){ //版本文件比对
            res = upCenterHandler.versionFileCompare(req);
        }else if(type.contains("_upcenter_installJump")){ //安装升级历史跳转
            res = upCenterHandler.installJump(req);
        }else if(type.contains("_upcenter_getAllServersJarsInfo")){ //jar包变更查询
            res = upCenterHandler.getAllServersJarsInfo(req);
        }else if(type.contains("_upcenter_deleteDuplicateJars")){ //清理重复jar包
            res = upCenterHandler.deleteDuplicateJars(req);
        }else if(type.contains("_upcenter_getFileChangeChainInfo")){ //升级链文件查询
            res = upCenterHandler.getFileChangeChainInfo(req);
        }else if(type.contains("_upcenter_getUpVersionCrossCheckInfo")){ //跨版号检测结果返回
            res = upCenterHandler.getUpVersionCrossCheckInfo(req);
        }else if(type.contains("_upcenter_importImage")){ //docker镜像文件包
            res = upCenterHandler.importImage(req);
        }else if(type.contains("_upcenter_checkNeedUpgradeAfterInstall")){ //认证文件更新后检查是否有需要升级的组件
            res = upCenterHandler.checkNeedUpgradeAfterInstall(req);
        }else if(type.contains("_upcenter_runUpgradeAfterInstallProcess")){ // 认证文件更新后触发进行组件升级
            res = upCenterHandler.runUpgradeAfterInstallProcess(req);
        }else if(type.contains("_upcenter_getUpgradeAfterInstallStatus")){ // 认证文件更新后触发进行组件升级 - 获取升级状态数据信息（状态、参数）
            res = upCenterHandler.getUpgradeAfterInstallStatus(req);
        }else if(type.contains("_upcenter_cancelUpgradeAfterInstall")){ // 认证文件更新后触发进行组件升级 - 跳过升级，按原有还原逻辑继续
            res = upCenterHandler.cancelUpgradeAfterInstall(req);
        }else if(type.contains("_upcenter_upgradeAfterInstallLater")){ // 认证文件更新后触发进行组件升级 - 稍后处理，仅更新lic文件，不还原文件
            res = upCenterHandler.upgradeAfterInstallLater(req);
        }else if(type.contains("_upcenter_getExecuteSqlHistory")){ // 获取执行脚本记录
            res = upCenterHandler.getExecuteSqlHistory(req);
        }else if(type.contains("_upcenter_getEnvType")){ // 获取当前环境类型
            res = upCenterHandler.getEnvType(req);
        }else if(type.contains("_upcenter_queryConfig")){ //全链路配置查询
            // A failing config query is turned into a failed result with the exception text, but
            // unlike the restore branch it is not logged.
            try{
                res = upCenterHandler.queryConfig(req);
            }catch (Exception e){
                res = UpHelper.failed("全链路配置查询失败，"+e);
            }
        }else if(type.contains("_upcenter_downloadConfigFile")){ //配置文件下载
            res = upCenterHandler.downloadConfigFile(req);
        }else{
            // Unrecognised types are rejected with a failed result that echoes the type, whereas
            // UpBatchController answers unknown types with status 1.
            res = UpHelper.failed("不支持的请求类型，"+type);
        }
        // 增加前台展示信息
        if(res.getIntValue("status") == 0){
            String message = res.getString("message");
            if(!res.containsKey("specialCommonTip")){
                res.put("message",message.contains(TaskManager.commonTip) ? message: message+ TaskManager.commonTip);
            }else{
                res.put("message",message.contains(res.getString("specialCommonTip")) ? message: message+ res.getString("specialCommonTip"));
            }
        }
        return res;
    }

}
