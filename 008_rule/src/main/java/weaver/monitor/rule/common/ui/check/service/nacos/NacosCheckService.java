/*
 * Compares Nacos configuration values against expected values listed in a template file, and
 * appends pass or fail EnvCheckInfo records to the caller's list. The constructor loads the
 * template once. check first calls getNacosConfDir, which builds a map from config file name to
 * that file's properties. It gets them either by downloading data from a Nacos server whose status
 * is 6 or, when there is none, by reading the E10 install's config-center directory. Each template
 * line is then tested against the matching file maps, and if nothing was gathered a single failure
 * record is added.
 */
package weaver.monitor.rule.common.ui.check.service.nacos;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class NacosCheckService extends BaseCheckService {
    /**
     * Separator that splits each template line into five fields: key prefix, expected value, file
     * name, reason format and fix text.
     */
    private static final String flag = "------";
    /**
     * Stays null until the constructor assigns it; check iterates it without a null test.
     */
    private ArrayList<String> checkTemplate = null;

    /**
     * 加载执行校验的文档
     */
    public NacosCheckService() {
        String checkConfDir = InstallConstant.CHECK_PATH + File.separator + "nacosCheck.txt";
        // Reads nacosCheck.txt under the check path into a list, one template entry per element.
        checkTemplate = XcUtils.getListByLine(checkConfDir);
    }

    @Override
    public void check(List<EnvCheckInfo> envCheckInfoList) {
        HashMap<String, HashMap<String, String>> configDetailMap = getNacosConfDir();
        List<ServerInfo> e10 = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> nacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        // The IP is the local machine when any E10 server is registered, otherwise the first nacos
        // server's machine IP, otherwise the local machine again.
        String ip = !CollectionUtils.isEmpty(e10) ? masterIp :
                !CollectionUtils.isEmpty(nacos) ? nacos.get(0).getMachineInfo().getIp() : masterIp;
        if (!CollectionUtils.isEmpty(configDetailMap)) {
            for (String temp : checkTemplate) {
                List<EnvCheckInfo> envCheckInfoListTemp = new ArrayList<>();
                // Each line must hold at least four separators, or reading split[4] throws
                // ArrayIndexOutOfBoundsException.
                String[] split = temp.split(NacosCheckService.flag);
                String key = split[0];
                String value = split[1];
                String fileName = split[2];
                String status = split[3];
                String fix = split[4];
                for (Map.Entry<String, HashMap<String, String>> entry : configDetailMap.entrySet()) {
                    String configName = entry.getKey();
                    // A config map entry named "all" is checked against every template line,
                    // whatever file name the line gives.
                    if (StringUtils.equals("all", configName)
                            || StringUtils.equals(configName, fileName)
                    ) {
                        HashMap<String, String> confMap = entry.getValue();
                        for (Map.Entry<String, String> keyValue : confMap.entrySet()) {
                            // This is a prefix match, so key "db" tests both "db.url" and
                            // "db.user", and each one whose value differs adds its own failure.
                            // StringUtils.equals treats two nulls as equal.
                            if (keyValue.getKey().startsWith(key) && !StringUtils.equals(value, keyValue.getValue())) {
                                EnvCheckInfo build = EnvCheckInfo.builder()
                                        .ip(ip)
                                        .reason(String.format(status, entry.getKey(), keyValue.getKey(), keyValue.getValue()))
                                        .fix(fix.replace("%s", entry.getKey()))
                                        .result(CheckResultEnum.FALSE.getResult())
                                        .type("nacos")
                                        .build();
                                envCheckInfoListTemp.add(build);
                            }
                        }
                    }
                }
                // Mismatches are collected per template line so that a line with none yields
                // exactly one passing record.
                if (envCheckInfoListTemp.size() == 0) {
                    EnvCheckInfo build = EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("该检查项正常:" + key)
                            .fix("该检查项正常:" + key)
                            .result(CheckResultEnum.TRUE.getResult())
                            .type("nacos")
                            .build();
                    envCheckInfoList.add(build);
                } else {
                    envCheckInfoList.addAll(envCheckInfoListTemp);
                }
            }
        } else {
            // Reached when getNacosConfDir returned null or an empty map; this record carries no
            // fix text.
            EnvCheckInfo build = EnvCheckInfo.builder()
                    .ip(ip)
                    .reason("当前环境未查询到naocs信息")
                    .result(CheckResultEnum.FALSE.getResult())
                    .type("nacos")
                    .build();
            envCheckInfoList.add(build);
        }
    }

    /**
     * 复制一份nacos当前信息到检查项内，用于后续检查内容
     * 无nacos，则尝试从E10中读取
     */
    private HashMap<String, HashMap<String, String>> getNacosConfDir() {
        List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        HashMap<String, HashMap<String, String>> configDetailMap = new HashMap<>();
        ServerInfo nacosInfo = null;
        // The loop does not break, so if several servers have status 6 the last one in the list is
        // used.
        for (ServerInfo info : infoNacos) {
            int status = info.getServerstatus();
            if (status == 6) {
                nacosInfo = info;
            }
        }
        if (nacosInfo != null) {
            String ip = nacosInfo.getMachineInfo().getIp();
            String port = nacosInfo.getServerport();
            String nacosUrl = "http://" + ip + ":" + port;
            String nacosDataDir = InstallConstant.CHECK_PATH + File.separator + "nacos" + File.separator + "nacosData";
            // Any existing nacosData directory is renamed to a sibling with a yyyyMMddHHmmss
            // timestamp suffix, so each download starts in an empty directory. The rename result
            // is ignored, for example when the directory does not exist yet.
            new File(nacosDataDir).renameTo(new File(InstallConstant.CHECK_PATH + File.separator + "nacos" + File.separator + "nacosData" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
            if (!new File(nacosDataDir).exists()) {
                new File(nacosDataDir).mkdirs();
            }
            boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);
            // Returning null instead of a partial map makes check report that no Nacos information
            // was found.
            if (!bakNacosFlag) {
                LogUtil.writeLog("envCheck", "", "备份nacos配置失败");
                return null;
            }
            File[] configList = new File(nacosDataDir).listFiles();
            // Each downloaded file becomes one map entry keyed by its bare file name, with keys
            // and values converted through String.valueOf.
            for (File file : configList) {
                Properties properties = PropUtil.getProperties(file);
                HashMap<String, String> hashMap = new HashMap<>();
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    hashMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                configDetailMap.put(file.getName(), hashMap);
            }
            return configDetailMap;
        } else {
            //在nacos不存在的情况下，从e10查找中拷贝
            List<ServerInfo> e10InfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
            if (!CollectionUtils.isEmpty(e10InfoList)) {
                ServerInfo serverInfo = e10InfoList.get(0);
                // The fallback reads the first E10 server's config-center directory under
                // webapps/ROOT/WEB-INF/classes/weaver/config.
                String confPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
                File[] configList = new File(confPath).listFiles();
                // listFiles returns null when the directory is missing or unreadable, so an empty
                // map is returned instead of iterating null.
                if (configList == null) {
                    return configDetailMap;
                }
                for (File file : configList) {
                    Properties properties = PropUtil.getProperties(file);
                    HashMap<String, String> hashMap = new HashMap<>();
                    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                        hashMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                    configDetailMap.put(file.getName(), hashMap);
                }
                return configDetailMap;
            }
        }
        // Reached when no nacos server has status 6 and no E10 server is registered; the empty map
        // leads check to add its single failure record.
        return configDetailMap;
    }

}
