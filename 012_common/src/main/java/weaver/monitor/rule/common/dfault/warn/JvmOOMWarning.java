/*
 * Decides whether a monitored server's JVM has hit an out-of-memory condition by delegating to
 * OOMCheck for the server resolved from SERVERID, except for the server named weaver-im.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.rule.common.warn.helper.OOMCheck;

/**
 * jvm oom告警
 *
 */
public class JvmOOMWarning implements WarnData {

    /**
     * 获取数据
     *
     * @param monitorDataSource
     * @param conditions        数据源的参数条件 key:key(参数) val：val条件的值
     * @return 返回对象体，内部可以存在list,key val 返回的数据 子节点也可以无 返回空
     */
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String serverId = (String) conditions.get("SERVERID");
        // get(0) assumes the ID resolves to at least one server.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // weaver-im is exempt: it always gets a result carrying false, and no OOM check runs for
        // it.
        if (serverInfo.getServerName().equals("weaver-im")) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        return OOMCheck.checkJvmOOM(serverInfo);
    }

}
