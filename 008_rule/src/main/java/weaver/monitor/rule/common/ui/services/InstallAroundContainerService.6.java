package weaver.monitor.rule.common.ui.services;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import org.bson.Document;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.MongodbUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

/**
 * Installs MongoDB and Kafka as Docker containers on remote machines through shell commands, and
 * sets up Mongo users and replica sets.
 */
public class InstallAroundContainerService extends InstallBaseService {
    /**
     * 安装Mongo
     */
    public JsonResponse installMongo(String taskId, String installPath, String serverPort,
                                     String machineId, String imagePackage,
                                     String imageName, String imageTag,
                                     boolean isCluster, String base64String) {
        // Every user-supplied value placed into a shell command is passed through shellQuote.
        String quotedPath = shellQuote(installPath);
        String mkdir = "mkdir -p " + quotedPath + "/conf";
        String mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + quotedPath + "/data";
        mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + quotedPath + "/logs";
        mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + quotedPath + "/tmp";
        mkdirResult = doLinux(machineId, mkdir, "");
        doLinux(machineId, "chmod -R 777 " + quotedPath + "/tmp", "");

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        String passWordByType = getPassWordByType("mongodb");

        // A non-null response ends the install and is returned unchanged.
        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            return jsonResponse;
        }

        String cmd = "";

        XcShellResult result;

        if (isCluster) {
            // Writes the shared key through a heredoc on the target host.
            cmd = "cat >" + quotedPath + "/conf/auth.key<<EOF\n" + base64String + "\nEOF";
            writeLog("dockerInstall", "", machineInfo.getIp() + "开始执行命令：" + cmd);
            result = XcShellUtils.doLinuxShellRemote2(machineInfo.getIp(), cmd);
            writeLog("dockerInstall", "", "执行命令结果：" + result.getResult());

            // mongod refuses a keyfile that group or others can read, so this must run before the
            // container starts.
            cmd = "chmod 600 " + quotedPath + "/conf/auth.key";
            result = XcShellUtils.doLinuxShellRemote2(machineInfo.getIp(), cmd);
            writeLog("dockerInstall", "", "执行命令结果：" + result.getResult());

            // The replica set name "weaver" must match the "_id" of the config passed to
            // rs.initiate in createMongoUsers.
            cmd = "docker  run -e TZ=Asia/Shanghai -d --restart=always  --name mongodb  --net host   -e MONGO_INITDB_ROOT_USERNAME=admin  -e MONGO_INITDB_ROOT_PASSWORD=[password] -e MONGO_INITDB_DATABASE=weaver  -d --privileged=true -v [installPath]/data:/data/db -v [installPath]/conf/auth.key:/data/configdb/auth.key reg.e-cology.cn/e10/[imageName]:[imageTag] --port [serverPort] --replSet weaver --keyFile /data/configdb/auth.key --wiredTigerCacheSizeGB 1.5";
        } else {
            cmd = "docker run -e TZ=Asia/Shanghai -d --restart=always --name mongodb  --net host   -e MONGO_INITDB_ROOT_USERNAME=admin -e MONGO_INITDB_ROOT_PASSWORD=[password] -e MONGO_INITDB_DATABASE=weaver -v [installPath]/data:/data/db -d --privileged=true   reg.e-cology.cn/e10/[imageName]:[imageTag] --port [serverPort] --wiredTigerCacheSizeGB 1.5";
        }

        // Appended after the image reference so the flags reach mongod rather than docker.
        if (isIpv6(machineInfo.getIp())) {
            cmd = cmd + " --bind_ip_all --ipv6";
        }

        // This must run before the placeholder substitution below. On ARM hosts the registry
        // prefix is dropped and "e10-" is stripped from the image name.
        if (SystemUtil.isArm(machineId)) {
            cmd = cmd.replace("reg.e-cology.cn/e10/", "");
            imageName = imageName.replace("e10-", "");
        }

        cmd = cmd.replace("[installPath]", quotedPath)
                .replace("[serverPort]", shellQuote(serverPort))
                .replace("[ip]", machineInfo.getIp())
                .replace("[password]", passWordByType)
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag));

        // The fixed container name "mongodb" would clash with an earlier container, so any
        // existing one is removed first.
        String runResult = doLinux(machineId, "docker rm -f mongodb", "");
        writeLog("dockerInstall", "", machineInfo.getIp() + " docker rm -f mongodb 删除结果：" + runResult);

        writeLog("dockerInstall", "", machineInfo.getIp() + "开始执行命令：" + cmd);
        runResult = doLinux(machineId, cmd, "");
        try {
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            // A failure to save the run script is only printed and does not affect the install
            // result.
            saveRunScript("mongodb", ip, cmd, installPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        writeLog("dockerInstall", "", "结果：" + runResult);
        // Success means the Mongo port on the host is accepting connections.
        Boolean suc = XcUtils.startServerSuccess(() ->
                XcUtils.isPortUsing(machineInfo.getIp(), Integer.valueOf(serverPort)), "mongodb", machineId);

        writeLog("dockerInstall", "", machineInfo.getIp() + "mongodb 访问端口结果：" + suc);
        return successed(suc);
    }

    /**
     * 安装Mongo并初始化集群
     */
    public Boolean installMongoCluster(String taskId, String serverName,
                                       List<Map<String, Object>> installPlan) {
        Boolean succ = true;
        // One plan entry means a standalone instance; more entries mean a replica set.
        boolean isCluster = installPlan.size() == 1 ? false : true;

        // Uses one thread per plan entry. An empty plan makes newFixedThreadPool throw
        // IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        List<Boolean> installResult = new ArrayList<>();

        Integer mongostatus = 4;

        SecureRandom random = new SecureRandom();
        // 756 random bytes encode to 1008 Base64 characters (756 / 3 * 4), within MongoDB's
        // keyfile limit of 1024 characters. The key is generated once so every replica-set member
        // gets the same keyfile, which their internal authentication requires.
        byte[] randomBytes = new byte[756];
        random.nextBytes(randomBytes);
        String base64String = Base64.getEncoder().encodeToString(randomBytes);

        for (Map<String, Object> map : installPlan) {
            // A status of 4 on any entry ends the whole method with true. It does not wait for
            // installs already submitted for earlier entries.
            mongostatus = (Integer) map.get("status");
            if (mongostatus != null && mongostatus.intValue() == 4) {
                writeLog(serverName + "已安装过，跳过");
                return succ;
            }
            executorService.submit(() -> {
                installResult.add(true);
                String sName = (String) map.get("server_name");
                Integer status = (Integer) map.get("status");
                String serverPort = (String) map.get("server_port");
                String machineId = (String) map.get("machine_id");
                String installPath = (String) map.get("install_path");
                Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                String imagePackage = imageInfo.get("imagePackage");
                String imageName = imageInfo.get("imageName");
                String imageTag = imageInfo.get("imageTag");
                installResult.add(installMongo(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag, isCluster, base64String).isSuccess());
                latch.countDown();
            });
        }

        try {
            // Waits at most 10 minutes. Only results recorded by then are checked below, and an
            // interrupt is only printed.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();

        // Users are created only when no node reported a failed install.
        if (installResult.contains(false)) {
            succ = false;
        } else {
            JsonResponse mongoUsers = createMongoUsers(taskId);
            if (!mongoUsers.isSuccess()) {
                succ = false;
            }
        }

        return succ;
    }


    /**
     * Returns null when the task has no mongodb rows, so callers must accept null.
     */
    public JsonResponse createMongoUsers(String taskId) {
        List<Map<String, Object>> mongoMaps = MicroServerManager.getInstance().queryByServerNameAndTid("mongodb", taskId);
        if (ObjectUtils.isEmpty(mongoMaps)) {
            return null;
        }

        String passWordByType = getPassWordByType("mongodb");

        List<Document> documents = new ArrayList<>();
        int i = 0;
        for (Map<String, Object> mongoMap : mongoMaps) {
            Document document = new Document();
            String ip = (String) mongoMap.get("ip");
            String serverPort = (String) mongoMap.get("serverPort");

            // Members get ids 0, 1, 2… and priorities 100, 95, 90…, so the first host listed is
            // preferred as primary.
            document.append("_id", i).append("host", ip + ":" + serverPort)
                    .append("priority", 100 - i * 5);

            documents.add(document);
            i++;
        }

        try {
            String ip = (String) mongoMaps.get(0).get("ip");
            String serverPort = (String) mongoMaps.get(0).get("serverPort");
            String machineId = (String) mongoMaps.get(0).get("machineId");
            // The replica set is initiated only with more than one node. A single node goes
            // straight to user creation.
            if (mongoMaps.size() > 1) {
                // Gives the freshly started containers time before connecting.
                Thread.sleep(5000);
                MongoClient mongoClient = MongodbUtil.getConn(ip, serverPort, "admin", passWordByType);
                MongoDatabase adminDb = mongoClient.getDatabase("admin");
                Document config = new Document("_id", "weaver").append("members", documents);

                String cmd = "docker exec -i " + " mongodb mongo --port " + shellQuote(serverPort) + " -u admin -p " +
                        passWordByType + " --authenticationDatabase admin " +
                        "  --eval " + shellQuote("rs.initiate(" + config.toJson().toString() + ")");

                writeLog("dockerInstall", "", ip + "开始执行命令：" + cmd);
                XcShellResult shellResult = XcShellUtils.doLinuxShellRemote2(ip, cmd);
                writeLog("dockerInstall", "", "结果：" + shellResult.getResult());

                // Polls at most 10 times, 5 seconds apart (about 50 seconds). If the node never
                // reports itself master, the loop just ends and user creation is still attempted.
                for (int time = 10; time > 0; time--) {
                    writeLog("dockerInstall", "", ip + "等待mongodb切换成主节点");
                    Thread.sleep(5000);
                    Document commandResult = adminDb.runCommand(new Document("isMaster", 1));
                    boolean isMaster = commandResult.getBoolean("ismaster");
                    if (isMaster) {
                        writeLog("dockerInstall", "", ip + "mongodb切换成主节点成功");
                        break;
                    }
                }

                mongoClient.close();
            }

            // Users are created on the first node, logging in as admin and reusing the admin
            // password for the new users.
            boolean mongoUser = createMongoUser(ip, serverPort, passWordByType, "imserver", "imserver");
            boolean mongoUser1 = createMongoUser(ip, serverPort, passWordByType, "weaver", "weaver_inc");

            if (!mongoUser || !mongoUser1) {
                writeLog("dockerInstall", "", "创建用户失败");
                return failed("创建用户失败");
            }
        } catch (Exception e) {
            writeLog("dockerInstall", "", "mongo 初始化集群异常" + e.getMessage());
        }

        return successed("创建用户成功");
    }


    /**
     * Logs in as "admin" for user creation.
     */
    public boolean createMongoUser(String ip, String serverPort, String passWordByType, String createUser, String dbName) {
        return createMongoUser(ip, "admin", serverPort, passWordByType, createUser, dbName);
    }

    /**
     * Wraps the value in single quotes so the shell treats it as one literal word. Each embedded
     * quote becomes '"'"' (close, double-quoted quote, reopen), so a'b turns into 'a'"'"'b'. A
     * null value becomes the text 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }


    /**
     * Creates createUser in dbName with readWrite and dbAdmin roles and the same password, then
     * checks it can connect.
     */
    public boolean createMongoUser(String ip, String username, String serverPort, String passWordByType, String createUser, String dbName) {
        try (MongoClient mongoClient = MongodbUtil.getConn(ip, serverPort, username, passWordByType)) {
            MongoDatabase imdatabase = mongoClient.getDatabase(dbName);
            writeLog("dockerInstall", "", "开始创建用户" + createUser);
            Document imDocument = new Document("createUser", createUser)
                    .append("pwd", passWordByType)
                    .append("roles", Arrays.asList("readWrite", "dbAdmin"));
            imdatabase.runCommand(imDocument);
            writeLog("dockerInstall", "", createUser + "创建完成");

            writeLog("dockerInstall", "", "开始检测" + createUser);
            boolean result = checkMongoUser(ip, serverPort, createUser, passWordByType, dbName);

            writeLog("dockerInstall", "", "检测" + createUser + "结果:" + result);
            return result;
        } catch (Exception e) {
            // A user that already exists counts as success, so rerunning the install does not fail
            // on this step.
            if (e.getMessage().contains("already exists")) {
                return true;
            }
            writeErrorLog("创建mongo用户异常，原因：", e);
        }
        return false;
    }

    public boolean checkMongoUser(String ip, String port, String userName, String password, String dbName) {
        // Returns true whenever the client and database handle are obtained without an exception.
        try (MongoClient mongoClient = MongodbUtil.getConn(ip, port, userName, password)) {
            MongoDatabase database = mongoClient.getDatabase(dbName);
            writeLog("dockerInstall", "", "结果：" + ObjectUtils.isNotEmpty(database));
            return true;
        } catch (Exception e) {
            writeErrorLog("检测mongo用户异常，原因：", e);
        }
        return false;
    }



    /**
     * Creates the same two users on an external Mongo server recorded for the task. A done step is
     * skipped, and a successful run marks it done. Null means skipped, missing or succeeded.
     */
    public JsonResponse createOuterMongoUser(String taskId) {
        if (checkSkip("mongodbUser", taskId)) {
            return null;
        }

        List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "mongodb");

        if (ObjectUtils.isEmpty(serviceByTid)) {
            writeLog("around_server中没有获取到mongodb的相关信息，taskId=" + taskId);
            return null;
        }
        Map<String, Object> map = serviceByTid.get(0);
        String ip = (String) map.get("ip");
        String serverPort = (String) map.get("port");
        String username = (String) map.get("username");
        String password = (String) map.get("password");

        // The stored password is used both to log in as admin and as the new users' password.
        boolean mongoUser = createMongoUser(ip, serverPort, password, "imserver", "imserver");
        boolean mongoUser1 = createMongoUser(ip, serverPort, password, "weaver", "weaver_inc");

        if (mongoUser && mongoUser1) {
            updateSuccessStep("mongodbUser", taskId);
            return null;
        } else {
            writeLog("dockerInstall", "", "创建用户失败");
            return failed("创建用户失败");
        }
    }



    public Boolean installKafkaCluster(String taskId, String serverName,
                                       List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() == 1 ? false : true;
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());

        writeLog("开始安装Kafka:" + installPlan.stream().map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));

        HashMap<String, Boolean> installResult = new HashMap<>();

        Integer index = 0;
        for (Map<String, Object> map : installPlan) {
            // Nodes are numbered from 1 in plan order: the first entry gets 1, the second 2.
            Integer finalIndex = ++index;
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

                    // Unlike the Mongo cluster path, an installed node is skipped on its own and
                    // counted as success.
                    if (status != null && status.intValue() == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }

                    su = installKafka(taskId, finalIndex, installPath, serverPort, ip, machineId, imageName, imageTag, imagePackage, isCluster, installPlan);
                } catch (Exception ex) {
                    writeLog("Kafka安装出现异常：" + XcUtils.getExceptionString(ex));
                } finally {
                    // The result is recorded even after an exception. It is keyed by IP, which
                    // stays empty if the machine lookup failed, and entries with the same key
                    // overwrite each other.
                    latch.countDown();
                    installResult.put(ip, su);
                }
            });
        }

        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Interrupts any install still running after the wait.
            executorService.shutdownNow();
        }
        // Only recorded results count: a node with no entry does not make this false.
        return !installResult.containsValue(false);
    }

}
