/*
 * Loads the wkhtmltopdf image on each machine that runs the weaver-convert-topdf-service, and only
 * in around-container mode. install resolves the final service name and queries its instances. It
 * then dedupes their machine IDs and calls the inherited loadImage by IP for each machine, logging
 * each outcome.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;

/**
 * Wkhtmltopdf 镜像安装
 */
public class WkhtmltopdfInstallHelper extends BaseInstallHelper {
    /**
     * Returns false when not in around-container mode, when no instance is found, or on an
     * exception; otherwise true, even if some machines failed.
     */
    public boolean install() {
        try {
            boolean aroundContainer = EnvHelper.isAroundContainer();
            if (!aroundContainer) {
                LogUtil.writeLog("dockerInstall", "", "仅支持周边容器化");
                return false;
            }
            String finalServiceName = MicroServerManager.getInstance().getFinalServiceNameWithOutTid("weaver-convert-topdf-service");
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameWithOutTid(finalServiceName);
            if (list == null || list.size() == 0) {
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-convert-topdf-service服务，不需要安装Wkhtmltopdf");
                return false;
            }
            // Kept as a set, so each machine is loaded once however many instances it hosts.
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                // The per-machine result is only written to the log and does not change what
                // install returns.
                boolean succ = installOneWkhtmltopdfOnly(ip);
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] Wkhtmltopdf 安装结果 [%s]", ip, succ));
            }
            return true;
        } catch (
        Exception e) {
            LogUtil.writeLog("dockerInstall", "", String.format("Wkhtmltopdf 安装异常 [%s]", XcUtils.getExceptionString(e)));
            return false;
        }
    }

    private boolean installOneWkhtmltopdfOnly(String ip) {
        // Only the image is loaded; no container is created for wkhtmltopdf.
        return loadImage(ip, "wkhtmltopdf");


    }
}
