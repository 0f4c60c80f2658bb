/*
 * Runs pre-start checks that block a server start by throwing BaseException when a dependency it
 * needs is unavailable. aroundServerCheck checks only redis for weaver-intunifyauth-backserver;
 * for every other server it checks redis, rabbitmq and nacos, then the server's own database
 * connection. Each check can be turned off by setting start.server.check.<name>, or
 * start.server.check.db, to 0. A dependency counts as started when any registered instance reports
 * status 6. It passes silently when no instance is registered or when the DB config lookup or
 * agent call cannot be made.
 */
package weaver.monitor.rule.common.bus.complexOpe.startBefore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.vo.output.check.CheckDbResult;

public class CheckAroundServerStatusHelper {
    /**
     * Per-thread cache from dependency name to started flag, inherited by child threads created
     * later; a name already holding a non-null value skips the status lookup.
     */
    private static InheritableThreadLocal<Map<String, Boolean>> aroundServerStatusCache = new InheritableThreadLocal<>();
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    public static void aroundServerCheck(ServerInfo serverInfo) {
        // This one server name needs only the redis check.
        if (serverInfo.getServerName().equals("weaver-intunifyauth-backserver")) {
            checkAroundServerStatus("redis");
        } else {
            checkAroundServerStatus("redis");
            checkAroundServerStatus("rabbitmq");
            checkAroundServerStatus("nacos");
            checkDbConnectionStatus(serverInfo);
        }


    }

    /**
     * 通过配置，判断是否需要检测周边服务器状态
     */

    private static void checkAroundServerStatus(String serverName) {
        //是否检测周边服务
        if (SystemSetting.getRealProperty("start.server.check." + serverName, "1").equals("0")) {
            // Only the exact value 0 disables the check; a missing key defaults to 1, so checks
            // run by default.
            return;
        }
        Map<String, Boolean> aroundServerStatus = aroundServerStatusCache.get();
        if (aroundServerStatus == null) {
            aroundServerStatus = new HashMap<>();
        }
        if (!aroundServerStatus.containsKey(serverName) || aroundServerStatus.get(serverName) == null) {
            List<ServerInfo> redises = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            // With no registered instance of this dependency the check passes and nothing is
            // cached.
            if (CollectionUtils.isEmpty(redises)) {
                return;
            }
            // One instance with status 6 is enough: with two redis instances where only one
            // reports 6, the check passes.
            Boolean hasStarted = redises.stream().anyMatch(
                    serverInfo -> ServerAction.getInstance().getStatus(serverInfo).getServerstatus() == 6);
            aroundServerStatus.put(serverName, hasStarted);
        }
        // A cached false fails just as a fresh lookup would.
        if (!aroundServerStatus.get(serverName)) {
            throw new BaseException("500", "启动失败，请先启动【周边服务>" + serverName + "服务】！", "系统部署开发组-王明（上海）");
        }


    }


    private static void checkDbConnectionStatus(ServerInfo serverInfo) {
        //是否检测连接
        if (SystemSetting.getRealProperty("start.server.check.db", "1").equals("0")) {
            return;
        }

        Map<String, String> dbparamsMap = new HashMap<>();
        CheckDbResult dbResult;
        try {
            // If the database settings cannot be read for this server, the connection check is
            // skipped rather than blocking the start.
            dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
        } catch (Exception e) {
            return;
        }
        try {
            // The connection test runs through the agent on the server's own machine. A
            // RobotStatusException skips the check; any other exception propagates to the caller.
            dbResult = DBUtil.remoteCheckDbConnection(serverInfo.getMachineInfo().getId(), dbparamsMap);
        } catch (RobotStatusException e) {
            return;
        }

        if (!dbResult.getSuccess()) {
            // A missing JDBC driver on the agent is only logged and the start proceeds; any other
            // failure throws with the URL and the driver's message.
            if (dbResult.getMsg().toLowerCase().contains("no suitable driver")) {
                logger.error("代理" + serverInfo.getMachineInfo().getIp() + "缺少数据库驱动类" + dbparamsMap.get("driver"));
                return;
            } else {
                throw new BaseException("500", "服务" + serverInfo.getServerName() + "(" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport()
                        + ")所在服务器，无法连接数据库\n（" + dbparamsMap.get("url") + "）" + ",\n错误信息：" + dbResult.getMsg());
            }
        }
    }


}
