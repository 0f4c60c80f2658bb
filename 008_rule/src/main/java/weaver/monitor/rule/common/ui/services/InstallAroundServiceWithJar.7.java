package weaver.monitor.rule.common.ui.services;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.YamlUtil;

public class InstallAroundServiceWithJar extends InstallAroundService {
    private static final String separator = File.separator;

    public boolean confElasticsearchYml(String ip, String machineId, boolean isCluster, String elasticsearchTargetPath, HashMap<String, Object> esDefaultConfig,ArrayList<String> needInstallList
    ) {
        String elasticsearchPath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "templates" + separator + "elasticsearch.yml.j2";
        String template = "";
        try {
            template = new String(Files.readAllBytes(Paths.get(elasticsearchPath)), Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        template = template.replace("hostvars[server]", "server").replace("ansible_default_ipv4.address", "INSTALL_IP").replace("ansible_host", "INSTALL_IP");
        try {
            String result = configTemplateWithJava(template, esDefaultConfig);
            XcUtils.writeContent2File(elasticsearchTargetPath, result);
            ArrayList<String> elasticsearch_yml_format = new ArrayList<>();
            ArrayList<String> elasticsearch_yml = XcUtils.getListByLine(elasticsearchTargetPath);
            boolean has_seedhosts = elasticsearch_yml.stream().anyMatch(s -> {
                return s.contains("discovery.seed_hosts");
            });
            String nodeListString = cn.hutool.json.JSONUtil.toJsonStr(needInstallList);

            for (int i = 0; i < elasticsearch_yml.size(); i++) {
                String s = elasticsearch_yml.get(i);
                if (StringUtils.isEmpty(s.trim()))
                    continue;
                if (s.startsWith("cluster.initial_master_nodes")) {
                    elasticsearch_yml_format.add("cluster.initial_master_nodes: " + nodeListString);
                    if (!has_seedhosts && isCluster) {
                        elasticsearch_yml_format.add("discovery.seed_hosts: " + nodeListString);
                    }

                } else if (s.startsWith("discovery.seed_hosts") && isCluster) {
                    elasticsearch_yml_format.add("discovery.seed_hosts: " + nodeListString);
                } else {
                    elasticsearch_yml_format.add(s);
                }
            }
            //arm节点未配置ingest_geoip时关闭geoip下载
            if (MiddlewareContext.isArm(ip)) {
                String ingest_geoip = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ingest_geoip");
                if (StringUtils.isEmpty(ingest_geoip) && elasticsearch_yml_format.stream().noneMatch(s->s.contains("ingest.geoip.downloader.enabled"))) {
                    elasticsearch_yml_format.add("ingest.geoip.downloader.enabled: false");
                }
            }
            XcUtils.writeContent2File(elasticsearchTargetPath, elasticsearch_yml_format);
            return true;
        } catch (IOException e) {
            LogUtil.writeLog("elasticsearch", machineId, "自动安装elasticsearch，配置elasticsearch.yml时出错:"+ XcUtils.getExceptionString(e));
            e.printStackTrace();
        }
        return false;
    }

    public boolean InstallLogstash(String machineId, Map<String, Object> map) {

        HostsConfig hostsConfig = getHostsConfig("logstash");
        ArrayList<String> allIps = hostsConfig.getAllIps();
        LogUtil.writeLog("logstash", "", "##################################开始安装Logstash:" + allIps.toString() + "##################################");
        String installPath = (String) map.get("install_path");

        String lsYamlPath = InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "logstash.yml";
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(lsYamlPath));
        Map vars = (Map) propList.get(0).get("vars");

        HashMap<String, Object> lsDefaultConfig = getDefaultConfig("logstash");
        lsDefaultConfig.putAll(vars);
        configMap(lsDefaultConfig);
        int size = allIps.size();
        ExecutorService executorService = Executors.newFixedThreadPool(size);

        CountDownLatch latch = new CountDownLatch(size);
        HashMap<String, Boolean> installResult = new HashMap<>();
        for (String ip : allIps) {

            executorService.submit(() -> {

                boolean succe = InstallLogstash(installPath, ip, lsDefaultConfig);
                installResult.put(ip, succe);
                latch.countDown();
            });
        }
        try {
            latch.await(10l, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        executorService.shutdown();
        List<String> failList = installResult.entrySet().stream()
                .filter(e -> !e.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (failList.size() != 0) {
            LogUtil.writeLog("logstash", "", "自动安装logstash失败:" + failList);
            return false;
        }

        LogUtil.writeLog("logstash", "", "自动安装logstash成功");
        return true;
    }

    public static String getAvailableJdk(String ip, String logName) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();
        String javaPath = machineInfo.getJdkHome();
        if (!StringUtils.isEmpty(javaPath) && XcShellUtils.doLinuxShellRemote2(ip, javaPath + separator + "bin" + separator + "java -version").isSuccess()) {
            LogUtil.writeLog(logName, machineId, "使用数据库中保存的jdk:" + javaPath);
            return javaPath;
        }
        LogUtil.writeLog(logName, machineId, "数据库中保存的" + ip + "节点的jdk路径" + javaPath + "不合法");
        javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        if (XcShellUtils.doLinuxShellRemote2(ip, javaPath + separator + "bin" + separator + "java -version").isSuccess()) {
            LogUtil.writeLog(logName, machineId, "替换为" + InstallConstant.INSTALL_CONFIG_PATH + "中配置的jdk:" + javaPath);
            return javaPath;
        }
        return "";
    }

    public static boolean InstallLogstash(String installPath, String ip, HashMap<String, Object> lsDefaultConfig) {

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();
        LogUtil.writeLog("logstash", machineId, "#####################################################开始安装Logstash#####################################################");
        String lsPackageName = getPackageName("logstash");

        if (MiddlewareContext.isLoongarch64(ip)) {
            Path loongarch64 = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "files"), new String[]{"loongarch64"});
            if (loongarch64 == null) {
                LogUtil.writeLog("logstash", machineId, "没有找到可用的安装包，安装终止");
                return false;
            }
            lsPackageName = loongarch64.getFileName().toString();
        }
        String packagePath = InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "files" + separator + lsPackageName;

        String logstash_elasticsearch_hosts = JSON.toJSONString(lsDefaultConfig.get("logstash_elasticsearch_hosts"));
        String javaPath = getAvailableJdk(ip, "logstash");
        if (StringUtils.isEmpty(javaPath)) {
            LogUtil.writeLog("logstash", machineId, "没有找到可用的jdk，安装终止");
            return false;
        }

        String INSTALL_PORT = lsDefaultConfig.get("INSTALL_PORT").toString();

        if (!XcShellUtils.isRemoteFileExist(ip, installPath + "/" + lsPackageName))
            XcShellUtils.sendFileRemote(ip, packagePath, installPath);

        String userName = createUser(ip, "logstash", "logstash", "logstash");
        lsDefaultConfig.put("logstash_user", userName);
        lsDefaultConfig.put("logstash_group", userName);

        List<String> list = new ArrayList<String>();
        list.add(installPath + separator + "stop.sh");

        list.add("sleep 3");
        list.add("tar -zxvf " + installPath + separator + lsPackageName + " --strip-components 1 -C " + installPath);


        boolean success = XcShellUtils.doLinuxShellBatch(ip, list, "logstash");
        if (!success) {
            LogUtil.writeLog("logstash", machineId, "自动安装logstash，远程命令执行失败");
            return false;
        }

        String configDir = InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "logstash" + ip.replace(".", "_");
        File file = new File(configDir);
        weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);
        file.mkdirs();
        XcShellUtils.doLinuxShellLocal("tar -zxvf " + packagePath + " -C " + configDir, "logstash");

        List<String> tempList = Arrays.asList("start.sh.j2", "stop.sh.j2", "restart.sh.j2", "uninstall.sh.j2"
                , "logstash.service.j2", "jvm.options.j2", "logstash.yml.j2", "logstash.conf.j2");
        for (String temp : tempList) {
            try {

                String shellTemplate = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "templates" + separator + temp);
                if ("logstash.conf.j2".equals(temp)) {
                    shellTemplate = shellTemplate.replace("{{ logstash_elasticsearch_hosts | to_json }}", logstash_elasticsearch_hosts);
                }
                XcUtils.writeContent2File(configDir + separator + temp.replace(".j2", ""), configTemplateWithJava(shellTemplate, lsDefaultConfig));
            } catch (IOException e) {
                LogUtil.writeLog("logstash", machineId, "自动安装logstash，配置模板" + temp + "时出错:"+ XcUtils.getExceptionString(e));
                e.printStackTrace();
            }
        }

        HashMap<String, String> needToSendFiles = new HashMap<String, String>() {
            {
                put(configDir + separator + "start.sh", installPath);
                put(configDir + separator + "stop.sh", installPath);
                put(configDir + separator + "restart.sh", installPath);
                put(configDir + separator + "uninstall.sh", installPath);
                put(configDir + separator + "logstash.yml", installPath + separator + "config");
                put(configDir + separator + "logstash.conf", installPath + separator + "config");
                put(configDir + separator + "jvm.options", installPath + separator + "config");

            }
        };
        //去掉service文件中的Restart配置
        String cmd = "sed -i '/Restart/d' " + configDir + separator + "logstash.service";
        XcShellUtils.doLinuxShellLocal(cmd, "logstash");
        MiddlewareContext.SaveServiceFile(configDir + separator + "logstash.service", machineInfo, "logstash.service");

        //arm节点替换jruby-complete包
        if (MiddlewareContext.isArm(ip)) {
            XcShellUtils.doLinuxShellRemote(ip, "mv " + installPath + "/logstash-core/lib/jars/jruby-complete* " + AnsibleConfig.E_MONITOR_ROOT_PATH, "logstash");
            needToSendFiles.put(InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "files" + separator + "jruby-complete-9.2.7.0.jar", installPath + separator + "logstash-core/lib/jars");

        }
        editServiceConf(configDir + separator + "logstash.service");
        for (Map.Entry<String, String> entry : needToSendFiles.entrySet()
        ) {
            XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
        }
        List<String> collect = new ArrayList<>();
        String export = "export JAVA_HOME=" + javaPath;
        //在bin/logstash第二行写入JAVA_HOME
        XcShellUtils.doLinuxShellRemote(ip, "sed -i \"2i " + export + "\" " + installPath + separator + "bin/logstash", "logstash");
        collect.add("chmod -R 777 " + installPath);
        collect.add("chown -R " + userName + ":" + userName + " " + installPath);

        setlogstashsh(installPath, collect);
        collect.add("mv " + installPath + separator + "data " + installPath + separator + "data" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        collect.add(installPath + separator + "start.sh");
        success = XcShellUtils.doLinuxShellBatch(ip, collect, "logstash");

        if (!success) {
            LogUtil.writeLog("logstash", machineId, "启动logstash失败");
            success = false;
        } else {
            Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(INSTALL_PORT)), "logstash", machineId, 50);
            if (!suc) {
                LogUtil.writeLog("logstash", machineId, "启动logstash失败");
                return false;
            }
        }

        LogUtil.writeLog("logstash", machineId, "logstash安装完毕，安装结果：" + success);
        return success;

    }


    //生成start.sh、stop.sh、restart.sh脚本的命令
    public static void setlogstashsh(String installPath, List<String> list) {

        String cmd = "cat >" + installPath + "/start.sh<<EOF\n#!/bin/bash\n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/logstash -f " + installPath + "/config/logstash.conf &\nEOF";
        list.add(cmd);


        cmd = "cat >" + installPath + "/stop.sh<<EOF\n#!/bin/bash\n" +
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" + "EOF";
        list.add(cmd);

        cmd = "cat >" + installPath + "/restart.sh<<EOF\n#!/bin/bash\n" +
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/logstash -f " + installPath + "/config/logstash.conf &\nEOF";
        list.add(cmd);


    }

    public boolean InstallRabbitmq(String machineId, Map<String, Object> map) {

        HostsConfig hostsConfig = getHostsConfig("rabbitmq");
        ArrayList<String> allIps = hostsConfig.getAllIps();
        LogUtil.writeLog("rabbitmq", "", "##################################开始安装rabbitmq" + allIps + "##################################");
        for (HostPojo hostPojo : hostsConfig.getAllHosts()) {
            String ip = hostPojo.getIp();
            String mqHost = "mq" + ip.replace(".", "");
            hostPojo.setHostname(mqHost);
        }
        boolean isCluster = hostsConfig.isCluster();
        int size = allIps.size();

        String installPath = (String) map.get("install_path");
        String mqYamlPath = InstallConstant.PACKAGE_PATH + "ansible-rabbitmq" + separator + "rabbitmq.yml";
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(mqYamlPath));
        Map vars = (Map) propList.get(0).get("vars");

        HashMap<String, Object> mqDefaultConfig = getDefaultConfig("rabbitmq");
        String rabbitmq_erlang_cookie = UUID.nameUUIDFromBytes(hostsConfig.getMasterIp().getBytes()).toString().replace("-", "").toUpperCase();
        mqDefaultConfig.put("rabbitmq_erlang_cookie", rabbitmq_erlang_cookie);
        mqDefaultConfig.putAll(vars);
        configMap(mqDefaultConfig);

        ExecutorService executorService = Executors.newFixedThreadPool(size);
        CountDownLatch latch = new CountDownLatch(size);
        HashMap<String, Boolean> installResult = new HashMap<>();
        for (String ip : allIps) {

            executorService.submit(() -> {
                boolean succe = InstallRabbitmq(ip, installPath, hostsConfig, mqDefaultConfig);
                installResult.put(ip, succe);
                latch.countDown();
            });

        }
        try {
            latch.await(10l, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        List<String> failList = installResult.entrySet().stream()
                .filter(e -> !e.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (failList.size() != 0) {
            LogUtil.writeLog("rabbitmq", "", "自动安装rabbitmq失败:" + failList);
            return false;
        }
        //集群配置
        if (isCluster) {
            ArrayList<String> list = new ArrayList<>();
            String rabbitmqctl = installPath + separator + "sbin" + separator + "rabbitmqctl";
            for (HostPojo replica : hostsConfig.getReplicas()) {
                list.add(exportErl + rabbitmqctl + " stop_app");
                list.add(exportErl + rabbitmqctl + " --node rabbit@" + replica.getHostname() + " join_cluster " + "rabbit@" + hostsConfig.getMasterHostName());
                list.add(exportErl + rabbitmqctl + " start_app");
                XcShellUtils.doLinuxShellBatch(replica.getIp(), list, "rabbitmq");
            }
            LogUtil.writeLog("rabbitmq", "", "rabbitmq集群安装结果:" + XcShellUtils.doLinuxShellRemote(hostsConfig.getMasterIp(), exportErl + rabbitmqctl + " cluster_status", "rabbitmq"));

            ArrayList<HostPojo> master = hostsConfig.getMaster();
            if (master.size() > 0) {
                HostPojo hostPojo = master.get(0);
                XcShellUtils.doLinuxShellRemote(hostPojo.getIp(), exportErl + rabbitmqctl + " set_policy ha-all \"^\" '{\"ha-mode\":\"all\"}'");
            }

            LogUtil.writeLog("rabbitmq", "", "rabbitmq集群安装结果:" + XcShellUtils.doLinuxShellRemote(hostsConfig.getMasterIp(), rabbitmqctl + " cluster_status"));
        }
        LogUtil.writeLog("rabbitmq", "", "自动安装rabbitmq完成");
        return true;
    }


    public static void stopService(String ip, String installPath) {
        XcShellUtils.doLinuxShellByJava_Root(ip, installPath + separator + "stop.sh");
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        XcShellUtils.killProcessByPath(machineInfoByIp.getId(), installPath);
    }

    String exportErl = "";
}
