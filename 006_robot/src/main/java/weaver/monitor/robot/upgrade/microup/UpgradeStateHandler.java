/*
 * Drives one server's upgrade through a fixed order of steps, with each step's own work done by a
 * newly created step object. The step methods read serverId from the params and look up its
 * process in the shared UpProcessManager singleton. If no process is found they return a failure
 * without running the step. After a step result with status 1, they advance the process: unzipping
 * leads to BAK_FILES, file backup to BAK_DB, and overwrite to EXECUTE_SQL. The health,
 * compatibility, version, skip-check, MD5 scan and OS-info calls do not touch process state.
 */
package weaver.monitor.robot.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.robot.entity.Status;
import weaver.monitor.robot.upgrade.microup.impl.BakFileState;
import weaver.monitor.robot.upgrade.microup.impl.OverwriteFileState;
import weaver.monitor.robot.upgrade.microup.impl.SkipPackageCheckState;
import weaver.monitor.robot.upgrade.microup.impl.UnzipPackageState;
import weaver.monitor.robot.upgrade.microup.impl.VersionCheckUtil;
import weaver.monitor.robot.util.Util;

public class UpgradeStateHandler {

    private Map<Enum<Status>, State> stateMap = new ConcurrentHashMap<>();
    /**
     * Obtained through getInstance, so every handler reads and changes the same process records
     * that other callers see.
     */
    UpProcessManager upProcessManager = UpProcessManager.getInstance();
    UpgradeExecutor upgradeExecutor = new UpgradeExecutor();
    UpHelper helper = new UpHelper();

    /**
     * 检测精灵健康状态
     *
     * @return JSONObject
     */
    public JSONObject checkRobotStatus() {
        JSONObject resObj = upgradeExecutor.checkRobotStatus();
        return resObj;
    }

    /**
     * 检测pg兼容性
     *
     * @return JSONObject
     */
    public JSONObject checkPgExsit(Map<String, Object> params){
        JSONObject resObj = upgradeExecutor.checkPgExsit(params);
        return resObj;
    }

    public JSONObject unzipPackage(Map<String, Object> params) {
        String serverId = Util.null2String(params.get("serverId"));
        UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
        // 未找到该服务器的升级进程
        if (upProcess == null) {
            // Stops before any status change, so an unknown or blank serverId leaves no process
            // record altered.
            return helper.failed("robot\u670d\u52a1\u5668\u4e0a\u672a\u627e\u5230\u672c\u6b21\u5347\u7ea7\u7684\u8fdb\u7a0b,\u8bf7\u91cd\u65b0\u5347\u7ea7!");
        }
        // The status is set to UNZIP_PACKAGE before unzipping starts, so a failed unzip leaves the
        // process at that step instead of its earlier status.
        upProcessManager.changeStatus(serverId, upProcess.getStatus(), Status.UNZIP_PACKAGE);

        JSONObject obj = new UnzipPackageState().unzipPackage(params);
        // getIntValue gives 0 when "status" is absent, so a result without a status key is treated
        // like a failure and does not advance the process.
        if (obj.getIntValue("status") == 1) {
            upProcessManager.changeStatus(serverId, upProcess.getStatus(), Status.BAK_FILES);
        }
        return obj;
    }

    /**
     * 跳过升级包检查
     */
    public JSONObject skipPackageCheck(Map<String, Object> params) {
        return new SkipPackageCheckState().skipPackageCheck(params);
    }

    public JSONObject getVersionInfo(Map<String, Object> params){
       return new VersionCheckUtil().getVersionInfo(params);
    }

    /**
     * 历史文件备份
     */
    public JSONObject bakFiles(Map<String, Object> params) {
        String serverId = Util.null2String(params.get("serverId"));
        UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
        // Unlike unzipPackage, this step sets no in-progress status first; the status changes only
        // after the backup succeeds.
        if (upProcess == null) {
            return helper.failed("robot\u670d\u52a1\u5668\u4e0a\u672a\u627e\u5230\u672c\u6b21\u5347\u7ea7\u7684\u8fdb\u7a0b,\u8bf7\u91cd\u65b0\u5347\u7ea7!");
        }
        JSONObject obj = new BakFileState().bakFiles(params);
        if (obj.getIntValue("status") == 1) {
            upProcessManager.changeStatus(serverId, upProcess.getStatus(), Status.BAK_DB);
        }
        return obj;
    }

    /**
     * 覆盖解压出来的文件到服务所在的文件夹内
     */
    public JSONObject overwriteFile(Map<String, Object> params) {
        String serverId = Util.null2String(params.get("serverId"));
        UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
        if (upProcess == null) {
            return helper.failed("robot\u670d\u52a1\u5668\u4e0a\u672a\u627e\u5230\u672c\u6b21\u5347\u7ea7\u7684\u8fdb\u7a0b,\u8bf7\u91cd\u65b0\u5347\u7ea7!");
        }
        JSONObject obj = new OverwriteFileState().overwriteFile(params);
        // Only a status of exactly 1 moves the process on to EXECUTE_SQL; any other value leaves
        // it at its current status for a retry.
        if (obj.getIntValue("status") == 1) {
            upProcessManager.changeStatus(serverId, upProcess.getStatus(), Status.EXECUTE_SQL);
        }
        return obj;
    }

    /**
     * The md5 of every file (.sql aside) under each folder of scanPaths (comma separated): data is
     * {folder: [{filePath, md5}]}, the paths relative to the folder.
     */
    public JSONObject scanMD5(Map<String, Object> params) {
        // The ordered JSONObject keeps folders in the order they were given, so the data lists
        // them as scanPaths lists them.
        JSONObject md5s = new JSONObject(true);
        try {
            // Blank entries are skipped, so "a,,b" scans only a and b, and an empty scanPaths
            // returns success with empty data.
            for (String path : Util.null2String(params.get("scanPaths")).split(",")) {
                if (Util.isNotBlank(path)) {
                    // The first path that is not a folder aborts the scan, and folders already
                    // scanned are dropped rather than returned.
                    if (!new java.io.File(path).isDirectory()) {
                        return helper.failed("scanMD5: no folder " + path);
                    }
                    // geneMd5Str returns the folder's file list as a JSON array string, which is
                    // parsed so it nests as an array rather than as text.
                    md5s.put(path, com.alibaba.fastjson.JSON.parseArray(UpgradeExecutor.geneMd5Str(path)));
                }
            }
        } catch (java.io.IOException e) {
            return helper.failed("scanMD5 failed: " + e.getMessage());
        }
        JSONObject resObj = helper.successed("scanMD5 success");
        resObj.put("data", md5s);
        return resObj;
    }

    /**
     * 获取操作系统信息
     *
     * @return JSONObject
     */
    public JSONObject getUpOsInfo() {

        try {
            String osArch = Util.null2String(System.getProperties().getProperty("os.arch"));
            String osName = Util.null2String(System.getProperties().getProperty("os.name"));
            // Both properties must be non-blank; if either is missing or empty, the method falls
            // through to the failure result.
            if (Util.isNotBlank(osArch) && Util.isNotBlank(osName)) {
                JSONObject resObj = helper.successed("get UpOsInfo success");
                resObj.put("osArch", osArch);
                resObj.put("osName", osName);
                return resObj;
            }
        } catch (Exception e) {
            // The exception is only printed, and the caller then gets the same failure result as
            // when a property is blank.
            e.printStackTrace();
        }
        return helper.failed("get UpOsInfo failed");
    }

}
