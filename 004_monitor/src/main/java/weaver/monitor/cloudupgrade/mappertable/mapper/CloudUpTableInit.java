/*
 * Creates the upgrade-related tables once, when the class is loaded: the static block calls
 * initTable, which asks each mapper held in a static field to create its table. The
 * SQL-execute-cache table comes first, created through UpBaseMapper from the SqlExecuteCacheMapper
 * class. Then the seven mapper instances' own createTableInEm methods run in a fixed order, and
 * failures are written to CloudUpgradeLogger instead of propagating.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteCacheMapper;

/**
 * 注册云库相关升级表
 * 升级部分相关创建表
 *
 */
@Component
public class CloudUpTableInit {

	/**
	 * These static fields are declared above the static block, so Java initialises them before
	 * initTable runs. Moving the block above them would leave them null during initialisation.
	 */
	private static  CloudupgradeMapper  cloudupgradeMapper=new CloudupgradeMapper();
	private static CloudMarkSqlMapper cloudMarkSqlMapper=new CloudMarkSqlMapper();
	private static CloudUPProcessMapper cloudUPProcessMapper=new CloudUPProcessMapper();
	private static CloudUpgradeErrorMapper  errorMapper=new CloudUpgradeErrorMapper();
	private static CloudHuaWeiYunMapper huaWeiYunMapper=new CloudHuaWeiYunMapper();
	
	private static UpgradeMapper mapper=new  UpgradeMapper();
	private static CloudSqlExceptionMapper exceptionMapper=new CloudSqlExceptionMapper();
	
	private static UpBaseMapper upBaseMapper=new UpBaseMapper();
	
	
	 static {
		// Runs during class initialisation, for example when Spring first instantiates this
		// component, and not again unless initTable is called explicitly.
		initTable();
		 
	 }
	
	
	 public  static void initTable() {
		 
		 // Each create has its own try, so a failure skips only that table, and it is only
		 // logged.
		 try {
			 
			 	try {
			 		// Unlike the other tables, this one is created generically from a mapper class
			 		// rather than by a mapper instance.
			 		upBaseMapper.createTableInEm(SqlExecuteCacheMapper.class);
			 	}catch(Exception e) {
			 		CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
			 	}
			 
			    CloudUpgradeLogger.info("---开始初始化升级表");
				try {
					cloudupgradeMapper.createTableInEm();
				}catch(Exception e) {
					CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
				}
				try {
					cloudMarkSqlMapper.createTableInEm();
				}catch(Exception e) {
					CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
				}
				try {
					cloudUPProcessMapper.createTableInEm();
				}catch(Exception e) {
					CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
				}
				try {
					errorMapper.createTableInEm();
				}catch(Exception e) {
					CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
				}
				try {
					huaWeiYunMapper.createTableInEm();
				}catch(Exception e) {
					CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
				}
				try {
					exceptionMapper.createTableInEm();
				}catch(Exception e) {
					CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
				}
				try {
					mapper.createTableInEm();
				}catch(Exception e) {
					CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
				}
			 
		 }catch(Exception e) {
			 // Only getMessage is logged here and in the inner catches, so stack traces are not
			 // kept.
			 CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
		 }
		 
		 
		 
	 }
	
	
}
