/*
 * Flags a nacos server whose Tomcat access log is switched on. The server is looked up by the
 * SERVERID condition and skipped when it is installed externally or is not named nacos. Otherwise
 * conf/application.properties under its directory is read on the remote machine by IP. The result
 * is true only when server.tomcat.accesslog.enabled is exactly true after trimming.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.warn.common.CommonUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class NacosAccessLogWarning implements WarnData {
    private static Logger logger = Logger.getLogger(NacosAccessLogWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditionMap) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditionMap.get("SERVERID")).get(0);

        //外部安装跳过
        if (CommonUtil.isOutInstall(serverInfo.getServerName())) {
            logger.info("nacos-accesslog检查，外部安装{}跳过", serverInfo.getServerName());
            return WarnRawDataList.newWarnRawDataList(false);
        }

        // The name must equal nacos exactly, case included.
        if (!serverInfo.getServerName().equals("nacos")) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        File nacosProp = new File(serverInfo.getServerDir(), "/conf/application.properties");

        // A missing properties file on that machine counts as access log off.
        if (!RemoteFileUtil.exists(nacosProp.getAbsolutePath(), serverInfo.getMachineInfo().getIp())) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        String accessEnable = RemoteFileUtil.getPropValue(nacosProp.getAbsolutePath(), "server.tomcat.accesslog.enabled", serverInfo.getMachineInfo().getIp());

        // A missing key or the value false means the log is off. Any other text, such as TRUE or
        // yes, also ends as false below.
        if (accessEnable == null || accessEnable.trim().equals("false")) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        if (accessEnable.trim().equals("true")) {
            return WarnRawDataList.newWarnRawDataList(true);
        }

        return WarnRawDataList.newWarnRawDataList(false);
    }
}
