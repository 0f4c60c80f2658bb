/*
 * Configures HTTPS for the nginx servers registered with ServerInfoManager, then records the HTTPS
 * address in the CAS domain property. Uploaded key and certificate files are kept under
 * HTTPS_FILE_HOME as server.key and server.pem. submitHttpsConfig checks that nginx has no SSL
 * setup yet, validates the address and port, places the files on each nginx node and calls
 * modifySlbWeappConfFile. That method edits each node's conf.d config (or the newer
 * weaver_ssl.conf), updates the CAS domain through standAloneModify or nacosModify, and on failure
 * calls roolbackWeapp with the same timestamp that named the backups. The node whose machine id
 * equals the fixed id string is handled on the local file system; other nodes are reached through
 * HttpClient calls to their ip.
 */
package weaver.monitor.rule.common.ui.httpsConfig.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.httpsConfig.BakupSystemLogger;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;

public class HttpsConfigService {
    /**
     * Shared working folder under the web app root, computed once at class load. Uploads land here
     * as server.key and server.pem, and downloaded copies of remote nginx configs are written here
     * before being inspected.
     */
    private static String HTTPS_FILE_HOME = RuntimeUtil.getWebAppRootPath() + File.separator + "https";

    /**
     * Returns "success" when no nginx node already has an SSL setup, otherwise a message. A config
     * counts as configured when its text contains both "ssl_certificate_key" and "server.key", and
     * the first such node ends the scan. A missing config only records a message in res while the
     * loop goes on. So one unreadable node makes the result non-success even if later nodes are
     * fine, and the last missing one decides the text.
     */
    public String checkNginxHttpsConfigExist(){
        String res = "success";
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        // With no nginx server registered, nothing is checked and the result is the not-detected
        // message.
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                // The node with this fixed machine id is read straight from disk; any other node's
                // config is downloaded first.
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
                    String weappConfPath = info.getInstallPath() + File.separator + "conf.d" + File.separator + "weapp.conf";
                    // On Windows the conf.d file used is front.conf instead of weapp.conf; the
                    // same switch appears in every method here that locates this file.
                    if (SystemUtils.IS_OS_WINDOWS){
                        weappConfPath = info.getInstallPath() + File.separator + "conf.d" + File.separator + "front.conf";
                    }
                    if (!new File(weappConfPath).exists()){
                        res = "获取不到Nginx配置文件:" + weappConfPath;
                        continue;
                    }
                    String content = readFileToString(weappConfPath);
                    if (content.contains("ssl_certificate_key") && content.contains("server.key")){
                        return "当前环境已配置Https，如要重新配置请删除NGINX中原先的Https相关配置";
                    }
                }else {
                    String ip = info.getMachineInfo().getIp();
                    String data = info.getInstallPath() + File.separator + "conf.d" + File.separator + "weapp.conf";
                    if (SystemUtils.IS_OS_WINDOWS){
                        data = info.getInstallPath() + File.separator + "conf.d" + File.separator + "front.conf";
                    }
                    // The remote file is downloaded into HTTPS_FILE_HOME under the same name, so a
                    // copy left from an earlier check is deleted first; otherwise a failed
                    // download would leave the old file to be judged.
                    String filepath = HTTPS_FILE_HOME + File.separator + "weapp.conf";
                    if (SystemUtils.IS_OS_WINDOWS){
                        filepath = HTTPS_FILE_HOME + File.separator + "front.conf";
                    }
                    if (new File(filepath).exists() && new File(filepath).isFile()){
                        new File(filepath).delete();
                    }
                    // The returned flag is only logged; whether the file exists afterwards decides
                    // the outcome below.
                    boolean flag = HttpClient.postDownLoadSecurity(ip, data, filepath, 6 * 3600 * 1000, 60000);
                    BakupSystemLogger.info("下载NGINX所在节点的配置文件结果:" + flag);
                    if (new File(filepath).exists()){
                        String content = readFileToString(filepath);
                        if (content.contains("ssl_certificate_key") && content.contains("server.key")){
                            return "当前环境已配置Https，如要重新配置请删除NGINX中原先的Https相关配置";
                        }
                    }else {
                        res = "获取不到Nginx配置文件:" + filepath;
                    }

                }
            }
        }else {
            res = "未检测到Nginx服务，请先处理Nginx监控问题";
        }
        return res;
    }



    /**
     * Reports whether the port can be bound on this host. A successful ServerSocket bind means
     * free, so the socket is closed and false returned; any IOException, such as a BindException,
     * is treated as in use. Port 0 always binds to an ephemeral port, so it reports free.
     */
    public boolean checkPortUsed(int port){
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            try {
                return false;
            }finally {
                if (serverSocket != null){
                    serverSocket.close();
                }
            }
        }catch (IOException e){
            return true;
        }
    }

    /**
     * Runs the setup in a fixed order: existing-setup check, uploaded files present, address and
     * port validated, files placed on every nginx node, then config edits through
     * modifySlbWeappConfFile. Each step returns a message on failure, and "success" comes only
     * after the config edit succeeded.
     */
    public String submitHttpsConfig(String httpsAddress,String httpsPort){
        String checkRes = checkNginxHttpsConfigExist();
        if (!checkRes.equals("success")){
            BakupSystemLogger.info("submitHttpsConfig--->res:" + checkRes);
            return checkRes;
        }
        File serverPem = new File(HTTPS_FILE_HOME + File.separator + "server.pem");
        File serverKey = new File(HTTPS_FILE_HOME + File.separator + "server.key");
        if (!serverPem.exists() || !serverKey.exists()){
            //未检测到server.pem或者server.key文件，请上传
            BakupSystemLogger.info("未检测到server.pem或者server.key文件，请上传");
            return "未检测到server.pem或者server.key文件，请上传";
        }else {
            if (httpsAddress.contains(":") && httpsAddress.lastIndexOf(":") > httpsAddress.indexOf("://")){
                httpsAddress = httpsAddress.substring(0, httpsAddress.lastIndexOf(":"));
                BakupSystemLogger.info("截取httpsAddress:" + httpsAddress);
            }
            String subPrefixStr = httpsAddress.replaceAll("/","").replace(":","");
            if (!subPrefixStr.matches("^[a-zA-Z0-9\\.\\-]+$")){
                BakupSystemLogger.info("httpsAddress输入不合法");
                return "Https外网访问地址输入不合法";
            }
            // Accepts decimal 0 to 65535 without leading zeros: "443" and "65535" pass, "0443" and
            // "65536" fail.
            String prefix = "^(0|[1-9]\\d{0,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5])$";
            if (!httpsPort.matches(prefix)){
                BakupSystemLogger.info("httpsPort输入不合法");
                return "https端口输入不合法";
            }
            // The regex already limits the input to at most five digits within int range, so the
            // parse is expected to succeed here.
            int port = 0;
            try {
                port = Integer.parseInt(httpsPort);
            }catch (Exception e){
                BakupSystemLogger.info("输入的端口不是数字:" + httpsPort);
                e.printStackTrace();
                return "https端口输入不合法" + httpsPort;
            }
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(null != infoList && infoList.size() >= 1){
                for (ServerInfo info : infoList){
                    String ip = info.getMachineInfo().getIp();
                    String installPath = info.getInstallPath();
                    String machineId = info.getMachineInfo().getId();
                    // The ssl folder is checked and created on the local file system for each node
                    // in the list.
                    String confdPath = installPath + File.separator + "conf" + File.separator + "ssl";
                    //判断confdPath是否存在，不存在新建
                    BakupSystemLogger.info("放置server.pem和server.key文件的路径:" + confdPath);
                    if (!new File(confdPath).exists() || !new File(confdPath).isDirectory()){
                        BakupSystemLogger.info("创建ssl文件夹");
                        new File(confdPath).mkdirs();
                    }
                    boolean copyFlag = false;
                    // Local node: the port is checked by binding on this host, then both files are
                    // copied into conf/ssl, overwriting earlier copies.
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                        //获取该地址，并且检测端口冲突
                        //判断该端口是否已被占用
                        if (checkPortUsed(port)){
                            return "该端口已被占用，请更换端口" + port;
                        }
                        //进行server.pem文件拷贝,如果已经存在也直接覆盖掉
                        copyFlag = FileUtil.copyFileUsingFileChannels(serverPem.getAbsolutePath(), confdPath + File.separator + "server.pem");
                        if (!copyFlag){
                            BakupSystemLogger.info("复制server.pem文件失败");
                            return "复制server.pem文件失败";
                        }
                        //进行server.key文件拷贝,如果已经存在也直接覆盖掉
                        copyFlag = FileUtil.copyFileUsingFileChannels(serverKey.getAbsolutePath(), confdPath + File.separator + "server.key");
                        if (!copyFlag){
                            BakupSystemLogger.info("复制server.key文件失败");
                            return "复制server.key文件失败";
                        }
                    }else {
                        // Remote node: the port check goes through the checkPortUsed call with the
                        // port as text. Only a reply whose status is the string "1" means the port
                        // is free; any other reply returns its msg text to the caller.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("port", httpsPort);
                        String respon = HttpClient.doPostSecurity("checkPortUsed", "e-monitor-robot-e10", ip, map, 6 * 3600 * 1000, 15000);
                        BakupSystemLogger.info("checkPortUsed:" + respon);
                        // An empty reply counts as a failed check and stops the whole submit.
                        if (respon == null || respon.length() < 1){
                            BakupSystemLogger.info("检测端口冲突失败");
                            return "检测端口冲突失败";
                        }
                        try {
                            JSONObject jsonObject = JSON.parseObject(respon);
                            if (null == jsonObject || null == jsonObject.getString("status")
                                    || !"1".equals(jsonObject.getString("status"))) {
                                BakupSystemLogger.info("检测端口被占用" + jsonObject.getString("msg"));
                                return jsonObject.getString("msg");
                            }
                            BakupSystemLogger.info("检测端口冲突完成，端口正常未被占用");
                        }catch (Exception e){
                            e.printStackTrace();
                            BakupSystemLogger.info("检测端口占用抛出异常:" + e.toString());
                            return "检测端口占用抛出异常，请联系管理员排查";
                        }
                        // Both uploaded files are sent to the node's install path, and parseRs
                        // needs an integer status of 1 to treat the transfer as done.
                        List<String> uploadList = new ArrayList<>();
                        uploadList.add(serverPem.getAbsolutePath());
                        uploadList.add(serverKey.getAbsolutePath());
                        BakupSystemLogger.info("开始向代理节点传输秘钥和证书");
                        String resp = HttpClient.postUpdateSecurity(ip,false,installPath,uploadList);
                        BakupSystemLogger.info("开始向代理节点传输秘钥和证书resp:" + resp);
                        boolean result = parseRs(resp);
                        if(!result){
                            BakupSystemLogger.info("向代理节点传输秘钥和证书失败：" + installPath);
                            return "向代理节点传输秘钥和证书失败";
                        }
                    }
                }
                // Reached only when every node passed its port check and received the files.
                BakupSystemLogger.info("向代理节点传输秘钥和证书成功");
                //修改ng配置文件weapp.conf
                String httpsAdd = httpsAddress;
                if (!httpsPort.equals("443")){
                    httpsAdd = httpsAddress + ":" + httpsPort;
                }
                boolean modifyFlag = modifySlbWeappConfFile(httpsAdd,httpsPort);
                BakupSystemLogger.info("修改slb/cond.d/weapp.conf文件结果:" + modifyFlag);
                // The uploaded files are removed only after success, so a failed attempt can be
                // retried without uploading again, while a later setup needs fresh uploads.
                if (modifyFlag){
                    //删除老文件
                    File pem = new File(HTTPS_FILE_HOME + File.separator + "server.pem");
                    File key = new File(HTTPS_FILE_HOME + File.separator + "server.key");
                    pem.delete();
                    key.delete();
                    return "success";
                }else {
                    return "Https设置失败，请联系张三协助排查失败原因";
                }
            }else {
                BakupSystemLogger.info("无法获取到nginx服务信息infoList为空");
                return "无法获取到nginx服务信息，提交失败";
            }
        }
    }

    //回滚weapp.conf
    public boolean roolbackWeapp(String currentTime){
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if(null != infoList && infoList.size() >= 1){
            boolean flag = true;
            for (ServerInfo info : infoList){
                String ip = info.getMachineInfo().getIp();
                String installPath = info.getInstallPath();
                String machineId = info.getMachineInfo().getId();
                String filePath = installPath + File.separator + "conf.d" + File.separator
                        + "weapp.conf";
                if (SystemUtils.IS_OS_WINDOWS){
                    filePath = installPath + File.separator + "conf.d" + File.separator + "front.conf";
                }
                String bakFilePath = filePath + "_" + currentTime + "_bak";
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                    // The local restore deletes the current file and copies the backup over it; if
                    // the delete fails, the copy is skipped for this node. A missing backup counts
                    // as a failure.
                    if (new File(bakFilePath).exists() && new File(bakFilePath).isFile()){
                        //先删除老文件
                        boolean deleteFlag = new File(filePath).delete();
                        if (!deleteFlag){
                            BakupSystemLogger.info("删除weapp.conf文件失败");
                            flag = false;
                            continue;
                        }
                        // flag is combined with the copy result so that a later success does not
                        // clear an earlier node's failure.
                        flag = FileUtil.copyFileUsingFileChannels(bakFilePath, filePath) && flag;
                        BakupSystemLogger.info("主节点文件还原结果：" + flag);
                    }else {
                        BakupSystemLogger.info("weapp.conf文件备份不存在，无法回滚");
                        flag = false;
                    }
                }else {
                    // Remote nodes restore through the httpsConfigFaildRookBak call with
                    // installPath and currentTime; only a reply with status "1" counts as
                    // restored.
                    BakupSystemLogger.info("代理节点修改weapp.conf");
                    Map<String, Object> map = new HashMap<>();
                    map.put("installPath", installPath);
                    map.put("currentTime", currentTime);
                    String respon = HttpClient.doPostSecurity("httpsConfigFaildRookBak", "e-monitor-robot-e10", ip,
                            map, 6 * 3600 * 1000, 15000);
                    if (respon == null || respon.length() < 1) {
                        BakupSystemLogger.info("回滚weapp.conf失败1");
                        flag = false;
                        continue;
                    }
                    try {
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null == jsonObject || null == jsonObject.getString("status")
                                || !"1".equals(jsonObject.getString("status"))) {
                            BakupSystemLogger.info("回滚weapp.conf失败2");
                            flag = false;
                            continue;
                        }
                        BakupSystemLogger.info("回滚weapp.conf成功");
                    }catch (Exception e){
                        e.printStackTrace();
                        BakupSystemLogger.info("回滚weapp.conf失败，抛出异常:" + e.toString());
                        flag = false;
                    }
                }
            }
            if (flag){
                BakupSystemLogger.info("回滚操作成功");
                return true;
            }else {
                return false;
            }
        }else {
            BakupSystemLogger.info("无法获取到nginx服务信息infoList为空");
            return false;
        }
    }

    /**
     * Writes value into weaver.cas.private.single.custom.domains of
     * weaver-common-cas-core.properties under each E10 install's
     * WEB-INF/classes/weaver/config/config-center path. The local node's file is rewritten through
     * PropUtil, other nodes through the httpsModifyE10CasCoreConfig call. It returns false at the
     * first node that fails, and nodes handled before that keep the new value. An empty server
     * list also gives false.
     */
    public boolean standAloneModify(String value){
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        if(null != infoList && infoList.size() >= 1){
            for (ServerInfo serverInfo : infoList){
                String ip = serverInfo.getMachineInfo().getIp();
                String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps"
                        + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator
                        + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator
                        + "config-center" + File.separator + "weaver-common-cas-core.properties";
                if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    File nacosFile = new File(sourceNacosPath);
                    if (nacosFile.exists() && nacosFile.isFile()){
                        try {
                            BakupSystemLogger.info("修改" + ip + "节点的E10单体配置文件");
                            BakupSystemLogger.info("开始修改" + sourceNacosPath + "配置文件");
                            // The whole property set is read, one key is changed and the full map
                            // is written back, so other keys keep their values.
                            Properties prop = PropUtil.getProperties(new File(sourceNacosPath));
                            prop.setProperty("weaver.cas.private.single.custom.domains", value);
                            PropUtil.putSafeObjectProperties(sourceNacosPath, new HashMap<>(prop));
                            BakupSystemLogger.info("修改文件" + sourceNacosPath + "完成");
                        }catch (Exception e){
                            e.printStackTrace();
                            BakupSystemLogger.info("修改" + sourceNacosPath + "文件出现异常:" + e.toString());
                            return false;
                        }
                    }else {
                        BakupSystemLogger.info("找不到weaver-common-cas-core.properties配置:" + sourceNacosPath);
                        return false;
                    }
                }else {
                    BakupSystemLogger.info("代理节点修改" + sourceNacosPath + "配置文件");
                    Map<String, Object> map = new HashMap<>();
                    map.put("sourceNacosPath", sourceNacosPath);
                    map.put("value", value);
                    BakupSystemLogger.info("修改" + ip + "节点的E10单体配置文件");
                    String respon = HttpClient.doPostSecurity("httpsModifyE10CasCoreConfig", "e-monitor-robot-e10", ip,
                            map, 6 * 3600 * 1000, 15000);
                    // As with the other remote calls, an empty reply and a status other than "1"
                    // are both failures.
                    if (respon == null || respon.length() < 1) {
                        BakupSystemLogger.info("代理节点修改E10单体nacos配置文件失败1");
                        return false;
                    }
                    try {
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null == jsonObject || null == jsonObject.getString("status")
                                || !"1".equals(jsonObject.getString("status"))) {
                            BakupSystemLogger.info("代理节点修改E10单体nacos配置文件失败1失败2");
                            return false;
                        }
                        BakupSystemLogger.info("代理节点修改E10单体nacos配置文件成功");
                    }catch (Exception e){
                        e.printStackTrace();
                        BakupSystemLogger.info("代理节点修改E10单体nacos配置文件失败3，抛出异常:" + e.toString());
                        return false;
                    }

                }
            }
        }else {
            BakupSystemLogger.info("单体环境获取不到E10服务，修改配置失败");
            return false;
        }
        return true;
    }

    /**
     * Used when not in standalone mode. The value from NacosUtil.getProp for the DEFAULT_GROUP
     * weaver-common-cas-core.properties entry is used as a local file path; that file is edited
     * like the standalone one and then sent with pushConfig. A missing file or null properties
     * gives false. Any exception is rethrown as RuntimeException, which modifySlbWeappConfFile
     * lets propagate after its rollback.
     */
    public boolean nacosModify(String value){
        String filePath = null;
        try {
            filePath = NacosUtil.getProp("DEFAULT_GROUP", "weaver-common-cas-core.properties");
            if (!new File(filePath).exists() || !new File(filePath).isFile()){
                return false;
            }
            Properties properties = PropUtil.getProperties(new File(filePath));
            if (null == properties){
                return false;
            }
            properties.setProperty("weaver.cas.private.single.custom.domains", value);
            PropUtil.putSafeObjectProperties(filePath, new HashMap<>(properties));
            // The push happens only after the local write succeeded, and its result becomes the
            // method's result.
            boolean pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP",
                    "weaver-common-cas-core.properties", filePath);
            BakupSystemLogger.info("处理Nacos环境下Https的修改，对weaver-common-cas-core.properties进行变更:" + pushFlag);
            return pushFlag;
        }catch (Exception e){
            e.printStackTrace();
            BakupSystemLogger.info("Https配置完成后，修改nacos信息抛出异常:" + e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles the nginx layout that ships conf.d/weaver_ssl.conf. Returns "old" when that file is
     * absent so the caller edits weapp.conf instead, "success" after the key and certificate are
     * copied into ssl_file and the port is rewritten, and an error message otherwise. The files
     * must already be in conf/ssl, so it depends on submitHttpsConfig having placed them there.
     */
    public String handlerNewNginxConfig(String installPath,String httpsPort){
        String ssl_file_path = installPath + File.separator + "conf.d" + File.separator + "weaver_ssl.conf";
        File file = new File(ssl_file_path);
        if (!file.exists()){
            BakupSystemLogger.info("找不到weaver_ssl.conf文件，不是新版Nginx，仍走原逻辑");
            return "old";
        }else {
            try {
                String serverCrtPath = installPath + File.separator + "conf" + File.separator + "ssl" + File.separator + "server.pem";
                String serverKeyPath = installPath + File.separator + "conf" + File.separator + "ssl" + File.separator + "server.key";
                File serverCrtFile = new File(serverCrtPath);
                File serverKeyFile = new File(serverKeyPath);
                //判断ssl_file文件夹存不存在，不存在创建
                String destPath = installPath + File.separator + "ssl_file";
                File destDir = new File(destPath);
                // Earlier certificate and key files in ssl_file are renamed with "_bak_" plus one
                // shared timestamp rather than deleted, so they are kept alongside the new copies.
                if (destDir.exists() && destDir.isDirectory()){
                    BakupSystemLogger.info("已有该文件夹，将该文件夹下的文件删除");
                    //重命名该文件夹下的server.crt和server.key
                    File[] files = destDir.listFiles();
                    if (null != files && files.length > 0){
                        String currentTime = EnvCheck.getCurrentTimeString();
                        for (File fi : files){
                            if (fi.isFile() && fi.getName().contains("server.crt")
                                    || fi.getName().contains("server.key")){
                                BakupSystemLogger.info("重命名该文件:" + fi.getAbsolutePath());
                                fi.renameTo(new File(fi.getAbsoluteFile() + "_bak_" + currentTime));
                            }
                        }
                    }
                }else {
                    destDir.mkdirs();
                }
                /**
                 * conf/ssl/server.pem拷贝到  ${installpath}/ssl_file/server.crt
                 * conf/ssl/server.key拷贝到  ${installpath}/ssl_file/server.key
                 */
                if (serverKeyFile.exists() && serverKeyFile.isFile() && serverCrtFile.exists() && serverCrtFile.isFile()){
                    BakupSystemLogger.info("开始进行文件拷贝crt+key");
                    boolean copyFlag = false;
                    copyFlag = FileUtil.copyFileUsingFileChannels(serverCrtPath, destPath + File.separator + "server.crt");
                    if (!copyFlag){
                        return "拷贝conf/ssl/server.pem为" + destPath + "/servver.crt失败";
                    }
                    copyFlag = FileUtil.copyFileUsingFileChannels(serverKeyPath, destPath + File.separator + "server.key");
                    if (!copyFlag){
                        return "拷贝conf/ssl/server.key为" + destPath + "/servver.key失败";
                    }
                }else {
                    return "找不到上传的证书和秘钥文件，请联系管理员排查";
                }
                //服务器的端口改为新的端口:默认端口是443;
                BakupSystemLogger.info("开始修改weaver_ssl.conf文件中的443端口信息:" + ssl_file_path
                        + "//httpsPort:" + httpsPort);
                // Every "443" in weaver_ssl.conf that is not part of a longer number is replaced,
                // not only the listen directive. With httpsPort "8443", "listen 443 ssl;" becomes "listen 8443 ssl;".
                // With "443" the content stays the same.
                boolean flag = replaceFilePort(ssl_file_path, httpsPort);
                if (flag){
                    return "success";
                }else {
                    return "修改weaver_ssl.conf中的443为:" + httpsPort + "失败";
                }
            }catch (Exception e){
                e.printStackTrace();
                BakupSystemLogger.info("处理新版Nginx的Https功能配置抛出异常:" + e.toString());
                return "处理新版Nginx的weaver_ssl.conf文件失败";
            }

        }
    }


    /**
     * 为各Nginx节点的weapp.conf新增https端口配置，成功后修改cas域名配置
     * @param httpsAdd
     * @param port
     * @return
     */
    public boolean modifySlbWeappConfFile(String httpsAdd, String port){
        // Edits every nginx node. The single currentTime string names all backups in this run and
        // is handed to roolbackWeapp, which derives the same backup names. Failures in a remote
        // call, the backup copy or the text replacement clear newFlag and stop the loop, and the
        // rollback then runs. A missing weapp.conf or a failed weaver_ssl.conf step returns false
        // at once, without a rollback.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if(null != infoList && infoList.size() >= 1){
            boolean newFlag = true;
            String currentTime = EnvCheck.getCurrentTimeString();
            for (ServerInfo info : infoList){
                //节点ip必须是当前注册的所有节点都进行修改
                String ip = info.getMachineInfo().getIp();
                String installPath = info.getInstallPath();
                String machineId = info.getMachineInfo().getId();
                BakupSystemLogger.info("ip:" + ip + "//installPath:" + installPath + "//machineId:" + machineId);
                String filePath = installPath + File.separator + "conf.d" + File.separator + "weapp.conf";
                if (SystemUtils.IS_OS_WINDOWS){
                    filePath = installPath + File.separator + "conf.d" + File.separator + "front.conf";
                }
                String bakFilePath = filePath + "_" + currentTime + "_bak";
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                    //先处理Nginx新版本的处理方式
                    String res = handlerNewNginxConfig(installPath, port);
                    if ("success".equals(res)){
                        BakupSystemLogger.info("新版Nginx部署包中修该ssl配置已完成，继续下面修改nacos配置操作");
                    }else if (!"old".equals(res)){
                        BakupSystemLogger.info("新版本Nginx适配修改ssl逻辑失败，停止下面的操作res：" + res);
                        return false;
                    }else {
                        File filePathFile = new File(filePath);
                        if (!filePathFile.exists()){
                            BakupSystemLogger.info("weapp.conf文件不存在");
                            return false;
                        }
                        //先修改原文件:备份原文件
                        newFlag = FileUtil.copyFileUsingFileChannels(filePath, bakFilePath);
                        BakupSystemLogger.info("修改前备份weapp.conf:" + newFlag);
                        if (!newFlag){
                            BakupSystemLogger.info("备份weapp.conf失败，停止修改");
                            break;
                        }
                        // This block is inserted after each server opening. It listens on the
                        // given port with ssl, points at ssl/server.pem and ssl/server.key,
                        // matching the conf/ssl folder filled by submitHttpsConfig, and sets a
                        // fixed cipher list with TLSv1.2 only.
                        String content = "listen " + port + " ssl;\nssl_certificate      ssl/server.pem; \nssl_certificate_key  ssl/server.key; " +
                                "\nssl_ciphers EECDH+CHACHA20:EECDH+CHACHA20-draft:EECDH+AES128:RSA+AES128:EECDH+AES256:RSA+AES256:!3DES:!MD5; " +
                                "\nssl_protocols TLSv1.2;\nssl_prefer_server_ciphers   on;\n";
                        String fileStr = readFileToString(filePath);
                        // The pattern finds "server" followed by text with no ;, { or } up to the
                        // next {, which is the opening of a server block. doneList skips repeated
                        // matches because replaceFileStr already replaces every occurrence of the
                        // matched text in one pass; handling a duplicate again would insert the
                        // block twice.
                        Pattern pattern = Pattern.compile("(server)[^;{}]*?(\\{)");
                        Matcher m = pattern.matcher(fileStr);
                        List<String> doneList = new ArrayList<>();
                        while (m.find()){
                            String sourceStr = m.group();
                            if (null == sourceStr || doneList.contains(sourceStr)){
                                continue;
                            }
                            doneList.add(sourceStr);
                            boolean flag = replaceFileStr(filePath, sourceStr, sourceStr + "\n" + content);
                            if (!flag){
                                newFlag = false;
                                BakupSystemLogger.info("替换新增文件内容失败");
                                break;
                            }
                        }
                        BakupSystemLogger.info("修改weapp.conf文件成功");
                    }
                }else {
                    //由代理节点修改weapp.conf文件
                    BakupSystemLogger.info("代理节点修改weapp.conf");
                    // Remote nodes do this edit through the httpsConfigServer call. bakFilePath
                    // and currentTime are passed with the port, so the remote side receives the
                    // same backup name that the rollback later uses.
                    Map<String, Object> map = new HashMap<>();
                    map.put("installPath", installPath);
                    map.put("bakFilePath", bakFilePath);
                    map.put("currentTime", currentTime);
                    map.put("port", port);
                    BakupSystemLogger.info("修改" + ip + "代理节点修改weapp.con");
                    String respon = HttpClient.doPostSecurity("httpsConfigServer", "e-monitor-robot-e10",
                            ip, map, 6 * 3600 * 1000, 15000);
                    BakupSystemLogger.info("代理修改Https事宜:" + respon);
                    if (respon == null || respon.length() < 1) {
                        BakupSystemLogger.info("代理节点修改weapp.conf失败1");
                        newFlag = false;
                        break;
                    }
                    try {
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null == jsonObject || null == jsonObject.getString("status")
                                || !"1".equals(jsonObject.getString("status"))) {
                            BakupSystemLogger.info("代理节点修改weapp.conf失败2");
                            newFlag = false;
                            break;
                        }
                        BakupSystemLogger.info("代理节点修改weapp.conf成功");
                    }catch (Exception e){
                        e.printStackTrace();
                        BakupSystemLogger.info("代理节点修改weapp.conf失败，抛出异常:" + e.toString());
                        newFlag = false;
                        break;
                    }
                }
            }
            if (!newFlag){
                BakupSystemLogger.info("修改weapp.conf文件失败，还原weapp.conf文件");
                //需要回滚，同上需要填写回滚的日期
                boolean roobakFlag = roolbackWeapp(currentTime);
                BakupSystemLogger.info("回滚操作是否成功:" + roobakFlag);
                return false;
            }else {
                //Nginx配置文件修改成功后修改cas域名配置
                if (httpsAdd.startsWith("http://")) {
                    httpsAdd = httpsAdd.substring("http://".length());
                }
                if (!httpsAdd.contains("https")) {
                    httpsAdd = "https://" + httpsAdd;
                }
                BakupSystemLogger.info("修改weapp.conf文件成功");
                // Standalone mode edits each E10 node's file; otherwise the Nacos config is
                // changed. Either failure restores the nginx configs. In the Nacos branch the
                // finally block rolls back even when nacosModify throws.
                if (NacosService.isStandAlone()){
                    //单体环境修改各E10节点的配置文件
                    boolean nacosFlag = standAloneModify(httpsAdd);
                    if (!nacosFlag){
                        BakupSystemLogger.info("单体环境修改nacos配置失败");
                        roolbackWeapp(currentTime);
                        return false;
                    }
                }else {
                    //本地修改Nacos配置
                    boolean nacosFlag = false;
                    try {
                        nacosFlag = nacosModify(httpsAdd);
                    } finally {
                        if (!nacosFlag){
                            roolbackWeapp(currentTime);
                        }
                    }
                    // The Nacos branch returns here; the standalone branch falls through to the
                    // final true.
                    return nacosFlag;
                }
            }
        }else {
            BakupSystemLogger.info("无法获取到nginx服务信息infoList为空");
            return false;
        }
        return true;
    }

    /**
     * Moves aside every file in HTTPS_FILE_HOME whose name ends with the given suffix by appending
     * "_" + timestamp + "_bak". For example, "server.key" becomes "server.key_<time>_bak", which
     * no longer ends with ".key". A second listing then returns false if any regular file still
     * ends with the suffix, as happens when renameTo fails. A missing folder gives true.
     */
    public boolean renameOldHttpsFile(String prefix){
        File dirPath = new File(HTTPS_FILE_HOME);
        BakupSystemLogger.info("开始重命名旧的Https文件");
        String datePrefix = EnvCheck.getCurrentTimeString();
        if (null != dirPath && dirPath.exists() && dirPath.isDirectory()){
            File[] files = dirPath.listFiles();
            if (null != files && files.length > 0){
                for(File file : files){
                    String fileName = file.getName();
                    if (fileName.endsWith(prefix)){
                        file.renameTo(new File(file.getAbsolutePath() + "_" + datePrefix + "_bak"));
                    }
                }
            }
        }
        // The folder is listed again after the renames, so the check sees its current state.
        File[] files = dirPath.listFiles();
        boolean falg = true;
        if (null != files && files.length > 0){
            for (File file : files){
                if (file.exists() && file.isFile()){
                    String fileName = file.getName();
                    if (fileName.endsWith(prefix)){
                        falg = false;
                        break;
                    }
                }
            }
        }
        return falg;
    }

    /**
     * Reads the upload from the request attribute "file" rather than from a multipart part; a
     * value of another type fails the cast and yields the exception message. Only names ending in
     * .key pass. Old .key files are moved aside, and the upload is saved as server.key in
     * HTTPS_FILE_HOME.
     */
    public String uploadHttpsKey(HttpServletRequest request){
        MultipartFile files = null;
        try {
            files = (MultipartFile) request.getAttribute("file");
            if (files == null) {
                return "未获取到上传文件信息";
            }
        }catch (Exception e){
            BakupSystemLogger.info("获取上传文件信息失败：e.getMsg" + e.getMessage());
            return "获取上传文件信息异常";
        }
        String fileName = files.getOriginalFilename();
        if (null == fileName || "".equals(fileName)){
            return "未获取到上传文件名";
        }
        if (!fileName.endsWith(".key")){
            return "上传文件格式错误，请上传.key格式的文件";
        }
        //处理旧的key文件==重命名
        boolean renameFlag = renameOldHttpsFile(".key");
        BakupSystemLogger.info("重命名旧的私钥文件结果：renameFlag:" + renameFlag);
        if (!renameFlag){
            return "重命名旧的私钥文件失败";
        }
        boolean uploadFlag = uploadFileSingle(request, HTTPS_FILE_HOME,".key");
        if (!uploadFlag){
            return "保存私钥文件失败";
        }
        return "success";
    }

    /**
     * Accepts .crt or .pem names, moves aside old files with both suffixes and always saves the
     * upload as server.pem, the name submitHttpsConfig looks for. Both renames run before either
     * result is checked.
     */
    public String uploadHttpsCertificate(HttpServletRequest request){
        MultipartFile files = null;
        try {
            files = (MultipartFile) request.getAttribute("file");
            if (files == null) {
                return "未获取到上传文件信息";
            }
        }catch (Exception e){
            BakupSystemLogger.info("获取上传文件信息失败：e.getMsg" + e.getMessage());
            return "获取上传文件信息异常";
        }
        String fileName = files.getOriginalFilename();
        if (null == fileName || "".equals(fileName)) {
            return "未获取到上传文件名";
        }
        if (!fileName.endsWith(".crt") && !fileName.endsWith(".pem")){
            return "上传文件格式错误，请上传.crt或.pem格式的文件";
        }
        boolean renameFlag = renameOldHttpsFile(".crt");
        boolean renameFlag2 = renameOldHttpsFile(".pem");
        BakupSystemLogger.info("重命名旧的证书文件结果：renameFlag:" + renameFlag + ",renameFlag2:" + renameFlag2);
        if (renameFlag2 && renameFlag){
            boolean uploadFlag = uploadFileSingle(request, HTTPS_FILE_HOME,".pem");
            if (!uploadFlag){
                return "保存证书文件失败";
            }
            return "success";
        }else {
            return "重命名旧的证书文件失败";
        }
    }


    /**
     * @param request
     * @return 上传文件
     */
    public static boolean uploadFileSingle(HttpServletRequest request,String path,String endPrefix) {
        MultipartFile files = (MultipartFile) request.getAttribute("file");
        if (files == null) {
            return false;
        }
        String fileName = "server" + endPrefix;
        if (!files.isEmpty()) {
            String destPath = "";
            if (StringUtils.isNotEmpty(path)) {
                destPath = path + File.separator;
            } else {
                destPath = InstallConstant.PACKAGE_PATH;
            }
            File dest = new File(destPath + fileName);
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            try {
                files.transferTo(dest);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 读取文本文件返回字符串
     * @param fileName
     * @return
     */
    public static String readFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Reads the whole file in 1024-char chunks and replaces every literal occurrence of sourceStr
     * through String.replace, with no regex. It then writes the file back in the platform default
     * charset. The result is true whenever no exception occurs, even if nothing matched.
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try{
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb =new StringBuilder();
            while ((rn = fis.read(data)) > 0) {
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str =sb.toString().replace(sourceStr, targetStr);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike readFileToString, this keeps the file's text as read, newlines included. The
     * lookarounds stop a match inside longer digit runs such as 8443 or 4430, and quoteReplacement
     * makes characters like $ in the port literal.
     */
    private static boolean replaceFilePort(String filePath, String targetPort) {
        try {
            String str = new String(Files.readAllBytes(new File(filePath).toPath()));
            str = str.replaceAll("(?<!\\d)443(?!\\d)", Matcher.quoteReplacement(targetPort));
            FileWriter out = new FileWriter(filePath);
            out.write(str);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解析结果
     *
     * @param resp
     * @return
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) return false;
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
