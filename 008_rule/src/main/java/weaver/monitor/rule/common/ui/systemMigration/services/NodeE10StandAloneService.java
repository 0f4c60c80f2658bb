package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class NodeE10StandAloneService {

    /**
     * Resolved once from the Spring context when the class is first initialized and shared by the
     * static methods; only checkQuickSingleAlone queries through it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    private static String query_machine_info_ip = "select count(1) as totalCount from machine_info where enable =1 and ip like '%127.0.0.1%' ";


    /**
     * 修改E10二开单独节点下，catalina.sh中的remote#address
     *
     * @return
     */
    public static String modifyStandAloneConfig() {
        // The three lookups feed two opposite directions: E10 addresses are written into the
        // secondev and backserver catalina.sh files, and secondev addresses are written into the
        // E10 files.
        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        List<ServerInfo> backserverList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");

        String e10AddressUrl = "";
        String otherAddressUrl = "";
        if (null != e10ServerList && e10ServerList.size() > 0) {
            for (ServerInfo info : e10ServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                e10AddressUrl = e10AddressUrl + "," + url;
            }
        }

        if (null != secondevServerList && secondevServerList.size() > 0) {
            for (ServerInfo info : secondevServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                otherAddressUrl = otherAddressUrl + "," + url;
            }
        }

        //如果先修改E10集群内部二开的信息
        if (e10AddressUrl.length() > 1) {
            // Drops the leading comma left by the join. Failures in this whole block are only
            // logged and never return from the method, so the E10 side below still runs
            // afterwards.
            e10AddressUrl = e10AddressUrl.replaceFirst(",", "");
            SystemMigrationLogger.info("开始给二开服务配置catalina.sh中的remote参数：" + e10AddressUrl);

            //为二开配置，注意有E10
            for (ServerInfo info : secondevServerList) {
                // The target is <installPath>/bin/catalina.sh, built the same way for every
                // service in each loop.
                String catalinaFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                //一体机，就自主处理
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    // Servers on the machine whose id equals the fixed id are edited in-process
                    // through MigrationE10Service.remoteConfigReplace; a false result is logged as
                    // a missing file, and continue skips the HTTP path for that server.
                    boolean flag = new MigrationE10Service().remoteConfigReplace(catalinaFilePath, e10AddressUrl);
                    if (!flag) {
                        SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张明，李华协助修改");
                    } else {
                        SystemMigrationLogger.info("remote处理成功:" + catalinaFilePath);
                    }
                    continue;
                }
                //代理节点配置
                Map<String, Object> map = new HashMap<>();
                // Servers on any other machine get the file path and address list as the request
                // body, sent to that machine's IP.
                map.put("catalinaFilePath", catalinaFilePath);
                map.put("url", e10AddressUrl);

                try {
                    // The two numeric arguments evaluate to 21,600,000 and 15,000.
                    String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 60 * 60 * 6 * 1000, 15 * 1000);
                    SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    // A status of exactly "1" is logged as a failure. Any other status, no status
                    // or a null parse result is logged raw. Exceptions are caught per server, so
                    // one unreachable machine does not stop the loop.
                    if (null != jsonObject && null != (jsonObject.getString("status")) && "1".equals(jsonObject.getString("status"))) {
                        SystemMigrationLogger.info("处理" + info.getMachineInfo().getIp() + ",节点的" + catalinaFilePath + ",remote参数失败，请联系张明，李华手动配置");
                    } else {
                        SystemMigrationLogger.info(info.getMachineInfo().getIp() + "//" + respon);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info(info.getMachineInfo().getIp() + "///fixCatalinaShRemoteConfig解析代理节点返回值异常:" + e.toString());
                }
            }

            //为二开配置，注意有E10
            if (null != backserverList && backserverList.size() > 0) {
                // Backserver services get the same E10 address list and go through the same
                // local-or-remote handling as the secondev loop.
                for (ServerInfo info : backserverList) {
                    String catalinaFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    //一体机，就自主处理
                    if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                        boolean flag = new MigrationE10Service().remoteConfigReplace(catalinaFilePath, e10AddressUrl);
                        if (!flag) {
                            SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张明，李华协助修改");
                        } else {
                            SystemMigrationLogger.info("remote处理成功:" + catalinaFilePath);
                        }
                        continue;
                    }

                    //代理节点配置
                    Map<String, Object> map = new HashMap<>();
                    map.put("catalinaFilePath", catalinaFilePath);
                    map.put("url", e10AddressUrl);

                    try {
                        String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 60 * 60 * 6 * 1000, 15 * 1000);
                        SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null != jsonObject && null != (jsonObject.getString("status")) && "1".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("处理" + info.getMachineInfo().getIp() + ",节点的" + catalinaFilePath + ",remote参数失败，请联系张明，李华手动配置");
                        } else {
                            SystemMigrationLogger.info(info.getMachineInfo().getIp() + "//" + respon);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info(info.getMachineInfo().getIp() + "///fixCatalinaShRemoteConfig解析代理节点返回值异常:" + e.toString());
                    }
                }
            }
        }


        // Only the E10 side depends on secondev addresses; with none, no E10 file is touched and
        // the review message is returned instead of "success".
        if (otherAddressUrl.length() > 1) {
            otherAddressUrl = otherAddressUrl.replaceFirst(",", "");
            SystemMigrationLogger.info("开始给E10单体服务配置catalina.sh中的remote参数:" + otherAddressUrl);
            // Unlike the loops above, this loop returns at the first failure: a false local
            // replace, status "1", or any exception. Later E10 servers are then left unedited, and
            // "success" comes back only after every E10 server got through.
            for (ServerInfo info : e10ServerList) {
                String catalinaFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                //一体机，就自主处理
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    boolean flag = new MigrationE10Service().remoteConfigReplace(catalinaFilePath, otherAddressUrl);
                    if (!flag) {
                        SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张明，李华协助修改");
                        return "未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张明，李华协助修改";
                    }
                    continue;
                }

                //代理节点配置
                Map<String, Object> map = new HashMap<>();
                map.put("catalinaFilePath", catalinaFilePath);
                map.put("url", otherAddressUrl);
                try {
                    String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 60 * 60 * 6 * 1000, 15 * 1000);
                    SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    if (null != jsonObject && null != (jsonObject.getString("status")) && "1".equals(jsonObject.getString("status"))) {
                        SystemMigrationLogger.info("处理" + info.getMachineInfo().getIp() + ",节点的" + catalinaFilePath + ",remote参数失败，请联系张明，李华手动配置");
                        return "处理" + info.getMachineInfo().getIp() + ",节点的" + catalinaFilePath + ",remote参数失败，请联系张明，李华手动配置";
                    } else {
                        SystemMigrationLogger.info(info.getMachineInfo().getIp() + "//" + respon);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info(info.getMachineInfo().getIp() + "///fixCatalinaShRemoteConfig解析代理节点返回值异常:" + e.toString());
                    return "修改Tomcat配置" + info.getIpPortServerName() + "异常，请联系管理员";
                }
            }
            SystemMigrationLogger.info("修改tomcat/bin/catalina.sh完成");
            return "success";
        } else {
            return "处理单体环境Tomcat中间件配置结束，请联系张明，李华审核配置，";
        }
    }

    /**
     * 变更单服务信息
     *
     * @param targetStr
     * @return
     */
    public String changeSingleAloneIp(String targetStr) {
        // Null or empty input is rejected before the regex is applied.
        if (null == targetStr || targetStr.length() < 1) {
            return "入参的真实IP不对，请核对你curl命令中的真实IP地址，以及是否少copy了东西";
        }

        String pat = "(2[5][0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})";
        Pattern p = Pattern.compile(pat);
        Matcher m = p.matcher(targetStr);

        if (!m.matches()) {
            return "输入的真实IP不是一个正确的IP地址格式，请输入正确的IP";
        }

        SystemMigrationLogger.info("targetStr:" + targetStr);
        //查一下服务器的ip地址,给个提醒,
        List<String> list = IPUtil.getInnerIps();
        if (null == list || list.size() < 1) {
            return "获取innerIp失败，请联系管理员";
        }

        // The target must equal, after trimming, one of this host's inner IPs, so an address
        // belonging to another machine is refused before anything is changed.
        boolean flag = false;
        for (String str : list) {
            SystemMigrationLogger.info("innerIp:" + str);
            // The IP counts as present if any inner IP of this server is equal to it.
            if (null != str && str.trim().equals(targetStr.trim())) {
                flag = true;
            }
        }

        if (!flag) {
            return "入参的真实IP不对（服务器上找不到这个IP），请核对你curl命令中的真实IP地址";
        }


        // One yyyyMMddHHmmss stamp is passed to the backup, change and push calls. Each returns
        // "success" or a message that ends the method at once, so change and push never run unless
        // the backup succeeded.
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        //1、关键配置备份
        String bakFileRes = new MigrationService().bakupReplaceConfig(dataStr);
        if (!bakFileRes.equals("success")) {
            return bakFileRes;
        }

        //2、所有替换的配置就改动，排除linux操作
        String modifyRes = new MigrationService().changeSingleAloneIp(dataStr, targetStr);
        if (!modifyRes.equals("success")) {
            return modifyRes;
        }

        //3、推送普通配置。
        String pushRes = new MigrationService().pushConfig(dataStr);
        if (!pushRes.equals("success")) {
            return pushRes;
        }

        //tomcat，修改tomcat/bin/catalina.sh
        if (PlatformConfigHelper.isServicesTomcat()) {
            // Only Tomcat-based deployments edit catalina.sh; on others processing goes straight
            // to the nginx step.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if (null == infoList || infoList.size() < 1) {
                return "变更服务catalina.sh中127信息失败，获取不到合适的ServerInfo信息。";
            }
            List<ServerInfo> needBakServerInfoList = new ArrayList<>();
            for (ServerInfo info : infoList) {
                String type = info.getServertype();
                String name = info.getServerName();
                // Only E10_MICRO servers whose names contain none of serverless, gateway or
                // weaver-im are collected. The first one on a machine other than the fixed id
                // aborts the method. Because this check loop finishes before the replace loop, no
                // catalina.sh has been edited at that point.
                if (type.equals("E10_MICRO") && !name.contains("serverless") && !name.contains("gateway") && !name.contains("weaver-im")) {
                    //单体单机的情况，不允许有代理节点
                    if (!"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                        return "单体单机的情况，不允许出现服务在代理节点:" + info.getIpPortServerName();
                    }
                    needBakServerInfoList.add(info);
                }
            }

            if (null == needBakServerInfoList || needBakServerInfoList.size() < 1) {
                return "变更服务catalina.sh中127信息失败，获取不到服务信息。";
            }

            // Files are rewritten one at a time. A missing file or a false replace result stops
            // the loop, and files handled earlier stay changed.
            for (ServerInfo info : needBakServerInfoList) {
                String catalinaSh = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                SystemMigrationLogger.info("catalina.sh：" + catalinaSh + "//msg:" + info.getIpPortServerName());
                if (!new File(catalinaSh).isFile()) {
                    return "找不到" + catalinaSh + ",替换127.0.0.1失败";
                }
                boolean catalinaShRepFlag = NacosBakProperties.replaceFileStr(catalinaSh, "127.0.0.1", targetStr);
                if (!catalinaShRepFlag) {
                    SystemMigrationLogger.info("替换127失败:" + catalinaShRepFlag);
                    return "替换127失败:" + catalinaShRepFlag;
                }
            }
        }

        //tomcat结束

        // nginx的关键配置文件处理
        List<ServerInfo> nginxInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        // Requires exactly one nginx and one elasticsearch entry; zero or several return an error
        // message without touching either service's files.
        List<ServerInfo> esInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
        //只考虑单机的情况
        if (null != nginxInfoList && nginxInfoList.size() == 1) {
            if (null != esInfoList && esInfoList.size() == 1) {
                String nginxPath = nginxInfoList.get(0).getInstallPath() + File.separator + "conf.d";
                String esPath = esInfoList.get(0).getInstallPath() + File.separator + "config" + File.separator + "elasticsearch.yaml";
                File ngConfDir = new File(nginxPath);
                if (ngConfDir.exists() && ngConfDir.isDirectory()) {
                    // Only regular files directly inside conf.d are rewritten, and subdirectories
                    // are not entered. Here replaceFileStr results are ignored, unlike in the
                    // catalina.sh loop.
                    File files[] = ngConfDir.listFiles();
                    for (File file : files) {
                        if (file.isFile()) {
                            NacosBakProperties.replaceFileStr(file.getAbsolutePath(), "127.0.0.1", targetStr);
                        }
                    }
                } else {
                    return "找不到nginx配置文件夹：" + nginxPath;
                }

                // The elasticsearch file is rewritten only if it exists; its absence is not
                // reported.
                File esFile = new File(esPath);
                if (esFile.exists() && esFile.isFile()) {
                    NacosBakProperties.replaceFileStr(esFile.getAbsolutePath(), "127.0.0.1", targetStr);
                }

                // This message, not "success", is the normal result once every step has run.
                return "127.0.0.1变更成具体IP完成";
            } else {
                return "替换elasticsearch配置文件中的127失败，找不到elasticsearch信息，或者es数量异常";
            }
        } else {
            return "替换nginx配置文件中的127失败，找不到nginx信息，或者nginx数量异常";
        }
    }


    /**
     * 检查是否是单体单机
     *
     * @return
     */
    public static boolean checkQuickSingleAlone() throws Exception{

        // A recorded changeQuickFlag of "true" overrides every check below, so an environment that
        // already went through the change is never reported as single-node again.
        if(checkModifyQuickSingleFlag()){
            SystemMigrationLogger.info("以前可能是单体单机，但是已经走过修改文档了。");
            return  false;
        }
        // One enabled machine row with a loopback ip is enough to answer true. Query errors reach
        // the caller through the declared throws Exception.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_machine_info_ip);
        SystemMigrationLogger.info("mapList:" + mapList.size());
        if (null != mapList && mapList.size() > 0) {
            SystemMigrationLogger.info("mapList.get(0):" + mapList.get(0).toString());
            // The count is read under its alias totalCount, and toString followed by parseInt
            // works whatever numeric type the driver returns.
            if (Integer.parseInt(mapList.get(0).get("totalCount").toString()) > 0) {
                return true;
            }
        }

        //判断这个系统的deploy是不是127.0.0.1
        String hostIp = NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.deploy.server.host");
        String mongoIp = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.host");
        String domainIp = NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.dataMap[operation.domain]");

        SystemMigrationLogger.info("hostIp:" + hostIp + "//mongoIp:" + mongoIp + "//domainIp:" + domainIp);
        if (null != mongoIp && mongoIp.contains("127.0.0.1")) {
            return true;
        }

        if (null != domainIp && domainIp.contains("127.0.0.1") && null != hostIp && hostIp.contains("127.0.0.1")) {
            return true;
        }



        return false;
    }

    /**
     * 检查是否修改过
     */
    public static boolean checkModifyQuickSingleFlag() {
        try {

            // Returns true only when manualEnv.properties exists under the external config path,
            // contains changeQuickFlag, and its value equals "true" case-sensitively, so "TRUE"
            // counts as not modified.
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }

            Properties properties = PropUtil.getProperties(manualEnvFile);
            //如果没有这个字段，视为未修改过
            if (!properties.containsKey("changeQuickFlag")) {
                return false;
            }

            String aroundFlag = properties.getProperty("changeQuickFlag");
            SystemMigrationLogger.info("changeQuickFlag:"+aroundFlag);

            if (!aroundFlag.equals("true")) {
                return false;
            }

        } catch (Exception e) {
            // Any failure while reading the file is logged and treated as not modified, so
            // checkQuickSingleAlone falls back to its database and Nacos checks.
            SystemMigrationLogger.info("changeQuickFlag检查异常:" + e.toString());
            e.printStackTrace();
            return false;
        }

        return true;

    }
}
