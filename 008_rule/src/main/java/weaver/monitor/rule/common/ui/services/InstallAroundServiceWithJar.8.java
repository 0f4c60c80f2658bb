package weaver.monitor.rule.common.ui.services;

import cn.hutool.json.JSONUtil;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

public class InstallAroundServiceWithJar extends InstallAroundService {
    private static final String separator = File.separator;



    String exportErl = "";

    //安装rabbitmq
    public boolean InstallRabbitmq(String ip, String installPath, HostsConfig hostsConfig, HashMap<String, Object> mqDefaultConfigDefault) {
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfoByIp.getId();
        if (!XcShellUtils.checkConn(ip)) {
            LogUtil.writeLog("rabbitmq",machineId,"无法连接" + ip);
            return false;
        }
        HashMap<String, Object> mqDefaultConfig = new HashMap<>();
        mqDefaultConfig.putAll(mqDefaultConfigDefault);
        List<LinkedHashMap> rabbitmq_users = (List) mqDefaultConfig.get("rabbitmq_users");
        mqDefaultConfig.put("inventory_hostname", "mq" + ip.replace(".", ""));
        LinkedHashMap user = rabbitmq_users.get(0);
        String username = (String) user.get("user");
        String password = (String) user.get("password");

        //单独为这个机器创建一个目录来存放模板
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-rabbitmq" + separator + "weaver.rabbitmq" + separator + "rabbitmq" + ip.replace(".", "_");
        new File(configDir).mkdir();

        stopService(ip,installPath);

        String userName = createUser(ip, "rabbitmq", "rabbitmq", "rabbitmq");

        List<String> list = new ArrayList<>();
        list.add("sleep 8");

        //部署-------------------------------------
        String arch = MiddlewareContext.getArch(ip);

        String files = InstallConstant.PACKAGE_PATH + "ansible-rabbitmq/weaver.rabbitmq/files";

        String packageName = "";
        File[] armPackages = null;
        if (arch.contains("x86_64")) {
            packageName = new File(files).listFiles(f -> f.getName().contains("otp_src") && f.isFile() && f.getName().contains("x86"))[0].getName();
        } else if (arch.contains("loongarch64")) {
            packageName = new File(files).listFiles(f -> f.getName().contains("otp_src") && f.isFile() && f.getName().contains("loongarch64"))[0].getName();
        } else {
            armPackages = new File(files).listFiles(f -> f.getName().contains("otp_src") && f.isFile() && f.getName().contains("aarch64"));
            packageName = armPackages[0].getName();
        }


        /**
         * 安装otp
         */
        list.add("tar xf " + installPath + "/" + packageName + " -C /opt");


        String packageNameDir = packageName.substring(0, packageName.lastIndexOf("_"));

        /**
         *  清理上一次安装
         */
        StringBuilder bak = new StringBuilder("mv ");
        String bakDir = "bak" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        list.add("mkdir " + installPath + separator + bakDir);
        for (String s : Arrays.asList("ebin", "escript", "mnesia", "mnesia.pid", "etc", "include", "plugins", "priv", "sbin", "share", "templates", "var", bakDir)) {
            bak.append(installPath + separator).append(s).append(" ");
        }
        list.add(bak.toString());


        /**
         *  安装rabbitmq
         */

        String pkgName = new File(files).listFiles(f -> f.getName().contains("rabbitmq-server-generic-unix") && f.isFile())[0].getName();
        list.add("tar xf " + installPath + separator + pkgName + " --strip-components 1 -C " + installPath);

        /**
         * 渲染相关初始化配置模板
         */
        List<String> temps = Arrays.asList("rabbitmq-env.conf.j2", "erlang.cookie.j2");
        String template = "";
        try {
            for (String temp : temps) {
                template = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-rabbitmq/weaver.rabbitmq/templates/" + temp);
                String renderedTemplate = configTemplateWithJava(template, mqDefaultConfig);
                String filePath = configDir + separator + temp.replace(".j2", "").replace("erlang.cookie", ".erlang.cookie");
                XcUtils.writeContent2File(filePath, renderedTemplate);
            }
        } catch (IOException e) {
            LogUtil.writeLog("rabbitmq",machineId,"自动安装rabbitmq，配置模板rabbitmq时出错:"+ XcUtils.getExceptionString(e));

            e.printStackTrace();
            return false;
        }


        /**
         * 配置环境变量，写入 /etc/profile
         */
        String export = erlConfigSource(ip, list, packageNameDir);


        /**
         * 配置/etc/hosts
         */
        String hosts = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/hosts");
        for (HostPojo hostPojo : hostsConfig.getAllHosts()) {
            String mqip = hostPojo.getIp();
            String mqHost = "mq" + mqip.replace(".", "");
            String s = hostPojo.getIp() + " " + mqHost;
            if (!hosts.contains(s)) {
                list.add("echo '' >> /etc/hosts");
                list.add("echo \"" + s + "\" >> /etc/hosts");
            }
        }


        String startShPath = installPath + separator + "start.sh";
        String stopShPath = installPath + separator + "stop.sh";
        /**
         * 配置rabbitmq.conf
         */

        String rabbitmq_management_port = mqDefaultConfig.get("rabbitmq_management_port").toString();
        String rabbitmq_amqp_port = mqDefaultConfig.get("rabbitmq_amqp_port").toString();

        Object xmx = mqDefaultConfig.get("XMX");
        String XMX = xmx == null ? "2048MiB" : xmx.toString().replace("\"", "").trim();

        list.add("echo \"listeners.tcp.default=" + rabbitmq_amqp_port + "\" > " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");
        list.add("echo \"management.listener.port=" + rabbitmq_management_port + "\" >> " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");
        list.add("echo \"vm_memory_high_watermark.absolute=" + XMX + "\" >> " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");

        if (hostsConfig.isCluster()) {
            list.add("echo \"cluster_partition_handling=autoheal\" >> " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");
        }

        /**
         *   配置start.sh和stop.sh
         */
        list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + startShPath);
        list.add("echo \"ulimit -n 65535\" >> " + startShPath);
        list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmq-server -detached\" >> " + startShPath);

        list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + stopShPath);
        list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmqctl stop\" >> " + stopShPath);


        /**
         * 开启插件
         */

        exportErl = "export PATH=/opt/" + packageNameDir + "/bin:$PATH;";
        list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmq-plugins enable rabbitmq_management");

        //写入卸载脚本
        list.add("echo \"" + installPath + separator + "stop.sh \"> " + installPath + separator + "uninstall.sh");
        list.add("echo \"rm -rf " + installPath + "\" >> " + installPath + separator + "uninstall.sh");

        list.add("source ~/.bash_profile");
        list.add("chmod -R 777 " + installPath);
        list.add("chown -R " + userName + ":" + userName + " " + installPath);
        boolean success = XcShellUtils.doLinuxShellBatch_Root(ip,list,"rabbitmq");

        //保存服务文件
        String rabbitmqService = getRabbitmqService(installPath);
        MiddlewareContext.SaveServiceFile(machineInfoByIp, rabbitmqService, "rabbitmq_" + rabbitmq_amqp_port + ".service");


        if (!success) {
            LogUtil.writeLog("rabbitmq",machineId,"自动安装rabbitmq，远程命令执行失败");
            return false;
        }

        list.clear();
        //推送模板
        XcShellUtils.sendFileRemote(ip, configDir + separator + "rabbitmq-env.conf", installPath + separator + "etc/rabbitmq");
        XcShellUtils.sendFileRemote(ip, configDir + separator + ".erlang.cookie", "/var/lib/rabbitmq/");
        XcShellUtils.sendFileRemote(ip, configDir + separator + ".erlang.cookie", "/root/");
        XcShellUtils.sendFileRemote(ip, configDir + separator + ".erlang.cookie", "/home/" + userName);

        list.clear();
        list.add("chmod -R 700 /var/lib/rabbitmq/.erlang.cookie");
        list.add("chmod -R 700 /root/.erlang.cookie");
        list.add("chmod -R 700 /home/" + userName + "/.erlang.cookie");

        list.add("chmod -R 777 " + installPath);
        list.add("chown -R " + userName + ":" + userName + " /var/lib/rabbitmq/.erlang.cookie");
        list.add("chown -R " + userName + ":" + userName + " /root/.erlang.cookie");
        list.add("chown -R " + userName + ":" + userName + " /home/" + userName + "/.erlang.cookie");
        list.add("chown -R " + userName + ":" + userName + " " + installPath);
        list.add("rm -f " + installPath + "/LICENSE*");

        list.add(export);
        XcShellUtils.doLinuxShellBatch(ip,list,"rabbitmq");

        /**
         * 启动
         */
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, installPath + separator + "start.sh","rabbitmq");
        success = result.isSuccess();
        if (!success) {
            LogUtil.writeLog("rabbitmq",machineId,"自动安装rabbitmq，远程命令执行失败"+result.getResult());
        }

        Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(rabbitmq_amqp_port)),"rabbitmq",machineId);

        //尝试用arm其他的版本erl 再次部署
        if (!suc && armPackages != null && armPackages.length > 1) {
            for (int i = 1; i < armPackages.length; i++) {
                list.clear();
                String name = armPackages[i].getName();

                LogUtil.writeLog("rabbitmq",machineId,"更换erl包重试"+name);

                list.add("tar xf " + installPath + "/" + name + " -C /opt");
                packageNameDir = name.substring(0, name.lastIndexOf("_"));
                export = erlConfigSource(ip, list, name.substring(0, name.lastIndexOf("_")));
                list.add(export);
                list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + startShPath);
                list.add("echo \"ulimit -n 65535\" >> " + startShPath);
                list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmq-server -detached\" >> " + startShPath);

                list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + stopShPath);
                list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmqctl stop\" >> " + stopShPath);

                exportErl = "export PATH=/opt/" + packageNameDir + "/bin:$PATH;";
                list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmq-plugins enable rabbitmq_management");

                list.add("source ~/.bash_profile");
                list.add("chmod -R 777 " + installPath);
                list.add("chown -R " + userName + ":" + userName + " " + installPath);

                XcShellUtils.doLinuxShellBatch_Root(ip,list,"rabbitmq");
                result = XcShellUtils.doLinuxShellRemote2(ip, installPath + separator + "start.sh","rabbitmq");
                success = result.isSuccess();
                suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(rabbitmq_amqp_port)),"rabbitmq",machineId);

                if(suc){
                    break;
                }
            }
        }

        if (suc) {
            /**
             * 初始化用户
             */
            list.clear();
            exportErl = "export PATH=/opt/" + packageNameDir + "/bin:$PATH;";

            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmqctl add_user " + shellQuote(username) + " " + shellQuote(password));

            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmqctl set_permissions -p \"/\" " + shellQuote(username) + " \".*\" \".*\" \".*\"");

            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmqctl set_user_tags " + shellQuote(username) + " administrator");

            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmq-plugins enable rabbitmq_management");

            success = XcShellUtils.doLinuxShellBatch(ip,list,"rabbitmq");

            if (!success) {
                LogUtil.writeLog("rabbitmq",machineId,"rabbitmq创建用户失败，请后续手动创建。");

            } else {
                LogUtil.writeLog("rabbitmq",machineId,"rabbitmq安装完成。");

            }
            return true;
        } else {
            LogUtil.writeLog("rabbitmq",machineId,"启动rabbitmq失败");

            return false;
        }
    }

    public String getRabbitmqService(String installpath) {
        String service = "[Unit]\n" +
                "Description=rabbitmq\n" +
                "After=network.target\n" +
                "[Service]\n" +
                "Type=notify\n" +
                "User=root\n" +
                "Group=root\n" +
                "UMask=0027\n" +
                "NotifyAccess=all\n" +
                "Restart=on-failure\n" +
                "RestartSec=10\n" +
                "ExecStart=" + installpath + "/sbin/rabbitmq-server\n" +
                "ExecStop=" + installpath + "/sbin/rabbitmqctl shutdown\n" +
                "SuccessExitStatus=69\n" +
                "[Install]\n" +
                "WantedBy=multi-user.target";

        return service;
    }

    private String erlConfigSource(String ip, List<String> list, String packageNameDir) {
        String export = "export PATH=/opt/" + packageNameDir + "/bin:$PATH";

        List<String> sourceFiles = Arrays.asList("/etc/profile");
        for (String s : sourceFiles) {
            String content = XcShellUtils.doLinuxShellRemote(ip, "cat " + s);
            list.add("echo '' >> " + s);
            if (!content.contains("export PATH=/opt/" + packageNameDir + "/bin:$PATH")) {
                list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" >> " + s);
                list.add("export PATH=/opt/" + packageNameDir + "/bin:$PATH");
            }
            if (!content.contains("export LC_ALL=en_US.UTF-8")) {
                list.add("echo \"export LC_ALL=en_US.UTF-8\" >> " + s);
            }
            list.add("source " + s);
        }
        return export;
    }

    private static String shellQuote(String value) {
        String v = value == null ? "" : value;
        return "'" + v.replace("'", "'\"'\"'") + "'";
    }


    public boolean InstallNginx(String taskId, String machineId, Map<String,Object> map) {
        HashMap<String, String> reMap = new HashMap<>();
        for (String mid : machineId.split(",")) {
            LogUtil.writeLog("slb",mid,"开始安装Nginx");
            String installPath = (String) map.get("install_path");
            boolean installNginxSuccess = installNginx("nginx",mid, installPath);
            if (!installNginxSuccess) LogUtil.writeLog("slb",mid,"Nginx安装失败");
            boolean confSuccess = setNginxConfigByJava(mid);
            if (!confSuccess) LogUtil.writeLog("slb",mid,"生成slb的配置文件失败");
            boolean pushSuccess = false;
            if (confSuccess) {
                pushSuccess = pushNginxConfAndReload(taskId, mid);
                if (!pushSuccess) LogUtil.writeLog("slb",mid,"推送生成的配置文件到slb并重启失败");
            }
            if (!installNginxSuccess || !confSuccess || !pushSuccess) {
                reMap.put(mid, "编译-" + installNginxSuccess + "配置-" + confSuccess + "发送-" + pushSuccess);
            }
        }

        if (reMap.size() != 0) {
            LogUtil.writeLog("slb","", JSONUtil.toJsonPrettyStr(reMap));
        }

        return reMap.size() == 0;
    }

    public static class HostInfo{
        public List<MachineInfo> listIps = new ArrayList<>();
        public boolean isCluster = false;
        public MachineInfo master = new MachineInfo();
    }

    public static HostInfo getHostsInfo(String machineids){
        HostInfo info = new HostInfo();
        List<String> machines = Arrays.asList(machineids.split(","));
        for (String machine : machines) {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine);
            info.listIps.add(machineInfo);
        }
        if(info.listIps.size()>1){
            info.isCluster = true;
            info.master =  info.listIps.get(0);
        }
        return info;
    }

    public HostsConfig getHostsConfig(String serverName) {
        ArrayList<String> listByLine = XcUtils.getListByLine(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "hosts");
        HostsConfig hostsConfig = new HostsConfig();
        int whichStatus = 0;
        for (String config : listByLine) {
            if (config.trim().startsWith("[") || StringUtils.isBlank(config)) continue;
            String[] s = config.split(" ");
            if (s.length < 3) continue;
            HostPojo hostPojo = new HostPojo();
            if (whichStatus == 0) {
                hostPojo.setHostname(s[0]);
                hostPojo.setIp(s[1].replace("ansible_host=","").replace("'",""));
                hostsConfig.master.add(hostPojo);
                whichStatus++;
            } else {
                hostPojo.setHostname(s[0]);
                hostPojo.setIp(s[1].replace("ansible_host=","").replace("'",""));
                hostsConfig.replicas.add(hostPojo);
            }
        }
        return hostsConfig;
    }

    @Data
    public class HostsConfig {
        ArrayList<HostPojo> master = new ArrayList<>();
        ArrayList<HostPojo> replicas = new ArrayList<>();

        public boolean isCluster() {
            return getAllHosts().size() == 1 ? false : true;
        }

        public ArrayList<String> getAllIps() {
            ArrayList<String> ips = new ArrayList<>();
            ips.addAll(master.stream().map(HostPojo::getIp).collect(Collectors.toList()));
            ips.addAll(replicas.stream().map(HostPojo::getIp).collect(Collectors.toList()));
            return ips;
        }

        public ArrayList<HostPojo> getAllHosts() {
            ArrayList<HostPojo> hosts = new ArrayList<>();
            hosts.addAll(master);
            hosts.addAll(replicas);
            return hosts;
        }

        public String getMasterIp() {
            return master.get(0).getIp();
        }

        public String getMasterHostName() {
            return master.get(0).getHostname();
        }

        public String getHostNameByIp(String ip) {
            return getAllHosts().stream().filter(h -> StringUtils.equals(ip, h.getIp())).findFirst().get().getHostname();
        }
    }

}
