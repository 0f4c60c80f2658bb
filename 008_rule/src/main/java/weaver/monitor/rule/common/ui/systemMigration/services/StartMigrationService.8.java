package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class StartMigrationService {

    /**
     * Looked up from the Spring context once, when the class is initialised, and shared by all
     * instances.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    public MigrationWsUtil wsUtil = null;

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    private static boolean flag;


    /**
     * 继续迁移是否正在处理中
     */
    public static volatile boolean  migrationTotalEntryContinueLoading = false;

    private static Lock lock;

    /**
     * Skipped in standalone mode. Each nacosData URL is matched by substring against every
     * connection_db IP, and at most one warning is sent per file. Any exception is only printed
     * and logged.
     */
    private void checkConnDb(String migration_uuid) {
        try {
            if (NacosService.isStandAlone()) {
                return;
            }

            String weaverkey = "commondb.spring.datasource.url";
            String weaverEnvKey = "env.commondb.spring.datasource.url";
            // Both property files are read from MIGRATION_DIR/<uuid>/nacosData.
            String weaverProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver.properties";
            String weaverEnvProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
            File properties = new File(weaverProp);
            if (!properties.exists()) {
                SystemMigrationLogger.info("weaver.properties文件不存在，暂停迁移");
                wsUtil.sendWsMessage("weaver.properties文件不存在，暂停迁移", 4);
            }
            List<ConnectionDb> connectionDbs = ConnectionDbManager.getInstance().getAllConnectionInfo();

            if (new File(weaverEnvProp).exists() && null != connectionDbs && connectionDbs.size() > 0) {
                Properties prop = PropUtil.getProperties(new File(weaverEnvProp));
                // A value must be longer than one character before the IPs are compared.
                if (prop.containsKey(weaverEnvKey) && prop.getProperty(weaverEnvKey).length() > 1) {
                    String value = prop.getProperty(weaverEnvKey);
                    for (ConnectionDb connectionDb : connectionDbs) {
                        String ip = connectionDb.getIp();
                        if (value.contains(ip)) {
                            SystemMigrationLogger.info("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址");
                            wsUtil.sendWsMessage("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址", 4);
                            break;
                        }
                    }
                }
            }

            Properties properties1 = PropUtil.getProperties(properties);
            if (properties1.containsKey(weaverkey) && properties1.getProperty(weaverkey).length() > 1) {
                String value = properties1.getProperty(weaverkey);
                if (null != connectionDbs && connectionDbs.size() > 0) {
                    for (ConnectionDb connectionDb : connectionDbs) {
                        String ip = connectionDb.getIp();
                        if (value.contains(ip)) {
                            SystemMigrationLogger.info("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址");
                            wsUtil.sendWsMessage("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址", 4);
                            break;
                        }
                    }
                    SystemMigrationLogger.info("数据库信息校验通过");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测connection_db中的地址，是否和nacosData里的数据地址一直，如果一直，不给继续往下。抛出异常:" + e.toString());
        }
    }

    /**
     * Returns true to tell the caller to stop, false when the connection_db update succeeded.
     */
    private boolean conndbFix(String migration_uuid) {
        if (!"success".equals(handlerConnectionDBAuto(migration_uuid))) {
            showMsg("自动更新connection_db失败，请联系管理员处理", 4);
            return true;
        }
        return false;
    }
    public void migrationTotalEntryContinue() {
        if (migrationTotalEntryContinueLoading) {
            showMsg("正在处理，请勿重复请求");
            return;
        }
        // The flag is set before the lock is tried and cleared only on the conndbFix early return
        // and in the outer finally; a second call while it is true returns with a message.
        migrationTotalEntryContinueLoading = true;
        MigrationResult result = MigrationResult.get();
        String migration_uuid = result.getMigrationUuid();
        // conndbFix returns true when the automatic connection_db update did not report "success",
        // meaning the migration must not continue.
        if (this.conndbFix(migration_uuid)) {
            migrationTotalEntryContinueLoading = false;
            return;
        }
        // checkConnDb only logs and sends level-4 messages; it returns nothing, so its findings do
        // not change the steps below.
        this.checkConnDb(migration_uuid);
        wsUtil.sendWsMessage("开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10到60分钟....", 0);
        if (lock.tryLock()) {
            try {
                String taskId = result.getTaskId();
                boolean succ;

                try {
                    // Each stage runs only while its MigrationResult flag (around, server, config)
                    // is false, so a continued migration skips stages already recorded as done and
                    // retries only the rest.
                    if (!result.getAround()) {
                        //查询该任务下状态不为4的周边服务
                        String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
                        List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                        //将这些周边服务的状态重置为0
                        maps.stream().map(m -> m.get("id")).forEach(id -> jdbcTemplate.update("update server_machine set status =0 where id = ?", id));


                        showMsg("继续安装周边服务" + server_machine);
                        new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
                        boolean around = installAroundSucc(taskId);
                        result.setAround(around);
                        showMsg("周边服务安装结束");
                    }

                    if (!result.getAround()) {
                        showMsg("周边服务安装失败,暂停迁移");
                    } else {

                        succ = false;
                        if (!result.getServer()) {
                            showMsg("开始安装微服务");
                            succ = (new MigrationInstallService(this.wsUtil)).install(taskId);
                            result.setServer(succ);
                        }

                        if (!result.getServer()) {
                            showMsg("微服务安装失败");
                        } else {
                            // Re-read from the result after the install stages, before the config
                            // steps use it.
                            migration_uuid = result.getMigrationUuid();
                            showMsg("开始处理nacos信息");
                            if (!NacosService.isStandAlone()) {
                                if (!result.getConfig()) {
                                    if (isNacosAlive()) {
                                        NacosBakProperties.handlerNacosMessage(taskId);
                                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                                        result.setConfig(succ);
                                        NacosBakProperties.clearNacosMessage();
                                        showMsg("nacos信息处理完毕");
                                    } else {
                                        showMsg("nacos不在线");
                                    }
                                }
                                // This return, and the others inside the inner try, still run both
                                // finally blocks, so cleanup and the unlock happen on every exit
                                // path.
                                if (!result.getConfig()) {
                                    showMsg("导入基础数据失败");
                                    return;
                                }
                            } else {
                                if (!result.getConfig()) {
                                    boolean b = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid, "", null, null);
                                    if (!b) {
                                        showMsg("单体配置处理出错，联系管理员处理");
                                    }
                                    result.setConfig(b);
                                }
                                if (!result.getConfig()) {
                                    showMsg("修改导入基础数据失败");
                                    return;
                                }
                                showMsg("nacos信息处理完毕");
                            }

                            try {
                                //处理elk配置文件
                                NacosBakProperties.handleELKConfig(migration_uuid);

                                handleWeaverEnvProperties(migration_uuid);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showMsg("操作naocs相关文件抛出异常:" + XcUtils.getExceptionString(ex));
                            }
                            MigrationServerMpper.updateMigrationServerMachineDbId();
                            (new MigrationE10Service(this.wsUtil)).migrationEndHandlerLevelDb(migration_uuid);
                            // Failures in the Redis config or the nacos database push are only
                            // printed; the remaining steps still run.
                            try {
                                handlerRedisConfig(migration_uuid);
                                SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                                // Both addresses passed here are the loopback address 127.0.0.1.
                                NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            (new MigrationE10Service(this.wsUtil)).checkSourceIpExistNowEnv(migration_uuid);

                            String resultMsg = this.fixAroundAfterInstallForMongoIndex();
                            if (!"success".equals(resultMsg)) {
                                this.wsUtil.sendWsMessage(resultMsg, 0);
                                // When the Mongo index fix does not return "success", the message
                                // is shown and the flow waits 120000 ms, two minutes, then
                                // continues anyway.
                                Thread.sleep(120000L);
                            }
                            fixDbConfig(taskId);

                            fixBuild();

                            makeImages(taskId);
                            showMsg("全系统迁移逻辑完成,请查看服务信息是否正常，并在页面启动服务", 2);

                            //记录下迁移日志
                            ClusterChangeMsgMapper.insert("0", "进行了全系统迁移动作");
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMsg("迁移出现异常" + XcUtils.getExceptionString(e));
                    return;
                } finally {
                    // Tomcat环境下无论结果如何都清理；否则仅在迁移成功时清理并推送授权
                    if (!PlatformConfigHelper.isServicesTomcat()) {
                        if (result.isSuccess()) {
                            this.migrationServerMpper.logicDelete();
                            MigrationService.clearMemoryData();
                            (new MidLicenseService()).pushMicroLicense(taskId, "");
                        }
                    } else {
                        this.migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                    }
                }
                return;
            } catch (Exception e) {
                showMsg("执行异常" + XcUtils.getExceptionString(e));
            } finally {
                migrationTotalEntryContinueLoading = false;
                // Unlock runs only in the branch where tryLock returned true, so it never releases
                // a lock this call does not hold.
                lock.unlock();
            }
        }
    }

    /**
     * 把源环境对应的nginx配置文件分发给当前的nginx服务
     */
    public String sendNginxCongfigZip(String migration_uuid) {
        // With a uuid of "abc" the zip is expected at MIGRATION_DIR/abc/sourceNnginxConfig.zip.
        String nginxConfZip = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip";
        if (!new File(nginxConfZip).exists()) {
            SystemMigrationLogger.info("源环境打包出来的nginx配置文件不存在，无法分发");
            return "源环境打包出来的nginx配置文件不存在，无法分发";
        } else {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            // With no nginx servers the loop is skipped and "分发完成" is returned without anything
            // being sent.
            if (infoList.size() > 0) {
                for (ServerInfo info : infoList) {
                    String ip = info.getMachineInfo().getIp();
                    String installPath = info.getInstallPath();
                    // The node whose machine id equals this fixed id gets a direct file copy into
                    // its install path; every other nginx node gets the zip over HTTP.
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                        boolean flag = FileUtil.copyFileUsingFileChannels(nginxConfZip, installPath + File.separator + "sourceNnginxConfig.zip");
                        SystemMigrationLogger.info("sendNginxCongfigZip--->复制文件到nginx目录:" + flag);
                        // Distribution stops at the first failed node; nodes already handled keep
                        // their copy.
                        if (!flag) {
                            return "复制文件到nginx目录失败，请联系管理员处理";
                        }
                    } else {
                        List<String> uploadList = new ArrayList<>();
                        uploadList.add(nginxConfZip);
                        SystemMigrationLogger.info("开始向代理节点传输迁移包：" + nginxConfZip + "//installPath:" + installPath);
                        String resp = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList);
                        SystemMigrationLogger.info("sendNginxCongfigZip--->传输sendNginxCongfigZip包结果resp:" + resp);
                        boolean result = this.parseRs(resp);
                        SystemMigrationLogger.info("传输补丁包返回值:" + result);
                        if (!result) {
                            SystemMigrationLogger.info("传输文件失败，请联系管理员处理：" + nginxConfZip);
                            return "传输文件失败，请联系管理员处理：" + nginxConfZip;
                        }
                    }
                    // Logged once per node that received the file.
                    SystemMigrationLogger.info("源环境打包出来的nginx配置文件分发成功");
                }
            }

            return "分发完成";
        }
    }


}
