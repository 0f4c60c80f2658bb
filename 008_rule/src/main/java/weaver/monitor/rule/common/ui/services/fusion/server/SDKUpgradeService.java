/*
 * Moves the services of a merge task onto one version of each shared SDK jar and runs the SQL that
 * the newer version adds. upgradeSDK reads the task's SDK package and merge settings, and
 * parseSdkPackage turns each package subdirectory into per-service SDK records.
 * removeDuplicateSdkUpgradeInfos then keeps the highest version of each SDK across all services.
 * For every merged group that holds more than one SDK-bearing service, lower-version jars are
 * backed up and removed through bakAndDelJar and replacements are written with copyJar, either
 * locally or through the machine's agent over HTTP. runSdkSql then backs up and runs the added
 * scripts, and all progress goes to the log and to the websocket page in targetPage, which
 * upgradeSDK sets before the instance helpers read it.
 */
package weaver.monitor.rule.common.ui.services.fusion.server;

import cn.hutool.core.comparator.VersionComparator;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.message.FormattedMessage;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.fusion.FusionServerDb;
import weaver.monitor.rule.common.entity.fusion.FusionServerTaskStep;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.utils.DBUtil;
import weaver.monitor.rule.common.ui.bean.fusion.SdkDependJar;
import weaver.monitor.rule.common.ui.bean.fusion.SdkDependSql;
import weaver.monitor.rule.common.ui.bean.fusion.SdkUpgradeInfo;
import weaver.monitor.rule.common.ui.conf.fusion.FusionConfigManager;
import weaver.monitor.rule.common.ui.constant.FusionServerConstant;
import weaver.monitor.rule.common.ui.services.fusion.helper.FusionHelper;
import weaver.monitor.rule.common.ui.services.tools.ToolsService;
import weaver.monitor.rule.common.ui.vo.fusion.ProjectSdkDepVO;
import weaver.monitor.rule.common.ui.vo.fusion.SdkSQLPathVO;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.JarUtils;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * @Description 合并后sdk迁移
 */
public class SDKUpgradeService {

    /**
     * Private, so the only instance is the one the holder class creates.
     */
    private SDKUpgradeService() {
    }

    /**
     * The JVM initializes this nested class, and so creates the instance, once and only on the
     * first getInstance call.
     */
    private static class SDKUpgradeServiceHolder {
        private static final SDKUpgradeService HOLDER = new SDKUpgradeService();
    }

    public static SDKUpgradeService getInstance() {
        return SDKUpgradeService.SDKUpgradeServiceHolder.HOLDER;
    }

    /**
     * Shared by the static and instance message helpers, so every progress line goes to the
     * merge-server log before it is pushed to the page.
     */
    private static Logger logger = Logger.getLogger(LoggerType.MERGE_SERVER_LOGGER);
    //websock请求的页面
    private String targetPage = null;

    /**
     * Returns success when no package exists or the loop ends, and failure when the merge settings
     * are missing; any RuntimeException from a backup, copy or SQL step escapes and stops the
     * remaining services part-way.
     */
    public JSONObject upgradeSDK(String targetPage) throws IOException {
        // Kept on the singleton so bakAndDelJar, copyJar and runSdkSql report to the same page; a
        // later call replaces it.
        this.targetPage = targetPage;
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        // The package path is keyed by the current task id, so each merge task reads its own
        // package.
        File sdkPackage = new File(FusionServerConstant.getSdkPackagePathForTask(fusionServerTask.getTaskId()));
        // A missing package is not an error: the step is skipped and reported as successful.
        if (!sdkPackage.exists()) {
            writeInfoLogAndSendMsg("【合并】【SDK升级】:sdk升级包不存在,已跳过", targetPage);
            return FusionHelper.success("升级成功!");
        }

        //合并前数据库
        List<FusionServerDb> beforeServerDBs = FusionServerService.getInstance().getBeforeServerDB();
        //合并后服务
        List<MergeServerVO> fusionAfterServers = JSONArray.parseArray(FusionConfigManager.getProp("fusion.server.setting." + fusionServerTask.getTaskId(), null), MergeServerVO.class);
        // The setting is read with a null default, so an absent key gives null here and ends the
        // step as failed.
        if (fusionAfterServers == null) {
            writeErrorLogAndSendMsg("【合并】【SDK升级】:未找到合并后服务信息", targetPage);
            return FusionHelper.failed("未找打合并后服务信息");
        }

        //找到升级包的sdk依赖信息
        Map<String, List<SdkUpgradeInfo>> sdkUpgradeInfos = parseSdkPackage(sdkPackage);
        //获取其他依赖了sdk的服务 升级后的版本
        Map<String,List<ServerInfo>> upgradeSDKOther = JSONObject.parseObject(FusionConfigManager.getProp("fusion.server.upgrade.sdk.other." + fusionServerTask.getTaskId(), "{}"),new TypeReference<Map<String, List<ServerInfo>>>(){});

        writeInfoLogAndSendMsg("【合并】【SDK升级】:解析到sdk升级信息:{}", targetPage, sdkUpgradeInfos.size());

        //找到最高版本sdk
        List<SdkUpgradeInfo> tmpSdkUpgradeInfo = new ArrayList<>();
        // All services' records are pooled, so the highest version is chosen across the whole
        // package rather than per service.
        sdkUpgradeInfos.forEach((s, upgradeInfos) -> tmpSdkUpgradeInfo.addAll(upgradeInfos));
        List<SdkUpgradeInfo> highSdkUpgradeInfos = removeDuplicateSdkUpgradeInfos(new ArrayList<>(tmpSdkUpgradeInfo));
        writeInfoLogAndSendMsg("【合并】【SDK升级】:最高版本sdk信息:{}", targetPage, highSdkUpgradeInfos.stream().map(SdkUpgradeInfo::getSdkName).collect(Collectors.toList()));
        //逐个服务升级
        for (MergeServerVO mergeServerVO : fusionAfterServers) {
            // Service name to SDK records for this merged group only; a name reached twice keeps
            // one entry.
            Map<String, List<SdkUpgradeInfo>> tmpSdkUpgradeInfos = new HashMap<>();
            //需要额外升级SDK的ID
            List<String> needUpgradeSdkOtherIds = new ArrayList<>();
            // Each child is matched against the package's service directories by name;
            // getChildServer must not return null.
            for (MergeServerVO child : mergeServerVO.getChildServer()) {
                //获取到需要升级sdk的服务
                if (sdkUpgradeInfos.containsKey(child.getServerName())) {
                    tmpSdkUpgradeInfos.put(child.getServerName(), sdkUpgradeInfos.get(child.getServerName()));
                    // 获取到其他依赖了sdk的服务
                    List<FusionServerDb> childDb = beforeServerDBs.stream().filter(fusionServerDb -> fusionServerDb.getServerName().equals(child.getServerName())).collect(Collectors.toList());
                    // Only the first before-merge database whose server name equals the child's is
                    // used, and its datasource name selects the extra services recorded as sharing
                    // the SDK.
                    if (childDb.size() > 0 && upgradeSDKOther.containsKey(childDb.get(0).getDatasourceName())) {
                        for (ServerInfo serverInfo : upgradeSDKOther.get(childDb.get(0).getDatasourceName())) {
                            if (sdkUpgradeInfos.containsKey(serverInfo.getServerName())) {
                                tmpSdkUpgradeInfos.put(serverInfo.getServerName(), sdkUpgradeInfos.get(serverInfo.getServerName()));
                                // Ids are kept only for extra services that also have package
                                // records, so the lookup below adds no service without SDK data.
                                needUpgradeSdkOtherIds.add(serverInfo.getId());
                            }
                        }
                    }
                }
            }
            // Map的大小不超过1，不需要迁移jar包
            if (tmpSdkUpgradeInfos.size() <= 1) {
                // Example: two children with package directories give size 2 and go on, while one
                // such child and no sharing service gives size 1 and is skipped, as there is no
                // second version to reconcile.
                continue;
            }
            // The extra services are fetched by the ids gathered above, and the result is cast to
            // a list of MergeServerVO.
            List<MergeServerVO> needUpSDKOtherServers = (List<MergeServerVO>) FusionServerService.getInstance().getServerAndInclude(needUpgradeSdkOtherIds, null);

            writeInfoLogAndSendMsg("【合并】【SDK升级】:其他依赖了sdk的服务加入升级列表:{}", targetPage, needUpSDKOtherServers.stream().map(MergeServerVO::getServerName).collect(Collectors.toList()));
            List<MergeServerVO> tempMergeServerVOs = mergeServerVO.getChildServer();
            // Appended to the list returned by getChildServer, so the extra services are checked
            // together with the group's own children below.
            tempMergeServerVOs.addAll(needUpSDKOtherServers);

            //设计到sdk复用的服务
            List<MergeServerVO> needCheckUpgrades = tempMergeServerVOs.stream().filter(cs -> sdkUpgradeInfos.containsKey(cs.getServerName())).collect(Collectors.toList());
            // Their databases join the before-merge list so the SQL step can find a database for
            // them; this list keeps growing across groups.
            beforeServerDBs.addAll(FusionServerService.getInstance().getServerDB(needUpSDKOtherServers));
            if (needCheckUpgrades.size() == 0) {
                continue;
            }
            for (MergeServerVO needUpgradeServer : needCheckUpgrades) {
                // Every instance registered under this service name is upgraded, so a service
                // running on several machines gets the jar swap on each one.
                List<ServerInfo> needUpgradeServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(needUpgradeServer.getServerName());
                //本服务需要升级的sdk包
                List<SdkUpgradeInfo> sdkUpgradeInfoList = sdkUpgradeInfos.get(needUpgradeServer.getServerName());
                //找到哪些sdk需要升级
                List<SdkUpgradeInfo> needUpgrades = sdkUpgradeInfoList.stream().filter(upgradeInfo -> !highSdkUpgradeInfos.contains(upgradeInfo)).collect(Collectors.toList());
                // needUpgrades holds this service's records that are not found, by equals, in the
                // highest-version list; an SDK already at the highest version gets no change.
                for (SdkUpgradeInfo sdkUpgradeInfo : needUpgrades) {
                    // A match always exists because every simple name in the pooled list has
                    // exactly one entry in highSdkUpgradeInfos.
                    SdkUpgradeInfo highSdkUpgradeInfo = highSdkUpgradeInfos.stream().filter(hsui -> hsui.getSdkSimpName().equals(sdkUpgradeInfo.getSdkSimpName())).collect(Collectors.toList()).get(0);
                    for (ServerInfo serverInfo : needUpgradeServerInfos) {
                        writeInfoLogAndSendMsg("【合并】【SDK升级】:开始升级服务:{},sdkJarAndDepJar:{}", targetPage, serverInfo.getIpPortServerName(), sdkUpgradeInfo.getSdkName());
                        //sdk升级
                        String serverLibPath = new File(serverInfo.getServerDir(), "/webapps/ROOT/WEB-INF/lib").getAbsolutePath();
                        writeInfoLogAndSendMsg("【合并】【SDK升级】:开始升级服务:{},sdkJar", targetPage, serverInfo.getIpPortServerName());
                        //备份删除原sdk包
                        bakAndDelJar(serverInfo, new File(serverLibPath, sdkUpgradeInfo.getSdkName()));
                        //备份删除依赖sdk
                        for (SdkDependJar sdkDependJar : sdkUpgradeInfo.getSdkDependJars()) {
                            // Old dependency jars are removed by the names recorded for the old
                            // version before any new jar is written, so a jar named by both
                            // versions is backed up and then written again.
                            bakAndDelJar(serverInfo, new File(serverLibPath, sdkDependJar.getJarName()));
                        }
                        //复制新sdk包
                        copyJar(serverInfo, new File(highSdkUpgradeInfo.getSdkJarPath()), new File(serverLibPath, highSdkUpgradeInfo.getSdkName()));
                        //复制依赖包到服务
                        for (SdkDependJar highSdkDependJar : highSdkUpgradeInfo.getSdkDependJars()) {
                            // New jars are read from the install package's jar directory recorded
                            // by parseSdkPackage, not from another service.
                            copyJar(serverInfo, new File(highSdkDependJar.getJarPath()), new File(serverLibPath, highSdkDependJar.getJarName()));
                        }

                        //jar包移动到备份目录去
                        String targetPath = new File(FusionServerConstant.getPackageBackupRepeatJarForTask(fusionServerTask.getTaskId())).getAbsolutePath();
                        //通过ip确定监控程序路径
                        if (!MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                            // On a non-master machine the local monitor root in the path is
                            // swapped for that machine's monitor directory, so the path names a
                            // location on the agent's machine.
                            targetPath = targetPath.replace(new File(RuntimeUtil.getMonitorPath()).getAbsolutePath(), new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp())).getAbsolutePath());
                        }
                        // Hands the service's lib directory and the task's repeat-jar backup path
                        // to mvLib on the server's machine; which jars move is decided there.
                        ToolsService.getInstance().mvLib(serverInfo.getMachineInfo().getIp(), serverLibPath, targetPath);
                        writeInfoLogAndSendMsg("加强处理，服务{}，低版本jar已移动到：{}",targetPage,serverInfo.getIpPortServerName(),targetPath);
                    }
                    //升级服务的增量sql执行
                    writeInfoLogAndSendMsg("【合并】【SDK升级】:开始升级服务:{},执行增量脚本", targetPage, needUpgradeServer.getServerName());
                    // Only scripts listed for the higher version and absent, by equals, from the
                    // old version's list are run, so scripts shared by both versions are skipped.
                    List<SdkDependSql> needRunSqls = highSdkUpgradeInfo.getSdkDependSqls().stream().filter(sdkDependSql -> !sdkUpgradeInfo.getSdkDependSqls().contains(sdkDependSql)).collect(Collectors.toList());
                    // The first matching before-merge database receives the scripts; if none
                    // matches, get(0) throws and the step stops.
                    runSdkSql(beforeServerDBs.stream().filter(fusionServerDb -> {
                        // The group view of the service is rebuilt for each database examined; a
                        // database matches when its server name equals one of the service's
                        // children or the service itself.
                        MergeServerVO ms = FusionServerService.getInstance().supplementMergeServerVO(needUpgradeServer);
                        if (ms.getChildServer() != null && ms.getChildServer().size() > 0) {
                            for (MergeServerVO child : ms.getChildServer()) {
                                if (fusionServerDb.getServerName().equals(child.getServerName())) {
                                    return true;
                                }
                            }
                        }
                        return fusionServerDb.getServerName().equals(ms.getServerName());
                    }).collect(Collectors.toList()).get(0), needRunSqls);
                }
            }
        }
        // Also reached when every group was skipped, so success does not mean that any jar
        // changed.
        return FusionHelper.success("升级成功!");
    }

    /**
     * Uses log4j-style {} placeholders, so the same text and arguments feed both the log call and
     * FormattedMessage; the page gets a SUCCESS status with the fixed 90f value.
     */
    private static void writeInfoLogAndSendMsg(String msg, String targetPage, Object... objects) {
        logger.info(msg, objects);
        //通知执行结果
        String formatMsg = new FormattedMessage(msg, objects).getFormattedMessage();
        WSMsgBodyCopy wsMsgBody = new WSMsgBodyCopy(null).change("SDK升级", formatMsg, 90f, 1, 1);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, WebsocetRsStatus.SUCCESS, wsMsgBody);
    }

    /**
     * Same as the info helper, but it logs at error level and pushes FAILURE with 100f; it does
     * not throw, so the caller decides whether to stop.
     */
    private static void writeErrorLogAndSendMsg(String msg, String targetPage, Object... objects) {
        logger.error(msg, objects);
        //通知执行结果
        String formatMsg = new FormattedMessage(msg, objects).getFormattedMessage();
        WSMsgBodyCopy wsMsgBody = new WSMsgBodyCopy(null).change("SDK升级", formatMsg, 100f, 1, 1);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, WebsocetRsStatus.FAILURE, wsMsgBody);
    }


    //备份删除依赖包
    private void bakAndDelJar(ServerInfo serverInfo, File jarFile) {
        // Backups go under the current task's SDK backup directory, in a subfolder per service
        // name, so equal jar names from different services do not collide.
        FusionServerTaskStep fusionServerTaskStep = FusionServerTaskManager.getFusionServerTaskStep();
        // On the master monitor machine the file is moved locally; any other machine is asked to
        // do it through its agent.
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            if (jarFile.exists()) {
                File target = new File(FusionServerConstant.getPackageBackupSDKForTask(fusionServerTaskStep.getTaskId()), serverInfo.getServerName() + File.separator + jarFile.getName());
                if (!target.getParentFile().exists()) {
                    target.getParentFile().mkdirs();
                }
                // renameTo backs up and deletes in one step, and it returns false instead of
                // throwing, hence the check.
                boolean mv = jarFile.renameTo(target);
                if (!mv) {
                    // A failed move is reported and then thrown, ending upgradeSDK before the new
                    // jar is copied, so the old jar stays in place.
                    writeErrorLogAndSendMsg("备份删除sdkJar错误:" + jarFile.getAbsolutePath() + ",server:{}", targetPage, serverInfo.getIpPortServerName());
                    throw new RuntimeException("备份删除sdkJar错误:" + jarFile.getAbsolutePath() + ",server:" + serverInfo.getIpPortServerName());
                }
                writeInfoLogAndSendMsg("备份删除{},rs:{}", targetPage, jarFile.getAbsolutePath(), mv);
            } else {
                // A missing jar is only logged, so a service without this SDK or dependency does
                // not fail.
                writeInfoLogAndSendMsg("备份删除{},原始文件不存在", targetPage, jarFile.getAbsolutePath());
            }
        } else {
            Map<String, Object> rq = new HashMap<>();
            rq.put("filePath", jarFile.getAbsolutePath());
            // The agent's response is logged but not inspected, so a remote failure does not stop
            // the upgrade.
            String response = HttpClient.doPostSecurity("backupAndDelFile", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), rq);
            writeInfoLogAndSendMsg("代理中备份删除{},rs:{}", targetPage, jarFile.getAbsolutePath(), response);
        }

    }

    private void copyJar(ServerInfo serverInfo, File srcJarFile, File targetFile) {
        // As in bakAndDelJar, the master monitor copies directly and any other machine receives
        // the file through its agent.
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            if (srcJarFile.exists()) {
                // A missing source jar is skipped with no message, and the copy result is only
                // logged.
                boolean copy = FileUtil.copyFileUsingFileChannels(srcJarFile.getAbsolutePath(), targetFile.getAbsolutePath());
                writeInfoLogAndSendMsg("拷贝Jar,src:{},target:{},rs:{}", targetPage, srcJarFile.getAbsolutePath(), targetFile.getAbsolutePath(), copy);
            }
        } else {
            List<String> files = new ArrayList<>();
            files.add(srcJarFile.getAbsolutePath());
            // Only the target's parent directory is sent along with the source path list; the
            // destination file name is left to the agent request.
            String response = HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(), false, targetFile.getParentFile().getAbsolutePath(), files);
            writeInfoLogAndSendMsg("代理拷贝Jar,sdkJars{}发送到代理{}路径下,rs:{}", targetPage, files, targetFile.getParentFile().getAbsolutePath(), response);
        }
    }


    /**
     * 执行sdk sql
     *
     * @param fusionServerDb 服务所属数据库
     * @param needRunSqls 需要执行的增量sql
     */
    private void runSdkSql(FusionServerDb fusionServerDb, List<SdkDependSql> needRunSqls) {
        // The current task id selects the directory where the scripts are backed up.
        FusionServerTaskStep fusionServerTaskStep = FusionServerTaskManager.getFusionServerTaskStep();
        for (SdkDependSql sdkDependSql : needRunSqls) {
            DataSourceInfo dataSourceInfo = new DataSourceInfo(fusionServerDb.getDriver(), fusionServerDb.getUrl(), fusionServerDb.getUsername(), fusionServerDb.getPassword(), fusionServerDb.getDatasourceName());
            DruidDataSource druidDataSource = null;
            try {
                // A new data source is built for every script from the database record; a creation
                // failure is rethrown unchecked and stops the run.
                druidDataSource = (DruidDataSource) DBUtil.createdDataSource(dataSourceInfo.getDriver(), dataSourceInfo.getUrl(), dataSourceInfo.getUsername(), dataSourceInfo.getPassword(), dataSourceInfo.getDatasourceName());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Normalises the type to the capitalised form used in package paths, e.g. MYSQL or
            // mysql becomes Mysql.
            String dbType = StringUtils.capitalize(fusionServerDb.getDbType().toLowerCase());
            // The backup built next keeps the SQL path from the last occurrence of that type
            // onward, e.g. .../sql/Mysql/a.sql keeps Mysql/a.sql; a path without the type makes
            // substring(-1) throw.
            writeInfoLogAndSendMsg("【合并】【SDK升级】:数据库:{},备份增量sql:{}", targetPage, dataSourceInfo, sdkDependSql.getSqlPath());
            //备份sql
            File target = new File(FusionServerConstant.getPackageBackupSQLForTask(fusionServerTaskStep.getTaskId()), fusionServerDb.getServerName() + "/data/" + sdkDependSql.getSqlPath().substring(sdkDependSql.getSqlPath().lastIndexOf(dbType)));
            if (!target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            }
            // The script is copied to the backup before it runs, so a failed script still leaves
            // its copy.
            FileUtil.copyFileUsingFileChannels(sdkDependSql.getSqlPath(), target.getAbsolutePath());
            writeInfoLogAndSendMsg("【合并】【SDK升级】:数据库:{},执行增量sql:{}", targetPage, dataSourceInfo, sdkDependSql.getSqlPath());
            try {
                // Runs the whole script file over a connection from the new data source; an
                // SQLException is logged with the database and path, then rethrown, so later
                // scripts do not run.
                DBUtil.executeScript(sdkDependSql.getSqlPath(), druidDataSource.getConnection());
            } catch (SQLException e) {
                logger.error("【合并】【SDK升级】:数据库:" + dataSourceInfo + ",执行增量sql:" + sdkDependSql.getSqlPath() + "失败", e);
                throw new RuntimeException(e);
            }
            //slq放到执行脚本的路径
            File sqlPath = new File(RuntimeUtil.getWebAppRootPath(), "upgradeCenter/sqlexecute/ecology/" + fusionServerDb.getServerName() + "/data/" + sdkDependSql.getSqlPath().substring(sdkDependSql.getSqlPath().lastIndexOf(dbType)));
            // After a successful run the script is also copied under the web root's
            // upgradeCenter/sqlexecute/ecology tree, using the same type-relative path as the
            // backup.
            writeInfoLogAndSendMsg("【合并】【SDK升级】:服务:{},将文件{}放到脚本路径下:{}", targetPage, sdkDependSql.getSqlPath(), sqlPath);
            if (!sqlPath.getParentFile().exists()) {
                sqlPath.getParentFile().mkdirs();
            }
            FileUtil.copyFileUsingFileChannels(sdkDependSql.getSqlPath(), sqlPath.getAbsolutePath());

        }


    }

    /**
     * 解析包
     *
     * @param sdkUpgradePath sdk升级包目录，每个子目录对应一个服务
     */
    private Map<String,List<SdkUpgradeInfo>> parseSdkPackage(File sdkUpgradePath) {
        // Only SQL paths containing this fixed type name are attached to SDKs, whatever type the
        // target database has.
        String DBTYPE = "Mysql";
        // Jar paths point into the install package's jar directory, while SQL paths point into
        // each service's package directory.
        File installPackageLib = new File(InstallConstant.ECOLOGY_JARINFO_JAR);
        Map<String,List<SdkUpgradeInfo>> serverSdkDepAndSql = new HashMap<>();
        // Each subdirectory is treated as one service, and all three JSON files must be readable
        // inside it.
        for (File serverPackageFile : sdkUpgradePath.listFiles()) {
            String dirName = serverPackageFile.getAbsolutePath();
            File sdkInsideJson = new File(dirName, "sdkInside.json");
            File projectSdkDepVOJson = new File(dirName, "projectSdkDepVOList.json");
            File sdkSQLPathJson = new File(dirName, "sdkSQLPath.json");
            List<String> tmpSdkJars = JSON.parseArray(FileUtil.read(sdkInsideJson.getAbsolutePath()), String.class);
            List<ProjectSdkDepVO> projectSdkDepVOS = JSON.parseArray(FileUtil.read(projectSdkDepVOJson.getAbsolutePath()), ProjectSdkDepVO.class);
            List<SdkSQLPathVO> sdkSQLPathVOS = JSON.parseArray(FileUtil.read(sdkSQLPathJson.getAbsolutePath()), SdkSQLPathVO.class);
            //去重
            List<String> sdkJars = JarUtils.removeDuplicateJars(tmpSdkJars);
            //与sdk相关的sql
            Set<String> sdkSqlPaths = new HashSet<>();
            // The SQL lists of all entries are merged into one set, so a path listed twice is kept
            // once.
            for (SdkSQLPathVO sdkSQLPathVO : sdkSQLPathVOS) {
                sdkSqlPaths.addAll(sdkSQLPathVO.getSdkSQLList());
            }
            //服务内sdk信息
            List<SdkUpgradeInfo> sdkUpgradeInfos = new ArrayList<>();
            // One record per jar name left after the duplicate removal above.
            for (String sdkJar : sdkJars) {
                SdkUpgradeInfo sdkUpgradeInfo = new SdkUpgradeInfo();
                sdkUpgradeInfo.setSdkName(sdkJar);
                sdkUpgradeInfo.setSdkSimpName(JarUtils.parseSimpleName(sdkJar));
                sdkUpgradeInfo.setSdkJarPath(new File(installPackageLib, sdkJar).getAbsolutePath());
                //设置依赖jar
                sdkUpgradeInfo.setSdkDependJars(projectSdkDepVOS.stream().filter(projectSdkDepVO -> projectSdkDepVO.getSdkJarDepMap().get(sdkJar) != null).flatMap(projectSdkDepVO -> projectSdkDepVO.getSdkJarDepMap().get(sdkJar).stream()).map(s -> {
                    SdkDependJar sdkDependJar = new SdkDependJar();
                    sdkDependJar.setJarName(s);
                    sdkDependJar.setJarPath(new File(installPackageLib, s).getAbsolutePath());
                    sdkDependJar.setJarSimpName(JarUtils.parseSimpleName(s));
                    return sdkDependJar;
                }).collect(Collectors.toList()));

                //当前版本的sdk依赖的相关sql
                sdkUpgradeInfo.setSdkDependSqls(sdkSqlPaths.stream().filter(s -> s.contains(DBTYPE) && s.contains(JarUtils.parseSimpleName(sdkJar))).map(s -> {
                    // A script belongs to this SDK when its path contains Mysql and the SDK's
                    // simple name; its name is the part after the last slash.
                    SdkDependSql sdkDependSql = new SdkDependSql();
                    sdkDependSql.setSqlName(s.substring(s.lastIndexOf("/") + 1));
                    int subStart = s.toLowerCase().indexOf(DBTYPE.toLowerCase()) - 1;
                    // The listed path is relative to the service's webapps/ROOT directory inside
                    // the package.
                    sdkDependSql.setSqlPath(new File(dirName, "/webapps/ROOT/" + s).getAbsolutePath());
                    return sdkDependSql;
                }).collect(Collectors.toList()));

                sdkUpgradeInfos.add(sdkUpgradeInfo);
            }

            // Keyed by the subdirectory's own name, which upgradeSDK matches against server names.
            serverSdkDepAndSql.put(serverPackageFile.getName(), sdkUpgradeInfos);
        }
        return serverSdkDepAndSql;
    }

    //找到最高版本sdk
    public static List<SdkUpgradeInfo> removeDuplicateSdkUpgradeInfos(List<SdkUpgradeInfo> tmpSdkJars) {
        // Keyed by simple name, so each SDK keeps one record; the HashMap gives the returned list
        // no defined order.
        Map<String, SdkUpgradeInfo> jarVersions = new HashMap<>();

        // Iterate over the list of JAR files
        tmpSdkJars.forEach(jar -> {
            String jarName = jar.getSdkSimpName();

            // If the key is already present, compare versions
            jarVersions.computeIfPresent(jarName, (name, oldVersion) -> {
                // Compare versions using VersionComparator
                if (VersionComparator.INSTANCE.compare(jar.getSdkName(), oldVersion.getSdkName()) > 0) {
                    return jar; // Replace the old version with the new one
                }
                return oldVersion; // Keep the old version
            });
            // Runs after computeIfPresent, so the first record of a name is stored here and is
            // never compared with itself.
            jarVersions.computeIfAbsent(jarName, name -> jar);
        });

        // Return the values of the map as a list
        return new ArrayList<>(jarVersions.values());
    }
}
