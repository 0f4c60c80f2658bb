/*
 * Creates the upgrade tool's database tables, in a fixed order, on the EM side with no arguments
 * and on a given EC server by its id. Each table is created through its own mapper or through the
 * generic mapper given a mapper class. EC receives five of the nine tables that EM gets. A failure
 * in either method stops the sequence and is rethrown with its cause. The class also holds CREATE
 * TABLE statements for process, process-detail and version tables as string fields.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.infrastructure.mapper.ScriptMapper;
import weaver.monitor.upgrade.infrastructure.mapper.ScriptMatchMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteCacheMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileMatchMapper;
import weaver.monitor.upgrade.microup.UpHelper;

public class UpTablesInitByChange {

    UpHelper helper = new UpHelper();

    private SqlFileLogInfoMapper sqlFileLogInfoMapper = new SqlFileLogInfoMapper();
    private EcologyUpListMapper ecologyUpListMapper = new EcologyUpListMapper();
    private MicroserviceVersionMapper microserviceVersionMapper = new MicroserviceVersionMapper();
    private SqlExecuteCacheMapper sqlExecuteCacheMapper = new SqlExecuteCacheMapper();
    private weaver.monitor.upgrade.infrastructure.mapper.UpgradeMapper upgradeMapper = new weaver.monitor.upgrade.infrastructure.mapper.UpgradeMapper();
    private ScriptMapper scriptMapper = new ScriptMapper();
    private SqlFileMapper sqlFileMapper = new SqlFileMapper();
    private ScriptMatchMapper scriptMatchMapper = new ScriptMatchMapper();
    private SqlFileMatchMapper sqlFileMatchMapper = new SqlFileMatchMapper();
    /**
     * The generic mapper takes a mapper class to know which table to create, so no instance of
     * that mapper is needed for creation.
     */
    UpBaseMapper upBaseMapper = new UpBaseMapper();

    /**
     * 在EM中初始化表
     *
     */
    public void initTablesInEm(){
        // The steps run in order, and the first failure skips every later table. That failure is
        // rethrown with its cause, so the caller knows the tables may be incomplete.
        try {
            sqlFileLogInfoMapper.createTableInEm();
            upBaseMapper.createTableInEm(SqlExecuteCacheMapper.class);
            ecologyUpListMapper.createTableInEm();
            upBaseMapper.createTableInEm(weaver.monitor.upgrade.infrastructure.mapper.UpgradeMapper.class);
            upBaseMapper.createTableInEm(SqlFileMapper.class);
            upBaseMapper.createTableInEm(ScriptMapper.class);
            upBaseMapper.createTableInEm(ScriptMatchMapper.class);
            upBaseMapper.createTableInEm(SqlFileMatchMapper.class);
            microserviceVersionMapper.createTableInEm();
        } catch (Exception e) {
            throw new RuntimeException("创建运维平台升级工具初始化表失败！", e);
        }
    }

    /**
     * 在EC中初始化表
     * @param serverId
     */
    public void initTablesInEc(String serverId){
        try {
            // The same serverId goes to every create call here, so all five tables land on one
            // server; a null or unknown id is handled only inside the mappers.
            ecologyUpListMapper.createTableInEc(serverId);
            microserviceVersionMapper.createTableInEc(serverId);
            upBaseMapper.createTableInEc(serverId,SqlExecuteCacheMapper.class);
            sqlFileLogInfoMapper.createTableInEc(serverId);
            upBaseMapper.createTableInEc(serverId,weaver.monitor.upgrade.infrastructure.mapper.UpgradeMapper.class);
        } catch (Exception e) {
            // The failure is logged, and later tables in this list are skipped. It is then
            // rethrown with its cause.
            CloudUpgradeLogger.info("initTablesInEc失败:" + e.toString());
            throw new RuntimeException("创建升级工具初始化表失败（EC）！", e);
        }
    }

    /**
     * Uses AUTO_INCREMENT and DATETIME, which is MySQL-style syntax. Rows carry TASK_ID, SERVER_ID
     * and STEP/STATUS together, so one task's progress is tracked per server.
     */
    String upgradeProcessSql="CREATE TABLE UPGRADE_PROCESS ( ID INTEGER AUTO_INCREMENT PRIMARY KEY NOT null, " +
            "TASK_ID VARCHAR(64), SERVER_ID VARCHAR(64)," +
            "PACKAGE_NAME VARCHAR(300), STEP INT, STATUS INT, " +
            "CHECKCODE VARCHAR(64), SKIP_PACKAGE VARCHAR(500), " +
            "BACKUP_PATH VARCHAR(300), INNER_IP VARCHAR (50) ,IP VARCHAR (50),PACKAGE_TYPE VARCHAR(100),CREATE_TIME DATETIME)";

    /**
     * Detail rows link to UPGRADE_PROCESS only through matching TASK_ID values; no foreign key is
     * declared, so the link rests on the code that writes both tables.
     */
    String upgradeProcessDetailSql="CREATE TABLE UPGRADE_PROCESS_DETAIL ( ID INTEGER AUTO_INCREMENT PRIMARY KEY NOT null," +
            "TASK_ID VARCHAR(64), OPERATE_CONTENT VARCHAR(1000), STEP INT, STATUS INT, SHOW_MSG VARCHAR(3500),OPERATE_TIMESTAMP DATETIME)";

    /**
     * Unlike the two statements above, these column names are lowercase.
     */
    String ecVersionSql="CREATE TABLE EC_VERSION ( ID INTEGER AUTO_INCREMENT PRIMARY KEY NOT null," +
            "companyname VARCHAR(200), crmid VARCHAR(64), version varchar(64) )";

}
