/*
 * Forms the abstract base for upgrade states. Each subclass supplies three steps (unzipPackage,
 * bakFiles, overwriteFile), each taking a parameter map and returning a JSONObject result. Each
 * instance gets its own upgrade helper, logger, MD5 coder and date formatter. The process manager
 * and client come from their getInstance calls, while fileUtils and displaceDirs are static and
 * shared by every state. The successed and failed overloads delegate to UpHelper, passing null
 * when no UpProcess is given.
 */
package weaver.monitor.robot.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.MD5Coder;

/**
 * 各种状态抽象类
 */

public abstract class State {

    public UpProcessManager upProcessManager = UpProcessManager.getInstance();

    public GCONSTUClient gconstuclient = GCONSTUClient.getInstance();

    public UpHelper helper = new UpHelper();

    public static FileUtils fileUtils = new FileUtils();

    public UpgradeLogger uplogger = new UpgradeLogger();

    public MD5Coder md5Coder = new MD5Coder();

    public SimpleDateFormat yMd = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * These are two paths relative to a server install root, shared by all states; Arrays.asList
     * yields a fixed-size list, so add or remove calls on it throw.
     */
    public static List<String> displaceDirs = Arrays.asList("webapps/ROOT/WEB-INF/classes/org/springframework", "webapps/ROOT/WEB-INF/classes/com/baomidou");

    public abstract JSONObject unzipPackage(Map<String, Object> params);
    public abstract JSONObject bakFiles(Map<String, Object> params);
    public abstract JSONObject overwriteFile(Map<String, Object> params);

    public JSONObject successed(String message) {
        return helper.successed(message, null);
    }

    public JSONObject failed(String message) {
        return helper.failed(message, null);
    }

    public JSONObject successed(String message, UpProcess upProcess) {
        return helper.successed(message, upProcess);
    }

    public JSONObject failed(String message, UpProcess upProcess) {
        return helper.failed(message, upProcess);
    }
}
