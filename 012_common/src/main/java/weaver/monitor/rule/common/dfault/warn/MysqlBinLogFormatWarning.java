/*
 * Once a day, at a configured minute, checks the binlog format reported for MySQL instances and
 * yields true if any is set to a value other than mixed or row. At every other time it yields
 * false.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MysqlDataDTO;
import weaver.monitor.bean.MysqlDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.mysql.Monitoe_Mysql;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class MysqlBinLogFormatWarning  implements WarnData{

    private static final Logger logger = Logger.getLogger(MysqlBinLogFormatWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Reads the time of day as HH:mm from warnCheck.properties, defaulting to 06:10 when the
        // setting is blank.
        String propTime = PropUtil.getProperties(new File( RuntimeUtil.getMonitorAppConf(),"warnCheck.properties").getAbsolutePath(), "warn.check.time.MysqlBinLogFormatWarning");
        if(StringUtils.isBlank(propTime)){
            propTime="06:10";
        }
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        // The check runs only when the current minute equals the setting, e.g. "06:10"; a value in
        // another format, such as "6:10", never matches.
        if(!StringUtils.equalsIgnoreCase(propTime,nowTime.trim())){
          return   WarnRawDataList.newWarnRawDataList(false);
        }
        List<MysqlDataWaring> mysqlDataWarings=Monitoe_Mysql.getMysqlBinLogformatWaring();
        for (MysqlDataWaring mysqlDataWaring : mysqlDataWarings) {
            for (MysqlDataDTO mysqlDatum : mysqlDataWaring.getMysqlData()) {
                // Blank formats are skipped, and the first other value, such as STATEMENT, returns
                // true at once.
                if(StringUtils.isNotBlank(mysqlDatum.getBinLggFormat())
                        &&!StringUtils.equalsIgnoreCase(mysqlDatum.getBinLggFormat(),"mixed")
                        && !StringUtils.equalsIgnoreCase(mysqlDatum.getBinLggFormat(),"row") ){
                  return   WarnRawDataList.newWarnRawDataList(true);
                }
            }

        }
        return   WarnRawDataList.newWarnRawDataList(false);
    }

}
