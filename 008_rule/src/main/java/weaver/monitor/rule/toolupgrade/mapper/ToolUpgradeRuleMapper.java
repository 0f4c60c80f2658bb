/*
 * Fetches the upgrade rule row stored for a tool in TOOL_UPGRADE_RULE, creating that table once at
 * class initialization if ToolUpgradeDBUtils reports it missing. The static block picks DDL and a
 * database-type label from PlatformDBHelper's type. getUpgradeRuleByName then runs the shared
 * select, which already excludes rows marked deleted, filters by toolName, and copies the first
 * returned row into a ToolUpgradeRule. Null stands for both no match and a failed query.
 */
package weaver.monitor.rule.toolupgrade.mapper;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.toolupgrade.entity.ToolUpgradeRule;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeDBUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class ToolUpgradeRuleMapper {

    private static String tableName = "TOOL_UPGRADE_RULE";
    /**
     * Obtained during static initialization before the static block runs, and shared by the block
     * and every instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String create_table_mysql = "CREATE TABLE "+tableName+"("+
            "ID INTEGER PRIMARY KEY auto_increment," +
            "toolName varchar(128) ," +
            "name  varchar(128) NOT NULL unique, " +
            "has_cluster varchar(10), " +
            "ref_type varchar(10), " +
            "is_renameSource varchar(10), " +
            "renameDirAbsPath varchar(256)," +
            "unloadShellAbsPath varchar(256)," +
            "installShellAbsPath varchar(256), " +
            " check_success_type varchar(10), " +
            " check_success_shellCommand  varchar(512), " +
            " check_success_curl varchar(256), " +
            "check_resultMsg  varchar(128), " +
            "is_delete varchar(10), " +
            "recordDate varchar(128),"+
            "bak_field1 varchar(128) ) ";

    /**
     * Same statement as the MySQL one; name is unique but toolName is not, so several rules may
     * share a toolName.
     */
    private static String create_table_h2 = "CREATE TABLE "+tableName+"("+
            "ID INTEGER PRIMARY KEY auto_increment," +
            "toolName varchar(128) ," +
            "name  varchar(128) NOT NULL unique, " +
            "has_cluster varchar(10), " +
            "ref_type varchar(10), " +
            "is_renameSource varchar(10), " +
            "renameDirAbsPath varchar(256)," +
            "unloadShellAbsPath varchar(256)," +
            "installShellAbsPath varchar(256), " +
            " check_success_type varchar(10), " +
            " check_success_shellCommand  varchar(512), " +
            " check_success_curl varchar(256), " +
            "check_resultMsg  varchar(128), " +
            "is_delete varchar(10), " +
            "recordDate varchar(128),"+
            "bak_field1 varchar(128) ) ";

    private static String create_table_oracle = "";//TODO create_table_oracle
    private static String create_table_pg = "";//TODO create_table_pg

    /**
     * Type label used only for the table existence check below.
     */
    private static String dbType="";

    static {

        String createTablSql = "";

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

        // Exceptions are printed and logged, not rethrown, so the class still loads when the table
        // cannot be checked or created.
        try {
            if(!ToolUpgradeDBUtils.judgeExsitTableInEm(tableName,dbType)){
                ToolUpgradeLogger.info("---开始创建 "+tableName+" 表createTablSql:"+createTablSql);
                jdbcTemplate.execute(createTablSql);
            }
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("查询周边服务升级，创建表过程抛出异常");
        }


    }



    /**
     * Ends with its own where clause, so getUpgradeRuleByName extends it with " and "; toolName
     * and is_delete are not selected.
     */
    private String QUERY_RULE_SQL = " select name ,has_cluster," +
            "ref_type,is_renameSource," +
            "renameDirAbsPath,unloadShellAbsPath," +
            "installShellAbsPath,check_success_type," +
            "check_success_shellCommand,check_success_curl," +
            "check_resultMsg,recordDate" +
            " from TOOL_UPGRADE_RULE " +
            "where is_delete !='1' ";


    /**根据工具名称获取升级规则，只取第一条*/
    public ToolUpgradeRule getUpgradeRuleByName(String toolType){

        try{

            // The toolType argument is bound against the toolName column; with no order by, which
            // row comes first when several match is up to the database.
            List<Map<String, Object>> ruleList = jdbcTemplate.queryForList(QUERY_RULE_SQL + " and toolName = ? ", toolType);
            if(null==ruleList || ruleList.size()<=0)
            {
                return null;
            }


            // A single object is filled from the first row and the loop stops at break, so later
            // matching rows are ignored.
            ToolUpgradeRule toolUpgradeRule= new ToolUpgradeRule();

            for(Map<String,Object> map:ruleList){
                // Each value is stringified with +"", so a NULL column becomes the text "null";
                // Spring's row maps resolve these keys case-insensitively.
                toolUpgradeRule.setName(map.get("name")+"");
                toolUpgradeRule.setHas_cluster(map.get("has_cluster")+"");
                toolUpgradeRule.setRef_type(map.get("ref_type")+"");
                toolUpgradeRule.setIs_renameSource(map.get("is_renameSource")+"");
                toolUpgradeRule.setRenameDirAbsPath(map.get("renameDirAbsPath")+"");
                toolUpgradeRule.setUnloadShellAbsPath(map.get("unloadShellAbsPath")+"");
                toolUpgradeRule.setInstallShellAbsPath(map.get("installShellAbsPath")+"");
                toolUpgradeRule.setCheck_success_type(map.get("check_success_type")+"");
                toolUpgradeRule.setCheck_success_shellCommand(map.get("check_success_shellCommand")+"");
                toolUpgradeRule.setCheck_success_curl(map.get("check_success_curl")+"");
                toolUpgradeRule.setCheck_resultMsg(map.get("check_resultMsg")+"");
                // is_delete is not selected, so it is set to "0" here; every row returned has
                // already passed is_delete != '1'.
                toolUpgradeRule.setIs_delete("0");
                toolUpgradeRule.setRecordDate(map.get("recordDate")+"");
                break;
            }
            ToolUpgradeLogger.info("----获取升级规则完成----");
            return toolUpgradeRule;
        }
        catch (Exception e){
            // Query errors and no match both return null. The exception is logged so the two can be told apart.
            e.printStackTrace();
            ToolUpgradeLogger.info(">>>>>查询获取升级规则失败:" + e);
            return null;
        }
    }







}
