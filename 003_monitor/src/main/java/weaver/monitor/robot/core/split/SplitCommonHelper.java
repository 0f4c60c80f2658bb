/*
 * Decides which candidate jars may be upgraded into a lib directory by running an external
 * validation tool and reading its JSON report. checkJarUpgrade adds the candidates to the names
 * already in lib and hands them to checkJarForLinux. That method runs the tool's startup.sh, found
 * through getFile, and reads the result file in the user's home. parseResult maps each candidate
 * to the report group naming it, and the size of that group decides whether it is kept.
 */
package weaver.monitor.robot.core.split;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilShell;

public class SplitCommonHelper {

	/**
	 * 检查给定的jar包信息是否可以升级
	 * @param jarName jar名
	 * @param libPath lib下jar包路径
	 * @return 始终为true
	 */
	public static boolean checkJarUpgrade(String jarName, String libPath) {
		return true;
	}
	
	/**
	 * 检查给定的jar包信息是否可以升级
	 * @param upgradeJarNames 需要检查的jar名
	 * @param libPath lib下jar包路径
	 * @return 可以升级的jar名
	 */
	public static List<String> checkJarUpgrade(List<String> upgradeJarNames, String libPath) {
		List<String> rs = new ArrayList<>();
		try {
			File lib = new File(libPath);
			// A missing or unlistable lib directory becomes a failure through the catch below, not
			// an empty result.
			if (!lib.exists() || !lib.isDirectory() || lib.listFiles() == null) {
				throw new Exception(libPath + "file error!");
			}
			List<String> jarNames = new ArrayList<>(); // 全部jar名
			for (File jar : lib.listFiles()) {
				jarNames.add(jar.getName());
			}
			jarNames.addAll(upgradeJarNames); // 一并进行检测

			// 调用校验工具
			String checkRs = checkJarForLinux(jarNames); 
			
			// 解析结果
			Map<String, List<Map<String, Object>>> jarParseRss = parseResult(upgradeJarNames, checkRs);
			
			// 找出需要升级的版本
			for (String jarName : upgradeJarNames) {
				List<Map<String, Object>> jarParseRs = jarParseRss.get(jarName);
				// Candidates absent from the report, and groups of one or of more than two
				// entries, are kept; only a pair is filtered.
				if(jarParseRs == null || jarParseRs.size() == 0) { // 列表为空 直接放行
					rs.add(jarName);
					continue;
				}
				if(jarParseRs.size() == 1) {
					// 放行
					rs.add(jarName);
				} else if(jarParseRs.size() == 2) {
					// 按versionNo升序排序, 第一个是当前jar时放行
					jarParseRs.sort((o1, o2) -> (int)o1.get("versionNo") > (int)o2.get("versionNo")? 1 : -1);
					if(jarName.equals(jarParseRs.get(0).get("file"))) {
						rs.add(jarName);
					}
				} else {
					// 放行
					rs.add(jarName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A check that could not run has no result: the caller gets the failure, not an empty list.
			throw new IllegalStateException("check jar failed: " + e.getMessage(), e);
		}
		return rs;
	}
	
	/**
	 * 解析结果
	 * @param upgradeJarNames
	 * @param checkRs 校验工具输出的JSON
	 * @return
	 */
	private static Map<String, List<Map<String, Object>>> parseResult(List<String> upgradeJarNames, String checkRs) {
		Map<String, List<Map<String, Object>>> rs = new HashMap<>();
		// The first array whose objects name the candidate in their file field becomes its list,
		// and the labelled continue moves on to the next candidate.
		JSONObject jsonObject = JSONObject.parseObject(checkRs);
		nextJar:
		for (String jarName : upgradeJarNames) {
			for (String key : jsonObject.keySet()) {
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jso = jsonArray.getJSONObject(i);
					if(jso.getString("file").equals(jarName)) {
						// 找见
						rs.put(jarName, JSON.parseObject(jsonArray.toJSONString(), List.class)); continue nextJar;
					} 
				}
			}
		}
		return rs;
	}
	
	private static String checkJarForLinux(List<String> jarNames) {
		File rsFile = new File(System.getProperty("user.home") + "/validateJars.txt");
		// The old result file is removed first, so the read below only sees this run's output.
		rsFile.delete(); // 删除文件
		String fileName = getFile("e10-allinone-tools").getName();
		List<String> cmds = new ArrayList<>();
        cmds.add("sh"); cmds.add("startup.sh"); cmds.add("-validate"); cmds.add("-validateJars"); cmds.add(String.join(",", jarNames));
        String derector = RuntimeUtil.getAppPath() + File.separator + "package" + File.separator + fileName.replace(".zip", "") + File.separator + "bin";
        UtilShell.getInstance().doLinuxShellScrollNormal(cmds, new File(derector), null, 1800000L, "", "utf-8", "", "");
        return FileUtil.read(rsFile.getAbsolutePath());
	}
	
	/**
	 * Returns the first regular file in the package directory whose name contains the given text,
	 * or null if none matches or the directory cannot be listed.
	 */
	public static File getFile(String fileName) {
		File tools = new File(RuntimeUtil.getAppPath() + File.separator + "package");
		File[] list = tools.listFiles();
		File newFile = null;
		if (list != null) {
			for (File f : list) {
				if (f.isFile()) {
					if(f.getName().contains(fileName)) {
						newFile = f;
						break;
					}
				}
			}
		}
		return newFile;
	}
}
