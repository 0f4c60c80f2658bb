/*
 * Checks jars about to be upgraded against a library folder, and manages the tools package that
 * runs the check. The batch check merges the folder's jar names with the upgrade names and runs
 * the tools package's startup script in validate mode. It then reads the JSON that the script
 * writes to a file in the user's home, groups the entries for each upgrade jar, and returns the
 * jars to report. getFile finds the tools package, initRobotTools uploads and unzips it on a
 * remote machine, and updateTools overwrites it in place.
 */
package weaver.monitor.rule.common.split;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.UtilShell;

/**
 * 部署公共方法
 */


public class SplitCommonHelper {
    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

    /**
     * 校验 jar将要升级的jar是否合法
     * 单个jar校验
     */
    public static boolean checkJarUpgrade(String jarName, String libPath) {
        return true;
    }

    /**
     * 批量jar校验
     */
    public static List<String> checkJarUpgrade(List<String> upgradeJarNames, String libPath) {
        // Holds the names of the upgrade jars to report; an empty list means every upgrade jar
        // passed.
        List<String> rs = new ArrayList<>();
        try {
            File lib = new File(libPath);
            if (!lib.exists() || !lib.isDirectory() || lib.listFiles() == null) {
                throw new Exception(libPath + "file error!");
            }
            List<String> jarNames = new ArrayList<>();
            for (File jar : lib.listFiles()) {
                jarNames.add(jar.getName());
            }
            // The validator gets the existing and the upgrade names together, so an upgrade jar
            // can be grouped with the library jars that share its group in the output.
            jarNames.addAll(upgradeJarNames);
            String checkRs = checkJarForLinux(jarNames);
            // 校验结果解析
            Map<String, List<Map<String, Object>>> jarParseRss = parseResult(upgradeJarNames, checkRs);
            // Every upgrade jar is checked; a jar absent from the check output has no group and
            // is reported.
            for (String jarName : upgradeJarNames) {
                List<Map<String, Object>> jarParseRs = jarParseRss.get(jarName);
                // 没有该jar的校验结果
                if (jarParseRs == null || jarParseRs.size() == 0) {
                    rs.add(jarName);
                    continue;
                }
                // A group holding a single entry is reported as well.
                if (jarParseRs.size() == 1) {
                    rs.add(jarName);
                    continue;
                } else if (jarParseRs.size() == 2) {
                    // 2个jar，按版本号升序排序
                    jarParseRs.sort((o1, o2) -> {
                        // Each entry must carry an integer versionNo. Sorting puts the lower
                        // version first: an upgrade at version 3 against an existing version 5 is
                        // reported, while an upgrade at 5 over an existing 3 passes.
                        int v1 = (Integer) o1.get("versionNo");
                        int v2 = (Integer) o2.get("versionNo");
                        if (v1 > v2) {
                            return 1;
                        } else {
                            return -1;
                        }
                    });
                    // 升级的jar为版本号较小的一个时记录
                    if (jarName.equals(jarParseRs.get(0).get("file"))) {
                        rs.add(jarName);
                    }
                    continue;
                } else {
                    // 多个jar冲突
                    rs.add(jarName);
                    continue;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // A check that could not run (no lib folder, no tools package, no result file) has no
            // result: the caller gets the failure, not an empty or partial list.
            throw new IllegalStateException("check jar failed: " + e.getMessage(), e);
        }

        return rs;
    }

    /**
     * Maps each upgrade jar to the first JSON array, in key iteration order, that holds an entry
     * whose file equals the jar name. Jars found in no array get no map entry.
     */
    private static Map<String, List<Map<String, Object>>> parseResult(List<String> upgradeJarNames, String checkRs) {
        Map<String, List<Map<String, Object>>> rs = new HashMap<>();
        JSONObject jsonObject = JSONObject.parseObject(checkRs);
        nextJar:
        for (String jarName : upgradeJarNames) {
            for (String key : jsonObject.keySet()) {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jso = jsonArray.getJSONObject(i);
                    if (jso.getString("file").equals(jarName)) {
                        // The array is re-serialised and parsed into a List of maps so that the
                        // caller can sort it and read file and versionNo. Jumping to nextJar stops
                        // the search at the first match.
                        rs.put(jarName, JSON.parseObject(jsonArray.toJSONString(), List.class));
                        continue nextJar;
                    }
                }
            }
        }
        return rs;
    }


    private static String checkJarForLinux(List<String> jarNames) {
        // rm 判定结果文件
        File rsFile = new File(System.getProperty("user.home") + "/validateJars.txt");
        // Removes the previous run's result so that it is never read as this run's output.
        rsFile.delete();
        // jar包校验
        String fileName = getFile("e10-allinone-tools").getName();
        List<String> cmds = new ArrayList<>();
        cmds.add("sh");
        cmds.add("startup.sh");
        cmds.add("-validate");
        cmds.add("-validateJars");
        cmds.add(String.join(",", jarNames));
        // The script runs from the bin folder of the unpacked package: PACKAGE_PATH plus the
        // package file name without .zip.
        String derector = InstallConstant.PACKAGE_PATH + fileName.replace(".zip", "") + File.separator + "bin";
        // The long argument is 1000 × 60 × 30 = 1,800,000 ms, thirty minutes.
        UtilShell.getInstance().doLinuxShellScroll(cmds, new File(derector),
                1000L * 60 * 30, "", "utf-8", "", "");

        // The verdict comes from the file the script writes, not from its console output.
        return FileUtil.read(rsFile.getAbsolutePath());
    }

    /**
     * Returns the first entry under the tools folder whose name contains fileName, or null if the
     * folder can't be listed or nothing matches. listFiles has no defined order, so with several
     * matches the choice is not fixed.
     */
    public static File getFile(String fileName) {
        File tools = new File(InstallConstant.ECOLOGY_TOOLS);
        File[] list = tools.listFiles();
        File newFile = null;
        if (list != null) {
            for (File f : list) {
                if (f.getName().contains(fileName)) {
                    newFile = f;
                    break;
                }
            }
        }
        return newFile;
    }

    /**
     * The upload must succeed before the unzip, because the unzip source path points at the
     * uploaded file. Any failed step logs and returns false.
     */
    public static boolean initRobotTools(String ip) {
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        //1.传输robot-tools包
        File toolsDir = new File(InstallConstant.ECOLOGY_TOOLS);
        if (!toolsDir.exists()) {
            logger.error("传输robot tools失败," + toolsDir.getAbsolutePath() + "不存在");
            return false;
        }

        List<String> files = new ArrayList<>();
        File tool = getFile("e10-allinone-tools");
        if (tool == null) {
            logger.error("传输robot tools失败,tools包不存在");
            return false;
        }
        files.add(tool.getAbsolutePath());
        String targetPath = monitorDir + File.separator + "app" + File.separator + "package";
        // Sends the local package into the monitor directory's app/package folder on the target
        // machine.
        String resp = HttpClient.postUpdateSecurity(ip, false, targetPath, files);
        boolean result = parseRs(resp);
        if (!result) {
            logger.error("传输robot tools失败");
            return false;
        }

        //2.解压robot-tools
        Map<String, Object> rq = new HashMap<>();
        // Unzips the uploaded package into the same folder it was uploaded to.
        rq.put("srcPath", targetPath + File.separator + tool.getName());
        rq.put("dest", targetPath);
        String unzipResponse = HttpClient.doPostSecurity("UNZIP", "e-monitor-robot-server", ip, rq);
        JSONObject jsonObject = JSON.parseObject(unzipResponse);
        Integer status = jsonObject == null ? null : jsonObject.getInteger("status");
        // A missing or unparsable response, or a missing status or status 0, counts as failure.
        if (status == null || status == 0) {
            logger.error("解压robot tools失败");
            return false;
        }
        return true;
    }


    /**
     * 更新tools
     */
    public static boolean updateTools(String newToolsPath) {
        // Copies the new file over the existing package, so its name stays the same and getFile
        // still finds it. The new file is checked first, so a missing new file is reported before
        // a missing old package.
        File tool = getFile("e10-allinone-tools");
        File newTools = new File(newToolsPath);
        if (!newTools.exists() || !newTools.isFile()) {
            logger.error("更新Tools失败,文件不存在");
            return false;
        }
        if (tool == null) {
            logger.error("更新Tools失败,原tools包不存在");
            return false;
        }

        try {
            // An I/O failure during the copy is logged and returns false.
            FileUtils.copy(newToolsPath, tool.getAbsolutePath());
        } catch (IOException e) {
            logger.error("更新Tools失败,文件不存在", e);
            return false;
        }
        return true;
    }

    /**
     * Only status 1 means success. A null response returns false, and any exception while parsing
     * or reading the status, such as a missing status, is caught and also returns false.
     */
    private static boolean parseRs(String resp) {
        try {
            if (resp == null) return false;
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** Returns ip when a machine is registered under it, else throws. */
    public static String requireKnownMachine(String ip) {
        // hasText rejects a null id, an empty id and an id made only of whitespace.
        if (ip == null || !StringUtils.hasText(MachineInfoManager.getInstance().getMachineIdByIp(ip))) {
            throw new IllegalArgumentException("unknown machine ip");
        }
        return ip;
    }
}
