/*
 * Reads the file-edit settings stored for a named upgrade rule in UPGRADE_EDIT_DETAIL, creating
 * that table once at class initialization if ToolUpgradeDBUtils reports it missing. The static
 * block selects DDL and a database-type label from PlatformDBHelper's type before any query can
 * run. getUpgradeEditDetails then copies the seven edit columns of each matching row into an
 * UpgradeEditDetail, returning null when nothing matches or the query fails.
 */
package weaver.monitor.rule.toolupgrade.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.toolupgrade.entity.UpgradeEditDetail;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeDBUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class ToolUpgradeEditDetailMapper {

    private static String tableName = "UPGRADE_EDIT_DETAIL";
    /**
     * Assigned during static initialization, ahead of the static block, and shared by the block
     * and every instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String create_table_mysql = " CREATE TABLE UPGRADE_EDIT_DETAIL (" +
            "ID INTEGER PRIMARY KEY auto_increment, " +
            "upgrade_rule_name varchar(128) NOT NULL unique, " +
            "edit_type varchar(10),  " +
            "sourceFile varchar(256), " +
            "targetFile varchar(256) ," +
            "keyName  varchar(128), " +
            "valueUpdate varchar(128), " +
            "replaceTarget varchar(128), " +
            "replaceContent  varchar(128) " +
            ")  ";
    /**
     * Identical to the MySQL statement; both declare upgrade_rule_name unique, which limits a
     * table created here to one edit row per rule name.
     */
    private static String create_table_h2 = " CREATE TABLE UPGRADE_EDIT_DETAIL (" +
            "ID INTEGER PRIMARY KEY auto_increment, " +
            "upgrade_rule_name varchar(128) NOT NULL unique, " +
            "edit_type varchar(10),  " +
            "sourceFile varchar(256), " +
            "targetFile varchar(256) ," +
            "keyName  varchar(128), " +
            "valueUpdate varchar(128), " +
            "replaceTarget varchar(128), " +
            "replaceContent  varchar(128) " +
            ")  ";


    private static String create_table_oracle = "";//TODO
    private static String create_table_pg = "";//TODO

    /**
     * Label handed to the existence check; written only in the static block.
     */
    private static String dbType = "";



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

        // Failures are printed and logged but not rethrown, so a missing table surfaces later as a
        // logged query error and a null result instead of a class initialization failure.
        try {
            //不存在就创建
            if (!ToolUpgradeDBUtils.judgeExsitTableInEm(tableName, dbType)) {
                ToolUpgradeLogger.info("---开始创建 UPGRADE_EDIT_DETAIL 表");
                jdbcTemplate.execute(createTablSql);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询周边服务升级，创建表过程抛出异常");
        }
    }



    /**
     * The appended filter starts with a space, so concatenation yields a valid where clause after
     * the table name.
     */
    private String QUERY_EDIT_DETAILS_SQL = " select edit_type,sourceFile,targetFile,keyName,valueUpdate,replaceTarget,replaceContent from upgrade_edit_detail";


    /**查询修改文件详细信息**/
    public List<UpgradeEditDetail> getUpgradeEditDetails(String name){
        try {
            // The rule name is bound as a parameter rather than concatenated into the SQL text.
            List<Map<String, Object>> ruleList = jdbcTemplate.queryForList(QUERY_EDIT_DETAILS_SQL + " where upgrade_rule_name = ? ", name);
            if (null == ruleList || ruleList.size() <= 0) {
                return null;
            }
            List<UpgradeEditDetail> listEditDetails = new ArrayList<>();

            for (Map<String, Object> map : ruleList) {
                UpgradeEditDetail editDetail = new UpgradeEditDetail();
                // Column keys resolve case-insensitively in Spring's row maps; each value is
                // stringified with +"", so a NULL column such as replaceTarget arrives as the text
                // "null" rather than Java null.
                editDetail.setEdit_type(map.get("edit_type")+"");
                editDetail.setSourceFile(map.get("sourceFile")+"");
                editDetail.setTargetFile(map.get("targetFile")+"");
                editDetail.setKeyName(map.get("keyName")+"");
                editDetail.setValueUpdate(map.get("valueUpdate")+"");
                editDetail.setReplaceTarget(map.get("replaceTarget")+"");
                editDetail.setReplaceContent(map.get("replaceContent")+"");
                listEditDetails.add(editDetail); //遍历取出，list赋值
            }
            if(listEditDetails.size()<=0){
                return null;
            }
            return  listEditDetails;
        }
        catch (Exception e){
            ToolUpgradeLogger.info("获取修改文件规则异常，name:"+name+"///e.getMsg:"+e.getMessage() );
            return null;
        }
    }


}
