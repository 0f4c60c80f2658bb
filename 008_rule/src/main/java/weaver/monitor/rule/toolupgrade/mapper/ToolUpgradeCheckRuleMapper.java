/*
 * Looks up the file-check settings stored for a named upgrade rule in UPGRADE_PACKAGE_CHECK_RULE,
 * creating that table once when the class is initialized if ToolUpgradeDBUtils reports it missing.
 * The static block maps PlatformDBHelper's database type to a DDL string and a short type label
 * before any query can run. getUpgradeCheckRules then runs a parameterized select and turns each
 * matching row into an UpgradeCheckRule, answering null for no rows or any failure.
 */
package weaver.monitor.rule.toolupgrade.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.toolupgrade.entity.UpgradeCheckRule;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeDBUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class ToolUpgradeCheckRuleMapper {
    private static String tableName = "UPGRADE_PACKAGE_CHECK_RULE";
    /**
     * Static initializers run in declaration order, so this template and the DDL strings below are
     * assigned before the static block uses them.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String create_table_mysql = " CREATE TABLE UPGRADE_PACKAGE_CHECK_RULE (" +
            "ID INTEGER PRIMARY KEY auto_increment, " +
            "upgrade_rule_name varchar(128) NOT NULL unique, " +
            "check_type varchar(10),  " +
            "check_fileName varchar(256), " +
            "check_config_Option varchar(256) " +
            " )  ";
    private static String create_table_h2 = " CREATE TABLE UPGRADE_PACKAGE_CHECK_RULE (" +
            "ID INTEGER PRIMARY KEY auto_increment, " +
            "upgrade_rule_name varchar(128) NOT NULL unique, " +
            "check_type varchar(10),  " +
            "check_fileName varchar(256), " +
            "check_config_Option varchar(256) " +
            " )  ";


    private static String create_table_oracle = "";//TODO create_table_oracle
    private static String create_table_pg = "";//TODO create_table_pg

    /**
     * Label passed to ToolUpgradeDBUtils for the existence check; it is written only by the static
     * block.
     */
    private static String dbType = "";



    static {

        String createTablSql = "";

        // Each branch pairs a label with its DDL; the MySQL and H2 statements above are identical.
        if (PlatformDBHelper.getDbType() == PlatformDBType.MYSQL) {
            dbType = "mysql";
            createTablSql = create_table_mysql;
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            dbType = "oracle";
            createTablSql = create_table_oracle;
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.POSTGRESQL) {
            dbType = "pg";
            createTablSql = create_table_pg;
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.H2) {
            dbType = "h2";
            createTablSql = create_table_h2;
        }

        // Any exception from the existence check or the DDL is caught and logged here, so class
        // initialization still completes and later queries log their own errors.
        try {

            //不存在就创建
            if (!ToolUpgradeDBUtils.judgeExsitTableInEm(tableName, dbType)) {
                ToolUpgradeLogger.info("---开始创建 UPGRADE_PACKAGE_CHECK_RULE 表");
                jdbcTemplate.execute(createTablSql);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询周边服务升级，创建表过程抛出异常");
        }
    }



    /**
     * Instance field with no where clause; getUpgradeCheckRules appends the name filter as a bind
     * parameter.
     */
    private String QUERY_CHECK_RULE_SQL = " select check_type ,check_fileName ,check_config_Option from upgrade_Package_check_rule ";

    /**根据规则名称，获取一个或多个文件检查对应配置*/
    public List<UpgradeCheckRule> getUpgradeCheckRules(String name){
        try {
            // Because the DDL declares upgrade_rule_name unique, a table created here holds at
            // most one row per name, yet the result is still returned as a list.
            List<Map<String, Object>> ruleList = jdbcTemplate.queryForList(QUERY_CHECK_RULE_SQL + " where upgrade_rule_name = ? ", name);
        if (null == ruleList || ruleList.size() <= 0) {
            return null;
        }
        List<UpgradeCheckRule> listCheckRule = new ArrayList<>();


            for (Map<String, Object> map : ruleList) {
                UpgradeCheckRule upgradeCheckRule = new UpgradeCheckRule();
                // Spring's row maps look up column names case-insensitively, so check_fileName
                // matches even when the database reports CHECK_FILENAME; a SQL NULL becomes the
                // text "null" through string concatenation.
                upgradeCheckRule.setCheck_type(map.get("check_type")+"");
                upgradeCheckRule.setCheck_fileName(map.get("check_fileName")+"");
                upgradeCheckRule.setCheck_config_Option(map.get("check_config_Option")+"");
                listCheckRule.add(upgradeCheckRule); //遍历取出，list赋值
            }
            if(listCheckRule.size()<=0){
                return null;
            }
            return  listCheckRule;

        }
        catch (Exception e){
            ToolUpgradeLogger.info("获取检测规则异常，getUpgradeCheckRules，规则名称为name:"+name+"///e.Msg:"+e.getMessage() );
            return null;
        }
    }

}
