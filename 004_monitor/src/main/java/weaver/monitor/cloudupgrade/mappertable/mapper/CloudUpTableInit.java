/*
 * Creates all the cloud-upgrade tables once, when the class is loaded. The static field
 * initialisers build each mapper in declaration order, and the static block then calls initTable.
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

	private static  CloudupgradeMapper  cloudupgradeMapper=new CloudupgradeMapper();
	private static CloudMarkSqlMapper cloudMarkSqlMapper=new CloudMarkSqlMapper();
	private static CloudUPProcessMapper cloudUPProcessMapper=new CloudUPProcessMapper();
	private static CloudUpgradeErrorMapper  errorMapper=new CloudUpgradeErrorMapper();
	private static CloudHuaWeiYunMapper huaWeiYunMapper=new CloudHuaWeiYunMapper();
	
	private static UpgradeMapper mapper=new  UpgradeMapper();
	private static CloudSqlExceptionMapper exceptionMapper=new CloudSqlExceptionMapper();
	
	private static UpBaseMapper upBaseMapper=new UpBaseMapper();
	
	
	 static {
		// Runs after the static fields above are assigned, because Java initialises statics in
		// textual order.
		initTable();
		 
	 }
	
	
	 /**
	  * All creations share one try, so an exception from any mapper skips every one after it and
	  * is only logged; the SqlExecuteCacheMapper table is created first, through UpBaseMapper.
	  */
	 public  static void initTable() {
		 
		 try {
			 
			 	upBaseMapper.createTableInEm(SqlExecuteCacheMapper.class);
			 
			    CloudUpgradeLogger.info("---开始初始化升级表");
				cloudupgradeMapper.createTableInEm();
				cloudMarkSqlMapper.createTableInEm();
				cloudUPProcessMapper.createTableInEm();
				errorMapper.createTableInEm();
				huaWeiYunMapper.createTableInEm();
				exceptionMapper.createTableInEm();
				mapper.createTableInEm();
			 
		 }catch(Exception e) {
			 CloudUpgradeLogger.info("----初始化创建表异常：---"+e.getMessage());
		 }
		 
		 
		 
	 }
	
	
}
