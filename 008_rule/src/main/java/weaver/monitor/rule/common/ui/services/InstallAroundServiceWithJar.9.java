package weaver.monitor.rule.common.ui.services;
import com.hubspot.jinjava.Jinjava;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.YamlUtil;

public class InstallAroundServiceWithJar extends InstallAroundService{

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public class HostPojo{
        String hostname = new String();
        String ip = new String();
    }


    private final static String separator = File.separator;

    public boolean InstallMongo(String machineId, Map<String, Object> map) {
        LogUtil.writeLog("mongodb", "", "##################################开始安装Mongo##################################");

        HostsConfig hostsConfig = this.getHostsConfig("mongodb");
        boolean isCluster = hostsConfig.isCluster();
        ArrayList<String> needInstallList = new ArrayList<>();
        needInstallList.addAll(hostsConfig.getAllIps());

        int size = needInstallList.size();
        String mgYamlPath = InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "mongodb.yml";
        List<LinkedHashMap> propList = (List) YamlUtil.getObject(new File(mgYamlPath));

        Map vars = (Map) propList.get(0).get("vars");
        HashMap<String, Object> mgDefaultConfig = getDefaultConfig("mongodb");
        // Playbook vars override the role defaults for the same key.
        mgDefaultConfig.putAll(vars);
        String INSTALL_PORT = mgDefaultConfig.get("INSTALL_PORT").toString();
        String mongodbWithPortName = "mongo" + "_" + INSTALL_PORT + ".service";

        // 把配置值中的 {{ 变量 }} 替换成对应配置的值
        configMap(mgDefaultConfig);

        // One thread per host. An empty host list makes newFixedThreadPool throw
        // IllegalArgumentException.
        CountDownLatch latch = new CountDownLatch(size);
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        HashMap<String, Boolean> installResult = new HashMap<>();
        for (String ip : needInstallList) {
            executorService.submit(() -> {
                boolean succe = installMongo(map, isCluster, needInstallList, mgDefaultConfig, INSTALL_PORT, mongodbWithPortName, installResult, ip);
                installResult.put(ip, succe);
                latch.countDown();
            });
        }
        try {
            // Waits at most 10 minutes. shutdown does not interrupt tasks that are still running.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        List<String> failList = installResult.entrySet().stream().filter(e -> !e.getValue()).map(e -> e.getKey()).collect(Collectors.toList());
        if (failList.size() != 0) {
            LogUtil.writeLog("mongodb", "", "自动安装mongodb失败:" + failList);
            return false;
        }
        String masterIp = hostsConfig.getMasterIp();
        String installPath = (String) map.get("install_path");
        // A cluster creates the admin user through the master's address, and a single node uses
        // localhost.
        String creatIp = masterIp;
        if (!isCluster) {
            creatIp = "127.0.0.1";
        }
        String script = "";
        // On loongarch64, the mongo shell is taken from PATH, matching the system-package install.
        if (MiddlewareContext.isLoongarch64(masterIp)) {
            script = "mongo" + " " + creatIp + ":" + INSTALL_PORT + "/admin < " + shellQuote(installPath + "/create_admin.js");
        } else {
            script = shellQuote(installPath + separator + "bin/mongo") + " " + creatIp + ":" + INSTALL_PORT + "/admin < " + shellQuote(installPath + "/create_admin.js");
        }

        XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(masterIp, script);

        LogUtil.writeLog("mongodb", "", script + "创建用户结束!创建结果" + xcShellResult.getResult());
        if (xcShellResult.isSuccess()) {
            LogUtil.writeLog("mongodb", "", "自动安装mongodb成功!" + needInstallList);
            return true;
        } else {
            LogUtil.writeLog("mongodb", "", "mongodb启动成功但是创建用户失败，请手动创建!");
            return false;
        }
    }

    /**
     * 当前用户为root且待创建用户为elasticsearch时，在机器上创建用户组、用户并设置密码
     * @param ip       机器IP
     * @param username 待创建用户名
     * @param group    用户组名
     * @param mark     注释
     * @return 执行服务所用的用户名
     */
    public static String createUser(String ip, String username, String group, String mark) {
        String amI = XcShellUtils.whoAmI(ip);
        String user = amI;

        // Creates the group and user only when connected as root and the name is elasticsearch,
        // ignoring case. Otherwise the current remote user is returned.
        if (StringUtils.equals("root", amI) && username.equalsIgnoreCase("elasticsearch")) {
            List<String> xcShells = Arrays.asList(
                    "groupadd " + group, /*创建用户组*/
                    "useradd -g " + group + " " + username, /*添加用户*/
                    "echo '" + username + "123456Abc'|passwd " + username + " --stdin" /*添加密码*/
            );
            for (String s : xcShells) {
                XcShellUtils.doLinuxShellRemote_Root(ip, s, mark);
            }
            user = username;
        }
        return user;
    }

    private boolean installMongo(Map<String, Object> map, boolean isCluster, ArrayList<String> needInstallList, HashMap<String, Object> mgDefaultConfig_default, String INSTALL_PORT, String mongodbWithPortName, HashMap<String, Boolean> installResult, String ip) {
        // A private copy per host, because INSTALL_IP is put into it further down and hosts run in
        // parallel threads.
        HashMap<String, Object> mgDefaultConfig = new HashMap<>();
        mgDefaultConfig.putAll(mgDefaultConfig_default);
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineid = machineInfo.getId();
        String installPath = (String) map.get("install_path");
        //创建用户
        String userName = createUser(ip, "mongodb", "mongodb", "mongodb");

        List<String> list = new ArrayList<>();
        list.add("systemctl stop " + mongodbWithPortName);
        list.add("sleep 3");
        StringBuilder bak = new StringBuilder("mv ");
        // Timestamp to the second, so repeated installs get separate backup directories.
        String bakDir = "bak" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        //创建备份目录用来备份原有的目录
        list.add("mkdir " + shellQuote(installPath + separator + bakDir));

        // bakDir is appended last, so mv treats it as the destination for bin, conf, logs and db.
        for (String s : Arrays.asList("bin", "conf", "logs", "db", bakDir)) {
            bak.append(shellQuote(installPath + separator + s)).append(" ");
        }
        //把安装目录下的bin、conf、logs、db目录移动到备份目录
        list.add(bak.toString());
        //解压新包
        //包是tar包 压缩包
        String arch = MiddlewareContext.getArch(ip);
        File packageDir = new File(InstallConstant.PACKAGE_PATH + "ansible-mongodb" + "/weaver.mongodb/files/xc");
        Path packagePath = null;
        // x86_64 CentOS that is not Anolis gets the "70" package, any other x86_64 system gets
        // "80", and every other architecture gets aarch64.
        if (arch.contains("x86_64")){
            String os = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/os-release").toLowerCase();
            if (os.contains("centos")){
                if (os.contains("anolis")) {
                    packagePath = XcUtils.getPackageName(packageDir, "x86_64", "mongo", "80");
                }else {
                    packagePath = XcUtils.getPackageName(packageDir, "x86_64", "mongo", "70");
                }
            }else {
                packagePath = XcUtils.getPackageName(packageDir, "x86_64", "mongo", "80");
            }
        }else {
            packagePath = XcUtils.getPackageName(packageDir, "aarch64", "mongo");
        }
        String pkgName = null;
        if (packagePath == null) {
            LogUtil.writeLog("mongodb",machineid, "未找到合适的安装包");
            return false;
        }
        pkgName = packagePath.getFileName().toString();
        // Expects the package to already be on the remote host under <install_path>/xc.
        list.add("tar xf " + shellQuote(installPath + "/xc" + "/" + pkgName) + " -C " + shellQuote(installPath));
        //执行shell 命令
        XcShellUtils.doLinuxShellBatch(ip, list);
        list.clear();
        //生成配置文件的本地目录
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "weaver.mongodb" + separator + "mongodb" + ip.replace(".", "_");
        File file = new File(configDir);
        weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);// 删除目录(递归删除)
        file.mkdirs();// 多层目录需要调用mkdirs

        // 配置个文件模板-把变量替换成真正的值
        ArrayList<String> tempList = new ArrayList<>();
        tempList.add("start.sh.j2");
        tempList.add("stop.sh.j2");
        tempList.add("restart.sh.j2");
        tempList.add("uninstall.sh.j2");
        tempList.add("mongodb.service.j2");
        if (isCluster) {
            //模板mongodb-cluster.conf.j2   -----> mongodb.conf
            tempList.add("mongodb-cluster.conf.j2");

            // Members get _id 1, 2, 3 and priority 100, 95, 90 in host-list order. LinkedHashMap
            // keeps _id, host, priority in that order for the rendered text.
            Integer i = 1;
            Integer count = 100;
            //集群成员列表
            ArrayList<HashMap> result = new ArrayList<>();
            //_id   1  2  3  4 5
            //priority  100 95 90  85  80
            for (String _ip : needInstallList) {
                LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
                hashMap.put("_id", i + "");
                hashMap.put("host", "\"" + _ip + ":" + INSTALL_PORT + "\"");
                hashMap.put("priority", count + "");
                i++;
                count -= 5;
                result.add(hashMap);
            }

            //将得到的集群结果封装到模板mongo_cluster_init.js.j2
            //模板内容渲染  替换变量  写文件
            String template = "";
            try {
                template = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "weaver.mongodb" + separator + "templates" + separator + "mongo_cluster_init.js.j2");
                //替换模板文件
                String renderedTemplate = configTemplateWithJava(template,mgDefaultConfig).replace("    ", "").replace("\n\n\n]}", "").replace("\n\n", "").replace("members:[", "members:" + result.toString().replace("=", ":") + "}");
                XcUtils.writeContent2File(configDir + separator + "create_admin.js", renderedTemplate);
            } catch (IOException e) {
                LogUtil.writeLog("mongodb", machineid, "自动安装mongodb，配置模板mongo_cluster_init.js.j2时出错:" + XcUtils.getExceptionString(e));
                e.printStackTrace();
                return false;
            }
        } else {
            tempList.add("mongodb.conf.j2");
            tempList.add("create_admin.js.j2");
        }

        for (String temp : tempList) {
            try {
                String shellTemplate = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "weaver.mongodb" + separator + "templates" + separator + temp);
                if (temp.matches("mongodb.conf.j2|mongodb-cluster.conf.j2")) {
                    // The conf templates refer to an Ansible fact that is not in the map. It is
                    // renamed to INSTALL_IP and set to this host's address before rendering.
                    shellTemplate = shellTemplate.replace("ansible_default_ipv4.address", "INSTALL_IP");
                    mgDefaultConfig.put("INSTALL_IP", ip);
                }
                // mongodb-cluster.conf.j2 is written as mongodb.conf, and every other template
                // just loses ".j2".
                XcUtils.writeContent2File(configDir + separator + temp.replace("mongodb-cluster.conf" + ".j2", "mongodb.conf")
                        .replace(".j2", ""), configTemplateWithJava(shellTemplate,mgDefaultConfig));
            } catch (IOException e) {
                LogUtil.writeLog("mongodb", machineid, "自动安装mongodb，配置模板" + temp + "时出错:" + XcUtils.getExceptionString(e));
                e.printStackTrace();
                return false;
            }
        }
        //文件内容修改

        editServiceConf(configDir + separator + "mongodb.service");
        XcShellUtils.doLinuxShell("sed -i  '12i User=" + userName + "\\\nGroup=" + userName + "' " + configDir + separator + "mongodb.service");
        //给新文件重新命名
        new File(configDir + separator + "mongodb.service").renameTo(new File(configDir + separator + (mongodbWithPortName)));
        MiddlewareContext.SaveServiceFile(configDir + separator + mongodbWithPortName, machineInfo, mongodbWithPortName);
        HashMap<String, String> needToSendFiles = new HashMap<String, String>() {
            {
                put(configDir + separator + "start.sh", installPath);
                put(configDir + separator + "stop.sh", installPath);
                put(configDir + separator + "restart.sh", installPath);
                put(configDir + separator + "uninstall.sh", installPath);
                put(configDir + separator + "create_admin.js", installPath);
                // mongodb.conf goes into the conf subdirectory, and every other file goes to the
                // install root.
                put(configDir + separator + "mongodb.conf", installPath + separator + "conf");
            }
        };
        for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
            XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
        }

        // These heredocs run after the files above were sent, so they overwrite the rendered
        // start, stop and restart scripts. The quoted 'EOF' keeps the remote shell from expanding
        // their content.
        setMongosh(installPath,list);
        // db and logs were moved to the backup, so they are recreated before start.
        list.add("mkdir -p " + shellQuote(installPath + "/db"));
        list.add("mkdir -p " + shellQuote(installPath + "/logs"));
        list.add("chmod -R 777 " + shellQuote(installPath));
        list.add("chown -R " + userName + ":" + userName + " " + shellQuote(installPath));
        //执行shell 命令
        XcShellUtils.doLinuxShellBatch(ip, list);

        // On loongarch64, MongoDB comes from system packages and start.sh is rewritten to call
        // mongod from PATH instead of <install_path>/bin.
        if (MiddlewareContext.isLoongarch64(ip)) {
            XcShellUtils.doLinuxShellByJava_Root(ip, "yum -y install mongo-tools mongodb mongodb-server");
            if (!XcShellUtils.doLinuxShellByJava_Root(ip, "mongo --help").isSuccess()) {
                LogUtil.writeLog("mongodb",machineid, "mongo安装失败");
                return false;
            }
            if (!XcShellUtils.doLinuxShellByJava_Root(ip, "mongod --help").isSuccess()) {
                LogUtil.writeLog("mongodb",machineid, "mongod安装失败");
                return false;
            }
            String start = "#!/bin/bash\n" +
                    "ulimit -n 65535\n" +
                    "mongod --config %s\n";
            start = String.format(start, shellQuote(installPath + "/conf/mongodb.conf"));
            XcShellUtils.doLinuxShellByJava(ip, "echo " + shellQuote(start) + " > " + shellQuote(installPath + "/start.sh"));
        }

        XcShellResult result2 = XcShellUtils.doLinuxShellByJava(ip, shellQuote(installPath + "/start.sh"));//启动
        boolean success = result2.isSuccess();
        if (!success) {
            LogUtil.writeLog("mongodb", machineid, "自动安装mongodb，远程命令执行失败");
            return false;
        }

        /* 检查服务启动情况 */
        Boolean suc = XcUtils.startServerSuccess(() -> {
            return XcUtils.isPortUsing(ip, Integer.valueOf(INSTALL_PORT));
        }, "mongo", machineid);
        if (suc) {
            LogUtil.writeLog("mongodb", machineid, ip + "自动安装mongodb成功!");
            return true;
        } else {
            LogUtil.writeLog("mongodb", machineid, ip + "自动安装mongodb失败!");
            return false;
        }
    }

    public void setMongosh(String installPath, List<String> list) {
        String mongod = shellQuote(installPath + "/bin/mongod");
        String conf = shellQuote(installPath + "/conf/mongodb.conf");
        String cmd = "cat >" + shellQuote(installPath + "/start.sh") + "<<'EOF'  \n" +
                "#!/bin/bash\n" +
                "ulimit -n 65535\n" +
                mongod + " --config " + conf + "\n" +
                "EOF";
        list.add(cmd);
        cmd = "cat >" + shellQuote(installPath + "/stop.sh") + "<<'EOF'  \n" +
                "#!/bin/bash\n" +
                "ulimit -n 65535\n" +
                mongod + "  --shutdown --config " + conf + "\n" +
                "EOF";
        list.add(cmd);
        cmd = "cat >" + shellQuote(installPath + "/restart.sh") + "<<'EOF'  \n" +
                "#!/bin/bash\n" +
                "ulimit -n 65535\n" +
                mongod + "  --shutdown --config " + conf + "\n" +
                mongod + " --config " + conf + "\n" +
                "EOF";
        list.add(cmd);
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one literal word; a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public static List<String> getSubUtil(String str) {
        // Non-greedy, so "{{ a }}-{{b}}" yields the two names a and b, trimmed.
        String rgex = "\\{\\{(.*?)\\}\\}";
        List<String> list = new ArrayList<String>();
        Matcher m = Pattern.compile(rgex).matcher(str);
        while (m.find()) {
            list.add(m.group(1).trim());

        }
        return list;
    }

    public static void editServiceConf(String path){
        ArrayList<String> services = XcUtils.getListByLine(path);
        for (int i = 0; i < services.size(); i++) {
            // Any line containing LimitNOFILE is replaced whole. If the write fails, the file is
            // left as it was.
            if (services.get(i).contains("LimitNOFILE")) {
                services.set(i, "LimitNOFILE=65535");
            }
        }
        try {
            XcUtils.writeContent2File(path, services);
        } catch (IOException e) {
            // 写回失败时忽略
        }
    }

    /**
     * Resolves "{{ name }}" references between values in place and loops until every key has left
     * the "all" set. A key leaves once its value has no "}}", or once every name in it was
     * substituted from a value that has no "{{" of its own. A reference to a missing key is
     * replaced with an empty string. Only the exact form with one space on each side is replaced.
     */
    public static void configMap(HashMap<String,Object> map){
        // 反复替换，直到所有配置值中的 {{ 变量 }} 都已解析
        HashMap<String,Object> all = new HashMap<>();
        all.putAll(map);
        while (all.size() != 0) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Each put below starts from this value as it stood at the top of the pass. With
                // several placeholders, only the last replacement survives the pass, and the
                // others are picked up on a later pass.
                String value = entry.getValue().toString();
                if (value.contains("}}")) {
                    List<String> values = getSubUtil(value);

                    boolean ok = true;
                    for (String s : values) {
                        Object o = map.get(s);
                        if (o == null){
                            map.put(entry.getKey(), value.replace("{{ " + s + " }}", ""));
                            continue;
                        }
                        String string = o.toString();
                        if (!map.containsKey(s) || string.contains("{{")) {
                            ok = false;
                        }else {
                            map.put(entry.getKey(), value.replace("{{ " + s + " }}", string));
                        }
                    }
                    if (ok) {
                        if (all.containsKey(entry.getKey())) {
                            all.remove(entry.getKey());
                        }
                    }
                } else {
                    all.remove(entry.getKey());
                }
            }
        }
    }

    public static String configTemplateWithJava(String template,HashMap<String,Object> map){
        String result = new Jinjava().render(template, map);
        return result;
    }

    /**
     * 获取各个组件定义的默认配置
     */
    public static HashMap<String, Object> getDefaultConfig(String serverName) {
        File file;
        // Elasticsearch keeps its role under weaver.elastic, not weaver.elasticsearch.
        if ("elasticsearch".equals(serverName)){
            file = new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "weaver.elastic" + separator + "defaults" + separator + "main.yml");
        }else {
            file = new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "weaver." + serverName + separator + "defaults" + separator + "main.yml");
        }
        Map yaml = null;
        // kafka配置解析
        if (serverName.equalsIgnoreCase("kafka")) {
            yaml = YamlUtil.getYaml(new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver." + serverName + File.separator + "defaults"  + File.separator +  "main"  + File.separator + "001-kafka.yml"));
            return (HashMap<String, Object>) yaml;
        }
        if (serverName.equalsIgnoreCase("kafkalog")) {
            yaml = YamlUtil.getYaml(new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver." + serverName + File.separator + "defaults"  + File.separator +  "main"  + File.separator + "002-log4j.yml"));
            return (HashMap<String, Object>) yaml;
        }
        // Falls back to main.yaml when main.yml is absent.
        if (file.exists()) {
             yaml = YamlUtil.getYaml(file);
        }else {
            yaml = YamlUtil.getYaml(new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "weaver." + serverName + separator + "defaults" + separator + "main.yaml"));
        }
        return (HashMap<String, Object>) yaml;
    }

    //自动生成包名
    public static String getPackageName(String serverName) {
        //获取组件包所在路径
        String files = InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver." + serverName + File.separator + "files";
        if ("elasticsearch".equals(serverName)){
            files = InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver.elastic" + File.separator + "files";
        }
        // Uses the first key containing "_version" in map iteration order. NoSuchElementException
        // is thrown if there is none.
        String version = getDefaultConfig(serverName).entrySet().stream().filter(e -> e.getKey().contains("_version")).findFirst().get().getValue().toString();

        File file = new File(files);
        FileFilter fileFilter = null;
        if (StringUtils.isNotEmpty(version)) {
            fileFilter = f -> f.isFile() && f.getName().contains(serverName) && f.getName().contains("tar.gz") && f.getName().contains(version);
        } else {
            fileFilter = f -> f.isFile() && f.getName().contains(serverName) && f.getName().contains("tar.gz");
        }
        // listFiles returns null when the directory is missing, and its order is unspecified, so
        // "first" means any match. An empty string is returned when nothing matches.
        File[] packageList = file.listFiles(fileFilter);
        return packageList.length >= 1 ? packageList[0].getName() : "";
    }

    /**
     * Only builds the commands; the caller runs them.
     */
    public static List<String> createGroupUserAndSetPassWd(String group, String username, String serverName) {
        //1.创建用户组 2。创建用户 3.赋予密码
        return Arrays.asList(
                "groupadd " + group, /*创建用户组*/
                "useradd -g " + group + " " + username, /*添加用户*/
                "echo '" + serverName +"123456'|passwd " + username + " --stdin" /*添加密码*/
        );
    }

    public static void main(String[] args) throws IOException {
    }
}
