/*
 * Saves MySQL query rankings for each configured source. For each mysqlSeting row whose isNow is
 * not 0, it asks MysqlService for results by the row's sourceIP. Every entry of the runtime top
 * list and of the frequency top list is then copied into an entity and inserted through its
 * mapper.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.MysqlFrequencyData;
import weaver.monitor.rule.common.entity.MysqlRunTimeData;
import weaver.monitor.rule.common.mapper.MysqlFrequencyDataMapper;
import weaver.monitor.rule.common.mapper.MysqlRunTimeDataMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.dto.MysqlFrequencyDTO;
import weaver.monitor.rule.common.ui.dto.MysqlResultDTO;
import weaver.monitor.rule.common.ui.dto.MysqlRuntimeDTO;
import weaver.monitor.rule.common.ui.services.MysqlService;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.MysqlDataIptVO;

public class ScanMysqlSqlLog extends CronScheduleRuleTemplate {

    private MysqlService mysqlService = MysqlService.getInstance();
    /**
     * These static fields are looked up in the Spring context when the class is first loaded, so
     * the context must be ready by then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    private static MysqlRunTimeDataMapper mysqlRunTimeDataMapper = SpringContextUtil.getBean(MysqlRunTimeDataMapper.class);

    private static MysqlFrequencyDataMapper mysqlFrequencyDataMapper = SpringContextUtil.getBean(MysqlFrequencyDataMapper.class);

    @Override
    public void process() {
        System.out.println("开始收集数据库指标数据");
        // One timestamp, taken before the loop, is set on every row written in this run, so all
        // rows from one run share the same createTime.
        Date nowTime = new Date();
        // Of the selected columns only sourceIP is read below, and it must be non-null or toString
        // throws.
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select id, url,mysqlname,sourceIP,name ,major,paw from mysqlSeting where isNow!=0");
        for (Map<String, Object> map : maps) {
            MysqlResultDTO mysqlResultDTO = mysqlService.queryMysqlSqlResult(
                    MysqlDataIptVO.builder()
                            .ip(map.get("sourceIP").toString())
                            .build());
            List<MysqlRuntimeDTO> runtimeTop = mysqlResultDTO.getRuntimeTop();
            for (MysqlRuntimeDTO mysqlRuntimeDTO : runtimeTop) {
                MysqlRunTimeData runTimeData = new MysqlRunTimeData();
                // copyProperties copies each property whose name and type match from the DTO to
                // the entity; createTime is set afterwards, so it overrides any copied value.
                BeanUtils.copyProperties(mysqlRuntimeDTO, runTimeData);
                runTimeData.setCreateTime(nowTime);
                mysqlRunTimeDataMapper.insert(runTimeData);
            }
            List<MysqlFrequencyDTO> frequencyTop = mysqlResultDTO.getFrequencyTop();
            for (MysqlFrequencyDTO mysqlFrequencyDTO : frequencyTop) {
                MysqlFrequencyData mysqlFrequencyData = new MysqlFrequencyData();
                BeanUtils.copyProperties(mysqlFrequencyDTO, mysqlFrequencyData);
                mysqlFrequencyData.setCreateTime(nowTime);
                mysqlFrequencyDataMapper.insert(mysqlFrequencyData);
            }
        }
    }
}
