/*
 * Takes one Oracle data row recorded within the last minute and reports its used fraction as a
 * percentage. The address and key come from the stored Oracle name.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.OracleData;
import weaver.monitor.rule.common.mapper.OracleDataMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class OracleUsedSpaceWarning implements WarnData {
    private static final Logger logger = Logger.getLogger(OracleUsedSpaceWarning.class);
    private OracleDataMapper oracleDataMapper = SpringContextUtil.getBean(OracleDataMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Only rows created after now minus one minute qualify. The raw limit 1 appended by last()
        // keeps selectOne at a single row.
        OracleData oracleData = oracleDataMapper.selectOne(new LambdaQueryWrapper<OracleData>()
                .gt(OracleData::getCreateTime, DateUtil.offsetMinute(new Date(), -1)).last("limit 1"));
        if (oracleData==null){
            // With no row from the last minute, no warning data is produced.
            return null;
        }
        String usedPercentString = oracleData.getUsedPercent();
        if (StringUtils.isNotBlank(usedPercentString)) {
            // The ip drops the "oracle-" prefix and turns dashes into colons, so
            // "oracle-host-1521" becomes "host:1521". The value is scaled by 100, so "0.85"
            // becomes 85.0.
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder()
                    .ip(oracleData.getOracleName().replace("oracle-", "").replace("-",":"))
                    .key(oracleData.getOracleName())
                    .detail("（文件名:" + oracleData.getName() + "）")
                    .data(Double.parseDouble(oracleData.getUsedPercent()) * 100)
                    .build());
        } else {
            return null;
        }
    }

}
