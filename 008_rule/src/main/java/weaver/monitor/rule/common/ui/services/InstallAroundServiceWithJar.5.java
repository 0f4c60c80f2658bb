package weaver.monitor.rule.common.ui.services;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.YamlUtil;

public class InstallAroundServiceWithJar extends InstallAroundService{
    private static final String separator = File.separator;



    public static boolean InstallKibana(String machineId, Map<String, Object> map) {
        LogUtil.writeLog("xc", "","开始安装Kibana");
        String installPath = (String) map.get("install_path");
        String ip = (String) map.get("ip");

        HashMap<String, Object> defaultConfig = getDefaultConfig("kibana");
        Map aroundConfig = aroundConfig("kibana");
        String kibana_version = (String) defaultConfig.get("kibana_version");
        String kibana_group = (String) defaultConfig.get("kibana_group");
        String kibana_user = (String) defaultConfig.get("kibana_user");
        String INSTALL_PORT = String.valueOf(aroundConfig.get("INSTALL_PORT"));
        String pakeage = "kibana-"+kibana_version+"-linux-x86_64.tar.gz";
        //判断机器是不是arm架构
        boolean arm = SystemUtil.isArm(machineId);
        if (arm) {
            pakeage = "kibana-"+kibana_version+"-linux-aarch64.tar.gz";
        }
        if (MiddlewareContext.isLoongarch64(ip)) {
            pakeage = "kibana-7.13.0-linux-loongarch64.tar.gz";
        }
        List<String> list = new ArrayList<String>();
        String cmd = "tar -zxvf  "+installPath+"/"+pakeage +" --strip-components 1    -C  "+installPath;
        XcShellUtils.doLinuxShellRemote(ip, cmd, "kibana");
        defaultConfig.putAll(aroundConfig);
        List<String> kibana_elasticsearch_hosts = (ArrayList)aroundConfig.get("kibana_elasticsearch_hosts");
        List<String> kibana_elasticsearch_hostscopy = new ArrayList<>();
        for  (String host:kibana_elasticsearch_hosts) {
            host = "\"http:\\/\\/" + host+"\"";
            kibana_elasticsearch_hostscopy.add(host);
        }
        String elasticsearch_hosts = String.join(",",kibana_elasticsearch_hostscopy);
        String temppath = InstallConstant.PACKAGE_PATH + "ansible-kibana" + separator + "weaver.kibana" + separator + "templates";
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-kibana" + separator + "weaver.kibana" + separator + "kibana"+ip;
//        删除原有目录后重新创建，生成配置文件并发送到远程机器
        try {
            configMap(defaultConfig);
            File file = new File(configDir);
            file.delete();
            file.mkdirs();
            List<String> tempList = Arrays.asList(new String[]{"start.sh.j2","stop.sh.j2","restart.sh.j2","uninstall.sh.j2","node.options.j2","kibana.yml.j2","kibana.service.j2"});
            String kibanaservice = configDir + separator + "kibana_" + INSTALL_PORT + ".service";
            for (String temp :tempList) {
                try {
                    String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
                    String filename = configDir + separator + temp.replace(".j2", "");

                    if (temp.equalsIgnoreCase("kibana.service.j2")) {
                        filename = kibanaservice;
                    }
                    XcUtils.writeContent2File(filename, configTemplateWithJava(shellTemplate, defaultConfig));
                } catch (IOException e) {
                    LogUtil.writeLog("xc", "","自动安装kibana，配置模板"+temp+"时出错:"+e.getMessage());
                    e.printStackTrace();
                }
            }

            HashMap<String,String> needToSendFiles = new HashMap<String,String>(){
                {
                    put(configDir+separator+"start.sh",installPath);
                    put(configDir+separator+"stop.sh",installPath);
                    put(configDir+separator+"restart.sh",installPath);
                    put(configDir+separator+"uninstall.sh",installPath);
                    put(configDir+separator+"kibana.yml",installPath+separator+"config");
                    put(configDir+separator+"node.options",installPath+separator+"config");
                    put(kibanaservice,"/etc/systemd/system/");
                    put(kibanaservice,"/usr/lib/systemd/system");
                }

            };
            for (Map.Entry<String,String> entry : needToSendFiles.entrySet()) {
                if (entry.getValue().contains("/usr/lib/systemd/system")) {
                    XcShellUtils.sendFileToRemoteRootDir(ip, entry.getKey(), entry.getValue());
                }else {
                    XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        cmd = "sed -i  \"s#elasticsearch.hosts:#elasticsearch.hosts: ["+elasticsearch_hosts+"]#\" "+installPath+"/config/kibana.yml";
        list.add(cmd);
        list.addAll(createGroupUserAndSetPassWd(kibana_group,kibana_user,"kibana"));
        cmd = "chown -R "+kibana_group+":"+kibana_user+" "+installPath;
        list.add(cmd);
        cmd = "chmod -R  775  "+installPath;
        list.add(cmd);
        cmd = "chmod -R  775  /etc/systemd/system/kibana_"+INSTALL_PORT+".service";
        list.add(cmd);
        cmd = "chown -R "+kibana_group+":"+kibana_user+" /etc/systemd/system/kibana_"+INSTALL_PORT+".service";
        list.add(cmd);
        cmd = "systemctl daemon-reload";
        list.add(cmd);

        XcShellUtils.doLinuxShellBatch(ip, list, "kibana");
        cmd = "sed -i  's/LimitNOFILE=infinity/LimitNOFILE=65535/' /etc/systemd/system/kibana_"+INSTALL_PORT+".service";
        XcShellUtils.doLinuxShellByJava_Root(ip,cmd,"kibana");
        XcShellUtils.doLinuxShellByJava_Root(ip,"systemctl daemon-reload;"+installPath+separator + "start.sh");
        boolean result3 = ServerStartResult(machineId,ip,INSTALL_PORT,"kibana");
        return result3;
    }

    public boolean InstallElasticsearch(String machineId, Map<String, Object> map){
        LogUtil.writeLog("elasticsearch", "","##################################开始安装elasticsearch##################################");
        String installPath = (String) map.get("install_path");
        HostsConfig hostsConfig = getHostsConfig("elasticsearch");//获得es的ip列表
        ArrayList<String> needInstallList = new ArrayList<>();//需要安装elasticsearch的ip列表
        needInstallList.addAll(hostsConfig.getAllIps());
        //获取是不是集群
        boolean isCluster = hostsConfig.isCluster();
        int size = needInstallList.size();
        //读取默认配置
        String esYamlPath = InstallConstant.PACKAGE_PATH+"ansible-elasticsearch" + separator + "elasticsearch.yml";


        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(esYamlPath));//yaml文件转对象

        Map vars = (Map) (propList.get(0)).get("vars");//vars配置
        HashMap<String, Object> esDefaultConfig = getDefaultConfig("elasticsearch");//es基础配置
        esDefaultConfig.putAll(vars);//es默认配置
        String INSTALL_PORT = esDefaultConfig.get("INSTALL_PORT").toString();

        ExecutorService executorService = Executors.newFixedThreadPool(size);//开启线程数
        CountDownLatch latch = new CountDownLatch(size);
        // 各线程并发写入安装结果
        Map<String,Boolean> installResult = new ConcurrentHashMap<>();
        for (String ip:needInstallList) {
            executorService.submit(() -> {
                boolean succe = InstallElasticsearch(ip, installPath, esDefaultConfig, isCluster,needInstallList);
                installResult.put(ip,succe);
                latch.countDown();
            });
        }

        try {
            latch.await(10,TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        List<String> failList = installResult.entrySet().stream().filter(e -> e.getValue() == false).map(e -> e.getKey()).collect(Collectors.toList());
        if (failList.size() != 0) {
            LogUtil.writeLog("elasticsearch", "","自动安装elasticsearch失败:"+failList);
            return false;
        }else {
            try {
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException e) {
            }
            String masterIp = hostsConfig.getMasterIp();
            String admin_user = (String) esDefaultConfig.get("admin_user");//elasticsearch的用户
            String admin_password = (String) esDefaultConfig.get("admin_password");//elasticsearch的密码
            if (StringUtils.isBlank(admin_password)) {
                admin_password="ES_ADMIN_PASSWORD_PLACEHOLDER";
                LogUtil.writeLog("elasticsearch", "","es未查到密码，设置默认密码");
            }
            //        创建es用户
            if (createEsUser(hostsConfig,installPath, admin_user, admin_password)){
                LogUtil.writeLog("elasticsearch", "","用户创建成功.开始创建索引");
                try {
                    boolean succ = pushEsIndex(masterIp, INSTALL_PORT, installPath, admin_user, admin_password);//创建es索引
                    LogUtil.writeLog("elasticsearch", "","elasticsearch索引创建结果"+succ);
                    return succ;
                }catch (RuntimeException e) {
                    LogUtil.writeLog("elasticsearch", "","elasticsearch索引创建失败"+XcUtils.getExceptionString(e));
                    return false;
                }
            }
            LogUtil.writeLog("elasticsearch", "","用户创建失败,退出");
            return false;

        }
    }



}
