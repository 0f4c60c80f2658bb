/*
 * Raises an Elasticsearch cluster-health alert for one monitored server when its recent health
 * samples stay bad. getData resolves the server from the SERVERID condition and acts only on an
 * around_server entry named elasticsearch. It reads the last five minutes of EsData rows for that
 * machine's IP. It returns a message-carrying WarnRawDataList when every row is red, or red or
 * yellow if the yellow setting is on; otherwise it returns null.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.EsData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.EsDataMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * Es健康状态预警
 *
 */
public class EsHealthWarning implements WarnData {

    private static Logger logger = Logger.getLogger(EsHealthWarning.class);

    /**
     * Resolved once, when the class is initialized, so the Spring context must already hold an
     * EsDataMapper by then.
     */
    private static EsDataMapper esDataMapper = SpringContextUtil.getBean(EsDataMapper.class);

    /**
     * 获取数据
     *
     * @param monitorDataSource
     * @param conditions        数据源的参数条件 key:key(参数) val：val条件的值
     * @return 返回对象体，内部可以存在list,key val 返回的数据 子节点也可以无 返回空
     */
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // get(0) assumes the SERVERID condition resolves to at least one server.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("elasticsearch")) {
            // Newest first, so element 0 is the latest status, which is the one quoted in the
            // alert message.
            List<EsData> esDataList = esDataMapper.selectList(new LambdaQueryWrapper<EsData>()
                    .eq(EsData::getIp, serverInfo.getMachineInfo().getIp())
                    .between(EsData::getCreateTime, new Date(System.currentTimeMillis() - 5 * 60 * 1000), new Date())
                    .orderByDesc(EsData::getCreateTime));
            // Fewer than three samples in the window gives null, so at least three readings must
            // agree before an alert is raised.
            if (esDataList.isEmpty() || esDataList.size() < 3) {
                return null;
            }
            if (SystemSetting.getProperty("warn.es.health.yellow", "0").equals("1")) {
                // Example: statuses red, yellow, red trigger an alert here, but not in the
                // red-only branch below, which needs all three to be red.
                if (esDataList.stream().allMatch(esData -> esData.getStatus().equals("red") || esData.getStatus().equals("yellow"))) {
                    return WarnRawDataList.newWarnRawDataList("ES健康状态异常,持续5分钟red/yellow,当前" + esDataList.get(0).getStatus());
                }
            } else {
                if (esDataList.stream().allMatch(esData -> esData.getStatus().equals("red"))) {
                    return WarnRawDataList.newWarnRawDataList("ES健康状态异常,持续5分钟red,当前" + esDataList.get(0).getStatus());
                }
            }
            return null;
        }
        return null;
    }

}
