/*
 * Shared helpers for the secondary-development jar monitor. Flags, file checksums and per-server
 * init markers are kept in tables reached through the Spring JdbcTemplate. Deploy settings, delete
 * lists and jar names are read from the ecode service's database through UpDBUtils, often on the
 * first server that ServerInfoManager returns for weaver-ecode-service. The file helpers move and
 * copy jars between share, backup and lib directories, and the clean-up helpers prune
 * timestamp-named backup folders, either locally or by asking a remote robot. The flags ecodeInit
 * and secdevjardeploy in secondev_config make the one-time setup methods return early once they
 * have succeeded, and many file and remote-lookup methods catch and print their exceptions,
 * returning an empty or false result.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONObject;
import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileMonitorService;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.util.DateUtils;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.VersionUtil;

/**
 * 二开服务差异文件比对通用方法
 */
public class SecondevUtil {
    /**
     * One logger instance serves every helper here, and every logging call in this class writes at
     * info level.
     */
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();


    /**
     * 此路径下为log文件和化归包文件
     */
    public static String SECONDEV_PATH = RuntimeUtil.getWebAppRootPath() + File.separator + "log" + File.separator + "secondev" + File.separator;


    /**
     * The bean is looked up once, when the class is initialised, so the Spring context must
     * already hold a JdbcTemplate before any member here is first touched. The secondev_config,
     * secondev_file_info, secondev_init and machine_info queries all use it, while ecode tables go
     * through UpDBUtils with a server id.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Push locks keyed by name. The map is static, so every SecondevUtil instance shares it. A key
     * counts as held while it is present in the map, and the stored flag is always true as written
     * here.
     */
    private static final ConcurrentMap<String, AtomicBoolean> PUSH_LOCK = new ConcurrentHashMap<>();

    /**
     * 推送锁
     */
    public boolean isLock(String key) {
        // An empty key asks whether any push lock at all is held, so a caller can see that some
        // push is running without knowing its key.
        if (StringUtils.isEmpty(key)) {
            return !PUSH_LOCK.isEmpty();
        }
        AtomicBoolean lock = PUSH_LOCK.get(key);

        return lock != null && lock.get();
    }

    /**
     * Acquisition relies on putIfAbsent being atomic, so of two threads racing on one key exactly
     * one gets true. The lock is not reentrant: a second tryLock by the holder returns false. An
     * empty key never acquires.
     */
    public boolean tryLock(String key) {
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        // The new flag is allocated even when the key is already taken, and in that case it is
        // simply dropped.
        AtomicBoolean newLock = new AtomicBoolean(true);
        AtomicBoolean existingLock = PUSH_LOCK.putIfAbsent(key, newLock);
        return existingLock == null; // 如果之前不存在锁，则获取成功；否则获取失败。
    }

    /**
     * Removes the key no matter which caller took it, so release has to come only from the caller
     * that got true from tryLock.
     */
    public void unLock(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        PUSH_LOCK.remove(key);
    }



    /**
     * 获取监测执行标志
     */
    public static String getMonitorFlag() {
        // queryForObject expects exactly one row, so a missing or duplicated monitorFlag key makes
        // JdbcTemplate throw rather than return null or an empty string.
        String sql = "select datavalue from secondev_config where datakey = 'monitorFlag'";
        return jdbcTemplate.queryForObject(sql, String.class);
    }

    /**
     * Returns the raw rows of the config table, one map per row keyed by column name, typed as
     * Object for the caller.
     */
    public static Object secondedConfig( ) {
        String sql = "select * from secondev_config";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        return maps;
    }

    /**
     * Clears every key, including the ecodeInit and secdevjardeploy flags, so the once-only setup
     * in setEcodeStatus and setDeploy runs again on its next call.
     */
    public static void deleteConfig() {
        String sql = "delete from secondev_config";
        jdbcTemplate.execute(sql);
    }

    public static void deleteConfigByKey(String key) {
        String sql = "delete from secondev_config where datakey = ?";
        jdbcTemplate.update(sql, key);
    }

    /**
     * Returns the first row's value, or an empty string when the key is missing. A NULL datavalue
     * comes back as the text null, because String.valueOf renders a null reference that way.
     */
    public static String getValueByKey(String key ) {
        String sql = "select datavalue from secondev_config where datakey = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, key);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }

    /**
     * Existence is judged by the returned value, not by a row count. A key stored with an empty
     * value therefore takes the insert branch and gains a second row, and the update branch
     * rewrites every row carrying that key.
     */
    public static void setValueByKey(String key, String value) {
        String valueByKey = getValueByKey(key);
        if (StringUtils.isEmpty(valueByKey)) {
            long id = IdGenerator.generate();
            String addSql = "insert into secondev_config (id,datakey,datavalue) values(?,?,?)";
            jdbcTemplate.update(addSql, id, key, value);
        } else {
            String updateSql = "update secondev_config set datavalue = ? where datakey = ?";
            jdbcTemplate.update(updateSql, value, key);
        }
    }

    /**
     * An empty string means no row exists. A row cleared by delMd5ByInstallPath returns the marker
     * 0 instead.
     */
    public static String getMd5ByInstallPath(String installPath) {
        String sql = "select md5sum from secondev_file_info where install_path = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, installPath);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }

    public static void updateMd5ByInstallPath(String installPath,String md5sum) {
        // Rewrites every row with that install path; when no row matches, nothing changes.
        String sql = "update secondev_file_info set md5sum = ? where install_path = ?";
        jdbcTemplate.update(sql, md5sum, installPath);
    }

    /**
     * The row is kept with md5sum set to 0, so a later addByInstallPath for the same path finds a
     * non-empty value and updates the row rather than inserting a new one.
     */
    public static void delMd5ByInstallPath(String installPath) {
        String sql = "update secondev_file_info set md5sum = '0' where install_path = ?";
        jdbcTemplate.update(sql, installPath);
    }

    /**
     * Upsert keyed on install path. An existing row only has its checksum replaced, and its name
     * and create_time stay as first written. For example, adding path P with sum A and then with
     * sum B leaves one row whose md5sum is B.
     */
    public static void addByInstallPath(String installPath,String md5sum,String name) {
        String mds = getMd5ByInstallPath(installPath);
        if (StringUtils.isNotEmpty(mds)) {
            //更新
            updateMd5ByInstallPath(installPath, md5sum);
            return;
        }
        long id = IdGenerator.generate();
        String sql = "insert into secondev_file_info (id,name,install_path,md5sum,create_time) values (?,?,?,?,?)";
        // create_time is stored as the text that DateUtils formats for the current moment.
        jdbcTemplate.update(sql, id, name, installPath, md5sum, DateUtils.getFormatDateTime(new Date()));
    }

    /**
     * Upsert on the name and ip pair. With an empty ip, the lookup only matches rows stored with
     * that same ip value. When such a row is found, updateServerInit drops the ip filter and
     * rewrites every row of that name.
     */
    public static void addServerInit(String serverName,String ip,String initFlag) {
        String serverInit = getServerInit(serverName, ip);
        if (StringUtils.isNotEmpty(serverInit)) {
            updateServerInit(serverName,ip,initFlag);
            return ;
        }
        long id = IdGenerator.generate();
        String sql = "insert into secondev_init (id,name,server_ip,init_flag,create_time) values (?,?,?,?,?)";
        jdbcTemplate.update(sql, id, serverName, ip, initFlag, DateUtils.getFormatDateTime(new Date()));
    }

    public static String getServerInit(String serverName,String ip) {
        String sql = "select init_flag from secondev_init where name = ? and server_ip = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, serverName, ip);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }

    public static void updateServerInit(String serverName,String ip,String initFlag) {
        // Without an ip the statement updates all rows for the server name; with one it narrows
        // the update to that single server.
        String sql = "update secondev_init set init_flag = ? where name = ?";
        List<Object> params = new ArrayList<>();
        params.add(initFlag);
        params.add(serverName);
        if (StringUtils.isNotEmpty(ip)) {
            sql += " and server_ip = ?";
            params.add(ip);
        }
        jdbcTemplate.update(sql, params.toArray());
    }

    /**
     * Matches on name alone, so when rows exist for several ips, the first row the database
     * returns decides the result.
     */
    public static String getInitValue(String serverName) {
        String sql = "select init_flag from secondev_init where name = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, serverName);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }


    /**
     * Always inserts, without server_ip and without checking for an existing row, so calling it
     * twice for one name leaves two rows.
     */
    public static void setInitValue(String serverName,String initFlag) {
        long id = IdGenerator.generate();
        String addSql = "insert into secondev_init (id,name,init_flag,create_time) values(?,?,?,?)";
        jdbcTemplate.update(addSql, id, serverName, initFlag, DateUtils.getFormatDateTime(new Date()));
    }


    /**
     * The share path is read from the given server's ecode config. When that is blank, the same
     * query runs against the first weaver-ecode-service server. In both loops the last row read
     * wins. Any failure, including an empty server list on the fallback, is printed, and the value
     * found so far is returned, possibly empty.
     */
    public static String getSharePath(String serverId) {
        String sharePath = "";
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, "select * from ecod_system_config where delete_type =0 and data_key ='weaver.ecode.secdevjar.deploy.sharepath' and tenant_key = 'all_teams'");
            while (dbUtils.next()) {
                sharePath = dbUtils.getString("data_value");
            }

            if (StringUtils.isBlank(sharePath)) {
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                // Reuses the same UpDBUtils for the second query; its cursor now walks the
                // fallback server's rows.
                dbUtils.executeQuery(serverInfoList.get(0).getId(), "select * from ecod_system_config where delete_type =0 and data_key ='weaver.ecode.secdevjar.deploy.sharepath' and tenant_key = 'all_teams'");
                while (dbUtils.next()) {
                    sharePath = dbUtils.getString("data_value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>>获取的weaver.ecode.secdevjar.deploy.sharepath : " + sharePath);
        return sharePath;
    }
    /**
     * 获取ecode库中二开jar的部署方式
     * @param serverId
     * @return
     */
    public static String getDeployType(String serverId) {
        // Returns the last matching data_value, or an empty string when there is no row or the
        // query fails.
        String deploy = "";
        String sql = "SELECT * FROM ecod_system_config WHERE delete_type =0 AND data_key ='weaver.ecode.secdevjar.deploy' AND tenant_key = 'all_teams'";
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                deploy = dbUtils.getString("data_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>>获取的weaver.ecode.secdevjar.deploy : " + deploy);
        return deploy;
    }


    /**
     * Unlike the other config reads, this query has no tenant filter, so whichever tenant's row is
     * read last wins. The result is a day count in text, which dirClean parses.
     */
    public static String getReserveTime(String serverId) {
        String reserveTime = "";
        String sql = "select data_value from ecod_system_config where data_key= 'weaver.ecode.secdevjar.bak.reserve.time' and  delete_type= 0 ";
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                reserveTime = dbUtils.getString("data_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>>获取的weaver.ecode.secdevjar.bak.reserve.time : " + reserveTime);
        return reserveTime;
    }

    /**
     * 读取备份目录下的删除清单文件
     * @param serverName
     * @return
     */
    public static String getDelFileList(String serverName) {
        // The path is web root, backup dir, server name, then WEB-INF/lib/delList.txt. A missing
        // file yields an empty string rather than an error.
        String delistStr = "";
        String delListPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "delList.txt";

        if (new File(delListPath).exists()) {
            delistStr = FileUtil.readString(delListPath, "UTF-8");
        }
        return delistStr;
    }

    /**
     * Query errors are not caught here and reach the caller. When the value is empty, the result
     * is a new mutable list.
     */
    public static List<String> getViewService(String serverId){
        List<String> list = new ArrayList<>();
        String dataValue = "";
        String sql = "select data_value from ecod_system_config where data_key='weaver.ecode.secdevjar.deploy.viewservice'";
        UpDBUtils dbUtils = new UpDBUtils();
        dbUtils.executeQuery(serverId, sql);
        while (dbUtils.next()) {
            dataValue = dbUtils.getString("data_value");
        }
        if (StringUtils.isNotEmpty(dataValue)) {
            // The split does not trim, so a stored list with spaces after its commas yields names
            // with leading spaces, which the exact contains check in getChildServerNames will not
            // match. Arrays.asList also makes this list fixed-size.
            list = Arrays.asList(dataValue.split(","));
        }
        return list;
    }



    /**
     * 查询需删除的文件清单
     * @param serverId 服务器id
     * @param serverName 被监测服务名称
     * @return
     */
    public static List<String> detDelFileLists(String serverId,String serverName) {
        // serverName may be a single name or the quoted list built by getChildServerNames. Each
        // name gets its own query on the same UpDBUtils, and all jar names are appended in order,
        // including repeats across names.
        List<String> list = new ArrayList<>();
        UpDBUtils dbUtils = new UpDBUtils();
        String sql = "SELECT jar_name FROM ecod_java_delinfo WHERE opt_type = 0 AND delete_type = 0 AND service_name = ?";
        for (String name : splitServerNames(serverName)) {
            dbUtils.executeQuery(serverId,sql,name);
            while (dbUtils.next()) {
                list.add(dbUtils.getString("jar_name"));
            }
        }

        logger.info(">>>>detDelFileLists " + sql + " " + serverName + " " + JSONObject.toJSONString(list));
        return list;
    }

    /**
     * 将形如 'a','b' 的服务名称列表拆分为单个名称
     */
    private static Set<String> splitServerNames(String serverNames) {
        // Keeps insertion order and drops repeats. For example, 'a', 'b',a gives a then b: each
        // part is trimmed, one pair of outer quotes is removed, and the third a is a repeat.
        Set<String> names = new LinkedHashSet<>();
        if (StringUtils.isEmpty(serverNames)) {
            return names;
        }
        for (String part : serverNames.split(",")) {
            String name = part.trim();
            // The length check matters for a lone quote character. Without it the code would reach
            // substring(1, 0), which throws; with it, the quote is kept as the name.
            if (name.length() >= 2 && name.startsWith("'") && name.endsWith("'")) {
                name = name.substring(1, name.length() - 1);
            }
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Builds full jar paths in the share tree as sharePath/serverName/WEB-INF/lib/jar_name, the
     * same layout addLibJarInfo uses for its install path key. serverName is used here as one
     * literal name and is not split.
     */
    public static List<String> getDelFilePathList(String serverId,String serverName,String sharePath) {
        List<String> list = new ArrayList<>();
        UpDBUtils dbUtils = new UpDBUtils();
        String sql = "SELECT jar_name FROM ecod_java_delinfo WHERE opt_type = 0 AND delete_type = 0 AND service_name = ?";
        dbUtils.executeQuery(serverId,sql,serverName);
        while (dbUtils.next()) {
            list.add(sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator +  "lib" + File.separator + dbUtils.getString("jar_name"));
        }
        return list;
    }

    public static List<String> getDeployServer(){
        List<String> list = new ArrayList<>();
        // Returns an empty list when no ecode server is registered. Otherwise it returns the
        // distinct service names that still have live deploy rows on the first ecode server.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        if (serverInfoList != null && serverInfoList.size() > 0 ) {
            UpDBUtils dbUtils = new UpDBUtils();
            String sql = "select service_name from ecod_java_deploy where delete_type =0 group by service_name";
            dbUtils.executeQuery(serverInfoList.get(0).getId(), sql);
            while (dbUtils.next()) {
                list.add(dbUtils.getString("service_name"));
            }
        }
        return list;
    }

    /**
     * targetPath names a directory, which is created when missing. The file keeps its own name
     * inside it and replaces any file of that name. Returns false for a missing source or for any
     * failure during the move.
     */
    public static boolean moveFile(String sourceFilePath, String targetPath) {
        File sourceFile = new File(sourceFilePath);

        // 确认源文件存在
        if (!sourceFile.exists()) {
            return false;
        }

        try {
            Path tarPath = Paths.get(targetPath);
            Path sourcePath = Paths.get(sourceFilePath);

            if (!new File(targetPath).exists()) {
                Files.createDirectories(tarPath);//创建目标目录
            }

            Files.move(sourcePath, tarPath.resolve(sourcePath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            logger.info("moveFile>>>>>>>移动文件异常,源文件为" + sourceFilePath);
            logger.info("moveFile>>>>>>>移动文件异常,目标路径为" + targetPath);
            e.printStackTrace();

            return false;
        }

    }

    /**
     * 复制文件夹
     * @param soureDir 源路径
     * @param targetDir 目标路径
     * @return
     */
    public static boolean copyDir(String soureDir, String targetDir) {
        try {

            // Both directories must already exist; this method creates nothing.
            if (!new File(soureDir).exists() || !new File(targetDir).exists()) {
                return false;
            }

            Path tarPath = Paths.get(targetDir);
            Path sourcePath = Paths.get(soureDir);

            List<Path> collect;
            // The stream from Files.list holds an open directory handle, so it is collected and
            // closed before copying starts.
            try (Stream<Path> entries = Files.list(sourcePath)) {
                collect = entries.collect(Collectors.toList());
            }
            // Only the first level is copied. A subdirectory arrives as an empty directory,
            // because Files.copy does not copy a directory's contents. The first failure stops the
            // loop and returns false, leaving earlier copies in place.
            for (Path path : collect) {
                Files.copy(path, tarPath.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;

        } catch (Exception e) {
            logger.info("copyDir>>>>>>>复制目录异常,源目录为" + soureDir);
            logger.info("copyDir>>>>>>>复制目录异常,目标路径为" + targetDir);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike copyFile, the target here is always a directory, created with any parents, and the
     * copy keeps the source file name. Directories and missing sources are rejected before any
     * copy is tried.
     */
    public static boolean copyFileToDirectory(String sourceFile, String targetDir) {
        Path sourcePath = Paths.get(sourceFile);
        Path targetDirPath = Paths.get(targetDir);

        // 检查源文件是否存在且是普通文件
        if (!Files.exists(sourcePath) || !Files.isRegularFile(sourcePath)) {
            logger.info("源文件不存在或不是普通文件: " + sourceFile);
            return false;
        }

        try {
            // 确保目标目录存在
            Files.createDirectories(targetDirPath);

            // 构建目标文件路径（保持原文件名）
            Path targetFilePath = targetDirPath.resolve(sourcePath.getFileName());

            // 复制文件，如果存在同名文件则覆盖
            Files.copy(sourcePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);

            logger.info("文件复制成功: " + sourcePath.getFileName() + " -> " + targetDir);
            return true;

        } catch (IOException e) {
            logger.info("文件复制失败" + sourceFile);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 复制指定目录下的所有文件到目标目录
     *
     * @param sourceDir 源目录路径
     * @param targetDir 目标目录路径
     * @return 源目录无文件或至少成功复制一个文件时返回true
     */
    public static boolean copyFilesFromDirectory(String sourceDir, String targetDir) {
        Path sourcePath = Paths.get(sourceDir);
        Path targetPath = Paths.get(targetDir);

        // 检查源目录是否存在
        if (!Files.exists(sourcePath) || !Files.isDirectory(sourcePath)) {
            logger.info("源目录不存在或不是目录: " + sourceDir);
            return false;
        }

        try {
            // 确保目标目录存在
            Files.createDirectories(targetPath);

            // 遍历源目录下的所有文件
            List<Path> files;
            try (Stream<Path> entries = Files.list(sourcePath)) {
                // Only regular files are copied; subdirectories are skipped, not recursed into.
                files = entries
                        .filter(Files::isRegularFile)
                        .collect(Collectors.toList());
            }

            if (files.isEmpty()) {
                logger.info("源目录下没有文件可复制: " + sourceDir);
                return true;
            }

            // Per-file failures are counted, not fatal. With three files and one failed copy, the
            // log shows 2/3 and the method still returns true. It returns false only when every
            // copy fails.
            int successCount = 0;
            for (Path sourceFile : files) {
                try {
                    Path targetFile = targetPath.resolve(sourceFile.getFileName());
                    Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    successCount++;
                    logger.info("复制文件: " + sourceFile.getFileName());
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.info("复制文件失败: " + sourceFile.getFileName() + " - " + e.getMessage());
                }
            }

            logger.info("文件复制完成: " + successCount + "/" + files.size() + " 个文件成功复制");
            return successCount > 0;

        } catch (IOException e) {
            logger.info("复制目录失败" + sourceDir + " " + targetDir);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same contract as copyFileToDirectory, but the file is moved, not copied. A rejected source
     * logs a different line for a missing path than for a path that is not a regular file.
     */
    public static boolean moveFileToDirectory(String sourceFile, String targetDir) {
        Path sourcePath = Paths.get(sourceFile);
        Path targetDirPath = Paths.get(targetDir);

        // 检查源文件是否存在
        if (!Files.exists(sourcePath)) {
            logger.info("源文件不存在: " + sourceFile);
            return false;
        }

        // 检查源路径是否不是文件
        if (!Files.isRegularFile(sourcePath)) {
            logger.info("源路径不是文件: " + sourceFile);
            return false;
        }

        try {
            // 确保目标目录存在
            Files.createDirectories(targetDirPath);

            // 构建目标文件路径（保持原文件名）
            Path targetFilePath = targetDirPath.resolve(sourcePath.getFileName());

            // 移动文件，如果存在同名文件则覆盖
            Files.move(sourcePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);

            logger.info("文件移动成功: " + sourcePath.getFileName() + " -> " + targetDir);
            return true;

        } catch (IOException e) {
            logger.info("源文件: " + sourceFile);
            e.printStackTrace();
            return false;
        }
    }


    /**
     * destinationPath is the full target file path. When it does not exist, createDirectories
     * makes it, with its parents, as an empty directory, and the REPLACE_EXISTING copy then
     * replaces that empty directory with the file, so a file ends up at destinationPath. A
     * destination that is a non-empty directory makes the copy fail and return false.
     */
    public static boolean copyFile(String sourcePath, String destinationPath) {
        try {
            Path source = Paths.get(sourcePath);
            Path destination = Paths.get(destinationPath);

            if (!new File(destinationPath).exists()) {
                Files.createDirectories(destination);//创建目标目录
            }

            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This hashes the raw file bytes, so the value matches getMd5 and values stored through
     * either can be compared.
     */
    public void addLibJarInfo(File file,String sharePath,String serverName) {
        // Reads the whole jar into memory and hashes those bytes. A read failure is rethrown
        // unchecked, so no row is written for that file.
        byte[] content=null;
        try {
            // 读取文件内容为字节
            content = IoUtil.readBytes(Files.newInputStream(file.toPath()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        //md5
        String md5 = DigestUtil.md5Hex(content);
        // The install path key is sharePath/serverName/WEB-INF/lib/file name, matching
        // getDelFilePathList, and the upsert in addByInstallPath keeps one row per path.
        addByInstallPath(sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + file.getName(), md5, file.getName());
    }


    public static String getMd5(File file) {
        // Hex MD5 of the file's contents, computed by Hutool directly from the file.
        return DigestUtil.md5Hex(file);
    }



    /**
     * Returns the monitor_dir of the machine row with this id, or an empty string when no row
     * matches.
     */
    public static String getMonitorDir(String mid) {

        String sql = "select monitor_dir from machine_info where id = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, mid);

        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return "";
    }

    public static void setEcodeStatus() {
        // Runs once. After a successful push the ecodeInit flag is y, and later calls return at
        // once. A failed or skipped push leaves the flag unset, so the next call repeats the whole
        // sequence.
        try {
            String valueByKey = getValueByKey("ecodeInit");
            if ("y".equals(valueByKey)) {
                return;
            }
            //获取配置文件
            String filePath = NacosUtil.getProp("DEFAULT_GROUP", "weaver-ecode-service.properties", SECONDEV_PATH);
            File propFile = new File(filePath);
            // A missing file is only logged and execution continues, so the failure surfaces in
            // the copy or the property read below and is caught at the end.
            if (!propFile.exists()) {
                logger.info("getSharePath >>>>配置文件获取失败");
            }
            // The pushed file is a copy in the target subfolder of SECONDEV_PATH; the fetched file
            // itself is only read.
            String targetFilePath = SECONDEV_PATH + "target" + File.separator + "weaver-ecode-service.properties";

            FileUtil.copy(filePath,targetFilePath,true);
            Properties properties = PropUtil.getProperties(propFile);
            logger.info(">>>> " + JSONObject.toJSONString(properties));
            boolean push = false;
            // The switch is set to true only when the key already exists. If the key is missing,
            // nothing is pushed and the flag stays unset.
            if (properties.containsKey("weaver.ecode.secdevjar.monitor.deploy")) {
                properties.setProperty("weaver.ecode.secdevjar.monitor.deploy", "true");
                // The edited properties, read from the fetched file, are written into the copy,
                // and that copy is what gets pushed under the same data id.
                PropUtil.putSafeObjectProperties(targetFilePath,new HashMap<>(properties));
               push = NacosUtil.push("weaver-ecode-service.properties", targetFilePath);
                logger.info(">>>push result " + push);
            }else {
                logger.info(">>>> 不包含weaver.ecode.secdevjar.monitor.deploy");
            }

            if (push) {
                setValueByKey("ecodeInit","y");
            }
        } catch (Exception e) {
            logger.info("设置ecode状态异常" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置ecode库是share方式
     */
    public static void setDeploy() {
        try {
            // Same once-only pattern, keyed by secdevjardeploy. If the value already says share,
            // no update happens and the flag is not set, so this query runs again on every call.
            String valueByKey = getValueByKey("secdevjardeploy");
            if ("y".equals(valueByKey)) {
                return;
            }
            UpDBUtils dbUtils = new UpDBUtils();
            //获取ecode服务id
            List<ServerInfo> ecodeSerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sql = "SELECT data_value FROM ecod_system_config WHERE delete_type = 0 AND tenant_key = 'all_teams' AND data_key = 'weaver.ecode.secdevjar.deploy'";
            // An empty ecode server list makes get(0) throw, which the catch below logs. Only the
            // first returned row is examined, since this is an if, not a loop.
            dbUtils.executeQuery(ecodeSerList.get(0).getId(), sql);
            if (dbUtils.next()) {
                String dataValue = dbUtils.getString("data_value");

                if (!"share".equals(dataValue)) {
                    sql = "update ecod_system_config set data_value = 'share' WHERE delete_type = 0 AND tenant_key = 'all_teams' AND data_key = 'weaver.ecode.secdevjar.deploy'";

                    // The flag is recorded only when the ecode database reports that the update
                    // succeeded.
                    boolean updated = dbUtils.executeUpdate(ecodeSerList.get(0).getId(), sql);
                    if (updated) {
                        setValueByKey("secdevjardeploy","y");
                    }
                }
            }
        } catch (Exception e) {
            logger.info("设置ecode状态异常" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 备份目录清理
     */
    public static void backDirClean() {
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                .getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        List<ServerInfo> ecodeServers = ServerInfoManager.getInstance(ActionType.UPGRADE)
                .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        // The return on an empty reserve time ends the whole method, so no later server is cleaned
        // either. Nothing is cleaned when no ecode server is registered.
        if (ecodeServers == null || ecodeServers.isEmpty()) {
            logger.info(">>>>>> ecodeServers isEmpty");
            return;
        }
        // Each secondev server is handled where its backups live. The master monitor machine
        // cleans its own disk, and any other machine is sent a backDirClean request carrying the
        // server name and reserve time.
        for(ServerInfo serverInfo : serverInfoList) {

            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
            // The reserve time is read again for every server, always from the same first ecode
            // server.
            String reserveTime = getReserveTime(ecodeServers.get(0).getId());
            if (StringUtils.isEmpty(reserveTime)) {
                logger.info(">>>>>> reserveTime isEmpty");
                return;
            }
            //当前主服务
            if(masterMonitor) {
                String path = RuntimeUtil.getWebAppRootPath() +
                        File.separator
                        + SecondevPathConst.secDevDelBackDir +
                        File.separator
                        + serverInfo.getServerName() +
                        File.separator
                        + "WEB-INF" +
                        File.separator
                        + "lib";
                dirClean(path, reserveTime);
            } else {
                Map<String,Object> map=new HashMap<String,Object>();
                //赋值
                map.put("serverName", serverInfo.getServerName());
                map.put("reserveTime", reserveTime);
                // The two numeric arguments work out to 21,600,000 ms, which is six hours, and
                // 15,000 ms, which is fifteen seconds.
                HttpClient.doPostSecurity("backDirClean","e-monitor-robot-e10",serverInfo.getMachineInfo().getIp(),map,
                        6*60*60*1000,15*1000);
            }
        }
    }

    public static void dirClean(String path,String reserveTime) {
        // reserveTime is a whole number of days. A non-numeric value throws NumberFormatException,
        // which is caught below, and zero or negative days turn cleaning off.
        try {
            if (StringUtils.isEmpty(reserveTime)) {
                return;
            }
            int clearDay = Integer.valueOf(reserveTime);
            if (clearDay < 1) {
                return;
            }

            // Subfolder names are expected to be timestamps in this 14-digit pattern. The cutoff
            // is formatted the same way, so both sides are parsed alike and milliseconds drop out.
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar calendar = Calendar.getInstance();
        // For example, with reserveTime 3 the cutoff is this moment three days ago, and a folder
        // named for any earlier second is deleted.
        calendar.add(Calendar.DAY_OF_YEAR, -clearDay);  // 减去保留天数
        Date cutoffDate = calendar.getTime();
        String formattedDate = DATE_FORMAT.format(cutoffDate);

        // 删除 path 下早于保留期限的子目录

            File dir = new File(path);
            if (!dir.isDirectory()) {
                logger.info(">>>>>path not dir " + path);
                return;
            }
            // listFiles returns null on an I/O error, which the check below turns into an early
            // return.
            File[] directories = dir.listFiles(File::isDirectory);

            if (directories == null) {
                return;
            }
            // 获取所有子目录
            List<File> sortedDirectories = Arrays.asList(directories);

            // 遍历目录并删除符合条件的文件夹
            for (int i = 0; i < sortedDirectories.size(); i++) {
                File directory = sortedDirectories.get(i);
                // A folder name that does not parse throws ParseException, which ends the loop, so
                // the folders after it in listing order are skipped on this run. A folder equal to
                // the cutoff is kept, because only a negative comparison deletes.
                if (DATE_FORMAT.parse(directory.getName()).compareTo(DATE_FORMAT.parse(formattedDate)) < 0) {
                    logger.info(">>>>>Deleting directory: " + directory.getAbsolutePath());
                    deleteDirectory(directory);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 递归删除目录
    private static boolean deleteDirectory(File directory) {
        // Works depth-first: files are deleted and subfolders recursed before the folder itself,
        // since File.delete only removes empty directories. Single failures are ignored. The
        // result is that of the last delete, and true if an exception cuts it short.
        try {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            return directory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }



    /**
     * Same query as getDeployServer, but against a server id chosen by the caller instead of the
     * first ecode server.
     */
    public static List<String> getServerNameList(String serverId) {
        List<String> list = new ArrayList<>();
        UpDBUtils dbUtils = new UpDBUtils();
        String sql = "select service_name from ecod_java_deploy ejd where delete_type = 0 group by service_name";
        dbUtils.executeQuery(serverId, sql);
        while (dbUtils.next()) {
            list.add(dbUtils.getString("service_name"));
        }
        return list;
    }





    /**
     * 判断是否继续进行二开服务文件同步
     */

    public static boolean checkSecondevOp(){

      // The test hook runs on every call, before any of the checks below can return.
      new SecondevFileMonitorService().secondevTest();

        boolean containerDeploy = ContainerUtil.isContainerDeploy();

        // Container deployments never take part in file sync.
        if (containerDeploy) {
            return false;
        }

        // Only an explicit n switches sync off; an empty or missing value falls through to the
        // version check.
        String systemSwitch = getValueByKey("systemSwitch");

        if ("n".equals(systemSwitch)) {
            logger.info(">>>>>>systemSwitch " + systemSwitch);
            return false;
        }
        String versionEcNow = new DashBoardService().getVersion();
        logger.info(">>>>>>versionEcNow " + versionEcNow);

        // Sync needs a version string longer than one character that compares strictly newer than
        // the literal below, so an equal version returns false.
        if (null !=versionEcNow && versionEcNow.length() > 1) {
            if(VersionUtil.compareVersion(versionEcNow, "10.0.2410.29") > 0) {
                return true;
            }
        }
        logger.info(">>>>> 二开服务文件同步不继续进行");
        return false;
    }

    /**
     * Builds a quoted, comma-joined list such as 'a','b' from the include entries of this server
     * that also appear in viewService. This is the format detDelFileLists splits.
     */
    public static String getChildServerNames(ServerInfo serverInfo, String ecodeServerId) {
        String serverNames = "";
        try {
            List<String> viewService = SecondevUtil.getViewService(ecodeServerId);
            List<IncludeServer> includeServers = MergeModuleManager.getInstance().queryRealServiceIncludeInfoByServerName(serverInfo.getServerName());
            for (IncludeServer includeServer : includeServers) {
                String serverName = includeServer.getServerName();
                if (viewService.contains(serverName)) {
                    serverNames += "'" + serverName + "',";
                }
            }
            // Drops the trailing comma. If nothing matched, the string is still empty here, so
            // substring throws and the catch leaves it empty for the fallback below.
            serverNames = serverNames.substring(0, serverNames.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fallback is the server's own name in quotes, so callers always get at least one
        // name.
        if (StringUtils.isEmpty(serverNames)) {
            serverNames = "'" + serverInfo.getServerName() + "'";
        }
        logger.info(">>>>>>>>>>getChildServerNames " + serverNames);
        return serverNames;
    }

    /**
     * Instance method that works only on the first secondev server found.
     */
    public void copySecondevFileInfos(String tmpPath) {
        try {
            List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE)
                    .getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            if ( restartServer == null || restartServer.size() <=0) {
                return ;
            }

            ServerInfo serverInfo = restartServer.get(0);

            String serverName = serverInfo.getServerName();
            // Returns when the server found is registered under exactly this name, so the copy
            // below runs only for a server whose name differs from it.
            if ( "weaver-secondev-service".equals(serverName)) {
                return ;
            }
            // 目标基础路径
            String targetDir = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";

            // Normalises the trailing separator so the joins below give
            // tmpPath/serverName/change-info.
            if (!tmpPath.endsWith(File.separator)) {
                tmpPath = tmpPath + File.separator;
            }
            String basePath = tmpPath + serverName +  File.separator + "change-info";
            File changeInfoDir = new File(  basePath );
            // 获取 change-info 下的所有子目录
            File[] subDirs = changeInfoDir.listFiles(File::isDirectory);

            if ( subDirs == null || subDirs.length == 0) {
                logger.info(">>> copySecondevFileInfos 目录下无文件夹");
                return;
            }

            // Exactly one version subfolder is required, and its weaver-secondev.json goes to
            // weaSecondev under the web root. With two or more subfolders the choice is ambiguous,
            // and nothing is copied.
            if ( subDirs.length <=1) {
                String versionDir = subDirs[0].getName();
                String jsonPath = basePath + File.separator + versionDir + File.separator + "weaver-secondev.json";
                File jsonFile = new File(jsonPath);
                if ( jsonFile.exists()) {
                    // copyFile takes the full target file path and creates weaSecondev when it is
                    // missing.
                    copyFile(jsonPath,targetDir + File.separator + "weaver-secondev.json");
                } else {
                    logger.info("change-info 无json文件");
                }
                return ;
            } else {
                logger.info("change-info 目录下有多个子目录，无法确定唯一路径！");
            }

        } catch (Exception e) {
           e.printStackTrace();
            logger.info("copySecondevFileInfos");
        }
    }

    public static void ecodeFileInit(String directoryPath) {
        try {
            File file = new File(directoryPath);
            // An existing path is left as it is, permissions included; only a path created here
            // gets the extra rights.
            if (file.exists()) {
                return;
            }
            if (SystemUtils.IS_OS_WINDOWS) {
                // Windows系统：设置文件夹权限
                Path path = Paths.get(directoryPath);
                // On Windows, an allow entry giving the current process user read, write and
                // execute is appended to the directory's ACL, and the existing entries are kept.
                Files.createDirectories(path);

                // 创建一个AclFileAttributeView实例，用于操作ACL（访问控制列表）文件属性视图
                AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);

                // 获取运行当前进程的用户
                UserPrincipal user = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name"));

                // 定义要添加的权限
                Set<AclEntryPermission> permissions = new HashSet<>(Arrays.asList(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA, AclEntryPermission.EXECUTE));

                // 创建一个新的ACL条目，表示要授予的权限
                AclEntry entry = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(user).setPermissions(permissions).build();

                // 获取现有的ACL列表
                List<AclEntry> aclEntries = aclView.getAcl();

                // 将新条目添加到ACL列表中
                aclEntries.add(entry);

                // 更新文件的ACL以应用新权限
                aclView.setAcl(aclEntries);
            } else {
                // Linux/Unix系统：设置文件夹权限
                Path path = Paths.get(directoryPath);
                Files.createDirectories(path); // 创建目录，如果不存在的话
                Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x"); // 755权限
                // Set explicitly because permissions given at creation are reduced by the umask.
                // Only the last directory gets 755; parents created along the way keep the default
                // mode.
                Files.setPosixFilePermissions(path, permissions);
            }
        } catch (Exception e) {
            logger.info("ecodeFileInit error={} " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the shell call does not throw. The command's output is only logged and
     * does not affect the result.
     */
    public static boolean secDoLinuxShell(String cmdStr) {
        try {
            String result = UtilShell.getInstance().doLinuxShellScrollByStrings(cmdStr,null,null);
            logger.info(cmdStr + ">>> doLinuxShellScrollByStrings " + result);
            return true;
        } catch (Exception e) {
            logger.info(cmdStr + " secDoLinuxShell error " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static List<String> getSecJarList(String libPath) {
        List<String> secNameList =  new ArrayList<>();
        try {
            String sql = "select jar_type,file_name  from ecod_jar_info where delete_type = 0";
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                    .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");


            // An empty ecode list makes get(0) throw, and the catch then returns whatever has been
            // collected, here nothing.
            ServerInfo serverInfo = serverInfoList.get(0);
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverInfo.getId(),sql);
            while (dbUtils.next()) {
                int jarType = dbUtils.getInt("jar_type");
                String fileName = dbUtils.getString("file_name");
                // jar_type 1 maps to libPath/_name, and any other type to libPath/_devLib-name. So
                // with libPath /x and a.jar, the result is /x/_a.jar or /x/_devLib-a.jar.
                if ( 1 == jarType) {
                    secNameList.add(libPath + File.separator + "_" + fileName);
                } else {
                    secNameList.add(libPath + File.separator + "_devLib-" + fileName);
                }
            }

            if (secNameList.size() == 0) {
                // Fallback used when the jar table has no live rows: all live deploy rows for the
                // secondev service in that tenant are mapped with the same prefix rule.
                String sqlold = "SELECT DISTINCT (file_name),jar_type FROM ecod_java_deploy WHERE service_name IS NOT NULL AND delete_type = 0 AND deploy_flag = 1 AND tenant_key = 't7akvdnf84' AND (is_del = 0 OR is_del IS NULL) AND service_name = 'weaver-secondev-service'";

                dbUtils.executeQuery(serverInfo.getId(),sqlold);

                while (dbUtils.next()) {
                    Integer jarType = dbUtils.getInt("jar_type");
                    String fileName = dbUtils.getString("file_name");
                    if ( 1 == jarType||jarType == null) {
                        secNameList.add(libPath + File.separator + "_" + fileName);
                    } else {
                        secNameList.add(libPath + File.separator + "_devLib-" + fileName);
                    }
                }
            } else {
                // Otherwise only the jar_type 2 deploy rows are added on top, so a type 2 name
                // present in both tables appears twice.
                String sqlold = "SELECT DISTINCT (file_name),jar_type FROM ecod_java_deploy WHERE service_name IS NOT NULL AND delete_type = 0 AND jar_type = 2 AND deploy_flag = 1 AND tenant_key = 't7akvdnf84' AND (is_del = 0 OR is_del IS NULL) AND service_name = 'weaver-secondev-service'";

                dbUtils.executeQuery(serverInfo.getId(),sqlold);


                while (dbUtils.next()) {
                    Integer jarType = dbUtils.getInt("jar_type");
                    String fileName = dbUtils.getString("file_name");
                    if ( 1 == jarType ||jarType == null) {
                        secNameList.add(libPath + File.separator + "_" + fileName);
                    } else {
                        secNameList.add(libPath + File.separator + "_devLib-" + fileName);
                    }
                }

            }
            logger.info(">>>>>getSecJarList " + JSONObject.toJSONString(secNameList));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return secNameList;
    }
    /**
     * 查询需删除的文件清单
     * @param libPath lib目录路径
     * @return
     */
    public static List<String> secDelLst(String libPath) {
        List<String> list = new ArrayList<>();
        try {
            // Works like getDelFilePathList, but takes the first secondev server's name, reads
            // from the first ecode server, and puts paths directly under libPath. Failures,
            // including empty server lists, return the list as filled so far.
            List<ServerInfo> secSerinfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");

            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                    .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");


            ServerInfo serverInfo = serverInfoList.get(0);
            UpDBUtils dbUtils = new UpDBUtils();
            String sql = "SELECT jar_name FROM ecod_java_delinfo WHERE opt_type = 0 AND delete_type = 0 AND service_name = ?";
            dbUtils.executeQuery(serverInfo.getId(),sql,secSerinfos.get(0).getServerName());
            while (dbUtils.next()) {
                list.add(libPath + File.separator  + dbUtils.getString("jar_name"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

}
