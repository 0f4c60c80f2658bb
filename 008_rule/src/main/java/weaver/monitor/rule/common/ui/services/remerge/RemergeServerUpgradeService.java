/*
 * Exports a system version snapshot and returns the exported file. It loads an upgrade utility
 * class by name, calls its export method reflectively and reads the JSON result for a status and a
 * file name. The file is then resolved in the application download directory. Every failure path
 * ends in a BaseException with code "500", and the call is logged only after the file is confirmed
 * to exist.
 */
package weaver.monitor.rule.common.ui.services.remerge;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.model.BaseException;

public class RemergeServerUpgradeService {

    private static Logger logger = Logger.getLogger(LoggerType.REMERGE_SERVER_LOGGER);

    private RemergeServerUpgradeService() {

    }

    private static class RemergeServerUpgradeServiceHolder {
        private static final RemergeServerUpgradeService HOLDER = new RemergeServerUpgradeService();
    }

    public static RemergeServerUpgradeService getInstance() {
        return RemergeServerUpgradeServiceHolder.HOLDER;
    }

    /**
     * 导出版本
     */
    public File exportVersion() {
        // The class is resolved at runtime by name. If it is absent, Class.forName throws, and the
        // catch below turns that into a BaseException.
        String classname = "weaver.monitor.upgrade.microup.VersionExprotUtil";
        JSONObject jsonRs = null;
        Class<?> classInstance = null;
        try {
            classInstance = Class.forName(classname);
            Method method = classInstance.getMethod("exprotSysVersionSnapWithCF", List.class, boolean.class);
            Object o = classInstance.newInstance();
            // Passes null for the List parameter and true for the boolean. Because the JSONObject
            // cast sits inside the try, a result of another type is also reported as an export
            // error.
            Object result = method.invoke(o, null, true);
            jsonRs = (JSONObject) result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("500", "导出版本错误");
        }

        if (jsonRs == null) {
            throw new BaseException("500", "导出版本异常");
        }

        // A status of 0 means the export failed, and its message is carried into the exception
        // text.
        if (jsonRs.getInteger("status") == 0) {
            throw new BaseException("500", "导出版本失败,msg:" + jsonRs.getString("message"));
        }

        String fileName = jsonRs.getString("filename");
        // The returned name is resolved against the download path. A name whose file was never
        // written fails the existence check below.
        File exFile = new File(RuntimeUtil.getAppDownLoadPath(), fileName);
        if (!exFile.exists()) {
            throw new BaseException("500", "导出版本失败");
        }
        logger.info("调用了{}.exprotSysVersionSnapWithCF方法，入参,{},返回:{}",
                classname, true, jsonRs.toJSONString());
        return exFile;
    }
}
