/*
 * Handles the package stage of a Docker upgrade: uploadPackage and weaverPackageUpNext do the
 * work, and the other steps return null here. uploadPackage looks up the most recent stored
 * package for the uploaded file name and returns its code and file name. weaverPackageUpNext takes
 * that code and finds the package among the local history packages. It decrypts the package to a
 * zip when needed and makes it the task's only upgrade package. It then decides whether check-code
 * verification can be skipped and returns the package data without its checkCode.
 */
package weaver.monitor.upgrade.dockerup.impl;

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
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.Util;

public class DockerUploadPackageState extends DockerState {

    private static Logger logger = LogManager.getLogger(DockerUploadPackageState.class);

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
     * 1. 获取上传的本次升級的補丁包
     *
     * @param request
     * @return 上传的补丁包的补丁包编码文件名等信息
     */
    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String fileName = (String) request.getAttribute("fileName");
        UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
        try {
            // A missing record and a thrown exception both return a failure, and the exception's
            // message is appended to the failure text.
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
     * 进入下一步：从本地历史补丁包中取出待升级的补丁包，必要时解密，并返回补丁包信息
     *
     * @param request
     * @return 补丁包信息及是否无需校验
     */
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String packageFrom = (String) request.getAttribute("packageFrom");
        String waitUpgradePgCode = Util.null2String(request.getAttribute("pgCode"));
        // A null task means the upgrade was cancelled, so the call fails before touching any
        // package state.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("当前任务已经被取消！请重新升级");
        }
        // The list is cleared before the existence check, so a pgCode that is not found still
        // leaves the task with no upgrade packages.
        upTask.getUpgradePackages().clear();
        Map<String, UpPackageFile> localPackages = packageUtil.getAllRefreshedNormalHistoryPackage();

        Set<String> localPgCodeSet = localPackages.keySet();
        // pgCode falls back to an empty string when absent, which fails this check unless the map
        // has an empty-string key.
        if (!localPgCodeSet.contains(waitUpgradePgCode)) {
            return failed("服务器上补丁包码为:" + waitUpgradePgCode + "的对应补丁包不存在,请手动上传");
        }
        CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
        upgradePackages.clear();
        // 先解密
        UpPackageFile upg = localPackages.get(waitUpgradePgCode);

        // Decryption runs when no decrypted path is recorded yet, and always for SDK_UP packages
        // even when one is recorded.
        if (Util.isBlank(upg.getDecryptPgFullPath()) || upg.getPgType() == PackageTypeEnum.SDK_UP) {
            // 将历史补丁包解密为zip文件
            File historyUpg_zip = new File(GCONSTUClient.historyPackage_master + upg.getPgFileName().replace(".wes", ".zip"));
            if (historyUpg_zip.exists()) {
                // The old zip is removed before decrypting, and the result of the delete is not
                // checked.
                historyUpg_zip.delete();
            }

            new EncryUtil();
            boolean decryptRes = EncryUtil.decryptPackage(upg.getHistoryFullPath(),
                    historyUpg_zip.getAbsolutePath());
            if (!decryptRes) {
                return failed("补丁包" + upg.getPgFileName() + "编译失败！");
            }
            // The marker scan below reads the package through this recorded path.
            upg.setDecryptPgFullPath(historyUpg_zip.getAbsolutePath());
        }
        // 升级包列表中只加入当前这一个补丁包
        try {
            // 设置补丁包的根目录
            upg.setRootDir("ecology");
            // The task list now holds exactly this one package, and the loop at the end serialises
            // it.
            upgradePackages.add(upg);
        } catch (Exception e) {
            logger.error("", e);
            return failed("解析补丁包：" + upg.getPgFileName() + "出现异常！");
        }
        JSONObject resJson = successed("进入下一步成功!");


        // 解密后的包中ecology/public/replace目录下存在replaceRule-*.json文件时为jar包升级包，无需校验
        try {
            // The entries under ecology/public/replace in the decrypted zip are scanned for a
            // replace-rule file.
            Set<String> set = Zip4jUtil.getFilesNameUnderDirectory(upg.getDecryptPgFullPath(), "ecology" + File.separator + "public"
                    + File.separator + "replace", true);
            if (!Util.isEmpty(set)) {
                for (String replaceFile : set) {
                    String fileName = new File(replaceFile).getName();
                    // A name such as "replaceRule-core.json" marks a jar upgrade package; the
                    // first match sets the flag and ends the scan.
                    if (fileName.startsWith("replaceRule-") && fileName.endsWith(".json")) {
                        uplogger.info("jar包升级包类型，无需校验");
                        UpFileUtil.deleteFileWithForce(GCONSTUClient.unzipVersionTempPath, false);
                        resJson.put("notNeedVerifyCheck", "1");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failed scan is only printed, so the package falls through to check-code
            // verification.
            e.printStackTrace();
        }


        // 尚未标记无需校验时，校验补丁包的校验码
        if (!Util.null2String(resJson.get("notNeedVerifyCheck"), "0").equals("1")) {
            // A failed verification does not fail this call; it only leaves notNeedVerifyCheck
            // unset for the caller.
            JSONObject res = packageUtil.verifyCheckCode(upg);
            // 如果通过了,就添加notNeedVerifyCheck属性,表示成功
            if (res.getIntValue("status") == 1) {
                resJson.put("notNeedVerifyCheck", "1");
            }
        }
        //把升级包剔除checkCode往前台传
        List<JSONObject> hisPackageList = new ArrayList<>();
        for (UpPackageFile upf : upgradePackages) {
            // fastjson builds a separate JSONObject from the bean, so removing checkCode changes
            // only the response and not the stored package.
            JSONObject upgJson = (JSONObject) JSON.toJSON(upf);
            upgJson.remove("checkCode");
            hisPackageList.add(upgJson);
        }
        resJson.put("packageinfo", hisPackageList);

        // 刷新当前补丁包更新时间
        try {
            // A failure to refresh the update time is only logged, and the response is returned
            // unchanged.
            new UpPackageFileRepositoryImpl().refreshUpdateTime(upg.getPgCode());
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
    public JSONObject productImage(HttpServletRequest request) {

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
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
