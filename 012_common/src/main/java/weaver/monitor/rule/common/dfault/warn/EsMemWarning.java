/*
 * Reports the memory use of the Elasticsearch process on a configured server as a warn value. It
 * finds the server by the SERVERID condition, locates the OS process running from that server's
 * directory and reads JVM memory figures for that process ID. It returns used divided by committed
 * as a percentage rounded to two decimals. Every path that cannot produce the figure returns null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.helper.OtherJavaProcessJvmCollectHelper;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * ELK内存占比
 *
 */
public class EsMemWarning implements WarnData {

    private static Logger logger = Logger.getLogger(EsMemWarning.class);

    /**
     * 获取数据
     *
     * @param monitorDataSource
     * @param conditions        数据源的参数条件 key:key(参数) val：val条件的值
     * @return 返回对象体，内部可以存在list,key val 返回的数据 子节点也可以无 返回空
     */
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Precondition: conditions holds SERVERID as a String, and that ID matches at least one
        // server; only the first match is used.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("elasticsearch")) {
            try {
                List<OSProcessSimple> osProcessSimples = OshiScanHelper.getInstance().getProcessByProcessPath(serverInfo.getServerDir(), serverInfo.getMachineInfo(), null);
                if (osProcessSimples.size() <= 0) {
                    return null;
                }
                // Only the first process found under the server directory is measured.
                MemInfo memInfo = OtherJavaProcessJvmCollectHelper.getJvmInfo(serverInfo.getMachineInfo().getIp(), String.valueOf(osProcessSimples.get(0).getProcessID()));
                if (memInfo == null) {
                    return null;
                }
                // Example: TUsed 512 and TCommitted 1024 give 0.5.
                double op = Double.parseDouble(String.valueOf(memInfo.getTUsed())) / Double.parseDouble(String.valueOf(memInfo.getTCommitted()));
                // Locale.ROOT keeps '.' as the decimal mark so parseDouble can read it back: 0.5
                // becomes "50.00", then 50.0.
                String formatted = String.format(Locale.ROOT, "%.2f", op * 100);
                return WarnRawDataList.newWarnRawDataList(Double.parseDouble(formatted));
            } catch (Exception e) {
                // Any failure, including number parsing, is logged and yields null.
                logger.error("获取es进程失败", e);
                return null;
            }
        }
        return null;
    }

}
