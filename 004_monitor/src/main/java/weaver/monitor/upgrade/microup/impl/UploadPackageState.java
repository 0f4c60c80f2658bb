/*
 * Handles the package-upload step of an upgrade task. uploadPackage looks up the newest package
 * record for an uploaded file name and reports its code and file name. weaverPackageUpNext takes a
 * package code from the request and finds it among the refreshed history packages. It decrypts the
 * package to a zip when needed and makes it the only entry in the task's upgrade list. It then
 * decides whether check-code verification can be skipped and returns the package details. Both
 * methods rely on helpers inherited from State (failed, successed, taskManager, packageUtil,
 * uplogger), and every other override returns null in this state.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.Util;

public class UploadPackageState extends State {
    /**
     * Used only by weaverPackageUpNext, to log an exception raised while queuing the package.
     */
    private static Logger logger = LogManager.getLogger(UploadPackageState.class);


    /**
     * Like startUpgrade and stopUpgrade, task creation yields no response here; only uploadPackage
     * and weaverPackageUpNext build one.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    /**
     * Reads the fileName request attribute and asks the repository for the latest matching package
     * record. A missing record becomes a "failed to get package info" response. Otherwise the
     * success JSON carries pgCode and pgFileName, so the front end can send that code back later.
     * Any exception from the lookup is printed and turned into a failure response that includes
     * its message rather than propagating.
     */
    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String fileName = (String) request.getAttribute("fileName");
        UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
        try {
            UpPackageFile upPackage = upPackageRepository.getLatestPackageInEm(fileName);
            if (upPackage == null) {
                return failed("获取补丁包信息失败!");
            }
            String pgCode = upPackage.getPgCode();
            String pgFileName = upPackage.getPgFileName();
            JSONObject obj = successed("文件上传成功!");
            obj.put("pgCode", pgCode);
            obj.put("pgFileName", pgFileName);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return failed("文件上传异常!" + e.getMessage());
        }

    }

    /**
     * Prepares the chosen package for the next upgrade step and returns a success JSON. That JSON
     * carries packageinfo and, when verification can be skipped, notNeedVerifyCheck set to "1".
     * Each early return is a failure JSON, and the task's upgrade list is already cleared by then.
     */
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {

        String taskId = (String) request.getAttribute("taskId");
        String packageFrom = (String) request.getAttribute("packageFrom");
        // 前端只传过来补丁包编码，按编码从历史补丁包中定位补丁包
        String waitUpgradePgCode = Util.null2String(request.getAttribute("pgCode"));

        // A task id that no longer resolves means the task was cancelled, so the user is told to
        // start the upgrade again.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("当前任务已经被取消！请重新升级");
        }

        // Clearing before the existence check means every failure below leaves the task with no
        // queued package rather than one from an earlier attempt.
        upTask.getUpgradePackages().clear();
        //历史补丁包
        Map<String, UpPackageFile> localPackages = packageUtil.getAllRefreshedNormalHistoryPackage();
        // The history map is keyed by package code; a code not present on this server produces a
        // failure asking for a manual upload.
        Set<String> localPgCodeSet = localPackages.keySet();
        if (!localPgCodeSet.contains(waitUpgradePgCode)) {
            return failed("服务器上补丁包码为:" + waitUpgradePgCode + "的对应补丁包不存在,请手动上传");
        }
        // 待升级表
        CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
        //清空
        upgradePackages.clear();
        UpPackageFile upg = localPackages.get(waitUpgradePgCode);

        // Decryption runs when no decrypted path is recorded yet, and always for SDK_UP packages.
        // The target is the history directory plus the file name with ".wes" replaced by ".zip",
        // e.g. "p1.wes" becomes "p1.zip". Any existing zip is deleted first so the decryptor
        // writes a fresh file. If decryption reports false, the step fails, and the stored path is
        // set only on success.
        if (Util.isBlank(upg.getDecryptPgFullPath()) || upg.getPgType() == PackageTypeEnum.SDK_UP) {
            //解密一下获取真实补丁包
            File historyUpg_zip = new File(GCONSTUClient.historyPackage_master + upg.getPgFileName().replace(".wes", ".zip"));
            if (historyUpg_zip.exists()) {
                historyUpg_zip.delete();
            }
            EncryUtil encryUtil = new EncryUtil();
            boolean decryptRes = encryUtil.decryptPackage(upg.getHistoryFullPath(), historyUpg_zip.getAbsolutePath());
            if (!decryptRes) {
                return failed("补丁包" + upg.getPgFileName() + "编译失败！");
            }
            //把解密好的补丁包路径放进去
            upg.setDecryptPgFullPath(historyUpg_zip.getAbsolutePath());
        }

        try {
            // The package object from the history map is changed in place (root dir "ecology") and
            // becomes the single entry of the just-cleared list.
            upg.setRootDir("ecology");
            upgradePackages.add(upg);
        } catch (Exception e) {
            logger.error("", e);
            return failed("解析补丁包：" + upg.getPgFileName() + "出现异常！");
        }

        //下一步成功！开始校验升级包和服务器的兼容性
        JSONObject resJson = successed("进入下一步成功!");

        //校验是否需要校验 replace文件夹里存在replaceRule-{xxxx}.json的时候
        try {
            // Lists entries under ecology/public/replace inside the decrypted zip. A file named
            // like "replaceRule-a.json" marks the package as needing no check-code verification,
            // while "replaceRule.json" does not match because of the missing hyphen. A match also
            // force-deletes the temporary unzip path and sets the flag. Exceptions here are only
            // printed, so a listing failure falls through to the normal verification below.
            Set<String> set = Zip4jUtil.getFilesNameUnderDirectory(upg.getDecryptPgFullPath(), "ecology" + File.separator
                    + "public" + File.separator + "replace", true);
            if (!Util.isEmpty(set)) {
                for (String replaceFile : set) {
                    File replace = new File(replaceFile);
                    String fileName = replace.getName();
                    if (fileName.startsWith("replaceRule-") && fileName.endsWith(".json")) {
                        uplogger.info("jar包升级包类型，无需校验");
                        UpFileUtil.deleteFileWithForce(GCONSTUClient.unzipVersionTempPath, false);
                        resJson.put("notNeedVerifyCheck", "1");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //如果notNeedVerify==1的话 就不需要校验了
        if (!Util.null2String(resJson.get("notNeedVerifyCheck"), "0").equals("1")) {
            //校验补丁包升级包信息和服务器的兼容性
            JSONObject res = packageUtil.verifyCheckCode(upg);
            // Only status 1 changes the response: it sets the same skip flag. Any other status
            // leaves the flag unset, and nothing else from res is copied into the response.
            if (res.getIntValue("status") == 1) {
                //如果不需要校验checkCode的话
                resJson.put("notNeedVerifyCheck", "1");
            }
        }

        //往resJson中追加待升级补丁包信息（去掉checkCode）
        List<JSONObject> hisPackageList = new ArrayList<>();
        // Each queued package is converted to JSON with fastjson and its checkCode removed before
        // going to the front end; the list holds the package added above.
        for (UpPackageFile upf : upgradePackages) {
            JSONObject upgJson = (JSONObject) JSON.toJSON(upf);
            upgJson.remove("checkCode");
            hisPackageList.add(upgJson);
        }
        resJson.put("packageinfo", hisPackageList);
        try {
            // A failure to record the package's update time is logged and printed but does not
            // fail the step; resJson is still returned.
            UpPackageFileRepository upPkgRepo = new UpPackageFileRepositoryImpl();
            //更新补丁包的升级时间
            upPkgRepo.refreshUpdateTime(upg.getPgCode());
        } catch (Exception e) {
            logger.info("更新补丁包信息出现异常：" + e);
            e.printStackTrace();
        }
        return resJson;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
