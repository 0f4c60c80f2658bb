/*
 * Routes POST calls for the "acquireAllServiceAPI.json" operation to maintenance actions picked by
 * the "ID" value in the request body. These actions cover migration steps, IP and port rewriting,
 * tool installers, cluster SSH checks, Docker image builds and data refreshes. Each branch reads
 * its own keys from requestBody, calls one service, and wraps the result with the inherited
 * successed or failed helpers. Branches are tested in order and the first match returns. Only IDs
 * that match none of the named branches reach the APIConstant.IDSET and Docker-environment gates,
 * so those gates guard just the three refresh branches at the end.
 */
package weaver.monitor.rule.api.Util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.utils.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.middleware.fix.XcQuickService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.InstallELKService;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.NginxInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.services.CompareIPDiffEnv;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeE10StandAloneService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleMulityChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleStandAloneChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationOperationService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.R;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.IPUtil;

public class MonitorMsgFroAPI extends BaseControl {

	private MonitorMsgServices services = new MonitorMsgServices();

	/**
	 * Any operation other than "acquireAllServiceAPI.json" skips every branch and returns null.
	 */
	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
		if ("acquireAllServiceAPI.json".equalsIgnoreCase(operation)) {
			// A missing ID is null, and every literal.equals(null) check below is false. It
			// therefore falls through to the IDSET gate, which answers with failedAPI.
			String ID = (String) requestBody.get("ID");
			// 备份并清理基础表数据
			if ("clearBasicTableForAllSystemMigration".equals(ID)) {
				// This check runs before any change, so an environment already holding the
				// migration table is left as it is.
				if (StartMigrationService.checkHaveMigrationTable()) {
					return failed("查询到该环境已经是迁移过的环境，停止清理基础表数据");
				}
				// fixAnsibleConfig must return exactly "success". Any other string becomes the
				// failure message, and backup and clearing are skipped.
				String res = StartMigrationService.fixAnsibleConfig();
				if (!"success".equals(res)) {
					return failed(res);
				}
				new StartMigrationService().bakAndClearBasicData();
				return successed("备份清理基础表数据完成，请重启运维平台");
			}

			// 插入集群迁移类型
			if ("insertClusterNodeChange".equals(ID)) {
				// Stores the two fixed type codes "0" and "1", then reads the whole table back so
				// the caller sees what is actually stored.
				ClusterChangeMsgMapper.insert("0", "全系统迁移");
				ClusterChangeMsgMapper.insert("1", "节点复制");
				Map<String, String> res = ClusterChangeMsgMapper.getClusterChangeMsg();
				return successed(res);
			}

			//处理redis配置
			if ("handlerRedisConfigByFsCurl".equals(ID)) {
				SystemMigrationLogger.info("开始处理redis配置");
				// The migration uuid comes from uuidFile.txt in the migration directory. The
				// boolean from handlerRedisConfig is appended to the reply, so a good run returns
				// the message followed by "true".
				String migration_uuid = ZookeeperService.readFileToString ( ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt" );
				try {
					boolean res = new StartMigrationService("test").handlerRedisConfig ( migration_uuid );
					return successed("处理redis配置"+res);
				} catch (Exception e) {
					e.printStackTrace();
					SystemMigrationLogger.info("curl调用redis配置处理失败");
					return failed("curl调用redis配置处理失败:" + e.toString());
				}
			}

			//单体多机修改服务配置
			if ("mulityModifyServerConfig".equals(ID)) {
				String res = SingleMulityChangeIpService.mulityModifyServerConfig();
				return successed(res);
			}

			//单体多机修改master节点Ip
			if ("changeMulityIpMasterNodeIp".equals(ID)) {
				// Only Tomcat deployments may change the master node IP. Other platforms are
				// refused before any change is made.
				if(!PlatformConfigHelper.isTomcat()) {
					return failed("当前环境不是Tomcat环境，不能执行此操作");
				}
				String res = SingleMulityChangeIpService.changeIpMasterNodeIp();
				return successed(res);
			}

			// 单体单机将源IP改为目标IP
			if ("forceChangeSingleAloneIp".equals(ID)) {
				// Both strings go to changeIp exactly as received from the request body.
				String sourceStr = (String) requestBody.get("sourceStr");
				String targetStr = (String) requestBody.get("targetStr");
				String res= SingleStandAloneChangeIpService.changeIp(sourceStr,targetStr);
				return successed(res);
			}

			// 专项标识推送
			if ("zxbsPush".equals(ID)) {
				// The push result is a boolean that is appended to the reply text.
				boolean flag = LicenseService.handlerZxbs();
				return successed("专项标识推送完成,推送结果:" + flag);
			}

			//云端触发服务版本回滚
			if ("betaRollBackServerVersion".equals(ID)) {
				ToolUpgradeLogger.info("云端回滚服务版本开始---");
				// The key names, including "roolBackVersion", must match what the caller sends.
				String productName = (String) requestBody.get("productName");
				String roolBackVersion = (String) requestBody.get("roolBackVersion");
				String res = new OutputMessageService().roolBackVersion(productName,roolBackVersion);
				return successed(res);
			}
			//继续执行迁移任务
			if ("continueMigration".equals(ID)) {
				new StartMigrationService().migrationTotalEntryContinue();
				return successed("继续迁移中，请查看迁移日志");
			}

			//在后台线程中生成docker镜像
			if ("dockerUtil".equals(ID)) {
				// The image build runs on its own thread, so the request returns "start..." at
				// once. The thread is stored in the static DockerUtils.dockerThread so that the
				// dockerUtilStop branch can reach it.
				Thread dockerThread = new Thread(()-> new DockerUtils().doGenerateDockerImage());
				dockerThread.start();
				DockerUtils.dockerThread = dockerThread;
				return successed("start...");
			}
			//停止docker打包线程
			if ("dockerUtilStop".equals(ID)) {
				try {
					// The loading flag is cleared before the thread is stopped. Any exception,
					// such as dockerThread still being null because no build was started, is
					// logged and the reply is still "stop...".
					DockerUtils.dockerLoading = false;
					DockerUtils.dockerThread.stop();
					LogUtil.writeLog("docker","","停止打包服务线程");
				}catch (Exception e){
					LogUtil.writeLog("docker","","停止打包服务线程"+XcUtils.getExceptionString(e));
				}
				return successed("stop...");
			}

			//安装elk
			if ("addelk".equals(ID)) {
				try {
					// Here and in extendng, migratequick and addplugin, an exception is reported
					// through successed with its message. The xcquick branch reports exceptions
					// through failed instead.
					JsonResponse addelk = new InstallELKService().addelk();
					return successed(addelk);
				}catch (Exception e){
					LogUtil.writeLog("addelk","",XcUtils.getExceptionString(e));
					return successed(e.getMessage());
				}
			}

			//扩展nginx
			if ("extendng".equals(ID)) {
				try {
					String ip = (String) requestBody.get("ip");
					String extend = new NginxInstallHelper().extend(ip);
					// A blank result from extend is reported as "ok". Any other text is returned
					// as it is.
					if (StringUtils.isBlank(extend)){
						return successed("ok");
					}else {
						return successed(extend);
					}
				}catch (Exception e){
					LogUtil.writeLog("dockerInstall","",XcUtils.getExceptionString(e));
					return successed(e.getMessage());
				}
			}


			//快捷修复操作
			if ("xcquick".equals(ID)) {
				try {
					// All five values are forwarded to routing as strings, and any key absent from
					// the body arrives as null.
					String type = (String) requestBody.get("type");
					String arg01 = (String) requestBody.get("arg01");
					String arg02 = (String) requestBody.get("arg02");
					String arg03 = (String) requestBody.get("arg03");
					String arg04 = (String) requestBody.get("arg04");
					String routing = new XcQuickService().routing(type, arg01, arg02, arg03, arg04);
					return successed(routing);
				}catch (Exception e){
					LogUtil.writeLog("dockerInstall","",XcUtils.getExceptionString(e));
					return failed(e.getMessage());
				}
			}

			//快捷迁移操作
			if ("migratequick".equals(ID)) {
				try {
					String type = (String) requestBody.get("type");
					String arg01 = (String) requestBody.get("arg01");
					String arg02 = (String) requestBody.get("arg02");
					String arg03 = (String) requestBody.get("arg03");
					String arg04 = (String) requestBody.get("arg04");
					R migratequick = new MigrationOperationService().routing(type, arg01, arg02, arg03, arg04);
					return successed(migratequick);
				} catch (Exception e) {
					LogUtil.writeLog("migratequick", "", XcUtils.getExceptionString(e));
					return successed(e.getMessage());
				}
			}


			//安装libreoffice、chrome、wkhtmltopdf插件
			if ("addplugin".equals(ID)) {
				try {
					// The three installers run one after another. Their results are joined with
					// spaces, for example "true    false   true". If one throws, the later
					// installers do not run.
					boolean libreofficeInstalled = new LibreofficeInstallHelper().install();
					boolean chromeInstalled = new GoogleChromeInstallHelper().install();
					boolean wkhtmltopdfInstalled = new WkhtmltopdfInstallHelper().install();
					return successed(libreofficeInstalled + "    "+chromeInstalled + "   " + wkhtmltopdfInstalled);
				}catch (Exception e){
					LogUtil.writeLog("addplugin","",XcUtils.getExceptionString(e));
					return successed(e.getMessage());
				}
			}


			//检查集群机器状态
			if ("checkssh".equals(ID)) {
				return successed(XcShellUtils.checkAll());
			}

			//刷新集群机器session
			if ("refreshssh".equals(ID)) {
				return successed(XcShellUtils.reFreshAllSession());
			}

			if ("tetete".equals(ID)) {
				return successed(IPUtil.getInnerIps());
			}

			// 为指定ip的机器安装filebeat
			if ("addfilebeat".equals(ID)) {
				String ip = (String) requestBody.get("ip");
				// An unknown IP gives a null MachineInfo and a failure. Otherwise the machine's id
				// selects the target for the filebeat install.
				MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
				if (null == machineInfoByIp) {
					return failed("未传入正确参数");
				}
				return successed(new InstallELKService().installFileBeatForOneMachine(machineInfoByIp.getId()));
			}

			// 迁移任务--修复nacos配置
			if ("fixNacosProperties".equals(ID)) {
				String sourceStr = (String) requestBody.get("sourceStr");
				String targetStr = (String) requestBody.get("targetStr");
				String migrationUuid = (String) requestBody.get("migrationUuid");
				// All three keys must be present, even though only migrationUuid is passed on.
				if (null == sourceStr || null == targetStr || null == migrationUuid) {
					return failed("未传入正确参数");
				}
				return successed(NacosBakProperties.fixNacosProperties(migrationUuid));
			}

			//导出用户注册信息
			if ("exportLicenseMsgForWec".equals(ID)) {
				// The service result is returned as it is, without the successed wrapper.
				return new LicenseService().exportLicenseMsgForWec();
			}

			//迁移任务--获取数据库中的mysql账号信息
			if ("migrationGetMysqlUser".equals(ID)) {
				return successed(NacosBakProperties.migrationGetMysqlUser());
			}

			//通过curl替换数据库信息
			if ("replaceDBMsgByCurl".equals(ID)) {
				String sourceStr = (String) requestBody.get("sourceStr");
				String targetStr = (String) requestBody.get("targetStr");
				return successed(new MigrationService().replaceDBMsgByCurl(sourceStr,targetStr));
			}

			//触发云端升级
			if ("BetaUpgradeCurl".equals(ID)) {
				String operationType = (String) requestBody.get("operationType");
				// operationType is only written to the log. It does not affect the call.
				SystemMigrationLogger.info("BetaUpgradeCurl---->operationType:"+operationType);
				try {
					// 通过反射调用云升级服务
					Class<?> clazz = Class.forName("weaver.monitor.cloudupgrade.services.CloudUpgradeService");
					Object obj = clazz.newInstance();
					Method method = clazz.getMethod("betaUpgradeCurl");
					Object restObj = method.invoke(obj, null);
					SystemMigrationLogger.info("getUpgradingTask--->restObj:"+restObj);
					// Only a result whose text is "true" returns the raw Boolean true. Any other
					// result, and any exception, ends in the generic completion message below.
					if ("true".equals(restObj.toString())) {
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					SystemMigrationLogger.info("获取是否有升级任务抛出异常:"+e.toString());
				}

				return successed("curl调用完成，请查看云端升级日志确认是否成功");
			}

			//修改单体单机的ip地址
			if ("changeSingleAloneIp".equals(ID)) {
				// Two gates apply in order: the environment must be single-machine standalone, and
				// the OS must be Windows as reported by SystemUtils.IS_OS_WINDOWS.
				if(!SingleStandAloneChangeIpService.checkSingleStandMethod()){
					return failed("当前环境不是单体单机环境，不能执行此操作");
				}
				if(!SystemUtils.IS_OS_WINDOWS){
					return failed("当前环境不是windows环境，不支持节点复制动作，无需进行此操作");
				}
				String targetStr = (String) requestBody.get("targetStr");
				// A null or empty targetStr is rejected before any change is made.
				if(null == targetStr || targetStr.length()<1){
					SystemMigrationLogger.info("请输入需要把源环境IP换成对应的目标IP地址，使用curl命令");
					return failed("请输入需要把127.0.0.1换成哪个地址，完成正确入参，再使用此curl命令");
				}
				return successed(new NodeE10StandAloneService().changeSingleAloneIp(targetStr));
			}

			// 取消节点复制任务
			if ("clearCopyNodeTask".equals(ID)) {
				// Cleans up the node-copy task, then tells the caller to refresh the page.
				new NodeCopyMigrtaionService().cleanTask();
				return successed("取消完成，请刷新页面重试");
			}
			//替换nacos数据库信息
			if ("migrationReplaceNacosDBMsg".equals(ID)) {
				String sourceStr = (String) requestBody.get("sourceStr");
				String targetStr = (String) requestBody.get("targetStr");
				String migrationUuid = (String) requestBody.get("migrationUuid");
				if (null == sourceStr || null == targetStr || null == migrationUuid) {
					return failed("未传入正确参数");
				}
				// Same three-key rule as fixNacosProperties, but here all three values are passed
				// to the update.
				return successed(NacosBakProperties.updateNacosDbMsg(migrationUuid,sourceStr,targetStr));
			}

			//迁移完成后对比迁移前后环境中的IP信息
			if ("migrationSuccessCompareIp".equals(ID)) {
				try {
					// The reply depends on msg. Text longer than one character other than "error"
					// is reported as found differences. Exactly "error" means the comparison
					// failed. Null or text of at most one character, for example "", means both
					// environments match.
					String msg = new CompareIPDiffEnv().compareDiffEnvConfitTxt();
					SystemMigrationLogger.info("migrationSuccessCompareIp---->msg:"+msg);
					if (null != msg && msg.length() > 1 && !"error".equals(msg)) {
						return successed(msg+",如不清楚是否有影响，请联系李明协助确认");
					}
					if (null != msg && msg.length() > 1 && "error".equals(msg)) {
						return successed("迁移后对比迁移前环境中的IP信息动作失败，请反馈给李明排查确认");
					}
					return successed("迁移前后环境信息正常，请继续往下操作");
				} catch (Exception e) {
					e.printStackTrace();
					SystemMigrationLogger.info("迁移完成后，对比获取迁移后环境和迁移前环境中包含的IP信息抛出异常,请联系李明确认是否继续往下:"+e.toString());
					return failed("迁移后对比迁移前环境中的IP信息动作失败:" + e.toString());
				}
			}


			//修改rpc端口
			if ("migrationReplaceRpcport".equals(ID)) {
				String startPort = (String) requestBody.get("startPort");
				String migrationUuid = (String) requestBody.get("migrationUuid");
				try {
					// startPort must parse to at least 2000, so "1999" is rejected and "8080"
					// passes. A null or non-numeric value throws NumberFormatException, which is
					// returned as a failure with the exception text.
					if (Integer.parseInt(startPort)<2000) {
						return failed("未传入正确参数");
					}
				} catch (Exception e) {
					e.printStackTrace();
					return failed("未传入正确参数:"+e.toString());
				}
				// migrationUuid is required, but only the port is passed to the updater.
				if (null == startPort || null == migrationUuid) {
					return failed("未传入正确参数");
				}
				return successed(NacosBakProperties.updateRpcPortMigration(Integer.parseInt(startPort)));
			}
			//修改shutdownport端口
			if ("migrationReplaceShutDownport".equals(ID)) {
				String startPort = (String) requestBody.get("startPort");
				String migrationUuid = (String) requestBody.get("migrationUuid");
				try {
					// Uses the same port rules as migrationReplaceRpcport: below 2000 or
					// unparsable values are refused.
					if (Integer.parseInt(startPort)<2000) {
						return failed("未传入正确参数");
					}
				} catch (Exception e) {
					e.printStackTrace();
					return failed("未传入正确参数:"+e.toString());
				}
				if (null == startPort || null == migrationUuid) {
					return failed("未传入正确参数");
				}
				return successed(NacosBakProperties.updateShutDownPortMigration(Integer.parseInt(startPort)));
			}


			// ID为空或不在允许的ID集合中时返回错误
			if (null == ID || ID.length() < 1 || !APIConstant.IDSET.contains(ID)) {
				return failedAPI("未传入正确参数");
			}

			// docker环境不做数据推送处理
			if (OutputMessageService.isDockerEnv()) {
				return failed("docker环境不做数据推送处理...");
			}

			//刷新全部服务的nacos信息
			if ("2580807dae5e4f15ba3471a1119854563".equals(ID)) {
				try {
					OutputMessageService.AllServerNacosMsgToDataModel ();
					return successed("调用刷新完成");
				} catch (Exception e) {
					return failed("请传入正确入参");
				}
			}

			//刷新ecode服务所需数据
			if ("1fc0807dae5e4f15ba3471a11198506a".equals(ID)) {
				try {
					OutputMessageService.getEcodeServiceNeedData();
					return successed("调用刷新完成");
				} catch (Exception e) {
					ToolUpgradeLogger.info("云商店调用刷新失败:"+e.toString());
					return failed("刷新失败");
				}
			}
			//合同管理模块 -- 刷新ebuilder服务数据
			if ("3fc0807dae5e4f15ba3471a111982369".equals(ID)) {
				try {
					OutputMessageService.ebuilderServiceData ();
					return successed("调用刷新完成");
				} catch (Exception e) {
					ToolUpgradeLogger.info("合同管理模块接口报错："+e.toString());
					return failed("刷新失败");
				}
			}
		}
		// Also reached when an ID passes both gates but matches none of the refresh branches.
		return null;
	}

	/**
	 * Builds the error envelope used by the ID gate. Its "success" field is the string "false",
	 * not a boolean, and "data" is always null.
	 */
	public static synchronized  JSONObject failedAPI(String message) {
		JSONObject resObj = new JSONObject();
		resObj.put("success", "false");
		resObj.put("message", message);
		resObj.put("data", null);
		return resObj;
	}

	/**
	 * Builds the matching success envelope: "success" is the string "true", the message is fixed,
	 * and the given data is placed under "data".
	 */
	public static JSONObject successedAPI(Object data) {
		JSONObject resObj = new JSONObject();
		resObj.put("success", "true");
		resObj.put("message", "获取成功");
		resObj.put("data", data);
		return resObj;
	}

}
