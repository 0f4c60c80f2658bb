package weaver.monitor.robot.e10.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.connect.HttpClient;

/**
 * Wraps the license service's HTTP endpoints, and backs up or restores the license file on disk by
 * renaming it to or from the same path with "_bak" appended.
 */
public class LicenseService {

    private static Logger logger = LogManager.getLogger(LicenseService.class.getName());

    private Map<String, Object> buildResult(JSONObject jsonObject) {
        Map<String, Object> result = new HashMap<>();
        for (String key : jsonObject.keySet()) {
            result.put(key, jsonObject.get(key));
        }
        // Overwrites the copied "data" value with its string form. A missing key is stored as
        // null.
        result.put("data", jsonObject.getString("data"));
        return result;
    }

    /**
     * Returns null when result is false or on any exception. A missing or non-boolean "result"
     * makes the cast throw, which also ends in null.
     */
    public JSONObject getLicenseCodeByService(String url) {
        logger.info("--GET请求获取License信息");
        String resMsg = "";
        JSONObject jsonObjectRes = new JSONObject();
        try {
            resMsg = HttpClient.doGetForLicense(url).entity;
            logger.info("----getLicenseCode:resMsg:" + resMsg);
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            boolean result = (boolean) jsonObject.get("result");
            if (result) {
                jsonObjectRes.put("licenseCode", jsonObject.get("licenseCode"));
                return jsonObjectRes;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getLicenseCode------>:" + e.getMessage());
        }
        logger.info("独立License提交页面获取Licesense code无法成功获取信息");
        return null;
    }

    /**
     * Hands the platform's label texts to the licence API at url; as getLicenseCodeByService, its
     * licenseCode when the API answers result true, else null.
     */
    public JSONObject transferMultilanguageCache(String url, String labelInfo) {
        try {
            JSONObject body = new JSONObject();
            body.put("labelInfo", labelInfo);
            JSONObject jsonObject = JSONObject.parseObject(cn.hutool.http.HttpUtil.post(url, body.toJSONString(), 60 * 1000));
            if (jsonObject != null && Boolean.TRUE.equals(jsonObject.getBoolean("result"))) {
                JSONObject jsonObjectRes = new JSONObject();
                jsonObjectRes.put("licenseCode", jsonObject.get("licenseCode"));
                return jsonObjectRes;
            }
        } catch (Exception e) {
            logger.error("transferMultilanguageCache " + url + " error", e);
        }
        return null;
    }

    // 服务器收尾工作第三步 -updateVersion--开始---------
    public JSONObject updateVersion(String url, String version) {
        Map<String, String> paramMap = new HashMap<>();
        JSONObject jsonObjectRes = new JSONObject();
        paramMap.put("version", version);
        try {
            logger.info("收尾工作第三步-updateVersion---开始---------");
            String response = HttpClient.doPostForLicense(url, paramMap).entity;
            JSONObject jsonObject = JSONObject.parseObject(response);
            boolean result = (boolean) jsonObject.get("result");
            logger.info("收尾工作第三步-updateVersion--是否成功---------" + result);
            if (result) {
                jsonObjectRes.put("result", true);
                return jsonObjectRes;
            }
        } catch (Exception e) {
            logger.error("LicenseUtil,更新License信息出现异常e.getMessage():" + e.getMessage());
        }
        jsonObjectRes.put("result", false);
        return jsonObjectRes;
    }

    // 服务器收尾工作第四步 -updateDevOpsUrl
    public JSONObject updateDevOpsUrl(String url, String devOpsUrl) {
        Map<String, String> paramMap = new HashMap<>();
        JSONObject jsonObjectRes = new JSONObject();
        paramMap.put("devOpsUrl", devOpsUrl);
        try {
            logger.info("收尾工作第四步----updateVersion---开始---------");
            String response = HttpClient.doPostForLicense(url, paramMap).entity;
            JSONObject jsonObject = JSONObject.parseObject(response);
            boolean result = (boolean) jsonObject.get("result");
            logger.info("收尾工作第四步----updateVersion---是否成功---------" + result);
            if (result) {
                jsonObjectRes.put("result", true);
                return jsonObjectRes;
            }
        } catch (Exception e) {
            logger.error("LicenseUtil,更新License信息出现异常e.getMessage():" + e.getMessage());
        }
        jsonObjectRes.put("result", false);
        return jsonObjectRes;
    }

    // 服务器收尾工作第二步-reloadLicense，返回接口原始结果
    public JSONObject reloadLicenseChange(String url) {
        try {
            logger.info("收尾工作第二步-reloadLicense---开始---------url:" + url);
            String resMsg = HttpClient.doGetForLicense(url).entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("---重新加载License信息异常");
            JSONObject object = new JSONObject();
            object.put("status", "0");
            return object;
        }
    }

    // 服务器收尾工作第二步-reloadLicense
    public JSONObject reloadLicense(String url) {
        JSONObject jsonObjectRes = new JSONObject();
        try {
            logger.info("收尾工作第二步-reloadLicense---开始---------");
            String resMsg = HttpClient.doGetForLicense(url).entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            boolean result = (boolean) jsonObject.get("result");
            logger.info("收尾工作第二步是否成功:--------result-------" + result);
            if (result) {
                jsonObjectRes.put("result", true);
                return jsonObjectRes;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("---重新加载License信息异常");
        }
        jsonObjectRes.put("result", false);
        return jsonObjectRes;
    }


    //回滚备份的license文件
    public boolean cancleReloadLicense(String absLicensePath) {
        logger.info("回滚licnese开始");
        File licenseFile = new File(absLicensePath);
        if (null != licenseFile && licenseFile.exists()) {
            String bakFile = absLicensePath + "_bak";
            File restoreFile = new File(bakFile);
            if (null != restoreFile && restoreFile.exists()) {
                licenseFile.delete();
                logger.info("-删除absLicensePath" + absLicensePath + "文件，开始回滚");
                restoreFile.renameTo(new File(absLicensePath));
                logger.info("bakFile:" + bakFile + "//已回滚成功");
                return true;
            } else {
                logger.info("备份的license文件不存在，无法回滚");
                return false;
            }
        } else {
            logger.info("license文件不存在:" + licenseFile + "//无法回滚");
            return false;
        }
    }

    /**
     * Moves the file rather than copying it, so the original path is gone afterwards. Any earlier
     * backup is deleted first, so only one backup generation is kept.
     */
    public boolean bakupLicenseFile(String absLicensePath) {
        //备份文件
        String bakAbsLicensePath = absLicensePath + "_bak";
        logger.info("对文件进行备份absLicensePath：" + absLicensePath);
        File licneseServicePathLicenseFile = new File(absLicensePath);
        if (licneseServicePathLicenseFile.exists()) {
            logger.info("开始将源文件重命名为" + bakAbsLicensePath);
            //先删除备份的文件
            if (new File(bakAbsLicensePath).exists()) {
                new File(bakAbsLicensePath).delete();
            }
            //将文件重命名
            licneseServicePathLicenseFile.renameTo(new File(bakAbsLicensePath));
            logger.info("重命名成功" + bakAbsLicensePath);
            return true;
        } else {
            logger.info("license服务下找不到对应的license文件，备份源文件失败");
            return false;
        }
    }

    public Map<String, Object> getAvailableModuleList(String port) {
        String curlHttp = "http://127.0.0.1:" + port + "/sapi/bs/license/getLicenseInfo";
        logger.info("--调用getLicenseInfo接口获取模块授权使用情况");
        String resMsg = HttpClient.doGetForLicense(curlHttp).entity;
        JSONObject jsonObject = JSONObject.parseObject(resMsg);
        if (null != jsonObject && jsonObject.size() >= 1 && null != jsonObject.get("availableModuleList")) {
            Map<String, Object> licenseMap = new HashMap<>();
            JSONArray array = (JSONArray) jsonObject.get("availableModuleList");

            if (null != array && array.size() > 0) {
                JSONArray normalArr = new JSONArray();
                JSONArray noneStandedArr = new JSONArray();
                for (Object obj : array) {
                    JSONObject moduleObject = (JSONObject) obj;
                    String moduleFlag = moduleObject.getString("moduleFlag");
                    // The case-sensitive "FB" prefix sends a module to the "FB" list and all
                    // others to "normal". Every element must be a JSON object with moduleFlag, or
                    // this line throws.
                    if (moduleFlag.startsWith("FB")) {
                        noneStandedArr.add(obj);
                    } else {
                        normalArr.add(obj);
                    }
                }
                licenseMap.put("FB", noneStandedArr);
                licenseMap.put("normal", normalArr);
                return licenseMap;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Checks reachability only: the body is ignored, and any response that does not throw counts
     * as "success".
     */
    public String getLicenseCheck(String url) {
        try {
            String entity = HttpClient.doGetForLicense(url).entity;
            return "success";
        } catch (Exception e) {
            logger.info("安全服务接口异常" + e.toString() + ",请检查安全服务接口响应,接口地址为" + url);
            return "failed";
        }
    }

    public JSONObject getZxbsMsg(String prefixUrl) {
        try {
            logger.info("getLicenseInfoMsg--->prefixUrl:" + prefixUrl);
            String resMsg = HttpClient.doGetForLicense(prefixUrl + "getLicenseInfo").entity;
            JSONObject restObj = new JSONObject();
            String zxbs = "";
            try {
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                boolean resultBoo = (boolean) jsonObject.get("result");
                if (resultBoo) {
                    zxbs = jsonObject.get("zxbs").toString();
                }
            } catch (Exception e) {
                logger.info("getLicenseInfo获取异常");
            }
            logger.info("----getLicenseCode:resMsg:" + resMsg);
            restObj.put("zxbs", zxbs);
            return restObj;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("---获取租户信息抛出异常:" + e.toString());
            return null;
        }
    }

    /**
     * Makes two requests. The code response is parsed outside the inner try, so a bad code
     * response makes the whole method return null. A bad info response only loses the info fields,
     * and licenseCode is still returned.
     */
    public JSONObject getLicenseInfoMsg(String prefixUrl) {
        try {
            logger.info("getLicenseInfoMsg--->prefixUrl:" + prefixUrl);
            String resMsg = HttpClient.doGetForLicense(prefixUrl + "getLicenseInfo?callFrom=operationPlatform").entity;
            String resCode = HttpClient.doGetForLicense(prefixUrl + "getLicenseCode").entity;
            JSONObject jsonObjectCode = JSONObject.parseObject(resCode);
            boolean resultBooCode = (boolean) jsonObjectCode.get("result");
            String licenseCode = "";
            if (resultBooCode) {
                licenseCode = jsonObjectCode.getString("licenseCode");
            }
            JSONObject restObj = new JSONObject();
            restObj.put("licenseCode", licenseCode);
            try {
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                boolean resultBoo = (boolean) jsonObject.get("result");
                // Info fields are copied only when result is true. The cloudAppLicenses handling
                // below runs either way.
                if (resultBoo) {
                    restObj.put("companyName", jsonObject.get("companyName"));
                    restObj.put("hrmNum", jsonObject.get("hrmNum"));
                    restObj.put("usedAppHrmNum", jsonObject.get("usedAppHrmNum"));
                    try {
                        //增加并发标识
                        restObj.put("concurrentFlagDesc", jsonObject.get("concurrentFlagDesc"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    restObj.put("supplierNum", jsonObject.get("supplierNum"));
                    restObj.put("appHrmNum", jsonObject.get("appHrmNum"));
                    restObj.put("scCount", jsonObject.get("scCount"));
                    restObj.put("expireDate", jsonObject.get("expireDate"));
                    restObj.put("tenantType", jsonObject.get("tenantType"));
                    restObj.put("tenantCount", jsonObject.get("tenantCount"));
                    restObj.put("usedHrmNum", jsonObject.get("usedHrmNum"));
                    restObj.put("unUsedHrmNum", jsonObject.get("unUsedHrmNum"));
                    restObj.put("usedTenantCount", jsonObject.get("usedTenantCount"));
                    restObj.put("unUsedTenantCount", jsonObject.get("unUsedTenantCount"));
                }
                try {
                    // cloudAppLicenses falls back to an empty JSON object, not an array, when the
                    // key is absent or not an array. Callers must accept either type.
                    if (jsonObject.containsKey("cloudAppLicenses")) {
                        JSONArray obj = (JSONArray) jsonObject.get("cloudAppLicenses");
                        logger.info("云商店授权信息:" + obj);
                        restObj.put("cloudAppLicenses", obj);
                    } else {
                        restObj.put("cloudAppLicenses", new JSONObject());
                    }

                } catch (Exception e) {
                    logger.info("获取云商店信息异常:" + e.toString());
                    restObj.put("cloudAppLicenses", new JSONObject());
                    e.printStackTrace();
                }
                // This block repeats the one above, so cloudAppLicenses ends up with the same
                // value.
                try {
                    if (jsonObject.containsKey("cloudAppLicenses")) {
                        JSONArray obj = (JSONArray) jsonObject.get("cloudAppLicenses");
                        logger.info("云商店授权信息:" + obj);
                        restObj.put("cloudAppLicenses", obj);
                    } else {
                        restObj.put("cloudAppLicenses", new JSONObject());
                    }

                } catch (Exception e) {
                    logger.info("获取云商店信息异常:" + e.toString());
                    restObj.put("cloudAppLicenses", new JSONObject());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                logger.info("getLicenseInfo获取异常");
            }
            logger.info("----getLicenseCode:resMsg:" + resMsg);
            return restObj;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("---获取租户信息抛出异常:" + e.toString());
            return null;
        }
    }

    /**
     * Returns null only when the request throws. If parsing or the boolean cast fails, an object
     * with errorMsg is returned instead, and it may already hold licenseRemindCheck.
     */
    public JSONObject getLicenseInfoMsgForWarring(String prefixUrl) {
        try {
            logger.info("getLicenseInfoMsgForWarring--->prefixUrl:" + prefixUrl);
            String resMsg = HttpClient.doGetForLicense(prefixUrl + "getLicenseRemindInfo").entity;
            JSONObject restObj = new JSONObject();
            try {
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                if (jsonObject.containsKey("licenseRemindCheck")) {
                    boolean resultBoo = (boolean) jsonObject.get("licenseRemindCheck");
                    logger.info("安全服务返回是否有告警内容licenseRemindCheck:" + resultBoo);
                    restObj.put("licenseRemindCheck", resultBoo);
                    // Tips are included only when the check is true and the key exists. They are
                    // passed through as the raw value, not as a string.
                    if (resultBoo) {
                        if (jsonObject.containsKey("licenseRemindCheckTips")) {
                            String licenseRemindCheckTips = jsonObject.get("licenseRemindCheckTips").toString();
                            logger.info("返回了授权告警信息展示licenseRemindCheckTips：" + licenseRemindCheckTips);
                            //直接将licenseRemindCheckTips返回
                            restObj.put("licenseRemindCheckTips", jsonObject.get("licenseRemindCheckTips"));
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.info("---getLicenseInfo接口信息异常" + e.toString());
                restObj.put("errorMsg", "容器环境，解析getLicenseInfo接口信息异常");
                return restObj;
            }
            return restObj;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("---获取租户信息抛出异常:" + e.toString());
            return null;
        }
    }
}
