package weaver.monitor.rule.common.ui.services;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

public class InstallAroundServiceWithJar extends InstallAroundService{

    private static final String separator = File.separator;

    public boolean InstallElasticsearch(String ip, String installPath, HashMap<String, Object> esDefaultConfigDefault, boolean isCluster, ArrayList<String> needInstallList) {
        HashMap<String, Object> esDefaultConfig = new HashMap<>();
        esDefaultConfig.putAll(esDefaultConfigDefault);
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfoByIp.getId();
        esDefaultConfig.put("INSTALL_IP",ip);

        //查询有哪些可用的elasticsearch安装包
        String esPackageName = "";
        Path packageName = null;
        LogUtil.writeLog("elasticsearch",machineId,"当前兼容7.17.18");
        if(MiddlewareContext.isLoongarch64(ip)){
            packageName = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files"),new String[]{"elasticsearch","loongarch64","7.17.18"});
        }else if(MiddlewareContext.isArm(ip)){
            packageName = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files"),new String[]{"elasticsearch","aarch64","7.17.18"});
        }else{
            packageName = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files"),new String[]{"elasticsearch","x86_64","7.17.18"});
        }
        if(packageName == null){
            LogUtil.writeLog("elasticsearch",machineId,"没有找到可用的elasticsearch安装包，安装终止");
            return false;
        }
        esPackageName = packageName.getFileName().toString();
        LogUtil.writeLog("elasticsearch",machineId,"找到可用的elasticsearch安装包：" + esPackageName);

        //1.准备配置文件目录

        configMap(esDefaultConfig);
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "elasticsearch" + ip.replace(".","_");
        File file = new File(configDir);
        weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);
        file.mkdirs();

        String availableJdk = getAvailableJdk(ip, "elasticsearch");
        if(StringUtils.isEmpty(availableJdk)){
            LogUtil.writeLog("elasticsearch",machineId,"没有找到可用的jdk，安装终止");
            return false;
        }
        String javaPath = Paths.get(installPath + File.separator + "jdk").toString();
        //2.获取分组信息
        String esHostsPath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "hosts";
        ArrayList<String> listByLine = XcUtils.getListByLine(esHostsPath);
        ArrayList<Object> hostsList = new ArrayList<>();
        for (String host : listByLine) {
            String[] info = host.split(" ");
            if(info.length < 3){
                continue;
            }
            HashMap<String, String> hashMap = new HashMap<>();
            //每行格式：主机 key=value key=value ...
            for (String s : info) {
                if(!s.contains("=")){
                    //无等号，是ip
                    hashMap.put("inventory_hostname",s);
                    continue;
                }
                String[] split = s.split("=");
                hashMap.put(split[0],split[1].replace("'",""));
            }
            hostsList.add(hashMap);
        }
        esDefaultConfig.put("elasticsearch",hostsList);

        esDefaultConfig.put("inventory_hostname",ip);


        String INSTALL_PORT = esDefaultConfig.get("INSTALL_PORT").toString();
        String userName = createUser(ip, "elasticsearch","elasticsearch","elasticsearch");

        esDefaultConfig.put("es_user",userName);
        esDefaultConfig.put("es_group",userName);


        List<String> list = new ArrayList<>();
        list.add(installPath + separator + "stop.sh");
        //等待es停止
        list.add("sleep 3");

        List<String> plugins = Arrays.asList("analysis-pinyin", "analysis-ik");
        for (String plugin : plugins) {
            list.add("mkdir -p " + installPath + separator + "plugins" + separator + plugin);
        }


        XcShellUtils.doLinuxShellRemote(ip, "tar -zxvf " + installPath + separator + esPackageName + " --strip-components 1 -C " + installPath);

        //将certs.tar.gz解压到/config/certs目录下
        list.add("mkdir -p " + installPath + "/config/certs");
        list.add("tar -zxvf " + installPath + separator + "certs.tar.gz -C " + installPath + "/config/certs");

        XcShellUtils.getFileFromRemote(ip, installPath + separator + "bin/elasticsearch", configDir);

        ArrayList<String> elasticsearch_sh = XcUtils.getListByLine(configDir + separator + "elasticsearch");
        //获取jdk位置，在elasticsearch中引入elasticsearch-env的那一行下面添加：JAVA=jdk路径/bin/java
        String _java = new File(javaPath+"/bin/java").getAbsolutePath();
        for (int i = 0; i < elasticsearch_sh.size(); i++) {
            String s = elasticsearch_sh.get(i);

            if(!s.contains("source") || !s.contains("elasticsearch-env")){
                continue;
            }
            list.add("sed -i \"" + (i + 2) + "i JAVA=" + _java + "\" " + installPath + separator + "bin/elasticsearch");
            break;
        }
        //获取jdk位置，在elasticsearch-users的第1行下面添加：JAVA=jdk路径/bin/java
        list.add("sed -i \"2i JAVA=" + _java + "\" " + installPath + separator + "bin/elasticsearch-users");

        list.add("chmod -R 777 " + installPath);
        boolean success = XcShellUtils.doLinuxShellBatch(ip, list);
        if(!success){
            LogUtil.writeLog("elasticsearch",machineId,"自动安装elasticsearch，远程命令执行失败");
            return false;
        }

        //解压到本服务器
        String packagePath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files" + separator + esPackageName;
        XcShellUtils.doLinuxShellLocal("tar -zxvf " + packagePath + " --strip-components 1 -C " + configDir,"elasticsearch");

        String elasticsearchTargetPath = configDir + separator + "elasticsearch.yml";
        //修改elasticsearch.yml
        boolean succ = confElasticsearchYml(ip, machineId, isCluster, elasticsearchTargetPath, esDefaultConfig, needInstallList);
        if(!succ) {
            return false;
        }

        List<String> tempList = Arrays.asList("start.sh.j2",
                "stop.sh.j2",
                "restart.sh.j2",
                "uninstall.sh.j2",
                "elasticsearch.service.j2",
                "jvm.options.j2",
                "default.policy.j2");
        for (String temp : tempList) {

            try {
                String shellTemplate = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "templates" + separator + temp);
                XcUtils.writeContent2File(configDir + separator + temp.replace(".j2", ""), configTemplateWithJava(shellTemplate, esDefaultConfig));
            } catch (IOException e) {
                LogUtil.writeLog("elasticsearch",machineId,"自动安装elasticsearch，配置模板"+temp+"时出错:" + XcUtils.getExceptionString(e));
                e.printStackTrace();
            }
        }

        String path = configDir + separator + "elasticsearch.service";
        editServiceConf(path);
        ArrayList<String> serviceConfigs = XcUtils.getListByLine(path);
        for (int i = 0; i < serviceConfigs.size(); i++) {
            if(serviceConfigs.get(i).startsWith("Environment=")){
                serviceConfigs.set(i,"Environment=\"JAVA_HOME=" + javaPath + "\"");
            }
        }
        try {
            Files.write(Paths.get(path), serviceConfigs, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //修改java.policy
        succ = confJdkPolicy(ip, configDir, availableJdk);
        if(!succ) {
            return false;
        }


        //将配置好的文本发送到ip对应的机器上

        String filesPath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files" + separator;

        String elasticsearchWithPortName = "elasticsearch_" + INSTALL_PORT + ".service";
        new File(configDir + separator + "elasticsearch.service").renameTo(new File(configDir + separator + elasticsearchWithPortName));

        MiddlewareContext.SaveServiceFile(configDir + separator + elasticsearchWithPortName,machineInfoByIp,elasticsearchWithPortName);

        String security = availableJdk + separator +"jre"+ separator + "lib" + separator + "security";
        String finalJavaPath = availableJdk;
        String finalSecurity = security;
        HashMap<String, String> needToSendFiles = new HashMap<String, String>(){{
            put(configDir + separator +"start.sh",installPath);
            put(configDir + separator +"stop.sh",installPath);
            put(configDir + separator +"restart.sh",installPath);
            put(configDir + separator +"uninstall.sh",installPath);
            put(configDir + separator +"elasticsearch.yml", installPath + separator + "config");
            put(configDir + separator +"jvm.options", installPath + separator + "config");
            put(configDir + separator +"default.policy", finalJavaPath + separator + "lib"+ separator + "security");
            put(configDir + separator +"java.policy", finalSecurity);

            put(filesPath + "elasticsearch-analysis-ik-7.17.18.zip",installPath);
            put(filesPath + "elasticsearch-analysis-pinyin-7.17.18.zip",installPath);

        }};
        for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
            String source = entry.getKey();
            String dir = entry.getValue();
            if(!XcUtils.fileExist(source)){
                //不存在
                LogUtil.writeLog("elasticsearch",machineId,source + "不存在，无需发送");
                continue;
            }
            XcShellUtils.sendFileRemote(ip,source,dir);
        }


        //unzip
        HashMap<String, String> unzipFiles = new HashMap<String, String>(){{
            put(installPath + separator + "elasticsearch-analysis-ik-7.17.18.zip",installPath + separator + "plugins" + separator + "analysis-ik");
            put(installPath + separator + "elasticsearch-analysis-pinyin-7.17.18.zip",installPath + separator + "plugins" + separator + "analysis-pinyin");

        }};
        List<String> collect = unzipFiles.entrySet().stream().map(e -> "unzip -o " + e.getKey() + " -d " + e.getValue()).collect(Collectors.toList());
        //赋值权限！
        collect.add("chmod -R 777 " + installPath);

        String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        //先备份
        collect.add("mv " + installPath + separator + "data " + installPath + separator + "data" + format);
        if(!MiddlewareContext.isLoongarch64(ip)){
            collect.add("mv " + installPath + separator + "jdk jdkbak" + format);
            collect.add("cp -r " + availableJdk + " " + installPath + "/jdk");
        }

        setESsh(installPath,collect,userName);

        collect.add("chown -R " + userName  + ":" + userName + " " + installPath);
        collect.add("chmod -R 777 " + javaPath);
        XcShellUtils.doLinuxShellBatch(ip,collect,"elasticsearch");

        XcShellResult startResult = XcShellUtils.doLinuxShellRemote2(ip, installPath + separator + "start.sh", "elasticsearch");
        success = startResult.isSuccess();
        if(!success){
            LogUtil.writeLog("elasticsearch",machineId,"启动elasticsearch失败" + startResult.getResult());
            success = false;
        }else{
            LogUtil.writeLog("elasticsearch",machineId,ip + ":" + INSTALL_PORT + "等待启动");
            //远程配置安装成功，判断端口是否存在
            success = XcUtils.startServerSuccess(()-> XcUtils.isPortUsing(ip, Integer.valueOf(INSTALL_PORT)),"elasticsearch",machineId,50);
            if(!success){
                LogUtil.writeLog("elasticsearch",machineId,"启动elasticsearch失败");
            }
        }

        LogUtil.writeLog("elasticsearch",machineId,"elasticsearch安装完毕，安装结果：" + success);
        return success;
    }

    public void setESsh(String installPath,List<String> list,String user){

        //以root执行时切换到指定用户启动
        String cmd = "echo '#!/bin/bash\n" +
                "if [ `whoami` == root ];then\n" +
                "su " + user + "<<EOF\n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                "EOF\n" +
                "else \n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                " exit\n" +
                "fi' >" + installPath + "/start.sh";
        list.add(cmd);
        cmd = "cat >" + installPath + "/stop.sh<<EOF  \n" +
                "#!/bin/bash\n"+
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" +
                "EOF";
        list.add(cmd);
        cmd = "echo '#!/bin/bash\n" +
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" +
                "if [ `whoami` == root ];then\n" +
                "su " + user + "<<EOF\n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                "EOF\n" +
                "else \n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                " exit\n"+
                "fi' >" + installPath + "/restart.sh ";
        list.add(cmd);
    }

    private boolean createEsUser(HostsConfig hostsConfig,String installPath, String admin_user, String admin_password){
        String masterIp = hostsConfig.getMasterIp();
        boolean succ = createEsUser(masterIp, installPath, admin_user, admin_password);
        if(!succ){
            LogUtil.writeLog("elasticsearch","",masterIp + "  es主节点创建用户失败，退出");
            return false;
        }

        ArrayList<HostPojo> replicas = hostsConfig.getReplicas();
        for (HostPojo replica : replicas) {
            createEsUser(replica.getIp(), installPath, admin_user, admin_password);
        }
        return true;
    }

    //创建es超级用户，失败时生成initUser.sh供后续手动执行
    private boolean createEsUser(String ip,String installPath, String admin_user, String admin_password){
        boolean succ = false;

        admin_password=admin_password.trim();
        //密码放在单引号内，转义其中的单引号
        String quotedPassword = admin_password.replace("'", "'\\''");
        String createUserCmd = shellQuote(installPath + "/bin/elasticsearch-users") + " useradd " + shellQuote(admin_user) + " -p '" + quotedPassword +"' -r superuser";

        ArrayList<String> list = new ArrayList<>();
        String amI = XcShellUtils.whoAmI(ip);
        if(StringUtils.equals("root",amI)){
            list.add("sudo -u elasticsearch " + createUserCmd);
        }else{
            list.add("sudo -u " + amI + " " + createUserCmd);
        }
        list.add(createUserCmd);

        for (String cmd : list) {
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, cmd, "elasticsearch");
            succ = result.isSuccess();
            if(succ || result.getResult().contains("already") || result.getResult().contains("exists")){
                succ = true;
                break;
            }
        }
        if(succ){
            LogUtil.writeLog("elasticsearch","", ip + "  " + admin_user + "用户创建成功");
            return true;
        }else{
            LogUtil.writeLog("elasticsearch","", ip + "  " + admin_user + "用户创建失败请后续手动创建");

            String configDir = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "elasticsearch" + ip.replace(".","_");
            try {
                XcUtils.writeContent2File(configDir + "/initUser.sh",createUserCmd);
                XcShellUtils.sendFileRemote(ip,configDir + "/initUser.sh",installPath,"elasticsearch");
                XcShellUtils.doLinuxShellRemote(ip,"chmod +x " + installPath + "/initUser.sh","elasticsearch");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static String shellQuote(String value){
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private boolean confJdkPolicy(String ip,String configDir,String javaPath){
        //修改java.policy
        //首先从远程jdk获取java.policy
        String security = javaPath +  separator + "jre" + separator + "lib" + separator + "security";
        if(!XcShellUtils.isRemoteFileExist(ip,security)){
            security = javaPath + separator + "lib" + separator + "security";
        }
        XcShellUtils.getFileFromRemote(ip,security + separator +"java.policy",configDir);
        String javaPolicyPath = configDir + separator +"java.policy";

        Collection<String> jdkConfigs = Arrays.asList(
                "        permission java.io.FilePermission \"-\", \"write\";",
                "        permission java.lang.RuntimePermission \"getClassLoader\";",
                "        permission java.lang.RuntimePermission \"accessDeclaredMembers\";",
                "        permission java.lang.RuntimePermission \"accessClassInPackage.sun.misc\";",
                "        permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";",
                "        permission org.elasticsearch.script.ClassPermission \"com.hankcs.*\";");
        ArrayList<String> javaPolicy = XcUtils.getListByLine(javaPolicyPath);
        Collection<String> collect1 = jdkConfigs.stream().filter(s -> !javaPolicy.contains(s)).collect(Collectors.toList());

        for (int i = javaPolicy.size() - 1;i>=0;i--){
            String s = javaPolicy.get(i);
            if(s.contains("}") && s.contains(";")){
                //找到最后一个"};"所在行，在其前一行之前插入缺少的权限配置
                javaPolicy.addAll(i - 1,collect1);
                break;
            }
        }
        try {
            XcUtils.writeContent2File(javaPolicyPath,javaPolicy);
            return true;
        } catch (IOException e) {
            LogUtil.writeLogForIp("elasticsearch",ip,"自动安装elasticsearch，配置java.policy时出错:" + XcUtils.getExceptionString(e));
            e.printStackTrace();
        }
        return false;
    }
}
