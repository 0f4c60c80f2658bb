/*
 * Checks through the agent machine whether selected E10_MICRO services can reach their database,
 * and warns after repeated failures or when the password is about to expire. getData returns early
 * in new container mode, when no install task has status 4, and for excluded service names.
 * Otherwise it loads the database settings from Nacos and passes them to checkDBConnection. That
 * method keeps a per-server count of consecutive failures in the shared static map, so each result
 * depends on earlier calls for the same server. Paths that do not warn return null rather than an
 * empty list.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.vo.output.check.CheckDbResult;

/**
 * 从代理机器连不上数据库
 */
public class AppDbConnectWarning implements WarnData {

    /**
     * Consecutive failed connection attempts keyed by server id; read and rewritten on each
     * checkDBConnection call.
     */
    private static Map<String, Integer> count = new HashMap<>();
    private static Logger logger = Logger.getLogger(AppDbConnectWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return null;
        }

        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        //没有状态为4的安装任务时不预警
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (serverInstallTasks.size() == 0)
            return null;

        //只检查微服务，并排除部分服务
        if (serverInfo.getServertype().equals("E10_MICRO")
                && !serverInfo.getServerName().contains("weaver-im")
                && !serverInfo.getServerName().contains("ecode-ide")
                && !serverInfo.getServerName().contains("weaver-serverless")
                && !serverInfo.getServerName().contains("gateway")
                && !serverInfo.getServerName().equals("weaver-intunifyauth-backserver")
        ) {
            // Reached only for E10_MICRO servers whose names avoid the listed substrings and are
            // not the one exactly excluded name.
            Map<String, String> dbparamsMap;
            try {
                //微服务环境下的设置需要从nacos拿配置
                dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
            } catch (Exception e) {
                // A failure to load the Nacos configuration skips this round and leaves the
                // failure count untouched.
                return null;
            }
            return checkDBConnection(serverInfo, dbparamsMap);
        }

        return null;
    }


    private static WarnRawDataList checkDBConnection(ServerInfo serverInfo, Map<String, String> dbparamsMap) {

        // c is a local copy; the finally block writes it back, so every return path, including the
        // early ones, stores the updated value.
        Integer c = count.getOrDefault(serverInfo.getId(), 0);
        try {
            CheckDbResult dbResult = null;
            try {
                //让代理测试数据库连接
                dbResult = DBUtil.remoteCheckDbConnection(serverInfo.getMachineInfo().getId(), dbparamsMap);
            } catch (RobotStatusException e) {
                logger.error("", e);
                // An agent status exception resets the count instead of adding a failure.
                c = 0;
                return null;
            }
            // A failed check whose message mentions a missing suitable driver is logged and
            // treated as no failure, resetting the count.
            if (!dbResult.getSuccess()) {
                //兼容无数据库驱动
                if (dbResult.getMsg().toLowerCase().contains("no suitable driver")) {
                    logger.error("代理" + serverInfo.getMachineInfo().getIp() + "缺少数据库驱动类" + dbparamsMap.get("driver"));
                    c = 0;
                    return null;
                }
                c++;
                //阈值次数
                int configCount = Integer.parseInt(SystemSetting.getProperty("warn.db.connect.count", "3"));
                // The threshold comes from warn.db.connect.count, default 3, and the warning fires
                // only when c exceeds it. With the default, failures one to three return null and
                // the fourth warns and resets c to 0.
                if (c > configCount) {
                    logger.error("服务" + serverInfo.getIpPortServerName() + ",代理" + serverInfo.getMachineInfo().getIp() + "无法连接数据库(次数：" + c + ")" + ", 报错：" + dbResult.getMsg());
                    c = 0;
                    String msg = dbResult.getMsg();
                    // && binds tighter than ||, so the prefix is added when the message mentions
                    // both password and expired, or contains the reset phrase on its own.
                    if (StringUtils.containsIgnoreCase(msg, "password") && StringUtils.containsIgnoreCase(msg, "expired")
                            || StringUtils.containsIgnoreCase(msg, "you must reset your password using")) {
                        msg = "数据库密码过期!" + msg;
                    }
                    return WarnRawDataList.newWarnRawDataList(
                            WarnRawData.builder()
                                    .data("无法连接数据库，错误：" + msg)
                                    .stackTrace(dbResult.getStackTrace())
                                    .build()
                    );
                } else {
                    return null;
                }
            } else {
                // A successful connection resets the count unless the message says the password
                // will expire; in that case a warning is returned and the count is stored
                // unchanged.
                if (!StringUtils.containsIgnoreCase(dbResult.getMsg(), "password will expire")) {
                    c = 0;
                    return null;
                } else {
                    return WarnRawDataList.newWarnRawDataList(WarnRawData
                            .builder()
                            .data("数据库密码即将过期！警告：" + dbResult.getMsg())
                            .build());
                }
            }
        } finally {
            count.put(serverInfo.getId(), c);
        }
    }

}
