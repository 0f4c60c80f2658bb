package weaver.monitor.cloudupgrade.services;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudHuaWeiYun;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpPackage;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudHuaWeiYunMapper;
import weaver.monitor.cloudupgrade.util.CloudUnzipUtil;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileMatchRepositoryImpl;
import weaver.monitor.upgrade.domain.SqlFileMatch;
import weaver.monitor.upgrade.domain.repository.SqlFileMatchRepository;
import weaver.monitor.websocket.WebSocketSender;

public class CloudUpgradeService {
    private static CloudHuaWeiYunMapper huaWeiYunMapper = new CloudHuaWeiYunMapper();
    // 用户可以开始下一步升级操作的标记，标志为true才能够开始下一步的操作
    public static volatile boolean finshedUpgradeFlag = true;
    // 本次选择升级的服务集合
    public static Set<String> chooseServiceSet;
    // 当前升级执行到的步骤,3表示开始解析脚本,4表示脚本解析结束
    protected static volatile int startUpgradeStep = 0;
    // 用来存放被选中的服务,多个服务以逗号分隔
    private static String services = "";
    // 本次升级包的信息
    public static CloudUpPackage upPackage = new CloudUpPackage();
    // 存放下载请求返回结果Map
    private static Map<String, String> downloadResponseMap = null;
    // 用于存放下载文件等线程ID的集合
    public static List<Long> currentLongThreadIdList = new ArrayList<>();

    /**
     * 解析脚本
     */
    private JSONObject parseSqlMethod(String taskId, String targetPage, WebSocketBody body) {
        // 重命名文件夹
        boolean changeNameFlag = changeSqlExecuteDir(chooseServiceSet);
        // If the rename fails, stop before reading the service map.
        if (!changeNameFlag) {
            CloudUpgradeLogger.info("---将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
            return failed("将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
        }
        // 拿到Map集合数据
        Map<String, String> upgradeServiceMap = getServiceName(taskId, upPackage.getRootDir());
        // 拿到所有的keyset名
        Set<String> serviceNameSet = upgradeServiceMap.keySet();
        // 集合不为空才能解析
        if (null != serviceNameSet && serviceNameSet.size() >= 1) {
            JSONObject obj = new JSONObject();
            boolean booflag = true;
            for (String serverName : serviceNameSet) {
                // 只解析页面勾选的服务
                if (null != chooseServiceSet && chooseServiceSet.size() > 0) {
                    if (chooseServiceSet.contains(serverName)) {
                        CloudUpgradeLogger.info("---开始解析serverName：" + serverName + "服务对应的升级包中的脚本");
                        // 全量升级的服务不解析脚本
                        Boolean fullUpgradeBoo = isFullUpgradeFlag(taskId, serverName);
                        if (fullUpgradeBoo) {
                            body.setStep("解析");
                            body.setContent(serverName + "是全量升级不解析脚本");
                            new WebSocketSender().send(body, targetPage);
                            continue;
                        }
                        //在解析之前先看看当前服务有没有对应的数据库
                        try {
                            String dbname = new UpMicroServerManager().getDbNameByServerName(serverName);
                            if (null == dbname || dbname.length() < 1) {
                                body.setStep("解析");
                                body.setContent(serverName + "没有数据库，不进行脚本解析");
                                new WebSocketSender().send(body, targetPage);
                                continue;
                            }
                        } catch (Exception exception) {
                            CloudUpgradeLogger.info("--获取是否有数据库抛出异常");
                            exception.printStackTrace();
                        }

                        // 解析当前服务的脚本
                        try {
                            CloudUpgradeLogger.info("--开始解析脚本serverName:"+serverName+"//taskId:"+taskId);
                            obj = startParse(taskId, targetPage, body, upgradeServiceMap, serverName);
                            CloudUpgradeLogger.info("obj.toJSONString():" + obj.toJSONString());
                        } catch (Exception e) {
                            // An exception becomes a failed result so that the loop can carry on
                            // with the remaining services.
                            obj = failed("解析脚本文件出错!");
                        }
                        //当前服务解析失败时记录失败,继续解析其他服务
                        if ((obj).getIntValue("status") != 1) {
                            CloudUpgradeLogger.info("---当前服务解析脚本失败serverName:" + serverName);
                            booflag = false;
                        }
                        body.setStep("解析");
                        body.setContent("解析服务【" + serverName + "】升级包中脚本" + (booflag == true ? "成功" : "失败") + ",继续解析其他服务");
                        new WebSocketSender().send(body, targetPage);
                    }
                } else {
                    if (null == chooseServiceSet) {
                        //页面没有传递选中的服务,就不对服务解析,进行提示即可
                        CloudUpgradeLogger.info("页面没有勾选升级服务信息,不对服务做解析");
                    }
                }
            } //--foreach
            JSONObject resJson = successed("解析脚本文件成功！");
            SqlFileMatchRepository repo = new SqlFileMatchRepositoryImpl();
            List<SqlFileMatch> matchList = null;
            try {
                matchList = new ArrayList<>();
                // If the query throws, the result is a failure that carries the continue and retry
                // prompts.
                matchList = repo.queryByTaskIdInEm(taskId);
            } catch (Exception e) {
                e.printStackTrace();
                resJson = failed("解析脚本文件失败！");
                resJson.put("continue", "选择继续,系统将尝试再次重新解压升级包中的脚本文件");
                resJson.put("retry", "选择重试,系统将尝试再次重新解压升级包中的脚本文件");
            }
            if (null != matchList) {
                CloudUpgradeLogger.info("解析出的脚本数量为matchList:" + matchList.size());
                resJson.put("parseResult", matchList);
            } else {
                CloudUpgradeLogger.info("未解析到符合要求的脚本");
            }
            // The finished flag and step 4 are set only on this branch. When there are no
            // services, the method returns without touching them.
            finshedUpgradeFlag = true;
            startUpgradeStep = 4;
            return resJson;
        } else {
            body.setStep("解析");
            body.setContent("本次升级没有需要解析脚本的服务");
            new WebSocketSender().send(body, targetPage);
            return successed("本次升级没有需要解析脚本的服务");
        }
    }

    //下载流程开始时为false,抽取脚本结束后为true
    private static volatile boolean downloadFlag = true;

    /**
     * 下载云空间升级包
     */
    private static JSONObject downloadWar(String taskId, JSONObject object, String targetPage, WebSocketBody body, Map<String, String> downloadResponseMap) {
        // downloadFlag stays false from here until script extraction succeeds.
        downloadFlag = false;
        body.setStep("下载");
        body.setContent("获取下载ID成功,开始下载操作");
        new WebSocketSender().send(body, targetPage);
        // 设置本次需要升级的服务名集合
        if (null != services && services.length() > 0) {
            // The chosen set is rebuilt only when services is non-empty. Otherwise the set from
            // before, possibly null, is kept. For example, "a,b" gives {a, b}, and a name with no
            // comma is added whole.
            chooseServiceSet = new HashSet<>();
            if (services.contains(",")) {
                String[] servernameArr = services.split(",");
                for (String serverName : servernameArr) {
                    CloudUpgradeLogger.info("---需要升级的服务" + serverName);
                    chooseServiceSet.add(serverName);
                }
            } else {
                chooseServiceSet.add(services);
            }
        }
        String downloadId = downloadResponseMap.get("downloadUrl");
        String encryptFileTmpurl = downloadResponseMap.get("encryptFileTmpurl");
        CloudUpgradeLogger.info("获取到的encryptFileTmpurl：" + encryptFileTmpurl);
        String packageName = downloadResponseMap.get("packageName");
        CloudHuaWeiYun huaWeiYun = new CloudHuaWeiYun();
        huaWeiYun.setTaskId(taskId);
        huaWeiYun.setServer_name(packageName);
        huaWeiYun.setDownloadId(downloadId);
        huaWeiYun.setCreate_time(TimeUtil.getCurrentTimeString());
        // 开始进行下载并且保存
        String wesPackageName = "";
        try {
            body.setStep("下载");
            body.setContent("正在调用配置管理部接口,下载本次升级包,请等待接口响应....");
            new WebSocketSender().send(body, targetPage);
            // 下载文件：
            if (AcquireApiHandle.downloadStep == 0) {
                // Setting downloadStep to 1 before the thread starts means a repeat call while it
                // is still 1 never starts a second download.
                AcquireApiHandle.downloadStep = 1;
                //开启一个新的线程执行下载，不阻塞当前流程
                Thread thread = new Thread(() -> {
                    try {
                        //下载文件的线程Id
                        long downloadThread = Thread.currentThread().getId();
                        CloudUpgradeLogger.info("下载文件线程ID:" + downloadThread);
                        // The download thread adds its own id to the shared list before it starts
                        // downloading.
                        currentLongThreadIdList.add(downloadThread);
                        AcquireApiHandle.huaWeiYunDownLoad(downloadId, packageName, targetPage, encryptFileTmpurl);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
                thread.start();
            }
            // Right after a download is started the step is still 1, so the first call always
            // returns here. Everything below runs only on a later call that sees downloadStep 2.
            if (AcquireApiHandle.downloadStep == 1) {
                return successed("正在下载中,请等待...");
            } else if (AcquireApiHandle.downloadStep == 2) {
                // wesPackageName and upPackage are filled only when downloadStep is 2. With any
                // other value wesPackageName stays empty, so the wes check below does not pass and
                // no decryption happens.
                wesPackageName = packageName;
                // 这里给公共属性upPackage升级包对象赋值
                upPackage.setPackageName(packageName);
                upPackage.setDownloadId(downloadId);
                upPackage.setPackageFullPath((CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + packageName));
                upPackage.setRootDir("ecology");
                // 这里只有当下载成功了,再设置下载的flag
                huaWeiYun.setDownloadFlag("1");
            }
            // The record is written whenever the call gets past the step checks, but its download
            // flag is "1" only for step 2.
            huaWeiYunMapper.insertIntoTableEMonitor(huaWeiYun);
        } catch (Exception e) {
            CloudUpgradeLogger.info("下载升级包异常:" + e.toString());
            return failed("下载升级包异常");
        }
        CloudUpgradeLogger.info("升级包下载完成，升级包下载全路径为：" + upPackage.getPackageFullPath());
        body.setStep("下载");
        body.setContent("升级包下载成功");
        new WebSocketSender().send(body, targetPage);
        body.setStep("解析");
        body.setContent("开始对wes包进行解密");
        new WebSocketSender().send(body, targetPage);
        // 解密wes文件---
        String prefix = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH;
        // For example, the package "a.wes" gives the path DOWNLOAD_PATH/a.wes here and the
        // decrypted path DOWNLOAD_PATH/a.zip below.
        String filePathWes = prefix + File.separator + wesPackageName;
        File fileWes = new File(filePathWes);
        //  开始进行解密操作
        if (fileWes.exists() && fileWes.getName().endsWith("wes")) {
            CloudUpgradeLogger.info("---开始对wes包进行解密操作获取zip----" + filePathWes);
            boolean wesFlag = CloudUnzipUtil.cloudDecryptWes(filePathWes);
            if (!wesFlag) {
                body.setStep("解析");
                body.setContent("解密wes文件失败,未形成解密后的zip");
                new WebSocketSender().send(body, targetPage);
                return failed("解密wes文件失败,未形成解密后的zip");
            }
            // 设置upPackage的相关属性
            upPackage.setDecryptPackageFullPath(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator
                    + wesPackageName.replace(".wes", ".zip"));
            CloudUpgradeLogger.info("-----解密后的文件路径：" + upPackage.getDecryptPackageFullPath());
        }
        CloudUpgradeLogger.info("解密wes文件成功，开始抽取脚本操作");
        body.setStep("解析");
        body.setContent("解密wes文件成功，开始抽取脚本操作");
        new WebSocketSender().send(body, targetPage);
        upPackage.setRootDir("ecology");
        //  获取解密后zip文件本机路径
        String zipFileName = huaWeiYun.getServer_name().replace(".wes", ".zip");
        String downloadZipName = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + zipFileName;
        //  获取解压文件本机路径:
        String unzipFilePath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId;
        //  解压目录已存在时不再重复解压
        File zippath = new File(unzipFilePath);
        // An existing task folder skips both the unzip and the folder rename, so a retry reuses
        // whatever a previous call left there.
        if (zippath.exists()) {
            CloudUpgradeLogger.info("--本次升级已经解压过文件，无需重复解压");
        } else {
            // 进行解压操作
            CloudUpgradeLogger.info("---开始对downloadZipName" + downloadZipName + "进行解压");
            boolean unzipFlag = CloudUnzipUtil.unzipCloudPackage(downloadZipName, unzipFilePath, "");
            if (!unzipFlag) {
                CloudUpgradeLogger.info("解压升级包失败,停止升级");
                body.setContent("解压升级包失败,停止升级");
                new WebSocketSender().send(body, targetPage);
                return failed("解压升级包失败,停止升级");
            }
            boolean changeFileNameFlag = changePackToServerName(unzipFilePath + File.separator + "ecology");
            if (!changeFileNameFlag) {
                CloudUpgradeLogger.info("---根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                body.setContent("根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                new WebSocketSender().send(body, targetPage);
                return failed("根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
            }
        }
        if (extractSql(upPackage, taskId)) {
            body.setStep("解析");
            body.setContent("对" + upPackage.getPackageName() + "包抽取脚本成功");
            new WebSocketSender().send(body, targetPage);
            new WebSocketSender().send(body, targetPage);
            body.setStep("解析");
            body.setContent("抽取脚本全部结束，开始解析脚本");
            new WebSocketSender().send(body, targetPage);
            CloudUpgradeLogger.info("抽取脚本全部结束，开始解析脚本");
            // 设置startUpgradeStep值为3,-解析脚本步骤
            startUpgradeStep = 3;
            // 下载流程结束
            downloadFlag = true;
        } else {
            body.setStep("解析");
            body.setContent("对" + upPackage.getPackageName() + "包服务抽取脚本失败");
            new WebSocketSender().send(body, targetPage);
            return failed("对" + upPackage.getPackageName() + "包服务抽取脚本失败");
        }
        // The success path ends with null rather than a JSON result.
        return null;
    }

    private static String pollingUUID = "";
}
