/*
 * Runs as a cron-scheduled rule and performs a fixed sequence of steps on each run. It first
 * records in LicenseService.warringFlag whether the current E10 baseline is at least 10.0.2601.01;
 * if reading the baseline fails, the flag keeps its previous value. It then stops early in a
 * Docker environment. Otherwise it pushes security-service data only when the security status
 * check passes, then pushes data to the data warehouse, the cloud store and contract management,
 * in that order.
 */
package weaver.monitor.rule.api.Util;

import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class OutSideSchedule  extends CronScheduleRuleTemplate {

    @Override
    public void process() {

        //更新环境e10的基线版本
        try {
            String versionEcNow = ServiceUtil.getE10Version();
            logger.info("获取当前环境E10基线:" + versionEcNow);
            // The comparison uses "greater than or equal", so the baseline 10.0.2601.01 itself
            // sets the flag to true.
            LicenseService.warringFlag = LicenseService.isVersionGreaterThanOrEqual(versionEcNow, "10.0.2601.01");
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("获取当前环境E10基线异常" + e.toString());
        }

        //docker环境不处理数据推送
        if (OutputMessageService.isDockerEnv()) {
            ToolUpgradeLogger.info("docker环境不做数据推送处理");
            return;
        }
        try {
            boolean securityFlag = OutputMessageService.checkSecurityStatus();
            // The three security updates run in this order inside one try block, so an exception
            // in an earlier update skips the later ones. The data warehouse, cloud store and
            // contract pushes further down still run.
            if (securityFlag) {
                ToolUpgradeLogger.info("开始更新安全服务serverList信息");
                OutputMessageService.securityServerList();
                ToolUpgradeLogger.info("开始更新安全服务ec_version相关信息");
                OutputMessageService.writerEcversionData();
                ToolUpgradeLogger.info("开始更新安全服务白名单相关信息");
                OutputMessageService.writerSecuritHostAndRefList();
            } else {
                ToolUpgradeLogger.info("安全服务异常，不进行推送，请修复安全服务信息");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("安全服务数据推送异常" + e.toString());
        }


        //往数据仓库推送数据
        ToolUpgradeLogger.info("开始给数据仓库更新数据");
        OutputMessageService.AllServerNacosMsgToDataModel();
        //往云商店相关信息
        ToolUpgradeLogger.info("开始给云商店更新数据");
        OutputMessageService.getEcodeServiceNeedData();


        //给合同管理推送信息
        ToolUpgradeLogger.info("开始给合同管理推送");
        OutputMessageService.ebuilderServiceData();
    }
}
