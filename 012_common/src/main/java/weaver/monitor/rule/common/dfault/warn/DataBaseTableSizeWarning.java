/*
 * Emits one warning record for each enabled TableSize row updated in the last 20 minutes. Each
 * record carries the table's size in GB as its data, the host part of the database instance as its
 * IP, and a detail naming instance, schema and table.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.warn.TableSize;
import weaver.monitor.rule.common.mapper.TableSizeMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * 单表大小告警，取最近20分钟内更新的已启用记录
 */
public class DataBaseTableSizeWarning implements WarnData {

    /**
     * Resolved from the Spring context when the instance is built.
     */
    private TableSizeMapper tableSizeMapper = SpringContextUtil.getBean(TableSizeMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Rows need enable = 1 and an update time strictly after now minus 20 minutes, so rows no
        // longer refreshed stop producing records.
        List<TableSize> tableSizes = tableSizeMapper.selectList(new LambdaQueryWrapper<TableSize>().eq(TableSize::getEnable, 1)
                .gt(TableSize::getUpdateTime, DateUtil.offsetMinute(new Date(), -20).toTimestamp()));
        WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();

        for (TableSize tableSize : tableSizes) {
            rs.addData(WarnRawData.builder()
                    .ip(tableSize.getDbInstance().split(":")[0])
                    .data(tableSize.getSizeGb())
                    .detail(",(库" + tableSize.getDbInstance() + "/" + tableSize.getTableSchema() + ",表" + tableSize.getTableName() + ")")
                    .build()
            );
        }
        // An empty list, not null, is returned when no row qualifies.
        return rs;
    }

}
