package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

public class InstallAroundContainerService extends InstallBaseService {

    public Boolean installElasticsearchCluster(String taskId,String serverName,List<Map<String,Object>> installPlan) {
        Boolean succ = false;
        boolean isCluster =  installPlan.size()!=1;
        // One thread per plan entry installs all nodes at once; an empty plan makes
        // newFixedThreadPool throw IllegalArgumentException before anything runs.
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装elasticsearch:"+installPlan.stream().map(m-> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        HashMap<String, Boolean> installResult = new HashMap<>();
        Integer index = 0;
        for (Map<String,Object> map : installPlan){
            Integer currentIndex = index;
            index+=1;
            // finalIndex is 1-based and becomes the node name, e.g. the second entry yields
            // es-node-2.
            Integer finalIndex = index;
            executorService.submit(()->{
                boolean success = false;
                // Results are keyed by IP, so a failure before the machine lookup is stored under
                // the empty key, and two entries on one host share a key where the last one to
                // finish wins.
                String itemIp = "";
                try {
                    String itemServerName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String itemInstallPath = (String) map.get("install_path");
                    String itemServerPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    itemIp = machineInfo.getIp();
                    // An entry with status 4 counts as a success without being reinstalled.
                    if (status!=null&&status==4){
                        writeLog(itemServerName+"已安装过，跳过");
                        success = true;
                    }else {
                        success = installElasticsearch(taskId,finalIndex,itemInstallPath,itemServerPort, itemIp,machineId, imageName, imageTag,imagePackage, isCluster, installPlan);
                    }
                } catch (Exception ex) {
                    writeLog("Elasticsearch安装出现异常："+XcUtils.getExceptionString(ex));
                }finally {
                    // record the result before releasing the latch so the waiting thread sees it
                    synchronized (installResult) {
                        installResult.put(itemIp,success);
                    }
                    latch.countDown();
                }
            });
        }
        try {
            // The wait is capped at ten minutes for all nodes together, and the return value of
            // await is not checked.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            writeLog("Elasticsearch安装时间过长，退出");
            e.printStackTrace();
        }
        // shutdown does not interrupt tasks that are still running; they carry on in the
        // background.
        executorService.shutdown();
        synchronized (installResult) {
            // The overall result is true only if no recorded node reported false.
            succ =  !installResult.containsValue(false);
        }
        // The first plan entry acts as the master: its host runs the health check and index push,
        // and installElasticsearch uses its IP as cluster.initial_master_nodes.
        Map<String, Object> map = installPlan.get(0);
        String serverPort = (String) map.get("server_port");
        String installPath = (String) map.get("install_path");
        String ip = MachineInfoManager.getInstance().getMachineInfoById((String) map.get("machine_id")).getIp();
        if (succ&&isCluster){
            try {
                String passWordByType = getPassWordByType("elasticsearch");
                // The curl runs on the master host itself, against that host's own IP and port.
                writeLog("dockerInstall","","es集群安装结果："+XcShellUtils.doLinuxShellRemote(ip,"curl -u elastic:"+passWordByType+"  http://{ip}:{port}/_cluster/health?pretty".replace("{ip}",ip).replace("{port}",shellQuote(serverPort))));
            } catch (Exception e) {
                writeLog("dockerInstall","","es集群安装结果："+XcUtils.getExceptionString(e));
            }
        }
        if (succ){
            try {
                String passWordByType = getPassWordByType("elasticsearch");
                // The index push result replaces the install result, so a failed push makes the
                // whole method return false.
                succ = pushEsIndex(ip,serverPort,installPath,"elastic",passWordByType);
                LogUtil.writeLog("dockerInstall","","elasticsearch索引创建结果"+succ);
            } catch (RuntimeException e) {
                LogUtil.writeLog("dockerInstall","","elasticsearch索引创建失败"+XcUtils.getExceptionString(e));
                return false;
            }
        }
        return succ;
    }


    /**
     * Installs one node: removes the old container, moves certs, config and data into a
     * timestamped backup, loads the image, writes the node config, copies files, starts the
     * container and waits for the port.
     */
    public Boolean installElasticsearch(String taskId,Integer index,String installPath, String serverPort, String ip, String machineId,String imageName,String tag,String package_,Boolean isCluster,List<Map<String, Object>> installPlan) {
        if (StringUtils.isBlank(installPath)) {
            writeLog("dockerInstall","","es安装地址不能为空"+installPath);
            return false;
        }
        // The fixed container name allows one elasticsearch per host, and it is removed before
        // every install.
        String del = doLinux(machineId, "docker rm -f elasticsearch", "");
        writeLog("dockerInstall","",ip+" docker rm -f elasticsearch 删除结果："+del);
        String bakDir = "bak"+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        doLinux(machineId, "mkdir -p " + shellQuote(installPath + File.separator+bakDir), "");
        doLinux(machineId, "mkdir -p " + shellQuote(installPath + File.separator+"/logs"), "");
        // Moving the old directories away makes the new container start with an empty data
        // directory, while the previous state stays in the backup.
        doLinux(machineId, "mv " + String.join(" ", shellQuote(installPath + File.separator+ "certs"), shellQuote(installPath + File.separator+ "config"), shellQuote(installPath + File.separator+ "data")) + " " + shellQuote(installPath + File.separator+bakDir) , "");
        String confPath = InstallConstant.PACKAGE_PATH + File.separator + "around_config";
        // loadImages returns null on success; any response it returns is an error.
        JsonResponse jsonResponse1 = loadImages(taskId, machineId, package_);
        if (jsonResponse1!=null) {
            writeLog("dockerInstall","","加载es基础镜像失败"+jsonResponse1);
            return false;
        }
        if (isCluster){
            Map<String, Object> map = installPlan.get(0);
            String masterServerPort = (String) map.get("server_port");
            String masterMachineId = (String) map.get("machine_id");
            String serverType = (String) map.get("server_type");
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(masterMachineId);
            String masterIp = machineInfo.getIp();
            // 集群安装
            String ips = "[" + installPlan.stream().map(m-> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(i->{
                return  ("\"" + i.getIp() + "\"");
            }).collect(Collectors.joining(","))+"]";
            String dir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "elasticsearch" + File.separator + "elasticsearch" + ip.replace(".", "");
            String yml = dir + File.separator + "my_elasticsearch.yml";
            new File(dir).mkdirs();
            XcUtils.copyFile(confPath + File.separator + "my_elasticsearch.yml", dir);
            ArrayList<String> listByLine = XcUtils.getListByLine(yml);
            ArrayList<String> clusterConfigList = new ArrayList<>();
            // 集群节点共享的配置
            clusterConfigList.add("cluster.name: es-cluster");
            clusterConfigList.add("node.name: es-node-"+index);
            clusterConfigList.add("node.master: true");
            clusterConfigList.add("node.data: true");
            clusterConfigList.add("discovery.type: zen");
            clusterConfigList.add("cluster.initial_master_nodes: "+ masterIp );
            clusterConfigList.add("discovery.zen.ping.unicast.hosts: "+ips);
            clusterConfigList.add("ingest.geoip.downloader.enabled: false");
            // The eight shared lines go to the top, so the fallback inserts at indexes 3 to 5
            // below land among them; key order does not matter to the YAML file.
            listByLine.addAll(0,clusterConfigList);
            Boolean hasPort = false;
            Boolean hasXpack = false;
            Boolean transport = false;
            for (int i = 0; i < listByLine.size(); i++) {
                // This is a substring match, so commented-out or prefixed keys are also
                // overwritten with an active setting.
                if (listByLine.get(i).contains("http.port")) {
                    listByLine.set(i, "http.port: " + serverPort);
                    hasPort = true;
                }
                if (listByLine.get(i).contains("xpack.ml.enabled")) {
                    listByLine.set(i, "xpack.ml.enabled: false");
                    hasXpack= true;
                }
                if (listByLine.get(i).contains("transport.host")) {
                    listByLine.set(i, "transport.host: "+ip);
                    transport= true;
                }
                if (listByLine.get(i).contains("action.auto_create_index") && "around_server".equals(serverType)) {
                    listByLine.set(i, "action.auto_create_index: \".*\"");
                }
            }
            if (!hasPort) {
                listByLine.add(3, "http.port: " + serverPort);
            }
            if (!hasXpack) {
                listByLine.add(4, "xpack.ml.enabled: false");
            }
            if (!transport) {
                listByLine.add(5, "transport.host: "+ip);
            }
            try {
                XcUtils.writeContent2File(yml, listByLine);
            } catch (IOException e) {
                e.printStackTrace();
                writeLog("dockerInstall", "", "写出" + yml + "失败" + XcUtils.getExceptionString(e));
                return false;
            }
            sendFile(machineId, "my_elasticsearch.yml", dir, installPath + File.separator + "config");
        }else {
            Map<String, Object> map = installPlan.get(0);
            String serverType = (String) map.get("server_type");
            writeLog("dockerInstall","",ip+"es单机设置");
            // 单机配置
            String dir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "elasticsearch" + File.separator + "elasticsearch" + ip.replace(".", "");
            String yml = dir + File.separator + "my_elasticsearch.yml";
            new File(dir).mkdirs();
            XcUtils.copyFile(confPath + File.separator + "my_elasticsearch.yml", dir);
            ArrayList<String> listByLine = XcUtils.getListByLine(yml);
            Boolean hasXpack = false;
            Boolean hasPort = false;
            for (int i = 0; i < listByLine.size(); i++) {
                if (listByLine.get(i).contains("xpack.ml.enabled")) {
                    listByLine.set(i, "xpack.ml.enabled: false");
                    hasXpack= true;
                }
                if (listByLine.get(i).contains("http.port")) {
                    listByLine.set(i, "http.port: " + serverPort);
                    hasPort= true;
                }

                if (listByLine.get(i).contains("action.auto_create_index") && "around_server".equals(serverType)) {
                    listByLine.set(i, "action.auto_create_index: \".*\"");
                }
            }
            // In single-node mode nothing is prepended, so the template must hold at least four
            // lines when xpack.ml.enabled is missing, or add(4, ...) throws
            // IndexOutOfBoundsException; xpack goes in before the port line is inserted at index
            // 3.
            if (!hasXpack){
               listByLine.add(4,"xpack.ml.enabled: false");
            }
            if (!hasPort){
                listByLine.add(3,"http.port: " + serverPort);
            }
            try {
                XcUtils.writeContent2File(yml, listByLine);
            } catch (IOException e) {
                e.printStackTrace();
                writeLog("dockerInstall", "", "写出" + yml + "失败" + XcUtils.getExceptionString(e));
                return false;
            }
            sendFile(machineId, "my_elasticsearch.yml", dir, installPath + File.separator + "config");
        }


        sendFile(machineId, "log4j.properties", confPath, installPath + File.separator + "config");
        String cma = confPath + File.separator + "certs";
        File file = new File(cma);
        // File.list returns null when the local certs directory is missing, which throws here, so
        // that directory must exist.
        for (String s : file.list()) {
            sendFile(machineId, s, cma, installPath + File.separator + "certs");
        }
        String cmd = "";
        int xmx = new InstallAloneService().getMemForFixed("elasticsearch");
        if (isCluster){
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d  --privileged --name elasticsearch --network=host " +
                    "-e ELASTICSEARCH_HEAP_SIZE='"+xmx+"m' -e ELASTICSEARCH_PASSWORD=\"[password]\" " +
                    "-e ELASTICSEARCH_ENABLE_SECURITY=\"true\" -e ELASTICSEARCH_ENABLE_REST_TLS=false " +
                    "-e ELASTICSEARCH_SKIP_TRANSPORT_TLS=\"true\" -e ELASTICSEARCH_TLS_VERIFICATION_MODE=\"certificate\" " +
                    "-e ELASTICSEARCH_TLS_USE_PEM='true' " +
                    "-e ELASTICSEARCH_NODE_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.crt' " +
                    "-e ELASTICSEARCH_NODE_KEY_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.key' " +
                    "-e ELASTICSEARCH_CA_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/ca.crt' "+
                    "-v [installPath]/data:/bitnami/elasticsearch/data " +
                    "-v [installPath]/logs:/opt/bitnami/elasticsearch/logs " +
                    "-v [installPath]/config/my_elasticsearch.yml:/opt/bitnami/elasticsearch/config/my_elasticsearch.yml " +
                    "-v [installPath]/certs:/opt/bitnami/elasticsearch/config/certs " +
                    "-v [installPath]/config/log4j.properties:/opt/bitnami/elasticsearch/config/log4j2.properties " +
                    "-v [installPath]/tmp:/tmp " +
                    "registry.example/e10/[imageName]:[imageTag]";
        }else {
            // With --network=host Docker ignores the -p mapping, so ELASTICSEARCH_PORT_NUMBER and
            // http.port in the YAML decide the port; the cluster command relies on http.port
            // alone.
            cmd =  "docker run -e TZ=Asia/Shanghai --restart=always -d  --privileged --name elasticsearch  --network=host -p [serverPort]:[serverPort]  " +
                    " -e ELASTICSEARCH_PORT_NUMBER=[serverPort]  " +
                    "-e ELASTICSEARCH_HEAP_SIZE='"+xmx+"m'  -e ELASTICSEARCH_PASSWORD=\"[password]\" " +
                    "  -e ELASTICSEARCH_ENABLE_SECURITY=\"true\"  " +
                    " -e ELASTICSEARCH_ENABLE_REST_TLS=false  " +
                    " -e ELASTICSEARCH_SKIP_TRANSPORT_TLS=\"true\"  " +
                    " -e ELASTICSEARCH_TLS_VERIFICATION_MODE=\"certificate\"  " +
                    " -e ELASTICSEARCH_TLS_USE_PEM='true'  " +
                    " -e ELASTICSEARCH_NODE_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.crt' " +
                    " -e ELASTICSEARCH_NODE_KEY_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.key' " +
                    " -e ELASTICSEARCH_CA_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/ca.crt' " +
                    " -v [installPath]/data:/bitnami/elasticsearch/data   " +
                    " -v [installPath]/logs:/opt/bitnami/elasticsearch/logs " +
                    "-v [installPath]/config/my_elasticsearch.yml:/opt/bitnami/elasticsearch/config/my_elasticsearch.yml   " +
                    "  -v [installPath]/certs:/opt/bitnami/elasticsearch/config/certs " +
                    "    -v [installPath]/config/log4j.properties:/opt/bitnami/elasticsearch/config/log4j2.properties " +
                    "    -v [installPath]/tmp:/tmp " +
                    "    registry.example/e10/[imageName]:[imageTag]";
        }
        // On ARM the registry prefix and the e10- image name prefix are removed, so a locally
        // loaded image is used.
        if (SystemUtil.isArm(machineId)){
            cmd = cmd.replace("registry.example/e10/", "");
            imageName = imageName.replace("e10-", "");
        }
        String passWordByType = getPassWordByType("elasticsearch");
        // The password is stored in the task config under elk_es_password.
        InstallConfigUtil.updateConfig(taskId,"elk_es_password",passWordByType);
        // Every mounted host directory is created and opened up before the container starts,
        // including tmp, which nothing else creates.
        for (String path : Arrays.asList(installPath, installPath + File.separator+ "data", installPath + File.separator+ "config", installPath + File.separator+ "logs", installPath + File.separator+ "tmp")) {
            doLinux(machineId, "mkdir -p " + shellQuote(path), "");
            doLinux(machineId, "chmod -R 777 " + shellQuote(path), "");
        }
        // Ownership goes to the remote login user returned by whoAmI.
        String user = XcShellUtils.whoAmI(ip);
        doLinux(machineId,"chown -R "+user+":"+user+" "+shellQuote(installPath),"");


        // The password is substituted last, so placeholder-like text inside it is never replaced
        // by the other values.
        cmd = cmd.replace("[installPath]", shellQuote(installPath)).replace("[serverPort]", shellQuote(serverPort)).replace("[imageName]", shellQuote(imageName)).replace("[imageTag]", shellQuote(tag)).replace("[password]", passWordByType);
        // the password is masked in the log
        writeLog("dockerInstall", "", ip + "开始执行命令：" + (passWordByType.isEmpty() ? cmd : cmd.replace(passWordByType, "******")));
        saveRunScript("elasticsearch",ip,cmd,installPath);
        String start = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmd);
        // Success means the service port is in use, checked through startServerSuccess with a
        // limit of 45; the docker run output is only logged.
        Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(serverPort)), "elasticsearch", machineId, 45);
        writeLog("dockerInstall", "", ip + " elasticsearch启动结果：" + start + "  " + suc);
        return suc;
    }

    /**
     * Returns success whatever docker prints, with the AMQP port mapped from serverPort to 5672
     * and the management port fixed at 15672.
     */
    public JsonResponse installRabbitmq(String installPath,String serverPort,String machineId,String imageName,String imageTag) {
        String mkdir = "mkdir -p " + shellQuote(installPath);
        doLinux(machineId, mkdir, "");
        String passWordByType = getPassWordByType("rabbitmq");
        String cmd =  "docker run --restart=always -d --name rabbitmq --privileged=true -p [serverPort]:5672 -p 15672:15672 -e RABBITMQ_DEFAULT_USER=admin -e RABBITMQ_DEFAULT_PASS=[password]  -e RABBITMQ_DEFAULT_VHOST=/  -v [installPath]:/var/lib/rabbitmq registry.example/e10/[imageName]:[imageTag]";
        if (SystemUtil.isArm(machineId)){
            cmd = cmd.replace("registry.example/e10/", "");
            imageName = imageName.replace("e10-", "");
        }
        cmd = cmd.replace("[installPath]", shellQuote(installPath)).replace("[serverPort]", shellQuote(serverPort))
                .replace("[password]",passWordByType).replace("[imageName]",shellQuote(imageName)).replace("[imageTag]",shellQuote(imageTag));
        // the password is masked in the log
        writeLog("dockerInstall", "", "开始执行命令：" + (passWordByType.isEmpty() ? cmd : cmd.replace(passWordByType, "******")));
        String result = doLinux(machineId, cmd, "");
        writeLog("dockerInstall", "", "结果：" + result);
        return successed(true);
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it as one literal word, e.g. it's becomes 'it'\''s'; a null value throws
     * NullPointerException.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
