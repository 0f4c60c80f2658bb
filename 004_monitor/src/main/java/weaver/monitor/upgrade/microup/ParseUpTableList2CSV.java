/*
 * Reads the table-change JSON file from the first upgrade package of a task and writes a CSV of
 * database and table pairs, then copies it to the web app's download folder. Each JSON entry's
 * serviceName is looked up against the project names of the task's upgrade processes to find a
 * database. Entries whose sqlFolder is commondb or languagepack go to the eteams database instead.
 * Every outcome is returned as an UpHelper result object, and a success also carries the CSV file
 * name and download path.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

/**
 * 解析升级包sql脚本涉及表清单文件，按库名生成csv文件
 */
public class ParseUpTableList2CSV {
	/**
	 * Used only by the outer catch, to log failures together with the task id.
	 */
	private static UpgradeLogger uplogger = new UpgradeLogger();

	/**
	 * 解析指定任务中的表清单数据，暂时只取第一个升级包文件解析表清单文件
	 */
	public static JSONObject parse(UpTask upTask) {
		if (upTask == null) {
			return UpHelper.failed("升级任务为空，无法解析升级包中的升级包sql脚本涉及表清单文件");
		}
		String taskId = upTask.getTaskId();
		JSONObject result = null;
		try {
			// The setting defaults to "0" when it is unset, so the feature runs only when it is
			// explicitly set to "1".
			if (!"1".equals(UpSettingEnum.OPEN_DOWNLOAD_UP_TABLE_LIST.getPropVal("0"))) {
				return UpHelper.failed("无需解析脚本涉及的表清单");
			}

			List<UpPackageFile> packages = upTask.getUpgradePackages();
			if (packages == null || packages.isEmpty()) {
				return UpHelper.failed("未找到升级包");
			}
			// Only the first package is used; any further packages in the task are ignored.
			UpPackageFile upg = packages.get(0);

			// 参考：/root/webas9/weaver/ecology/services/dfs/ecology_12122/public/other/tableChange/
			String searchPath = GCONSTUClient.unzipVersionTempPath+"ecology_"+upg.getPgCode()+"/public/other/tableChange/";
			// Looks for files whose names match the "serviceTableChange-" prefix. Only the first
			// path returned is parsed.
			List<String> upTablesList = UpFileUtil.getAllFilePath(searchPath, "serviceTableChange-");
			if (upTablesList == null || upTablesList.isEmpty()) {
				return UpHelper.failed("本次升级包中未检测到有升级包sql脚本涉及表清单文件，不做解析");
			}
			String filePath = upTablesList.get(0);
			String content = FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8);
			// [{"tableNames":["um_propserver","um_propstore","um_sysprop"],"microServerCode":"other","sqlFolder":"commondb","serviceName":"-eteamswork"}]
			JSONArray jsonArray = JSONObject.parseArray(content);

			// 先获取本次要升级的服务名与数据库的关联关系
			Map<String, String> server2dbname = new HashMap<>();

			// The key is the project name. If two processes share a project name, the later one's
			// main database overwrites the earlier one.
			for (UpProcess upProcess : upTask.getUpProcessMap().values()) {
				UpServerInfo serverInfo = upProcess.getUpServerInfo();
				if (serverInfo != null) {
					server2dbname.put(serverInfo.getProjectName(), serverInfo.getMainDb());
				}
			}

			// 取eteams的库名
			String eteams = DBUtil.getFinalDB("eteams");

			// 每个库默认带上的升级记录表
			Set<String> defaultTables = new HashSet<>(Arrays.asList("up_sqlfileloginfo", "up_ecologyuplist", "up_microserviceversion"));

			// 按库名汇总表名，多个服务可能对应同一个库
			Map<String, Set<String>> csvData = new HashMap<>();

			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				String serviceName = json.getString("serviceName");
				String sqlFolder = json.getString("sqlFolder");
				JSONArray tableNames = json.getJSONArray("tableNames");

				// A service that is not among the task's processes yields null here. Its entry is
				// then skipped unless the sqlFolder override below applies.
				String dbName = server2dbname.get(serviceName);

				// 处理common和languagepack的表时，其是取eteams库，而不是微服务自身库
				if ("commondb".equals(sqlFolder) || "languagepack".equals(sqlFolder)) {
					dbName = eteams;
				}

				// 把所有的库名的表名收集起来（commondb和languagepack的表都放在eteams库中）
				if (dbName != null) {
					// Several services on the same database merge into one set. For example,
					// services with tables {a,b} and {b,c} on database X give X the three default
					// tables plus a, b and c.
					Set<String> tableSet = csvData.computeIfAbsent(dbName, k -> new HashSet<>());
					// 如果没有表，先添加默认的表
					if (tableSet.isEmpty()) {
						// A new set is always empty, so the default tables are added exactly once,
						// when a database is first seen.
						tableSet.addAll(defaultTables);
					}

					tableSet.addAll(tableNames.toJavaList(String.class));
				}
			}

			// 文件名取第一个升级包的包名，没有升级包时取默认名称
			List<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
			// For example, "pkg_1.wes" becomes "pkg_1_upTableList.csv". replace removes every
			// ".wes" in the name, not only the suffix.
			String upTablesCsvName = (Util.isEmpty(upgradePackages) ? "未知包名" : upgradePackages.get(0).getPgFileName()).replace(".wes", "") + "_upTableList.csv";
			String upTablesCsvNamePath = GCONSTUClient.upTablesCsvPath + upTablesCsvName;
			String downloadFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + upTablesCsvName;
			File file = new File(upTablesCsvNamePath);

			// An old file is deleted first so the CSV holds only this run's rows. If it cannot be
			// deleted, the method fails rather than write into it.
			if (file.exists() && !file.delete()) {
				return UpHelper.failed("无法删除已存在的CSV文件：" + upTablesCsvNamePath);
			}

			if (!file.exists()) {
				try {
					UpFileUtil.createNewFile(file);
				} catch (Exception e) {
					e.printStackTrace();
					return UpHelper.failed("创建升级包sql脚本涉及表清单CSV文件出现异常！" + e.getMessage());
				}

			}

			try (CsvWriter writer = CsvUtil.getWriter(file.getAbsolutePath(), StandardCharsets.UTF_8)) {
				// 表头首列带BOM，便于Excel按UTF-8识别
				String[] columnNames = { "\ufeff库名", "表名（up_开头的表如果不存在可忽略）" };
				writer.write(columnNames);

				// Row order follows HashMap and HashSet iteration, so neither databases nor tables
				// come out sorted.
				for (Map.Entry<String, Set<String>> entry : csvData.entrySet()) {
					String dbName = entry.getKey();
					for (String tableName : entry.getValue()) {
						writer.write(new String[] { dbName, tableName });
					}
				}
			} catch (Exception e) {
				return UpHelper.failed("写入CSV文件异常：" + e.getMessage());
			}

			// 然后复制到download目录供下载
			UpFileUtil.copyFile(new File(upTablesCsvNamePath), new File(downloadFilePath));
			result = UpHelper.successed("已生成升级包sql脚本涉及表清单文件，请下载！");
			result.put("filename", upTablesCsvName);
			result.put("fullpath", downloadFilePath);
		} catch (Exception e) {
			// Any other exception, including a JSON parse or read error, is logged with the task
			// id and returned as a failure.
			uplogger.info("解析升级包表清单失败，任务ID: " + taskId + ", 异常原因: " + e);
			result = UpHelper.failed("解析失败：" + e.getMessage());
		}
		return result;
	}

}
