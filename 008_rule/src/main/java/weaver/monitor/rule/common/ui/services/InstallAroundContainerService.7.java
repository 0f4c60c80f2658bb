package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcUtils;

public class InstallAroundContainerService extends InstallBaseService {

    /**
     * Installs one Kafka node in KRaft mode (broker and controller in one container) on the given
     * machine and returns whether its port opened in time. Any existing container named kafka is
     * replaced.
     */
    public Boolean installKafka(String taskId, Integer index, String installPath, String serverPort, String ip, String machineId, String imageName, String imageTag, String imagePackage, Boolean isCluster, List<Map<String, Object>> installPlan) {

        // The directory is created and opened to everyone before the container starts, because the
        // container runs as a different user and must write its data here.
        String mkdir = "mkdir -p " + shellQuote(installPath);
        doLinux(machineId, mkdir, "");
        String chmod = "chmod -R 777 " + shellQuote(installPath);
        doLinux(machineId, chmod, "");
        // loadImages returns null on success; any non-null response is treated as a failed image
        // load.
        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            writeLog("dockerInstall", "", "加载Kafka基础镜像失败" + jsonResponse);
            return false;
        }
        // The container name is fixed, so an older kafka container must be removed first or docker
        // run would reject the duplicate name. The result is only logged.
        String del = doLinux(machineId, "docker rm -f kafka", "");
        writeLog("dockerInstall", "", ip + " docker rm -f kafka 删除结果：" + del);
        int nodeNum = installPlan.size();
        String cmd = "";
        if (isCluster) {
            String KAFKA_CONTROLLER_QUORUM_VOTERS = "";
            // Voter ids are the 1-based positions in installPlan, so index is expected to equal
            // this machine's position. With two machines this gives "1@ipA:9093,2@ipB:9093,".
            for (int i = 0; i < installPlan.size(); i++) {
                Map<String, Object> map = installPlan.get(i);
                String mid = (String) map.get("machine_id");
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(mid);
                String ip01 = machineInfo.getIp();
                KAFKA_CONTROLLER_QUORUM_VOTERS += (i + 1) + "@" + ip01 + ":9093,";
            }
            // Drops the trailing comma. An empty installPlan would make this substring throw
            // StringIndexOutOfBoundsException.
            KAFKA_CONTROLLER_QUORUM_VOTERS = KAFKA_CONTROLLER_QUORUM_VOTERS.substring(0, KAFKA_CONTROLLER_QUORUM_VOTERS.length() - 1);
            // The ARM template sets plain KAFKA_ variables and keeps data under
            // [installPath]/data. The other template uses KAFKA_CFG_ variables and mounts the
            // whole install path.
            if (MiddlewareContext.isArm(ip)) {
                // Replication factors are a majority of the nodes (3 nodes give 2, 5 give 3). The
                // minimum ISR is one less than the node count (3 nodes give 2).
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name kafka " +
                        "--user " + SystemUtils.USER_NAME + "  " +
                        "--network=host --privileged=true -v [installPath]/data:/tmp/kafka-logs  " +
                        "  -e KAFKA_LOG_RETENTION_HOURS=24 -e KAFKA_NODE_ID=" + index + " -e KAFKA_PROCESS_ROLES=broker,controller   " +
                        "-e KAFKA_LISTENERS=PLAINTEXT://:[serverPort],CONTROLLER://:9093 " +
                        "-e KAFKA_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort] " +
                        "-e KAFKA_LOG_RETENTION_HOURS=24 " +
                        "-e KAFKA_CONTROLLER_LISTENER_NAMES=CONTROLLER   " +
                        "-e KAFKA_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT   " +
                        "-e KAFKA_CONTROLLER_QUORUM_VOTERS=" + KAFKA_CONTROLLER_QUORUM_VOTERS +
                        " -e KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        " -e KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        " -e KAFKA_TRANSACTION_STATE_LOG_MIN_ISR=" + (nodeNum - 1) +
                        " -e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER -e KAFKA_GROUP_INITIAL_REBALANCE_DELAY_MS=0  " +
                        " -e KAFKA_NUM_PARTITIONS=3   " +
                        "[imageName]:[imageTag]";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai -d --name kafka --user " + SystemUtils.USER_NAME + " " +
                        "--net host --privileged=true  " +
                        "-v [installPath]:/bitnami/kafka  " +
                        " -e KAFKA_LOG_RETENTION_HOURS=24 " +
                        " -e KAFKA_CFG_NODE_ID=" + index + "  " +
                        "-e KAFKA_CFG_PROCESS_ROLES=controller,broker " +
                        "-e  KAFKA_LOG_RETENTION_HOURS=24 " +
                        " -e KAFKA_CFG_LISTENERS=PLAINTEXT://:9092,CONTROLLER://:9093,EXTERNAL://:9094 " +
                        " -e KAFKA_CFG_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort],EXTERNAL://" + ip + ":9094 " +
                        " -e KAFKA_CFG_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,EXTERNAL:PLAINTEXT,PLAINTEXT:PLAINTEXT " +
                        " -e KAFKA_CFG_CONTROLLER_QUORUM_VOTERS=" + KAFKA_CONTROLLER_QUORUM_VOTERS +
                        "  -e KAFKA_CFG_OFFSETS_TOPIC_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        "  -e KAFKA_CFG_TRANSACTION_STATE_LOG_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        "  -e KAFKA_CFG_TRANSACTION_STATE_LOG_MIN_ISR=" + (nodeNum - 1) + "  " +
                        "-e KAFKA_CFG_GROUP_INITIAL_REBALANCE_DELAY_MS=0  " +
                        "-e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER " +
                        " -e KAFKA_CFG_AUTO_CREATE_TOPICS_ENABLE=true  " +
                        "-e KAFKA_KRAFT_CLUSTER_ID=kafka-cluster " +
                        "  [imageName]:[imageTag]";
            }

        } else {
            // A single node is its own only voter, so the quorum is index@ip:9093 and every
            // replication factor is 1.
            if (MiddlewareContext.isArm(ip)) {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name kafka --network=host " +
                        " --privileged=true -v [installPath]/data:/tmp/kafka-logs  " +
                        " -e KAFKA_NODE_ID=" + index + "  -e KAFKA_LOG_RETENTION_HOURS=24 " +
                        "-e KAFKA_PROCESS_ROLES=broker,controller   " +
                        "-e KAFKA_LISTENERS=PLAINTEXT://:[serverPort],CONTROLLER://:9093 " +
                        "-e KAFKA_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort] " +
                        "-e KAFKA_CONTROLLER_LISTENER_NAMES=CONTROLLER   " +
                        "-e KAFKA_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT   " +
                        "-e KAFKA_CONTROLLER_QUORUM_VOTERS=" + index + "@" + ip + ":9093 " +
                        "-e KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR=1   " +
                        "-e KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR=1   " +
                        "-e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER -e KAFKA_TRANSACTION_STATE_LOG_MIN_ISR=1   " +
                        "-e KAFKA_GROUP_INITIAL_REBALANCE_DELAY_MS=0   " +
                        "-e KAFKA_NUM_PARTITIONS=3   " +
                        "[imageName]:[imageTag]";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai -d --name kafka  --net host --privileged=true " +
                        "    " +
                        "-v [installPath]:/bitnami/kafka  " +
                        "    " +
                        "-e KAFKA_LOG_RETENTION_HOURS=24 " +
                        "    " +
                        "-e KAFKA_CFG_NODE_ID=" + index + "  " +
                        "   " +
                        "-e KAFKA_CFG_PROCESS_ROLES=controller,broker " +
                        "    " +
                        "-e KAFKA_CFG_LISTENERS=PLAINTEXT://:[serverPort],CONTROLLER://:9093,EXTERNAL://:9094 " +
                        "    " +
                        "-e KAFKA_CFG_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort],EXTERNAL://" + ip + ":9094 " +
                        "    " +
                        "-e KAFKA_CFG_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,EXTERNAL:PLAINTEXT,PLAINTEXT:PLAINTEXT " +
                        "    " +
                        "-e KAFKA_CFG_CONTROLLER_QUORUM_VOTERS=" + index + "@" + ip + ":9093 " +
                        "    " +
                        "-e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER " +
                        "    " +
                        "-e KAFKA_CFG_AUTO_CREATE_TOPICS_ENABLE=true  " +
                        "    " +
                        "-e  KAFKA_KRAFT_CLUSTER_ID=kafka-cluster " +
                        "   " +
                        "[imageName]:[imageTag]";
            }

        }
        // Placeholders are filled only after the template is complete, and each value is
        // shell-quoted. An installPath of /opt/k turns "[installPath]/data" into '/opt/k'/data,
        // which the shell reads as one word.
        cmd = cmd.replace("[installPath]", shellQuote(installPath))
                .replace("[serverPort]", shellQuote(serverPort))
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag));
        writeLog("dockerInstall", "", ip + "开始执行启动命令：" + cmd);
        saveRunScript("kafka",ip,cmd,installPath);
        String start = doLinux(machineId, cmd, "");
        // Startup counts as successful only once serverPort accepts connections on ip within the
        // given limit of 30. A non-numeric serverPort throws NumberFormatException here.
        Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.parseInt(serverPort)), "kafka", machineId,30);
        writeLog("dockerInstall", "", ip + " kafka启动结果：" + start + "  " + suc);
        return suc;
    }

    /**
     * Installs Logstash on every machine in installPlan in parallel and returns false if any
     * recorded result is false. A single entry counts as a standalone install.
     */
    public Boolean installLogstashCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() != 1;
        // One thread per plan entry, so all machines install at once. An empty plan makes
        // newFixedThreadPool throw IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装Logstash:" + installPlan.stream().map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        // Synchronized because workers write concurrently. Results are keyed by IP, so two entries
        // on the same IP share one slot. A failure before the IP is resolved is recorded under "".
        Map<String, Boolean> installResult = Collections.synchronizedMap(new HashMap<>());
        Integer index = 0;
        for (Map<String, Object> map : installPlan) {
            Integer integer = index;
            index++;
            // finalIndex is 1-based (the first entry gets 1) and is effectively final, so the
            // lambda can capture it.
            Integer finalIndex = index;
            executorService.submit(() -> {
                boolean su = false;
                String ip = "";
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String installPath = (String) map.get("install_path");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    ip = machineInfo.getIp();
                    // Status 4 is logged as already installed. Such an entry counts as success
                    // without touching the machine.
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }
                    su = installLogstash(taskId, finalIndex, installPath, serverPort, ip, machineId, imageName, imageTag, imagePackage, isCluster, installPlan);
                } catch (Exception e) {
                    writeLog("Logstash安装出现异常：" + XcUtils.getExceptionString(e));
                } finally {
                    // record the result before releasing the latch so the caller sees it
                    installResult.put(ip, su);
                    latch.countDown();
                }
            });
        }
        try {
            // Waits at most 10 minutes. shutdownNow then interrupts any worker still running.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            executorService.shutdownNow();
        }

        // An empty result map also yields true.
        return !installResult.containsValue(false);

    }

    /**
     * Renders a per-host logstash.conf from the shared template, using the kafka and elasticsearch
     * entries recorded for this task, and copies it into installPath before starting the
     * container.
     */
    public Boolean installLogstash(String taskId, Integer index, String installPath, String serverPort, String ip, String machineId, String imageName, String imageTag, String imagePackage, Boolean isCluster, List<Map<String, Object>> installPlan) {
        mkdir(installPath, machineId);
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_ELK");
        String kafkaIpPort = mapList.stream().filter(m -> StringUtils.equals((String) m.get("server_name"), "kafka")).map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id")).getIp() + ":" + m.get("server_port")).collect(Collectors.joining(","));
        String esIpPort = mapList.stream().filter(m -> StringUtils.equals((String) m.get("server_name"), "elasticsearch")).map(m -> "\"" + MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id")).getIp() + ":" + m.get("server_port") + "\"").collect(Collectors.joining(","));
        String confPath = InstallConstant.PACKAGE_PATH + File.separator + "around_config";
        String logstash_conf = confPath + File.separator + "logstash.conf";
        String dir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "logstash" + File.separator + "logstash" + ip.replace(".", "");
        String conf = dir + File.separator + "logstash.conf";
        String text = "";
        try {
            String passWordByType = getPassWordByType("elasticsearch");
            text = XcUtils.readContent2String(logstash_conf);
            // These values go into the config text unquoted, including the Elasticsearch password.
            text = text.replace("[kafkaIpPort]", kafkaIpPort)
                    .replace("[esPass]", passWordByType)
                    .replace("[esIpPort]", esIpPort);
            XcUtils.writeContent2File(conf, text);
            sendFile(machineId, "logstash.conf", dir, installPath);
        } catch (IOException e) {
            writeLog("dockerInstall", "", "配置" + logstash_conf + "配置失败:" + XcUtils.getExceptionString(e));
            return false;
        }
        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            writeLog("dockerInstall", "", "加载Logstash基础镜像失败" + jsonResponse);
            return false;
        }
        String del = doLinux(machineId, "docker rm -f logstash", "");
        writeLog("dockerInstall", "", ip + " docker rm -f logstash 删除结果：" + del);
        String cmd = "";
        if (!isCluster) {
            if (MiddlewareContext.isArm(ip)) {
                // The ARM image also mounts logstash.yml, sent from the shared config directory
                // rather than the per-host one.
                sendFile(machineId, "logstash.yml", confPath, installPath);
                cmd = "docker run -e TZ=Asia/Shanghai  --restart=always -d --name logstash -p  " +
                        "[serverPort]:9600 --privileged=true -v [installPath]/logstash.yml:/usr/share/logstash/config/logstash.yml  -v [installPath]/logstash.conf:/usr/share/logstash/pipeline/logstash.conf " +
                        "[imageName]:[imageTag]   -f /usr/share/logstash/pipeline/logstash.conf";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name logstash -p [serverPort]:[serverPort] --privileged=true  " +
                        "-e LOGSTASH_HEAP_SIZE=1024m " +
                        " -e LOGSTASH_EXPOSE_API=yes " +
                        " -e LOGSTASH_API_PORT_NUMBER=[serverPort] " +
                        "-v [installPath]/logstash.conf:/bitnami/logstash/pipeline/logstash.conf " +
                        "[imageName]:[imageTag]  ";
            }
        }
        // Repeated after the config files are copied, so the container can read them.
        doLinux(machineId, "chmod -R 777 " + shellQuote(installPath), "");
        cmd = cmd.replace("[installPath]", shellQuote(installPath))
                .replace("[serverPort]", shellQuote(serverPort))
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag));
        writeLog("dockerInstall", "", ip + "开始执行命令：" + cmd);
        String start = doLinux(machineId, cmd, "");
        // Unlike installKafka, the run script is saved after the command has run.
        saveRunScript("logstash",ip,cmd,installPath);
        // Readiness is judged by whether "docker ps" output mentions logstash anywhere. The port
        // is not checked.
        Boolean suc = XcUtils.startServerSuccess(() -> {
            String s = doLinux(machineId, "docker ps", "");
            return s.contains("logstash");
        }, "logstash", machineId);
        writeLog("dockerInstall", "", ip + " logstash启动结果：" + start + "  " + suc);
        return suc;
    }

    /**
     * Creates installPath and opens it to all users, as installKafka does inline.
     */
    private void mkdir(String installPath, String machineId) {
        String mkdir = "mkdir -p " + shellQuote(installPath);
        doLinux(machineId, mkdir, "");
        String chmod = "chmod -R 777 " + shellQuote(installPath);
        doLinux(machineId, chmod, "");
    }

    /**
     * Wraps a value in single quotes so the shell treats it as one literal word. An embedded quote
     * becomes '"'"', which closes the quote, adds a double-quoted ', and reopens. For example, a'b
     * becomes 'a'"'"'b'. Null yields the bare word null.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "null";
        }
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Same parallel pattern as installLogstashCluster: one thread per entry, 1-based indexes,
     * status 4 skipped, and results keyed by IP.
     */
    public Boolean installZookeeperCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() != 1;
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装Zookeeper:" + installPlan.stream().map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        Map<String, Boolean> installResult = Collections.synchronizedMap(new HashMap<>());
        Integer index = 0;
        for (Map<String, Object> map : installPlan) {
            Integer integer = index;
            index++;
            Integer finalIndex = index;
            executorService.submit(() -> {
                boolean su = false;
                String ip = "";
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String installPath = (String) map.get("install_path");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    ip = machineInfo.getIp();
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }
                    su = installZookeeper(taskId, finalIndex, installPath, serverPort, ip, machineId, imageName, imageTag, imagePackage, isCluster, installPlan);

                } catch (Exception e) {
                    writeLog("Zookeeper安装出现异常：" + XcUtils.getExceptionString(e));
                } finally {
                    // record the result before releasing the latch so the caller sees it
                    installResult.put(ip, su);
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            executorService.shutdownNow();
        }

        return !installResult.containsValue(false);

    }
}
