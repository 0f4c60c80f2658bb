/*
 * Reports that a core config change has been undone, using change logs written in the last 30
 * seconds. It uses the same guards and cache setup as the config-listening warning. For the server
 * named by SERVERID, DELETE rows are checked against the path and option strings cached under
 * watchAddOption, and INSERT rows against those under watchDeleteOption. A row matches when the
 * server directory joined with a configured relative path resolves to the row's file path, and the
 * row's change contents contain one of that path's option strings. The first match yields a single
 * warning; with no match the result is null.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cache.CoreConfigWarningCommonCache;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.listening.ServerCoreConfigFileLog;
import weaver.monitor.rule.common.mapper.ServerCoreConfigLogMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 配置恢复告警信息
 */
public class CoreConfigWarningRecover implements WarnData {

    /**
     * Taken from the Spring context at construction, so the context must be ready before this
     * class is created.
     */
    private ServerCoreConfigLogMapper serverCoreConfigLogMapper = SpringContextUtil.getBean(ServerCoreConfigLogMapper.class);

    public CoreConfigWarningRecover() {
        // Cache setup runs before getData reads configListenerConfig, watchAddOption or
        // watchDeleteOption.
        CoreConfigWarningCommonCache.init();
    }

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy())
            return null;
        if (CoreConfigWarningCommonCache.configListenerConfig.size() == 0) {
            return null;
        }
        // Requires a SERVERID entry that matches a server; get(0) throws otherwise. The server's
        // name selects the cache entries and its directory anchors the relative paths.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        // Only rows with a change time strictly after now minus 30 seconds are read. A change
        // logged 31 seconds ago is no longer seen.
        Date before30s = DateUtil.offsetSecond(new Date(), -30);

        List<ServerCoreConfigFileLog> serverCoreConfigFileLogs = serverCoreConfigLogMapper.selectList(new LambdaQueryWrapper<ServerCoreConfigFileLog>()
                .gt(ServerCoreConfigFileLog::getChangeTime, before30s)
        );
        // Cache maps are keyed by server name, then by a path relative to the server directory,
        // each holding option strings.
        if (CoreConfigWarningCommonCache.watchAddOption.containsKey(serverInfo.getServerName())) {
            for (ServerCoreConfigFileLog serverCoreConfigFileLog : serverCoreConfigFileLogs) {
                if (serverCoreConfigFileLog.getChangeType().equals("DELETE")) {
                    Map<String, List<String>> path_ops = CoreConfigWarningCommonCache.watchAddOption.get(serverInfo.getServerName());
                    for (String path : path_ops.keySet()) {
                        // getAbsolutePath does not resolve "." or "..", so the match is textual.
                        // For example, server dir /opt/app plus conf/a.properties gives
                        // /opt/app/conf/a.properties, which must equal the log's path exactly.
                        if (new File(serverInfo.getServerDir(), path).getAbsolutePath().equals(new File(serverCoreConfigFileLog.getFilePath()).getAbsolutePath())) {
                            List<String> ops = path_ops.get(path);
                            // Substring test: option "k=1" matches contents "k=1,k2=2".
                            if (ops.stream()
                                    .anyMatch(s -> serverCoreConfigFileLog.getChangeContents()
                                            .contains(s))) {
                                // Returning here means at most one recovery is reported per call,
                                // and matches in this DELETE pass win over the INSERT pass below.
                                return WarnRawDataList.newWarnRawDataList(serverCoreConfigFileLog.getFilePath() + serverCoreConfigFileLog.getChangeContents() + "更改已恢复");
                            }
                        }
                    }
                }
            }
        }

        // Mirror of the pass above: watchDeleteOption entries are checked against INSERT rows
        // only.
        if (CoreConfigWarningCommonCache.watchDeleteOption.containsKey(serverInfo.getServerName())) {
            for (ServerCoreConfigFileLog serverCoreConfigFileLog : serverCoreConfigFileLogs) {
                if (serverCoreConfigFileLog.getChangeType().equals("INSERT")) {
                    Map<String, List<String>> path_ops = CoreConfigWarningCommonCache.watchDeleteOption.get(serverInfo.getServerName());
                    for (String path : path_ops.keySet()) {
                        if (new File(serverInfo.getServerDir(), path).getAbsolutePath().equals(new File(serverCoreConfigFileLog.getFilePath()).getAbsolutePath())) {
                            List<String> ops = path_ops.get(path);
                            if (ops.stream()
                                    .anyMatch(s -> serverCoreConfigFileLog.getChangeContents()
                                            .contains(s))) {
                                return WarnRawDataList.newWarnRawDataList(serverCoreConfigFileLog.getFilePath() + serverCoreConfigFileLog.getChangeContents() + "更改已恢复");
                            }
                        }
                    }
                }
            }
        }
        // No watched path and option matched a recent row.
        return null;
    }
}
