package weaver.monitor.cloudupgrade.services;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpPackage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudMonitorRecordSet;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;
import weaver.monitor.cloudupgrade.util.CloudUnzipUtil;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.ZipUtils;

public class CloudUpgradeService {
    /**
     * These static fields are shared by every instance and by the static methods.
     */
    private static CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
    /**
     * Mutable static set that is read when scripts are extracted. Whoever sets it affects every
     * later extraction.
     */
    public static Set<String> chooseServiceSet;
    private static CloudMonitorRecordSet recordSet = new CloudMonitorRecordSet();

    /**
     * Maps each service directory name to its absolute path. The map is empty when the directory
     * is missing or holds only excluded entries.
     */
    public Map<String, String> getServiceName(String taskId, String rootDir) {
        String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator;
        Map<String, String> seviceNameAndPathMap = new HashMap<>();
        File serviceParentDir = new File(extractSqlPath + rootDir); // extractSqlPath/ecology下的服务名的多个目录serviceName
        File[] serviceFiles = serviceParentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // This is a substring test, so any directory whose name contains "public" or
                // "efront" is excluded, e.g. "publicapi".
                if (pathname.getName().contains("public") || pathname.getName().contains("efront")) { //排除ecology下的public和efront目录
                    return false;
                }
                return true;
            }
        });

        if (null != serviceFiles && serviceFiles.length > 0) {
            for (File file : serviceFiles) {
                String dirName = file.getName(); // serviceName服务名
                seviceNameAndPathMap.put(dirName, file.getAbsolutePath());
            }
        }
        return seviceNameAndPathMap;
    }

    /**
     * 根据eteams的服务目录名，获取页面配置的服务名
     */
    public String findServerNameWithServerDir(String dirName) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        try {
            List<ServerInfo> serverList = serverInfoManager.getAllServerInfos();
            for (ServerInfo serverInfo : serverList) {
                String serverDir = UpFileUtil.formatLinuxPath(Util.null2String(serverInfo.getServerDir()));
                if (Util.isBlank(serverDir)) {
                    continue;
                } else {
                    // Only the last path segment is compared, case-insensitively. For example,
                    // "/opt/app/HRM" matches "hrm".
                    serverDir = serverDir.substring(serverDir.lastIndexOf("/") + 1);
                    if (serverDir.equalsIgnoreCase(dirName)) {
                        return serverInfo.getServerName();
                    }
                }
            }
        } catch (Exception e) {
            // Any lookup error yields null, the same as no match.
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * 抽取各服务commondb下的脚本，并打包放到app/download/下
     */
    private static boolean commondbExecuteSql(CloudUpPackage upPackage, String taskId) {
        CloudUpgradeLogger.info("--开始抽取commondb下的脚本信息");
        try {
            Set<String> serverDirs = Zip4jUtil.getDirsNameUnderDirectory(upPackage.getDecryptPackageFullPath(),
                    upPackage.getRootDir() + File.separator, true);//eteams下的服务目录(ecology / services)
            CloudUpgradeLogger.info("开始抽取commondb下的脚本信息serverDirs.size:" + serverDirs.size());
            if (null != serverDirs && serverDirs.size() > 0) {
                for (String serverDir : serverDirs) {//循环目录处理
                    // Any directory whose name contains either i18n service name is skipped.
                    if (serverDir.contains("i18n-service") || serverDir.contains("i18n-upgrade-service")) {
                        CloudUpgradeLogger.info("---i18n-service和i18n-upgrade-service 的服务李四说不执行commondb脚本,跳过i18n");
                        continue;
                    }
                    CloudUpgradeLogger.info("开始抽取" + serverDir + "下commondb文件夹下的内容");
                    // commondb output goes under a per-task directory. That keeps it separate per
                    // task and lets the whole task directory be zipped below.
                    String destPath = CloudConstant.commondbExecuteRootPath + File.separator + taskId + File.separator + upPackage.getRootDir() + File.separator + serverDir;//文件解压路径
                    String path_sqlupgrade = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "commondb" + File.separator;//解压的文件路径
                    CloudUpgradeLogger.info("开始抽取:" + destPath + "///" + "下的脚本");
                    Zip4jUtil.extractFile(upPackage.getDecryptPackageFullPath(), path_sqlupgrade, destPath, "commondb");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("抽取commondb数据异常，在app/download下形成一个下载文件，防止前端下载报错");
            // An empty placeholder zip is created so the page's download of commonsql_<taskId>.zip
            // still finds a file. The method then returns false.
            String fileName = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + "commonsql_" + taskId + ".zip";//下载文件名称
            File file = new File(fileName);
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);//创建一个空文件
                } catch (Exception ioException) {
                    ioException.printStackTrace();
                }
            }
            return false;
        }

        //通用包脚本抽取完成以后，应该把这个目录打包下载到上传文件夹中app/download/下，给前端页面提供下载(params的sql日志名称)
        CloudUpgradeLogger.info("---commondb抽取完成，抽取后的路径是:" + CloudConstant.commondbExecuteRootPath + taskId + File.separator + upPackage.getRootDir() + "///" + "开始压缩文件，并把文件放到app/download/下");
        // The directory is created even when nothing was extracted, so packDir always has a source
        // and a zip is produced.
        File sourceDir = new File(CloudConstant.commondbExecuteRootPath + File.separator + taskId);//CommonDB总目录
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {// 目录不存在时先创建，保证能打出zip包
            sourceDir.mkdirs();
        }
        String zipName = "commonsql_" + taskId + ".zip";
        try {
            CloudUpgradeLogger.info("---开始对抽取目录打包，打包后的文件名为：" + RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + zipName);
            ZipUtils.packDir(sourceDir, new File(RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + zipName));//打包后的文件路径
            CloudUpgradeLogger.info("公共包sql打包后的文件是否存在:" + (new File(RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + zipName).exists()));
            CloudUpgradeLogger.info("--commondb公共包sql打包成功");
        } catch (Exception e) {
            CloudUpgradeLogger.info("--commondb公共包sql打包异常，新增一个文件，防止前端下载异常");
            String fileName = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + "commonsql_" + taskId + ".zip";//下载文件名称
            File file = new File(fileName);
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);//创建一个空文件
                } catch (Exception ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        // This returns true even when packing failed, since a placeholder file has then been
        // created instead.
        return true;
    }

    /**
     * 取消升级，把已经下载过来的sqlupgrade下的文件移动走
     */
    public static boolean clearTaskMoveSqlupgradeFile() {
        CloudUpgradeLogger.info("取消升级时开始剪切走未执行的脚本文件");
        //找到sqlexecute下所有的mysql/sqlupgrade文件 -- 每个文件下的全部内容都移除走,需要以服务为单位来存放，记住服务名
        //1:找ecology路径下所有文件夹，记住文件夹名称，文件夹名称是服务名

        File sqlupgradeDir = new File("/opt/e-monitor/cloudversionupgrade/sqlexecute" + "/ecology");
        try {
            if (sqlupgradeDir.isDirectory()) {// ecology下服务名文件夹
                File[] filesServerNameDir = sqlupgradeDir.listFiles();
                for (File file : filesServerNameDir) {
                    // Only the Mysql2023 and Mysql2024 folders are cleared. Only files directly
                    // inside them are moved, and subfolders are left in place.
                    String dirMysqlDir2023 = file.getAbsolutePath() + File.separator + "sqlupgrade" + File.separator + "Mysql2023";
                    String dirMysqlDir2024 = file.getAbsolutePath() + File.separator + "sqlupgrade" + File.separator + "Mysql2024";
                    if ((new File(dirMysqlDir2023)).exists() && (new File(dirMysqlDir2023)).isDirectory()) {
                        File[] clearFileArr = (new File(dirMysqlDir2023)).listFiles();
                        if (null != clearFileArr && clearFileArr.length > 0) {
                            for (File fi : clearFileArr) {
                                if (fi.isFile()) {
                                    String absPath = fi.getAbsolutePath();
                                    CloudUpgradeLogger.info("开始清理该路径下未执行完成的脚本fi:" + absPath);
                                    // The whole absolute source path is appended under
                                    // uploadtxt/<service>. For example, /opt/.../Mysql2023/a.sql
                                    // goes to uploadtxt/<service>//opt/.../Mysql2023/a.sql.
                                    String targetName = "/opt/e-monitor/cloudversionupgrade/uploadtxt" + File.separator + file.getName() + File.separator + absPath;
                                    CloudUpgradeLogger.info("将文件放到targetName:" + targetName);
                                    PropUtil.copy(absPath, targetName);//放到uploadtxt目录下
                                    // The file is removed only after the copy call returns. If the
                                    // copy throws, the loop ends and the method returns false.
                                    fi.delete();
                                }
                            }
                        }
                    }
                    if ((new File(dirMysqlDir2024)).exists() && (new File(dirMysqlDir2024)).isDirectory()) {
                        File[] clearFileArr = (new File(dirMysqlDir2024)).listFiles();
                        if (null != clearFileArr && clearFileArr.length > 0) {
                            for (File fi : clearFileArr) {
                                if (fi.isFile()) {
                                    String absPath = fi.getAbsolutePath();
                                    CloudUpgradeLogger.info("开始清理该路径下未执行完成的脚本fi:" + absPath);
                                    String targetName = "/opt/e-monitor/cloudversionupgrade/uploadtxt" + File.separator + file.getName() + File.separator + absPath;
                                    CloudUpgradeLogger.info("将文件放到targetName:" + targetName);
                                    PropUtil.copy(absPath, targetName);//放到uploadtxt目录下
                                    fi.delete();
                                }
                            }
                        }
                    }
                }
            }
            // This returns true when the ecology directory is absent or has nothing to move.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("取消升级时开始剪切走未执行的脚本文件出现异常:" + e);
        }
        return false;
    }//clearTaskMoveSqlupgradeFile

    /**
     * Extracts this package's sqlupgrade scripts into the shared sqlexecute tree. Returns false
     * when the package lists no service directories or extraction throws, and true otherwise, even
     * when no public script is found.
     */
    private static boolean extractSql(CloudUpPackage upPackage, String taskId) {
        String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator;
        CloudUpgradeLogger.info("每次升级独立抽取脚本的目录");
        // The previous run's public directory is deleted first so its scripts are not
        // redistributed to services again. A failed delete is only printed and extraction
        // continues.
        File lastExecuteDir = new File(extractSqlPath + "ecology" + File.separator + "public");//和services同级别的目录每次
        // 如果该目录存在，说明上次升级抽取过public，先删除再重新抽取
        if (lastExecuteDir.exists() && lastExecuteDir.isDirectory()) {
            CloudUpgradeLogger.info("--开始删除public目录");
            try {
                FileUtils.deleteDirectory(lastExecuteDir);//会把publc下的文件全部删除
                CloudUpgradeLogger.info("--删除上次升级的抽取的public目录成功-");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        CloudUpgradeLogger.info("--脚本抽取前，先对公共包脚本抽取打包放到app/download/目录下");
        // A commondb failure is only logged. Service script extraction still runs.
        boolean flag = commondbExecuteSql(upPackage, taskId);//对公共包脚本抽取并打包
        if (!flag) {
            CloudUpgradeLogger.info("--公共包脚本抽取失败");
        }
        try {
            Set<String> serverDirs = Zip4jUtil.getDirsNameUnderDirectory(upPackage.getDecryptPackageFullPath(),
                    upPackage.getRootDir() + File.separator, true);//eteams下的服务目录(ecology / services)
            CloudUpgradeLogger.info("serverDirs.size:" + serverDirs.size());
            if (null == serverDirs || serverDirs.size() <= 0) {
                return false;
            }
            for (String serverDir : serverDirs) {//ecology,services服务分别抽取到不同的目录下
                CloudUpgradeLogger.info("serverDir----:" + serverDir);
                String destPath = extractSqlPath + upPackage.getRootDir() + File.separator + serverDir;//文件解压路径
                String path_sqlupgrade = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator;//解压的文件路径
                CloudUpgradeLogger.info("开始抽取:" + destPath + "///" + "下的脚本");
                Zip4jUtil.extractFile(upPackage.getDecryptPackageFullPath(), path_sqlupgrade, destPath, "sqlupgrade");
                CloudUpgradeLogger.info("---该文件夹抽取结束");
            }
            String destPublicPath = extractSqlPath + upPackage.getRootDir() + File.separator + "public";//文件解压后存放的路径
            File serviceParentDir = new File(extractSqlPath + upPackage.getRootDir()); // extractSqlPath/ecology下的服务名的目录
            CloudUpgradeLogger.info("抽取ecology/public下脚本放入  extractSqlPath/ecology/servicename/public下serviceParentDir:" + serviceParentDir);
            // The service directories are listed before public is extracted. Any name containing
            // "public" is filtered out, so the public directory is never treated as a service.
            File[] serviceFiles = serviceParentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().contains("public")) {
                        return false;
                    }
                    return true;
                }
            });
            String path_sql = "ecology" + File.separator + "public";//解压的文件路径
            CloudUpgradeLogger.info("---抽取public脚本开始");
            Zip4jUtil.extractFile(upPackage.getDecryptPackageFullPath(), path_sql, destPublicPath, "sqlupgrade");
            CloudUpgradeLogger.info("---抽取public脚本结束");

            //===============public下的脚本根据名称放到对应服务名下
            String publicFilePath = destPublicPath;
            List<File> publicSqlList = new ArrayList<>();//存放public下抽取出的脚本文件
            CloudUnzipUtil.filePublicSqlList(publicFilePath, publicSqlList);
            CloudUpgradeLogger.info("---获取destPublicPath下脚本数量为publicSqlList.size():" + publicSqlList.size());
            if (publicSqlList.size() < 1) {
                CloudUpgradeLogger.info("--未解析到public下脚本,返回抽取失败");
                return true;
            }
            // 根据文件名称将public的脚本copy放到与标签名称相同的serviceParentDir服务名下
            if (null != serviceFiles && serviceFiles.length > 0) {
                for (File sqlFile : publicSqlList) {//public脚本循环
                    for (File serDirFile : serviceFiles) {//serviceName服务名循环
                        String serviceName = serDirFile.getName();
                        // This is a substring match, so one script can be copied to several
                        // services. For example, a_hrm_1.sql goes to both "hr" and "hrm".
                        if (sqlFile.getName().contains(serviceName)) {//文件名包含服务名时，把文件放到该服务目录下
                            // The path from the first "sqlupgrade" in the absolute path onward is
                            // kept. For example, .../public/sqlupgrade/Mysql/20240101/a_hrm.sql
                            // lands at <serviceDir>/sqlupgrade/Mysql/20240101/a_hrm.sql.
                            UpFileUtil.copyFile(sqlFile, new File(serDirFile.getAbsolutePath() + File.separator + sqlFile.getAbsolutePath().substring(sqlFile.getAbsolutePath().indexOf("sqlupgrade"))));//文件放到对应的服务名下
                        }
                    }
                }
            }
            CloudUpgradeLogger.info("--抽取脚本成功结束");
            // chooseServiceSet is static state that must be set before this runs. This call comes
            // before the commondb copy.
            changeSqlExecuteDir(CloudUpgradeService.chooseServiceSet);
            // The result is not checked, so extractSql returns true even if this returns false.
            moveRenameCommonDbSql(taskId);//把commondb脚本重命名后放到对应服务的执行目录下
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将抽取的公共脚本移动并重命名，放到对应的服务下
     */
    public static boolean moveRenameCommonDbSql(String taskId) {
        File commdbTaskDir = new File(CloudConstant.commondbExecuteRootPath + File.separator + taskId + File.separator + "ecology");//首先需要判断有没有抽取到的commondb目录
        if (null != commdbTaskDir && commdbTaskDir.isDirectory()) {
            File[] listPackageNameDir = commdbTaskDir.listFiles();
            if (null != listPackageNameDir && listPackageNameDir.length > 0) {
                for (File packageNameFile : listPackageNameDir) {//循环与包名相同的目录
                    // The directory name plus ".war" is the lookup key, e.g. "hrm" becomes
                    // "hrm.war".
                    String packageName = packageNameFile.getName() + ".war";
                    String serverName = recordSet.getServerNameByPackageName(packageName);//根据包名获取服务名
                    if (null != serverName && serverName.length() > 0) {
                        CloudUpgradeLogger.info("---moveRenameCommonDbSql开始对该服务commdb文件转移：" + serverName);
                        String common_db_dir = packageNameFile.getAbsolutePath() + File.separator + "commondb" + File.separator + "sqlupgrade" + File.separator + "Mysql";//commondb下的Mysql脚本目录
                        CloudUpgradeLogger.info("--开始操作commondb下的脚本common_db_dir：" + common_db_dir);

                        String sqlExecutePath = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + serverName;//该服务的脚本执行目录
                        if (!(new File(sqlExecutePath)).exists()) {
                            CloudUpgradeLogger.info("sqlexecute/ecology/下没有当前服务的文件夹:" + sqlExecutePath);
                            // One missing service directory stops processing of all remaining
                            // package directories and returns false. Files already copied stay in
                            // place.
                            return false;
                        }
                        File fileDir = new File(common_db_dir);
                        if (fileDir.exists() && fileDir.isDirectory()) {
                            CloudUpgradeLogger.info("---存在commobdb文件,开始给脚本打上标识");
                            File[] dateFiles = fileDir.listFiles();
                            if (null != dateFiles && dateFiles.length > 0) {
                                for (File dateDir : dateFiles) {//循环时间目录，里面才是sql文件
                                    if (dateDir.isDirectory()) {
                                        File[] sqlFiles = dateDir.listFiles();
                                        if (null != sqlFiles && sqlFiles.length > 0) {
                                            for (File sql : sqlFiles) {
                                                // Any name containing ".sql" matches. For example,
                                                // a.sql.bak is copied as a_commondb.sql.
                                                if (sql.getName().contains(".sql")) {
                                                    String absPath = sql.getAbsolutePath();
                                                    String fileName = absPath.substring(absPath.lastIndexOf(File.separator) + 1);
                                                    String endingPrefix = absPath.substring(absPath.indexOf("sqlupgrade"), absPath.lastIndexOf(File.separator));//sqlupgrade/Mysql/时间目录
                                                    // For example,
                                                    // .../commondb/sqlupgrade/Mysql/20240101/a.sql is
                                                    // copied to
                                                    // <sqlExecutePath>/sqlupgrade/Mysql/20240101/a_commondb.sql.
                                                    // The suffix keeps it apart from a service script
                                                    // with the same name.
                                                    String targetName = sqlExecutePath + File.separator + endingPrefix + File.separator + fileName.substring(0, fileName.indexOf(".sql")) + "_commondb.sql";
                                                    CloudUpgradeLogger.info("将文件放到targetName:" + targetName);
                                                    PropUtil.copy(absPath, targetName);//放到sqlExecutePath 中
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            CloudUpgradeLogger.info("该服务本次升级不存在commdb文件");
                        }
                    } else {
                        CloudUpgradeLogger.info("---moveRenameCommonDbSql 根据包名无法获取服务名，包名为:" + packageName);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 将app/download/里面的文件全部放到任务升级的目录中
     */
    public static void moveDownLoadFileToTaskId(String taskId) {
        String downloadPtah = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH;
        // The task folder sits inside the download path itself. The loop below moves only files,
        // so this new folder is never moved into itself.
        String taskDir = downloadPtah + File.separator + TimeUtil.getDateString(new Date()) + "_" + taskId;
        File taskFile = new File(taskDir);
        if (!taskFile.exists()) {
            taskFile.mkdirs();
        }
        File downDir = new File(downloadPtah);
        if (downDir.isDirectory()) {
            File[] files = downDir.listFiles();
            if (null != files && files.length > 0) {
                for (File fi : files) {
                    if (fi.isFile()) {
                        try {
                            UpFileUtil.copyFile(fi, new File(taskDir + File.separator + fi.getName()));
                            // The original is deleted only after a successful copy. If the copy
                            // fails, the file stays in download and the next file is tried.
                            fi.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static boolean checkTaskIdFlag(String taskId) {
        CloudUpgrade upgrade = cloudupgradeMapper.queryCloudUpgradeByTaskId(taskId);
        // The task is active only at upgrade step "1" with a cancel status other than "1". Both
        // fields must be non-null for these equals calls.
        if (null != upgrade && upgrade.getUpgrade_step().equals("1") && !upgrade.getCancleStatus().equals("1")) {
            return true;
        }
        return false;
    }
}
