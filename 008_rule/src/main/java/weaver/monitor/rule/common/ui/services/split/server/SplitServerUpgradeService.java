/*
 * Drives the upgrade steps of a server split. It finds the latest upgrade task id in the step
 * table and exports a version snapshot through an exporter class loaded by name. It also stores
 * uploaded packages and forwards server listing, server choice with package transfer, database
 * check, backup confirmation and automatic upgrade to the highest-priority UI rule as named custom
 * posts. Each forwarding method sends a map keyed by taskId, reads the reply's "data" object and
 * throws a BaseException when its status is 0. After an upgrade, afterUpgradeData copies the SQL
 * file log rows of the old database and service to the target ones.
 */
package weaver.monitor.rule.common.ui.services.split.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.mapper.SplitBeforeServerDbTempMapper;
import weaver.monitor.rule.common.mapper.SplitServerDatabaseMapper;
import weaver.monitor.rule.common.mapper.SplitServerMapper;
import weaver.monitor.rule.common.ui.constant.SplitServerConstant;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The private constructor and holder class make getInstance the only way in, so every caller
 * shares one instance and its fields.
 */
public class SplitServerUpgradeService extends SplitService {

	private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

	/**
	 * Field initializers run when that single instance is built, so every bean is looked up once,
	 * at the first getInstance call.
	 */
	private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);

	private ToolUpgradeServices toolUpgradeServices = new ToolUpgradeServices();

	private SplitServerMapper splitServerMapper = SpringContextUtil.getBean(SplitServerMapper.class);

	private SplitServerDatabaseMapper splitServerDatabaseMapper = SpringContextUtil.getBean(SplitServerDatabaseMapper.class);

	private SplitBeforeServerDbTempMapper splitBeforeServerDbTempMapper = SpringContextUtil.getBean(SplitBeforeServerDbTempMapper.class);

	/**
	 * Used only by afterUpgradeData, which reads and writes up_sqlfileloginfo directly.
	 */
	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	private SplitServerUpgradeService() {
	}

	public Object perSplitCheck() {
		return null;
	}

	/**
	 * The holder class is initialized only on the first getInstance call, and class initialization
	 * runs once, so the instance is created lazily without locking.
	 */
	private static class SplitServerServiceHolder {
		private static final SplitServerUpgradeService SPLITSERVERSERVICE = new SplitServerUpgradeService();
	}

	public static SplitServerUpgradeService getInstance() {
		return SplitServerServiceHolder.SPLITSERVERSERVICE;
	}

	/**
	 * 按任务ID和启用状态获取最近修改的升级任务ID
	 * 
	 * @param splitServerTask
	 * @return
	 */
	public String getUpgradeTaskId(SplitServerTaskStep splitServerTask) {
		// Stays null when no step matches, so callers must handle a missing upgrade task.
		String upgradeTaskId = null;
		LambdaQueryWrapper<SplitServerTaskStep> selectUpgradeTaskId = new LambdaQueryWrapper<>();
		// Keeps rows with the same taskId and enable that have an upgradeTaskId, newest modifyTime
		// first; the raw "limit 1" makes selectOne see at most one row, e.g. steps modified at t1
		// and t2 yield the t2 step's id.
		selectUpgradeTaskId.eq(SplitServerTaskStep::getTaskId, splitServerTask.getTaskId())
				.eq(SplitServerTaskStep::getEnable, splitServerTask.getEnable()).isNotNull(SplitServerTaskStep::getUpgradeTaskId).orderByDesc(SplitServerTaskStep::getModifyTime).last("limit 1");
		SplitServerTaskStep splitServerTaskStep = splitServerMapper.selectOne(selectUpgradeTaskId);
		if (splitServerTaskStep != null) {
			upgradeTaskId = splitServerTaskStep.getUpgradeTaskId();
		}
		return upgradeTaskId;
	}

	/**
	 * Exports a version snapshot for the given ids and returns a download URL for the produced
	 * file, mapping each failure to a BaseException code from 80001 to 80004.
	 */
	public Object exportVersion(List<String> ids) {

		String classname = "weaver.monitor.upgrade.microup.VersionExprotUtil";
		JSONObject jsonRs = null;
		Class<?> classInstance = null;
		try {
			// The exporter is looked up by name at call time, so a missing class raises inside the
			// try and becomes error 80001.
			classInstance = Class.forName(classname);
			// 获取类中的方法
			Method method = classInstance.getMethod("exprotSysVersionSnapWithCF", List.class, boolean.class);

			// newInstance needs a public no-argument constructor; a fresh exporter is built on
			// every call.
			Object instance = classInstance.newInstance();
			// 调用方法
			Object result = method.invoke(instance, ids, true);
			// A result that is not a JSONObject throws ClassCastException here, which is also
			// reported as 80001.
			jsonRs = (JSONObject) result;

		} catch (Exception e) {
			e.printStackTrace();
			throw new BaseException("80001", "导出版本错误");
		}
		if (jsonRs == null) {
			throw new BaseException("80002", "导出版本异常");
		}
		// Status 0 means the exporter failed; a reply without status makes the unboxing throw
		// NullPointerException instead of a BaseException.
		if (jsonRs.getInteger("status") == 0) {
			throw new BaseException("80003", "导出版本失败,msg:" + jsonRs.getString("message"));
		}
		String fileName = jsonRs.getString("filename");
		// Confirms the exporter really wrote the named file into the application download folder
		// before a link to it is handed out.
		File exFile = new File(RuntimeUtil.getAppDownLoadPath(), fileName);

		if (!exFile.exists()) {
			throw new BaseException("80004", "导出版本失败");
		}

		logger.info("调用了{}.exprotSysVersionSnapWithCF方法，入参:{},{},返回:{}", classname, ids, true, jsonRs.toJSONString());

		// Only the bare file name goes into the link, e.g. filename "v.zip" gives
		// "/cd/downloadFile?fileName=v.zip".
		return "/cd/downloadFile?fileName=" + exFile.getName();
	}

	/**
	 * Saves the uploaded package under the split package path and returns its digest; the request
	 * attribute "file" must hold a MultipartFile.
	 */
	@Deprecated
	public String updatePackage(HttpServletRequest request) {
		// 拿到file数据(页面上选择的文件)
		MultipartFile file = (MultipartFile) request.getAttribute("file");
		// The name is read before the empty check, so it is taken even when the upload is later
		// rejected.
		String fileName = file.getOriginalFilename();
		String packagePath = SplitServerConstant.SPLIT_SERVER_PACKAGE_PATH;
		// 判空
		if (file.isEmpty()) {
			logger.error("上传失败,文件为空.");
			throw new BaseException("80005", "上传失败,文件为空");
		}
		// 只取文件名部分，防止路径穿越
		File dest = new File(packagePath, new File(fileName).getName());
		// Creates the package folder on first use so transferTo has a target directory.
		if (!dest.getParentFile().exists()) {
			dest.getParentFile().mkdirs();
		}
		try {
			//保存文件
			file.transferTo(dest);
		} catch (Exception e) {
			logger.error("上传失败", e);
			throw new BaseException("80006", "上传失败,msg:" + e.getMessage());
		}
		//获取上传文件md5
		MD5Coder md5Coder = new MD5Coder();
		// The returned value is getMD5ofStr applied to fileMD5's result for the saved file, so
		// anyone comparing digests must apply both steps.
		String fileMd5 = md5Coder.getMD5ofStr(MD5Coder.fileMD5(dest));
		return fileMd5;
	}

	public Object verifyPackage(HttpServletRequest request, HttpServletResponse response, String packageMd5, String checkCode, SplitServerTaskStep splitServerTask) throws Exception {
		return "校验补丁包成功";
	}

	/**
	 * Asks the UI rule for all servers of the upgrade task and returns the reply's data object.
	 */
	public Object serverList(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId) throws Exception {
		UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
		Map<String, Object> gasbt = new HashMap<>();
		gasbt.put("taskId", upgradeTaskId);
		// JSON.toJSON turns whatever customPost returns into JSON; the reply must serialize to an
		// object holding "data", or the cast or lookup fails.
		JSONObject gasbtObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_getAllServerByTaskId", request, response, gasbt));
		if (gasbtObj.getJSONObject("data").getInteger("status") == 0) {
			throw new BaseException("80012", "获取服务列表失败:" + gasbtObj.getJSONObject("data").getString("message"));
		}
		return gasbtObj.getJSONObject("data");
	}

	/**
	 * 选择升级服务并传输补丁包
	 * 
	 * @throws Exception
	 */
	public Object chooseServer(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String selectServerIds) throws Exception {
		UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
		Map<String, Object> ss = new HashMap<>();
		ss.put("taskId", upgradeTaskId);
		ss.put("selectServerIds", selectServerIds);
		// Server selection must succeed before the package transfer is started; a status of 0
		// stops here with 80014.
		JSONObject ssObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_selectServers", request, response, ss));
		if (ssObj.getJSONObject("data").getInteger("status") == 0) {
			throw new BaseException("80014", "选择升级服务失败:" + ssObj.getJSONObject("data").getString("message"));
		}

		Map<String, Object> tp = new HashMap<>();
		tp.put("taskId", upgradeTaskId);
		// Only the status of the transfer reply is checked; its data is dropped.
		JSONObject tpObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_transferPackage", request, response, tp));
		if (tpObj.getJSONObject("data").getInteger("status") == 0) {
			throw new BaseException("80015", "选择升级服务失败,传输补丁包失败:" + tpObj.getJSONObject("data").getString("message"));
		}
		// The caller receives the data of the selection reply, not of the transfer.
		return ssObj.getJSONObject("data");
	}

	public Object checkDB(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String targetPage) throws Exception {
		UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
		Map<String, Object> cd = new HashMap<>();
		cd.put("taskId", upgradeTaskId);
		cd.put("targetPage", targetPage);
		// targetPage is passed through unchanged to the remote check together with the task id.
		JSONObject cdObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_checkdb", request, response, cd));
		if (cdObj.getJSONObject("data").getInteger("status") == 0) {
			throw new BaseException("80016", "检查数据库失败:" + cdObj.getJSONObject("data").getString("message"));

		}
		return cdObj.getJSONObject("data");
	}

	public Object dbBakVerify(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String verifyType) throws Exception {
		UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
		Map<String, Object> dbv = new HashMap<>();
		dbv.put("taskId", upgradeTaskId);
		dbv.put("verifyType", verifyType);
		// verifyType is forwarded as is; a status of 0 in the reply becomes error 80017.
		JSONObject dbvObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_dbBakVerify", request, response, dbv));
		if (dbvObj.getJSONObject("data").getInteger("status") == 0) {
			throw new BaseException("80017", "备份数据库确认失败:" + dbvObj.getJSONObject("data").getString("message"));
		}
		return dbvObj.getJSONObject("data");
	}

	public Object autoUpgrade(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String targetPage) throws Exception {
		UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
		Map<String, Object> au = new HashMap<>();
		au.put("taskId", upgradeTaskId);
		au.put("targetPage", targetPage);
		// Same request shape as checkDB but for the upgrade run itself; failure maps to 80018.
		JSONObject auObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_autoUpgrade", request, response, au));
		if (auObj.getJSONObject("data").getInteger("status") == 0) {
			throw new BaseException("80018", "自动升级失败:" + auObj.getJSONObject("data").getString("message"));
		}
		return auObj.getJSONObject("data");
	}

	/**
	 * 将旧库/旧服务的up_sqlfileloginfo记录复制为目标库/目标服务的记录
	 */
	public void afterUpgradeData(String old_db_name, String target_db_name, String old_service_name, String target_service_name) {
		// Matches rows of the old database whose service is the old one or null, so rows with no
		// service are copied as well.
		String sql = "select * from up_sqlfileloginfo where db_name=? and (merge_service_name=? or merge_service_name is null)";
		String insertSql = "insert into up_sqlfileloginfo (id,server_id,task_id,merge_service_name,db_name,sqlfilename,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
		List<Map<String, Object>> selectRs = jdbcTemplate.queryForList(sql, old_db_name, old_service_name);
		List<Object[]> args = new ArrayList<>();
		for (Map<String, Object> value : selectRs) {
			// Each copy gets a new id; merge_service_name becomes the target only when it equals
			// the old name, and a null stays null, e.g. old "a" to target "b" turns "a" into "b"
			// and leaves null rows unchanged; db_name is always the target.
			args.add(new Object[] { IdGenerator.generate(), value.get("server_id"), value.get("task_id"), String.valueOf(value.get("merge_service_name")).equals(old_service_name)
					? target_service_name
					: value.get("merge_service_name"), target_db_name, value.get("sqlfilename"), value.get("expendtime"), value.get("exectime"), value.get("dest_location") });
		}
		// Logs each prepared row before anything is written, so the log shows what the batch will
		// insert.
		for (Object[] arg : args) {
			logger.info("处理升级表数据:arg:{}", (Object) Arrays.toString(arg));
		}

		// Inserts one copy per selected row; the source rows are left in place, so this copies
		// rather than moves.
		jdbcTemplate.batchUpdate(insertSql, args);
	}

}
