package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Resumes an interrupted full-system migration. The static fields are shared by every instance, so
 * only one migration run should use them at a time.
 */
public class StartMigrationService {
    private static JdbcTemplate jdbcTemplate=(JdbcTemplate)SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Must be set before retryMigrationTotalEntry is called, because the first progress message
     * goes through it and a null value throws a NullPointerException.
     */
    public MigrationWsUtil wsUtil = null;
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();
    /**
     * 迁移流程执行期间为 true，结束后置回 false
     */
    public static boolean migrationInstallArund = false;

    private static boolean flag;
    /**
     * Used later as the target address when the database address is replaced automatically on
     * Tomcat.
     */
    public static String newDbIp;
    public static String newDbPort;

    /**
     * 恢复上次中断的全系统迁移：重新安装周边服务后继续执行迁移流程
     */
    public boolean retryMigrationTotalEntry(String taskId) {
        String migration_uuid = "";

        // An empty uuid is looked up again from the mapper further down. The es.txt and nacos.txt
        // paths are built from the value read here.
        migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        wsUtil.sendWsMessage("正在恢复上次迁移任务进度，请稍等...",0);
        boolean conndb_flag = false;

        if (!NacosService.isStandAlone()){
            // Runs in cluster mode only. A true result from conndbFix stops the retry before
            // anything is reset.
            conndb_flag = conndbFix(migration_uuid);
            if (conndb_flag){
                return false;
            }
        }

        // 将状态为5的周边记录重置为0，再重新安装周边服务
        String updateServerMachine_sql = "update server_machine set status = 0 where task_id = ? and status = 5";
        jdbcTemplate.update(updateServerMachine_sql, taskId);
        SystemMigrationLogger.info("updateServerMachine_sql:update server_machine set status = 0 where task_id ='"
                + taskId + "' and status = 5");
        wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待.....",0);
        MigrationAroundService migrationAroundService = new MigrationAroundService();
        // The result also decides whether the cleanup in the finally block runs.
        boolean flagRetry = migrationAroundService.inserIntoBasicDataByInstallAPI(taskId);

        if (flagRetry) {
            wsUtil.sendWsMessage("周边服务安装完成",0);
            SystemMigrationLogger.info("周边失败的情况已经处理掉了，周边数据入库成功，继续往下迁移操作");
            wsUtil.sendWsMessage("周边处理完成，继续迁移操作...", 0);
        } else {
            wsUtil.sendWsMessage("周边服务安装失败，请联系张三，李四处理周边安装失败的问题后继续", 4);
            // This return comes before the try block, so the finally block does not run and
            // migrationInstallArund stays false.
            return false;
        }

        // Set before the try block so the finally block always sets it back to false.
        migrationInstallArund = true;
        MigrationResult result = new MigrationResult();
        result.setTaskId(taskId);

        try {

            result.setMigrationUuid(migration_uuid);
            if (PlatformConfigHelper.isXC()) {
                savePlan();
                boolean suc = serverNameDBidHandler();
                showMsg("db_id替换结果:" + suc);
            }

            // 处理该环境是否开启es鉴权
            String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "es.txt";
            // The marker file selects 1 when present and 2 when absent. Both flags go back to 0
            // once the migration ends.
            if (new File(esFile).exists()) {
                SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
                setEsAuthCheck("1");
            } else {
                SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
                setEsAuthCheck("2");
            }

            // 处理该环境是否开启nacos鉴权
            String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacos.txt";
            if (new File(nacosFile).exists()) {
                SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
                setNacosAuthCheck("1");
            } else {
                SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
                setNacosAuthCheck("2");
            }


            migrationInstallArund = true;
            if (null == taskId || taskId.length() < 1) {
                wsUtil.sendWsMessage("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段", 1);
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                return false;
            }
            if (null == migration_uuid || migration_uuid.length() < 1) {
                migration_uuid = migrationServerMpper.getMigrationUuid();
                if (null == migration_uuid || migration_uuid.length() < 1) {
                    SystemMigrationLogger.info("无法获取migration_uuid");
                    return false;
                }
            }
            // flagRetry is always true here, because the false case returned earlier, so this
            // branch always runs.
            if (EnvCheck.continueWhenAroundFaildFlag() || flagRetry) {

                SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
                try {
                    // A failed Mongo import is only logged, and the migration continues.
                    boolean importMongoFlag = MongodbService.importMongoDbData(migration_uuid);
                    SystemMigrationLogger.info("mongo数据导入结果:" + importMongoFlag);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("mongo数据导入处理抛出异常:" + e.toString());
                }

                boolean succ = false;
                // On XC without Tomcat, a failed microservice install aborts with false. The E10
                // path does not check its result.
                if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isTomcat()) {
                    MigrationInstallService migrationInstallService = new MigrationInstallService(wsUtil);
                    succ = migrationInstallService.install(taskId);
                    result.setServer(succ);

                    if (!succ) {
                        showMsg("微服务安装失败，请先处理");
                        return false;
                    }
                } else {
                    wsUtil.sendWsMessage("开始迁移E10服务，请等待...", 0);
                    new MigrationE10Service(wsUtil).migrationE10Server(taskId);
                }

                // Nacos handling goes ahead only if one of these conditions holds. Otherwise the
                // migration stops with the config flag set to false.
                if (PlatformConfigHelper.isServicesTomcat() || NacosService.isStandAlone() || isNacosAlive()) {
                    showMsg("开始处理nacos信息");

                    try {
                        if (!NacosService.isStandAlone()) {
                            NacosBakProperties.handlerNacosMessage(taskId);

                            succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                            if(!succ){
                                wsUtil.sendWsMessage("nacos中周边信息替换失败，请联系管理员人工介入修复",0);
                                // Pauses for 60000 ms after the warning before continuing.
                                Thread.sleep(1000*60);
                            }
                            result.setConfig(succ);
                            NacosBakProperties.clearNacosMessage();

                            showMsg("nacos信息处理完毕");
                        }else {
                            SystemMigrationLogger.info("单体环境单独处理naocs文件");
                            // This local variable hides the static field of the same name.
                            boolean flag = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid,"",null,null);
                            if (!flag){
                                wsUtil.sendWsMessage("单体处理config-center下的配置文件异常，联系管理员处理",0);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+ex);
                    }
                    try {
                        NacosBakProperties.handleELKConfig(migration_uuid);
                        this.handleWeaverEnvProperties(migration_uuid);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        SystemMigrationLogger.info("操作naocs相关文件抛出异常:" + ex);
                    }

                    MigrationServerMpper.updateMigrationServerMachineDbId();

                    if (PlatformConfigHelper.isTomcat()) {
                        CheckPortDistinctService cpds = new CheckPortDistinctService(wsUtil);
                        cpds.checkPortDistinct();
                    }

                    try {
                        if (!PlatformConfigHelper.isServicesTomcat() && !NacosService.isStandAlone()){
                            // Auth is turned off only when the source had no nacos.txt. This
                            // applies to cluster mode on non-services-Tomcat only.
                            if (new File(nacosFile).exists()) {
                                SystemMigrationLogger.info("源环境有nacos鉴权，当前环境不给自动关闭");
                            }else {
                                SystemMigrationLogger.info("源环境无nacos鉴权，当前环境自动关闭鉴权");
                                closeNacosAuth();
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        SystemMigrationLogger.info("关闭nacos鉴权异常:"+e.toString());
                    }

                    new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);

                    SystemMigrationLogger.info("迁移结束设置参数0");
                    setEsAuthCheck("0");
                    setNacosAuthCheck("0");
                    // 安装client插件
                    try {
                        LibreofficeInstallHelper libre = new LibreofficeInstallHelper();
                        boolean s1 = libre.install();

                        GoogleChromeInstallHelper googleChrome = new GoogleChromeInstallHelper();
                        boolean s2 = googleChrome.install();

                        WkhtmltopdfInstallHelper wk = new WkhtmltopdfInstallHelper();
                        boolean s3 = wk.install();

                        SystemMigrationLogger.info("安装libreoffice:" + s1 + ",安装google-chrome:" + s2 + ",安装wkhtmltopdf:" + s3);

                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理插件抛出异常:" + e.toString());
                    }
                    // This only sends a warning, and the migration goes on.
                    if (new File(EnvCheck.emonitorRootPath + File.separator + "migration" +
                            File.separator + migration_uuid + File.separator + "jdk17.zip").exists()) {
                        wsUtil.sendWsMessage("JDK17安装包已存在，请联系王五处理JDK17问题",0);
                    }

                    if (PlatformConfigHelper.isTomcat()
                            && null!=migrationSourceIpMsg(migration_uuid)) {
                        SystemMigrationLogger.info("源环境有数据库地址，当前环境自动替换数据库地址:"+newDbIp+":"+newDbPort);
                        String mesRes = NacosBakProperties.autoReplaceDbMsg(newDbIp,newDbPort,migration_uuid);
                        SystemMigrationLogger.info("自动替换数据库地址结果:"+mesRes);
                        wsUtil.sendWsMessage(mesRes,0);
                    }else {
                        SystemMigrationLogger.info("源环境无数据库地址，当前环境不替换数据库地址");
                    }

                    if (PlatformConfigHelper.isTomcat()){
                        try{
                            sendNginxCongfigZip(migration_uuid);
                        }catch (Exception e){
                            e.printStackTrace();
                            SystemMigrationLogger.info("分发nginx配置文件异常:"+e.toString());
                        }
                    }

                    try{
                        handlerRedisConfig(migration_uuid);
                        SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                        // Fixed loopback addresses are passed in as the source Redis and ES
                        // addresses.
                        String sourceRedisIp = "127.0.0.1";
                        String sourceEsAddr = "127.0.0.1";
                        NacosBakProperties.updateNacosDbMsg(migration_uuid, sourceRedisIp, sourceEsAddr);
                    }catch (Exception e){
                        // Failures here are printed to stderr only, not written to the migration
                        // log.
                        e.printStackTrace();
                    }

                    new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);

                    String resultMsg = fixAroundAfterInstallForMongoIndex();
                    // Any result other than "success" is shown to the user, followed by a 120000
                    // ms (two-minute) pause.
                    if (!"success".equals(resultMsg)){
                        wsUtil.sendWsMessage(resultMsg,0);
                        Thread.sleep(1000*60*2);
                    }

                    wsUtil.sendWsMessage("全系统迁移逻辑结束",2);
                } else {
                    showMsg("nacos安装失败，请先处理nacos，迁移已中断");
                    result.setConfig(false);
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showMsg("迁移出现异常:" + e.toString());
        } finally {
            // Runs on every exit from the try block, including its early returns, so a cluster
            // change record is always written there.
            ClusterChangeMsgMapper.insert("0",
                    "进行了全系统迁移动作");
            migrationInstallArund = false;
            // Cleanup runs only after a successful peripheral reinstall. Off Tomcat it also
            // requires result.isSuccess(). On Tomcat it resets the auth flags and cleans up
            // regardless of the result.
            if (flagRetry) {
                if (!PlatformConfigHelper.isTomcat()) {
                    if (result.isSuccess()) {
                        migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                        MidLicenseService midLicenseService = new MidLicenseService();
                        midLicenseService.pushMicroLicense(taskId,"");

                    }

                } else {
                    setEsAuthCheck("0");
                    setNacosAuthCheck("0");
                    SystemMigrationLogger.info("迁移结束---ES--设置参数0");
                    migrationServerMpper.logicDelete();
                    MigrationService.clearMemoryData();

                }

            }

        }
        return true;
    }

}
