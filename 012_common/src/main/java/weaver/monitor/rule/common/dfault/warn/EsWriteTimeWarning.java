/*
 * Reports the average Elasticsearch indexing (write) latency in milliseconds for one monitored
 * server over the last five minutes. getData resolves the server from SERVERID and acts only on an
 * around_server entry named elasticsearch. It loads the machine's EsData samples and derives a
 * per-sample average from index time and index count. It returns the mean of those values, or null
 * when there is nothing to average.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.EsData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.EsDataMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * ES写入平均耗时
 *
 */
public class EsWriteTimeWarning implements WarnData {

    private static Logger logger = Logger.getLogger(EsWriteTimeWarning.class);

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
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("elasticsearch")) {
            List<EsData> esDataList = esDataMapper.selectList(new LambdaQueryWrapper<EsData>()
                    .eq(EsData::getIp, serverInfo.getMachineInfo().getIp())
                    .between(EsData::getCreateTime, new Date(System.currentTimeMillis() - 5 * 60 * 1000), new Date())
                    .orderByDesc(EsData::getCreateTime));
            if (esDataList.isEmpty()) {
                return null;
            }
            try {
                esDataList.forEach(esData -> {
                    // Per-sample average rounded half-up to two places, e.g. 500 ms over 200 index
                    // operations gives 2.50. A sample whose division throws, such as one with a
                    // zero index count, stops the loop, and the samples after it get no value set.
                    esData.setWriteAve(new BigDecimal(esData.getIndexTimeInMillis() + "").divide(new BigDecimal(esData.getIndexTotal() + ""), 2, RoundingMode.HALF_UP).doubleValue());
                });
            } catch (Exception e) {
            }
            // Plain mean of the per-sample values, not weighted by index count: 2.50 and 3.00 give
            // 2.75.
            OptionalDouble average = esDataList.stream().filter(esData -> esData.getWriteAve() != null).mapToDouble(EsData::getWriteAve).average();
            if (!average.isPresent()) {
                return null;
            }
            return WarnRawDataList.newWarnRawDataList(average.getAsDouble());
        }
        return null;
    }

}
