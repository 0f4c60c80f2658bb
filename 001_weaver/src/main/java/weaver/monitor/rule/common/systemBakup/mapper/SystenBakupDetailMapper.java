/*
 * Creates the SYSTEMBAKUP_DETAIL table when the class is first loaded and the table does not yet
 * exist. The class holds only that table definition and the shared template, with no read or write
 * methods.
 */
package weaver.monitor.rule.common.systemBakup.mapper;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

public class SystenBakupDetailMapper {

    private static final JdbcTemplate jdbcTemplate;
    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEMBAKUP_DETAIL (id INT AUTO_INCREMENT PRIMARY KEY, ruleId VARCHAR(64), startTime VARCHAR(128), endTime VARCHAR(128), serverNames VARCHAR(128), STATUS VARCHAR(10), serverId VARCHAR(64), bakFileName VARCHAR(128))";
    static {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

        // 检查表是否存在
        if(!BakupTool.checkTableExists("SYSTEMBAKUP_DETAIL")){
            try{
                // Errors are printed and logged but not rethrown, so class loading continues even
                // if the table could not be created.
                jdbcTemplate.execute(CREATE_TABLE_SQL);
            }catch (Exception e){
                e.printStackTrace();
                LoggerUtil.writeErrorLog(e, "创建SYSTEMBAKUP_DETAIL备份开关表异常");
            }
        }
    }
}
