package weaver.monitor.rule.common.ui.services;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

public class InstallAroundServiceWithJar extends InstallAroundService {

    private static final String separator = File.separator;

    public static class HostInfo {
        public List<MachineInfo> listIps = new ArrayList<MachineInfo>();
        public boolean isCluster = false;
        public MachineInfo master = new MachineInfo();
    }

    public static boolean InstallRedis(String machineId, Map<String, Object> map) {
        LogUtil.writeLog("xc", "", "开始安装redis");

        HostInfo info = getHostsInfo(machineId);
        List<Map> redisconfig = redisConfig();
        String installPath = (String) map.get("install_path");
        HashMap<String, Object> defaultConfig = getDefaultConfig("redis");
        // Non-cluster installs use only the first config entry, and an empty redisconfig throws
        // here.
        Map aroundConfig = redisconfig.get(0);
        String pakeage = (String) aroundConfig.get("redis_version");
        List<MachineRedisInfo> redisInfos = new ArrayList<>();
        List<RedisInfo> redislist = new ArrayList<>();
        boolean result = false;
        for (MachineInfo machineInfo : info.listIps) {
            String ip = machineInfo.getIp();
            //安装机器无系统用户时创建用户
            String userName = createUser(ip, "redis", "redis", "redis");
            //安装依赖
            String filename = "libatomic-7.3.0-20190804.35.p02.ctky1.aarch64.rpm";
            String files = InstallConstant.PACKAGE_PATH + "/xc_tools/xc/" + filename;
            XcShellUtils.sendFileRemote(machineInfo.getIp(), files, installPath);
            List<String> list = new ArrayList<>();
            // The redis-<version>.tar.gz archive must already be in installPath; only the
            // libatomic rpm is sent here.
            String cmd = "rpm -ivh  " + shellQuote(installPath + File.separator + filename);
            list.add(cmd);
            // Gives the linker the unversioned libatomic.so name it looks up.
            cmd = "ln -s /usr/lib64/libatomic.so.1.2.0  /usr/lib64/libatomic.so";
            list.add(cmd);
            cmd = "mkdir -p " + shellQuote(installPath + "/src");
            list.add(cmd);
            cmd = "mkdir -p " + shellQuote(installPath + "/log");
            list.add(cmd);
            cmd = "mkdir -p " + shellQuote(installPath + "/redis-backup");
            list.add(cmd);
            cmd = " tar -xf " + shellQuote(installPath + File.separator + "redis-" + pakeage + ".tar.gz") + " -C " + shellQuote(installPath + "/src");
            list.add(cmd);
            // A stable src/redis link keeps the following cd commands independent of the version.
            cmd = "ln -s " + shellQuote(installPath + "/src/redis-" + pakeage) + " " + shellQuote(installPath + "/src/redis");
            list.add(cmd);
            // Dependencies are built before redis itself. make install with PREFIX puts the
            // binaries in <installPath>/bin.
            cmd = "cd " + shellQuote(installPath + "/src/redis/deps") + "; make lua hiredis linenoise hdr_histogram";
            list.add(cmd);
            cmd = "cd " + shellQuote(installPath + "/src/redis") + ";" + "make PREFIX=" + shellQuote(installPath) + " install MALLOC=jemalloc";
            list.add(cmd);
            // Cluster mode runs two instances per machine, from entries 0 and 1 of redisconfig, so
            // that list must hold at least two entries. redislist collects both for every machine,
            // entry 0 first.
            if (info.isCluster) {
                Map aroundConfig0 = redisconfig.get(0);
                String redis_port0 = String.valueOf(aroundConfig0.get("redis_port"));
                String redis_password0 = (String) aroundConfig0.get("redis_password");
                String path = String.valueOf(aroundConfig0.get("redis_install_dir"));
                cmd = "mkdir -p " + shellQuote(path + "/" + redis_port0);
                list.add(cmd);
                // Copies the built bin into each instance directory, so it must follow make
                // install.
                cmd = "cp -r " + shellQuote(installPath + "/bin") + " " + shellQuote(path);
                list.add(cmd);
                String redisconf = redisconf("yes", redis_port0, path, redis_password0);
                //创建redis.concf文件
                cmd = "printf '%s' " + shellQuote(redisconf) + " >" + shellQuote(path + "/" + redis_port0 + ".conf");
                list.add(cmd);
                // Saved before Reptemplate, which reads this same redis_<port>.service back for
                // the script contents.
                MiddlewareContext.SaveServiceFile(machineInfo, redisservice(path, redis_port0, userName, userName, redis_password0), "redis_" + redis_port0 + ".service");
                InstallAroundServiceWithJar.Reptemplate(defaultConfig, aroundConfig0, machineInfo);
                Map aroundConfig1 = redisconfig.get(1);
                String redis_port1 = String.valueOf(aroundConfig1.get("redis_port"));
                String redis_password1 = (String) aroundConfig1.get("redis_password");

                String path1 = String.valueOf(aroundConfig1.get("redis_install_dir"));
                cmd = "mkdir -p " + shellQuote(path1 + "/" + redis_port1);
                list.add(cmd);
                cmd = "cp -r " + shellQuote(installPath + "/bin") + " " + shellQuote(path1);
                list.add(cmd);
                String redisconf1 = redisconf("yes", redis_port1, path1, redis_password1);
                //创建redis.concf文件
                cmd = "printf '%s' " + shellQuote(redisconf1) + " >" + shellQuote(path1 + "/" + redis_port1 + ".conf");
                list.add(cmd);

                MiddlewareContext.SaveServiceFile(machineInfo, redisservice(path1, redis_port1, userName, userName, redis_password1), "redis_" + redis_port1 + ".service");

                InstallAroundServiceWithJar.Reptemplate(defaultConfig, aroundConfig1, machineInfo);
                cmd = "chmod -R 775 " + shellQuote(path);
                list.add(cmd);
                cmd = "chown -R " + shellQuote(userName + ":" + userName) + " " + shellQuote(path);
                list.add(cmd);
                cmd = "chmod -R 775 " + shellQuote(path1);
                list.add(cmd);
                cmd = "chown -R " + shellQuote(userName + ":" + userName) + " " + shellQuote(path1);
                list.add(cmd);
                cmd = "chmod -R 775 " + shellQuote(installPath);
                list.add(cmd);
                cmd = shellQuote(path + "/bin" + "/redis-server") + " " + shellQuote(path + "/" + redis_port0 + ".conf");
                list.add(cmd);
                cmd = shellQuote(path1 + "/bin" + "/redis-server") + " " + shellQuote(path1 + "/" + redis_port1 + ".conf");
                list.add(cmd);
                SetRedisSh(redis_port0, installPath, path, list);
                SetRedisSh(redis_port1, installPath, path1, list);
                //启动服务
                LogUtil.writeLog("xc", "", "启动redis" + redis_port0 + "服务");
                LogUtil.writeLog("xc", "", "启动redis" + redis_port1 + "服务");
                // Nothing in list runs until here. SaveServiceFile and Reptemplate above act
                // immediately, before any remote command.
                XcShellUtils.doLinuxShellBatch(ip, list, "redis");
                // Only the second instance's port is checked. It is started after the first one in
                // the batch.
                result = ServerStartResult(machineInfo.getId(), machineInfo.getIp(), redis_port1, "redis");
                RedisInfo redisInfo = new RedisInfo(machineInfo.getIp(), redis_port0, redis_password0, "");
                RedisInfo redisInfo1 = new RedisInfo(machineInfo.getIp(), redis_port1, redis_password1, "");
                MachineRedisInfo machineRedisInfo = new MachineRedisInfo();
                machineRedisInfo.master = redisInfo;
                machineRedisInfo.slave = redisInfo1;
                machineRedisInfo.machineid = machineInfo.getId();
                redisInfos.add(machineRedisInfo);
                redislist.add(redisInfo);
                redislist.add(redisInfo1);
            } else {
                String redis_port = String.valueOf(aroundConfig.get("redis_port"));
                String redis_password = (String) aroundConfig.get("redis_password");

                String redisconf = redisconf("no", redis_port, installPath, redis_password);
                //创建redis.concf文件
                cmd = "printf '%s' " + shellQuote(redisconf) + " >" + shellQuote(installPath + "/" + redis_port + ".conf");

                list.add(cmd);
                MiddlewareContext.SaveServiceFile(machineInfo, redisservice(installPath, redis_port, userName, userName, redis_password), "redis_" + redis_port + ".service");
                InstallAroundServiceWithJar.Reptemplate(defaultConfig, aroundConfig, machineInfo);
                // Must run before the start command below, because redis-server needs its dir
                // <installPath>/<port> to exist.
                cmd = "mkdir -p " + shellQuote(installPath + "/" + redis_port);
                list.add(cmd);
                cmd = "chmod -R 775 " + shellQuote(installPath);
                list.add(cmd);
                // chown comes after every file is created, so everything the batch made belongs to
                // the service user.
                cmd = "chown -R " + shellQuote(userName + ":" + userName) + " " + shellQuote(installPath);
                list.add(cmd);
                cmd = shellQuote(installPath + "/bin" + "/redis-server") + " " + shellQuote(installPath + "/" + redis_port + ".conf");
                list.add(cmd);
                //启动服务
                LogUtil.writeLog("xc", "", "启动redis服务");
                XcShellUtils.doLinuxShellBatch(ip, list, "redis");
                result = ServerStartResult(machineInfo.getId(), machineInfo.getIp(), redis_port, "redis");
            }
            LogUtil.writeLog("", machineInfo.getIp() + " redis启动结果：" + result);
            LogUtil.writeLogForIp("redis", ip, "redis启动结果：" + result);
        }
        // result is overwritten per machine, so the cluster is created only when the last machine
        // reported started. An empty host list leaves it false and skips creation.
        if (result && info.isCluster) {
            Map aroundConfig0 = redisconfig.get(0);
            String redis_port0 = String.valueOf(aroundConfig0.get("redis_port"));
            String redis_password0 = (String) aroundConfig0.get("redis_password");
            String path = String.valueOf(aroundConfig0.get("redis_install_dir"));
            // redis-cli uses this one password for every node, so all config entries need the same
            // redis_password. echo yes answers the prompt that confirms the proposed slot layout.
            String cmd = "cd  " + shellQuote(path + "/bin") + ";" + "echo yes|./redis-cli -p " + shellQuote(redis_port0) + " -a " + shellQuote(redis_password0) + " --cluster create ";
            for (RedisInfo redisInfo : redislist) {
                cmd = cmd + " " + shellQuote(redisInfo.host + ":" + redisInfo.port);
            }
            // With one replica per master, redis-cli needs at least six nodes (three masters). At
            // two instances per machine, that means at least three machines.
            cmd = cmd + " --cluster-replicas 1";
            String cluster = "";
            // When the master machine is the monitoring host itself, the command runs locally
            // instead of through the remote shell.
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(info.master.getId());
            if (isMonitorMaster) {
                cluster = XcShellUtils.doLinuxShellLocal(cmd, "redis");
            } else {
                cluster = XcShellUtils.doLinuxShellRemote(info.master.getIp(), cmd, "redis");
            }
            //日志中隐藏密码
            String logCmd = cmd.replace(" -a " + shellQuote(redis_password0), " -a ******");
            LogUtil.writeLog("", "redis集群设置" + cluster + logCmd);
        }
        return result;
    }

    public static class RedisInfo {
        public String port;
        public String host;
        public String password;
        public String nodeid;

        /**
         * Private, so only this class creates entries. nodeid is always empty here.
         */
        private RedisInfo(String host, String port, String password, String nodeid) {
            this.host = host;
            this.port = port;
            this.password = password;
            this.nodeid = nodeid;
        }
    }

    public static class MachineRedisInfo {
        public RedisInfo master;
        public RedisInfo slave;
        public String machineid;
    }

    public static void SetRedisSh(String port, String path, String installpath, List<String> list) {
        String startLine = shellQuote(installpath + "/bin" + "/redis-server") + " " + shellQuote(installpath + "/" + port + ".conf");
        String stopLine = shellQuote(installpath + "/bin/redis-cli") + " -p " + shellQuote(port) + " shutdown  ";
        // Lines are appended with >>, so the scripts gather one line per instance (both ports in
        // cluster mode), and rerunning the install adds duplicates. path is the shared script
        // folder; installpath is this instance's directory.
        String cmd = "printf '%s' " + shellQuote(startLine + "\n") + " >>" + shellQuote(path + "/start_redis.sh");
        list.add(cmd);
        cmd = "printf '%s' " + shellQuote(stopLine + "\n") + " >>" + shellQuote(path + "/stop_redis.sh");
        list.add(cmd);
        cmd = "printf '%s' " + shellQuote(stopLine + "\n" + startLine + "\n") + " >>" + shellQuote(path + "/restart_redis.sh");
        list.add(cmd);
        // Each instance appends its own block: stop it, drop its unit file and any sentinel units,
        // delete the instance directory, then reload systemd. The sentinel glob is left unquoted
        // so the shell expands it.
        String uninstall = "echo " + shellQuote("正在停止服务 redis_" + port + ".service") + "\nsh " + shellQuote(installpath + "/stop_redis.sh") + "\n" +
                "if [ -f " + shellQuote(installpath + "/stop_sentinel.sh") + " ];then\n" +
                "    sh " + shellQuote(installpath + "/stop_sentinel.sh") + "\n" + "fi\n" +
                "echo " + shellQuote("清理服务注册文件 redis_" + port + ".service") + "\nrm -rf " + shellQuote("/etc/systemd/system/redis_" + port + ".service") + "\nrm -rf /etc/systemd/system/sentinel_*.service" +
                "\necho " + shellQuote("删除安装目录" + installpath) + "\nrm -rf " + shellQuote(installpath) + "\nsystemctl daemon-reload \n";
        cmd = "printf '%s' " + shellQuote(uninstall) + " >>" + shellQuote(path + "/uninstall_redis.sh");
        list.add(cmd);
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so the shell reads one literal word. For example, it's becomes
        // 'it'\''s'. A null value is quoted as the text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static void Reptemplate(HashMap<String, Object> Config, Map aroundConfig, MachineInfo machineInfo) {
        HashMap<String, Object> defaultConfig = Config;
        // Config is the caller's map, not a copy. putAll changes the shared defaultConfig, so
        // entry 1's keys override entry 0's, and keys present only in entry 0 stay for later calls
        // and machines.
        defaultConfig.putAll(aroundConfig);
        //读取ip信息及安装机器
        String ip = machineInfo.getIp();
        String redis_port = String.valueOf(aroundConfig.get("redis_port"));
        String installPath = String.valueOf(aroundConfig.get("redis_install_dir"));
        String temppath = InstallConstant.PACKAGE_PATH + "ansible-redis" + separator + "weaver.redis" + separator + "templates";
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-redis" + separator + "weaver.redis" + separator + "redis" + ip;
        try {
            //配置配置文件内的变量
            configMap(defaultConfig);
            File file = new File(configDir);
            //清理文件夹
            file.delete();
            file.mkdirs();
            List<String> tempList = Arrays.asList("start_redis.sh.j2", "stop_redis.sh.j2", "restart_redis.sh.j2", "uninstall_redis.sh.j2");
            for (String temp : tempList) {
                // Per-template catch, so one unreadable template does not stop the others from
                // being written.
                try {
                    String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
                    String filename = configDir + separator + temp.replace(".j2", "");
                    XcUtils.writeContent2File(filename, configTemplateWithJava(shellTemplate, defaultConfig));
                } catch (IOException e) {
                    LogUtil.writeLog("xc", "", "自动安装redis，配置模板" + temp + "时出错:" + e.getMessage());

                    e.printStackTrace();
                }
            }
            //待发送到安装机器的脚本文件
            HashMap<String, String> needToSendFiles = new HashMap<String, String>() {{
                // Scripts go to redis_install_dir from the config entry, not to the install_path
                // given in the request map.
                put(configDir + separator + "start_redis.sh", installPath);
                put(configDir + separator + "stop_redis.sh", installPath);
                put(configDir + separator + "restart_redis.sh", installPath);
                put(configDir + separator + "uninstall_redis.sh", installPath);

            }};
            Properties props = new Properties();
            //从配置文件中读取执行命令
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(InstallConstant.PACKAGE_PATH + "self_start_script/" + ip + "/redis_" + redis_port + ".service"))) {
                props.load(bis);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String start = props.getProperty("ExecStart");
            String stop = props.getProperty("ExecStop");
            String restart = props.getProperty("ExecReload");
            //创建启动，停止及重启文件
            createFile(configDir + "/start_redis.sh", "#!/bin/bash" + "\n" + start);
            createFile(configDir + "/stop_redis.sh", "#!/bin/bash" + "\n" + stop);
            createFile(configDir + "/restart_redis.sh", "#!/bin/bash" + "\n" + restart);
            for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
                XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            LogUtil.writeLog("xc", "", "自动安装redis时出错:" + e.getMessage());

            e.printStackTrace();
        }
    }

    public static String redisservice(String path, String port, String user, String group, String password) {
        // Type=forking and PIDFile must match daemonize yes and the pidfile <path>/<port>.pid in
        // redisconf, or systemd cannot track the process. Values are inserted unquoted, so path,
        // port and password must not contain spaces.
        String redis = "[Unit]\n" +
                "Description=Advanced key-value store\n" +
                "After=network.target\n" +
                "Documentation=http://redis.io/documentation, man:redis-server(1)\n" +
                "\n" +
                "[Service]\n" +
                "Type=forking" + "\n" +
                "ExecStart=" + path + "/bin/redis-server " + path + "/" + port + ".conf" + "\n" +
                "ExecStop=" + path + "/bin" + "/redis-cli -p " + port + " -a " + password + " shutdown  " + "\n" +
                "EnvironmentFile=-/etc/default/redis_" + port + "\n" +
                "PIDFile=" + path + "/" + port + ".pid" + "\n" +
                "TimeoutStopSec=0" + "\n" +
                "User=" + user + "\n" +
                "Group=" + group + "\n" +
                "\n" +
                "\n" +
                "UMask=007" + "\n" +
                "PrivateTmp=yes" + "\n" +
                "LimitFSIZE=infinity" + "\n" +
                "LimitCPU=infinity" + "\n" +
                "LimitAS=infinity" + "\n" +
                "LimitNOFILE=infinity" + "\n" +
                "LimitMEMLOCK=infinity" + "\n" +
                "LimitNPROC=65535" + "\n" +
                "TasksMax=infinity" + "\n" +
                "PrivateDevices=yes" + "\n" +
                "\n" +
                "ReadOnlyDirectories=/" + "\n" +
                "ReadWriteDirectories=-" + path + "/" + port + "" + "\n" +
                "ReadWriteDirectories=-" + path + "\n" +
                "ReadWriteDirectories=-" + path + "\n" +
                "CapabilityBoundingSet=~CAP_SYS_PTRACE" + "\n" + "\n" +
                "# redis-server writes its own config file when in cluster mode so we allow" + "\n" +
                "# writing there (NB. ProtectSystem=true over ProtectSystem=full)" + "\n" +
                "ProtectSystem=true" + "\n" +
                "ReadWriteDirectories=-/etc/redis" + "\n" +
                "\n" +
                "[Install]" + "\n" +
                "WantedBy=multi-user.target" + "\n";
        return redis;
    }

    public static String redisconf(String iscluster, String port, String installpath, String password) {
        // dir <installpath>/<port> must exist before redis-server starts, and the callers create
        // it earlier in the batch. save "" and appendonly no leave persistence off. masterauth
        // equals this node's own requirepass, so replication works only when master and replica
        // share the password. Renaming flushdb, flushall and keys to '' disables those commands.
        String conf = "#" + "\n" +
                "# Ansible managed" + "\n" +
                "#" + "\n" + "\n" +
                "# General" + "\n" +
                "daemonize yes" + "\n" +
                "pidfile " + installpath + "/" + port + ".pid" + "\n" +
                "dir " + installpath + "/" + port + "" + "\n" +
                "port " + port + "" + "\n" +
                "bind 0.0.0.0" + "\n" +
                "timeout 0" + "\n" +
                "tcp-keepalive 0" + "\n" +
                "tcp-backlog 1024" + "\n" +
                "loglevel notice" + "\n" +
                "logfile " + installpath + "/" + port + ".log" + "\n" +
                "syslog-enabled yes" + "\n" +
                "syslog-ident redis_" + port + "" + "\n" +
                "syslog-facility USER" + "\n" +
                "databases 16" + "\n" +
                "\n" +
                "# Snapshotting" + "\n" +
                "save \"\" " + "\n" +
                "#save 900 1" + "\n" +
                "#save 300 10" + "\n" +
                "#save 60 10000" + "\n" +
                "stop-writes-on-bgsave-error yes" + "\n" +
                "rdbcompression yes" + "\n" +
                "rdbchecksum yes" + "\n" +
                "dbfilename dump.rdb" + "\n" +
                "\n" +
                "# Replication" + "\n" +
                "slave-serve-stale-data yes" + "\n" +
                "slave-read-only yes" + "\n" +
                "repl-disable-tcp-nodelay no" + "\n" +
                "slave-priority 100" + "\n" +
                "min-slaves-max-lag 10" + "\n" +
                "masterauth " + password + "" + "\n" +
                "# Cluster" + "\n" +
                "cluster-enabled " + iscluster + "\n" +
                "# Security" + "\n" +
                "requirepass " + password + "" + "\n" +
                "rename-command flushdb ''" + "\n" +
                "rename-command flushall ''" + "\n" +
                "rename-command keys ''" + "\n" +
                "# Limits" + "\n" +
                "maxclients 40000" + "\n" +
                "maxmemory 4gb" + "\n" +
                "maxmemory-policy allkeys-lru" + "\n" +
                "" + "\n" +
                "# Append Only Mode" + "\n" +
                "appendonly no" + "\n" +
                "appendfilename \"appendonly.aof\"" + "\n" +
                "appendfsync everysec" + "\n" +
                "no-appendfsync-on-rewrite no" + "\n" +
                "auto-aof-rewrite-percentage 100" + "\n" +
                "auto-aof-rewrite-min-size 64mb" + "\n" +
                "aof-load-truncated yes" + "\n" +
                "aof-use-rdb-preamble no" + "\n" +
                "# Lua" + "\n" +
                "lua-time-limit 5000" + "\n" +
                "" + "\n" +
                "# Slow Log" + "\n" +
                "slowlog-log-slower-than 10000" + "\n" +
                "slowlog-max-len 128" + "\n" +
                "" + "\n" +
                "# Event Notification" + "\n" +
                "notify-keyspace-events \"\"" + "\n" +
                "" + "\n" +
                "# Advanced" + "\n" +
                "hash-max-ziplist-entries 512" + "\n" +
                "hash-max-ziplist-value 64" + "\n" +
                "list-max-ziplist-entries 512" + "\n" +
                "list-max-ziplist-value 64" + "\n" +
                "set-max-intset-entries 512" + "\n" +
                "zset-max-ziplist-entries 128" + "\n" +
                "zset-max-ziplist-value 64" + "\n" +
                "activerehashing yes" + "\n" +
                "client-output-buffer-limit normal 0 0 0" + "\n" +
                "client-output-buffer-limit slave 256mb 64mb 60" + "\n" +
                "client-output-buffer-limit pubsub 32mb 8mb 60" + "\n" +
                "hz 10" + "\n" +
                "aof-rewrite-incremental-fsync yes" + "\n";
        return conf;
    }

}
