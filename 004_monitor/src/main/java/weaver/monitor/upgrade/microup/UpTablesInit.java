/*
 * Creates the upgrade tool's tables in three places: the operations platform database, a service's
 * EC database and the Commondb. Each table is defined by a mapper class handed to UpBaseMapper.
 * Platform creation always runs and ends by calling refresh methods on several mappers. The EC and
 * Commondb steps return early when the disableExecuteSql setting is "1". Before creating EC
 * tables, initTablesInEc runs dbNameUniformityCheck, which compares the schema named by the
 * service's Nacos data source with the main database recorded for the service, and tries to
 * rewrite the recorded name and the cached task's copy when they differ.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.util.StrUtil;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.mapper.ServerInfoExtraMapper;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.infrastructure.mapper.BackupRecordMapper;
import weaver.monitor.upgrade.infrastructure.mapper.DbInfoRelationMapper;
import weaver.monitor.upgrade.infrastructure.mapper.EcologyUpListMapper;
import weaver.monitor.upgrade.infrastructure.mapper.MicroserviceVersionMapper;
import weaver.monitor.upgrade.infrastructure.mapper.ScriptMapper;
import weaver.monitor.upgrade.infrastructure.mapper.ScriptMatchMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteCacheMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteLogMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileLogInfoMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileMatchMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileRelationMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpProcessMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpShardingInfoMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpSqlExcludeMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.util.Util;

/**
 * 升级工具初始化表
 */
public class UpTablesInit {
    private static Logger logger = LogManager.getLogger(UpTablesInit.class);
	
    private static UpgradeLogger uplogger = new UpgradeLogger();
    
    /**
     * Shared by all three init methods; each createTable call takes a mapper class that defines
     * one table.
     */
    UpBaseMapper upBaseMapper = new UpBaseMapper();

	/**
	 * Read once when the instance is built, so a later change to the setting is not seen by this
	 * object. A missing or empty setting becomes "", which leaves the EC and Commondb steps
	 * enabled; only the exact value "1" disables them.
	 */
	String disableExecuteSql =StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");

	/**
	 * 初始化 存在于 运维平台的表
	 */
    public void initTablesInEm() throws Exception {
		try {

			// A failing create skips every later table and all the refresh calls, and tables
			// already created by earlier lines are not removed here.
			upBaseMapper.createTableInEm(ServerInfoExtraMapper.class);

			upBaseMapper.createTableInEm(SqlFileLogInfoMapper.class);
			upBaseMapper.createTableInEm(SqlFileRelationMapper.class);

			upBaseMapper.createTableInEm(UpgradeReportMapper.class);

			upBaseMapper.createTableInEm(SqlExecuteLogMapper.class);
			upBaseMapper.createTableInEm(SqlExecuteCacheMapper.class);
			upBaseMapper.createTableInEm(EcologyUpListMapper.class);

			upBaseMapper.createTableInEm(UpgradeMapper.class);
			upBaseMapper.createTableInEm(UpTaskMapper.class);
			upBaseMapper.createTableInEm(SqlFileMapper.class);
			upBaseMapper.createTableInEm(ScriptMapper.class);
			upBaseMapper.createTableInEm(ScriptMatchMapper.class);
			upBaseMapper.createTableInEm(SqlFileMatchMapper.class);
			upBaseMapper.createTableInEm(UpPackageFileMapper.class);
			upBaseMapper.createTableInEm(UpPackageFileDetailMapper.class);

			upBaseMapper.createTableInEm(UpProcessMapper.class);

			upBaseMapper.createTableInEm(MicroserviceVersionMapper.class);
			
			upBaseMapper.createTableInEm(BackupRecordMapper.class);
			upBaseMapper.createTableInEm(UpSqlExcludeMapper.class);
			upBaseMapper.createTableInEm(DbInfoRelationMapper.class);
			upBaseMapper.createTableInEm(UpShardingInfoMapper.class);

			// These refresh calls run only after every table above was created without error,
			// since they share the try block; MicroserviceVersionMapper refreshes pgcode rather
			// than an id.
			new UpTaskMapper().refreshId();
			new UpProcessMapper().refreshId();
			new UpPackageFileMapper().refreshId();
			new MicroserviceVersionMapper().refreshPgcode();
			new UpgradeMapper().refreshId();
			new SqlFileMatchMapper().refreshId();
			new ScriptMatchMapper().refreshId();
		}catch (Exception e) {
			e.printStackTrace();
			// The cause is appended to the message through its toString and is not chained as the
			// exception's cause.
			throw new Exception("创建运维平台升级工具初始化表失败！"+e);
		}
    }
    /**
     * EC-数据源一致性
     *
     * @param serverId
     */
    public void dbNameUniformityCheck(String serverId) throws Exception {
	    /*
	     * （1）根据服务id获取服务信息对象
	     * （2）获取nacos数据源配置
	     * （3）根据url和用户名获取schema名称
	     * （4）进行判空判断
	     * （5）判断与数据库配置信息库名是否一致，如果一致，不用管，否则更新基础数据的库名
	     */
        try {
		    uplogger.info("开始数据库配置信息与基础数据库一致性检查...");
		    new UpDBUtils();
		    // get(0) throws if no server matches serverId; like every failure in this method it
		    // lands in the outer catch, is logged and is not rethrown, so the caller carries on.
		    UpServerInfo usi = new UpServerInfoManager().getServerInfosByID(serverId).get(0);
		    Map<String, String> nacosMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId));
		    // Lower-cased only for the messages, since the comparisons below ignore case: ECOLOGY
		    // against ecology never counts as a mismatch.
		    String dbname =  Util.null2String(usi.getMainDb()).toLowerCase();
			String url = Util.null2String(nacosMap.get("url")).trim();
			String username = Util.null2String(nacosMap.get("username")).trim();
			// The schema is derived from the database type, user name and JDBC url taken from the
			// Nacos config; a blank schema or blank recorded name skips the whole check.
			String schema =DBUtil.getDBNameByUrl(UpDBUtils.getOrgindbtype(serverId),username,url);
			if (!Util.isBlank(schema) && !Util.isBlank(dbname)) {
				if (!schema.equalsIgnoreCase(dbname)) {
					//库名不相等
					//修改基础数据库名
					try{
                    uplogger.info("服务["+ usi.getServerName()+"]数据库配置信息中的库名："+schema+"与运维平台安装信息中库名["+dbname+"]不一致！开始尝试修复基础数据的库名为："+schema+"...");
					// The recorded main database is renamed by server name, then the record is
					// read again so the check below compares against what was actually stored. If
					// getMainDb is null, toLowerCase throws, which the inner catch only logs,
					// leaving dbname at its old value.
					MicroServerManager.getInstance().updateMainDBByName(schema, usi.getServerName());

					usi = new UpServerInfoManager().getServerInfosByID(serverId).get(0);
					dbname =  usi.getMainDb().toLowerCase();
					}catch(Exception e){
						uplogger.info("运维平台安装信息库名异常");
						e.printStackTrace();
					}
					// If the rename did not take, dbname still differs and this exception reports
					// the mismatch, but the outer catch below only logs it.
					if (!Util.isBlank(dbname) && !dbname.equalsIgnoreCase(schema)) {
						String message="服务["+ usi.getServerName()+"]数据库配置信息["+schema+"]"+"与运维平台安装信息中库名["+dbname+"]不一致！";
						uplogger.info(message+"nacos配置为：username："+ username+"=====url:"+url);
						throw new Exception(message);
					}
					//库名修改完成后，更新任务信息中的库名
                try {
                    // Only the first task found for the server is patched: its in-memory process
                    // gets the new schema and its SQL upgrade status gets the database type
                    // re-read for this server. Errors here are logged and do not undo the rename.
                    Set<UpTask> set = TaskManager.getUpTaskByServerId(serverId);
                    if (!Util.isEmpty(set)) {
                        UpTask upTask = set.iterator().next();
                        UpProcess upProcess = upTask.getUpProcessById(serverId);
                        upProcess.getUpServerInfo().setMainDb(schema); //刷新为新的库
                        SqlUpgradeStatus sqlUpgradeStatus = upProcess.getSqlUpgradeStatus();
						new UpDBUtils();
						sqlUpgradeStatus.setOrgindbtype(DBTypeEnum.nameOf(UpDBUtils.getOrgindbtype(serverId)).orgindbType());
                    }
                } catch (Exception e) {
                    uplogger.info("更新基础数据后，更新任务信息异常" + e.getMessage());
                    e.printStackTrace();
                }

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
            uplogger.info("检查nacos数据库配置信息出现异常" + e);
		}
        uplogger.info("数据库配置信息与基础数据库一致性检查完成...");
    }


	/**
	 * 初始化 存在于 EC的表
	 */
	public void initTablesInEc(String serverId) throws Exception {
		// Checked before the consistency check, so when disabled neither the check nor table
		// creation runs.
		if ("1".equals(disableExecuteSql)) {
			return;
		}

	    // 进行数据一致性校验
        dbNameUniformityCheck(serverId);

		try {
			// The same four tables as initTablesInCommondb, created in the given service's
			// database. This step still runs after a name mismatch, since dbNameUniformityCheck
			// does not rethrow.
			upBaseMapper.createTableInEc(serverId, SqlFileLogInfoMapper.class);
			upBaseMapper.createTableInEc(serverId, SqlExecuteCacheMapper.class);
			upBaseMapper.createTableInEc(serverId, EcologyUpListMapper.class);
			upBaseMapper.createTableInEc(serverId, MicroserviceVersionMapper.class);
		}catch (Exception e) {
			e.printStackTrace();
			throw new Exception("创建升级工具初始化表失败（EC）！"+e);
		}
	}
	/**
	 * 初始化 存在于 Commondb的表
	 */
	public void initTablesInCommondb() throws Exception {

		// Same switch as initTablesInEc; unlike the platform step, no refresh calls follow table
		// creation.
		if ("1".equals(disableExecuteSql)) {
			return;
		}

		try {
			upBaseMapper.createTableInCommondb(SqlFileLogInfoMapper.class);
			upBaseMapper.createTableInCommondb(SqlExecuteCacheMapper.class);
			upBaseMapper.createTableInCommondb(EcologyUpListMapper.class);
			upBaseMapper.createTableInCommondb(MicroserviceVersionMapper.class);

		}catch (Exception e) {
			e.printStackTrace();
			throw new Exception("创建升级工具初始化表失败（Commondb）！"+e);
		}
	}
}
