package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.util.ArrayUtil;
import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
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
import weaver.monitor.rule.common.ui.util.ServiceUtil;

public class StartMigrationService {

    /**
     * This must be set before migrationTotalEntry is called. It is dereferenced with no null
     * check, at the latest at the taskId check.
     */
    public MigrationWsUtil wsUtil = null;

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * This is static, so it is shared by all instances. It is set to true during the run and
     * always reset to false in finally, even after an early return.
     */
    public  static  boolean migrationInstallArund =false;

    private static boolean flag;

    /**
     * Read only by the tomcat database address replacement step. This method never assigns it.
     */
    public static String newDbIp;
    public static String newDbPort;

    /**
     * Returns false only when taskId is empty, conndbFix reports true, no migration uuid can be
     * found, or the microservice install fails. Every other path returns true, including caught
     * exceptions and a failed around install that is not allowed to continue. The finally block
     * runs on all of them.
     */
    public boolean migrationTotalEntry(String taskId){
        MigrationResult result = new MigrationResult();
        result.setTaskId(taskId);
        String migration_uuid="";
        boolean aroundFlag = false;
        try {
            List<String> lines = ScanForSystemIssues.detectServerEncoding();
            if (!CollectionUtils.isEmpty(lines)) {
                String errorRes = ArrayUtil.join(lines.toArray(),"，").trim();
                SystemMigrationLogger.info("环境字符集检测:"+errorRes);
                wsUtil.sendWsMessage( "服务器字符集缺失，异常信息："+errorRes+"，请反馈给李明，王芳处理。", 0);
                // An encoding problem only warns. Migration resumes after the 30 second pause.
                Thread.sleep(30000);
            }
            //0.处理用户和jdk相关
            fixUserJdk();
            //0.1 获取迁移的uuid主要是为了区分不同的迁移包，后续相关文件都以此uuid来区分
            migration_uuid =  ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator +"uuidFile.txt");

            // This may still be empty here. The mapper fallback further down comes later, so the
            // es.txt and nacos.txt paths below are built from this value.
            result.setMigrationUuid(migration_uuid);
            //若是星创环境，需要保存相关参数
            if(PlatformConfigHelper.isXC()){
                savePlan();
                boolean suc = serverNameDBidHandler();
                showMsg("db_id替换结果:"+suc);
            }
            String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "es.txt";// 压缩包传输的位置
            //若esFile存在，设置es鉴权
            if( new File(esFile).exists()){
                SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
                setEsAuthCheck("1");
            }else{
                SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
                setEsAuthCheck("2");
            }
            String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacos.txt";// 压缩包传输的位置
            if( new File(nacosFile).exists()){
                SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
                setNacosAuthCheck("1");
            }else{
                SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
                setNacosAuthCheck("2");
            }
            // Set before the taskId check, so even that early return passes through finally and
            // resets it.
            migrationInstallArund = true;
            // The encoding check, user/jdk fix, uuid read and auth flags above have already run
            // when this check fails.
            if((null == taskId || taskId.length() < 1)){
                wsUtil.sendWsMessage( "无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段", 1);
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                return false;
            }
            // 1.处理conndbConnDb
            if(conndbFix(migration_uuid)) return false;
            checkConnDb(migration_uuid);
            wsUtil.sendWsMessage( "开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10至60分钟....", 0);
            //容器化周边时处理mongodb数据
            if(ServiceUtil.isContainerServer("mongodb")){
                SystemMigrationLogger.info("容器化周边，处理mongo数据开始");
                String res  = dockerMongoData(migration_uuid);
                wsUtil.sendWsMessage( "容器化周边"+res,0);
            }
            try {
                moveE10frontToBuild(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid );
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("向ecology/project/下放置build.zip异常"+e.toString());
            }
            //3.安装周边服务
            wsUtil.sendWsMessage("开始安装周边服务",0);
            SystemMigrationLogger.info("调用周边安装时传入的taskId:"+taskId);
            Thread.sleep(2000);
            wsUtil.sendWsMessage("正在安装周边服务请等待....",0);
            aroundFlag = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);//调用周边安装接口
            // result.around comes from a separate check. Continuation and the finally cleanup
            // depend only on aroundFlag.
            result.setAround(installAroundSucc(taskId));
            if (aroundFlag) {
                wsUtil.sendWsMessage("周边服务安装完成", 0);
            }else {
                wsUtil.sendWsMessage("周边服务安装失败，请联系张伟，刘洋处理周边安装失败的问题后继续", 4);
            }
            if((null == migration_uuid || migration_uuid.length() < 1)){
                migration_uuid = migrationServerMpper.getMigrationUuid();
                if((null == migration_uuid || migration_uuid.length() < 1)){
                    SystemMigrationLogger.info("无法获取migration_uuid");
                    return false;
                }
            }
            // If neither holds, everything below is skipped and the method still returns true.
            // Because aroundFlag is false, the finally cleanup is skipped too.
            if( EnvCheck.continueWhenAroundFaildFlag() || aroundFlag){//允许周边失败后继续，或周边安装成功时执行
                //4.判断周边是否安装成功：成功-导入周边mongo数据、失败- 退出
                SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
                //周边安装成功-导入周边mongo数据
                try {
                    boolean importMongoFlag = MongodbService.importMongoDbData(migration_uuid);
                    SystemMigrationLogger.info("mongo数据导入结果:"+importMongoFlag);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("mongo数据导入处理抛出异常:"+e.toString());
                }
                //5. 判断是云原生，还是tomcat，使用不同的安装方式：tomcat-安装微服务，云原生-迁移E10相关数据
                boolean succ = false;
                // Microservices are installed only on XC when services are not tomcat, or when the
                // migration target is "tomcat". Every other case migrates E10 services.
                if(PlatformConfigHelper.isXC()
                        && ( !PlatformConfigHelper.isServicesTomcat()
                        || StringUtils.equals("tomcat",PlatformConfigHelper.migrationTarget))){
                    //5.1 安装微服务
                    succ = new MigrationInstallService(wsUtil).install(taskId);
                    result.setServer(succ);
                    // This early return still runs finally. Because aroundFlag is true there, the
                    // cleanup decision depends on result.isSuccess().
                    if (!succ) {
                        showMsg("微服务安装失败，请先处理");
                        return false;
                    }
                }else {
                    //5.2 迁移E10服务
                    wsUtil.sendWsMessage( "开始迁移E10服务，请等待...", 0);
                    new MigrationE10Service(wsUtil).migrationE10Server(taskId);//E10部分
                }
                //6. 处理nacos的相关配置文件
                showMsg("开始处理nacos信息");
                try {
                    if(!NacosService.isStandAlone()){
                        NacosBakProperties.handlerNacosMessage(taskId);//获取源环境的配置信息
                        // succ is reused here and now holds the nacos result, not the install
                        // result.
                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                        if(!succ){
                            wsUtil.sendWsMessage( "nacos中周边信息替换失败，请联系管理员人工介入修复",0);
                            // The one minute pause only delays. Processing continues with the
                            // failed replacement.
                            Thread.sleep(1000 * 60);
                        }
                        // config is recorded only in the non-standalone branch. Standalone never
                        // sets it.
                        result.setConfig(succ);
                        NacosBakProperties.clearNacosMessage();//清除源环境的配置信息
                        showMsg("nacos信息处理完毕");
                    }else{
                        SystemMigrationLogger.info("单体环境单独处理naocs文件");
                        // This local flag hides the static field of the same name.
                        boolean flag =  NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid,"",null,null);
                        if(!flag){ wsUtil.sendWsMessage( "单体处理config-center下的配置文件异常，联系管理员处理",0);}
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+e);
                }
                //7. 处理ELK配置和weaver环境配置
                try {
                    NacosBakProperties.handleELKConfig(migration_uuid);
                    handleWeaverEnvProperties(migration_uuid);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+e);
                }
                //处理基础数据--数据库相关内容
                fixDbConfig(taskId);
                //处理build.zip
                fixBuild();
                // 更新迁移服务器的machine_id和db_id
                MigrationServerMpper.updateMigrationServerMachineDbId();
                //验证端口是否重复
                if(PlatformConfigHelper.isServicesTomcat()){
                    new CheckPortDistinctService(wsUtil).checkPortDistinct();
                }
                if( !PlatformConfigHelper.isServicesTomcat() && !NacosService.isStandAlone() ){//容器化的环境才会走下面的逻辑
                    //若源环境没有nacos鉴权，则进行关闭
                    if( new File(nacosFile).exists()){
                        SystemMigrationLogger.info("源环境有nacos鉴权，当前环境不给自动关闭");
                    }else{
                        SystemMigrationLogger.info("源环境无nacos鉴权，当前环境自动关闭鉴权");
                        closeNacosAuth();
                    }
                }
                new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);

                SystemMigrationLogger.info("迁移结束设置参数0");
                setEsAuthCheck("0");

                setNacosAuthCheck("0");
                try{
                    //安装插件
                    boolean install = new LibreofficeInstallHelper().install();
                    boolean install2 = new GoogleChromeInstallHelper().install();
                    boolean install3 = new WkhtmltopdfInstallHelper().install();
                    SystemMigrationLogger.info("安装libreoffice:"+install+",安装google-chrome:"+install2 +
                            ",安装wkhtmltopdf:"+install3);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("处理插件抛出异常:"+e.toString());
                }

                //tomcat环境且源环境有数据库地址时自动替换
                if(PlatformConfigHelper.isTomcat() && null != migrationSourceIpMsg(migration_uuid)){
                    SystemMigrationLogger.info("源环境有数据库地址，当前环境自动替换数据库地址:"+newDbIp+":"+newDbPort);
                    String mesRes = NacosBakProperties.autoReplaceDbMsg(newDbIp, newDbPort,migration_uuid);
                    SystemMigrationLogger.info("自动替换数据库地址结果:"+mesRes);
                    wsUtil.sendWsMessage(mesRes, 0);
                }else {
                    SystemMigrationLogger.info("源环境无数据库地址，当前环境不替换数据库地址");
                }
                //tomcat环境分发nginx配置文件
                if(PlatformConfigHelper.isTomcat()){
                    try {
                        sendNginxCongfigZip(migration_uuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("分发nginx配置文件异常:"+e.toString());
                    }
                }
                try {
                    //比对ES、Redis配置文件,进行相关替换
                    handlerRedisConfig(migration_uuid);
                    //处理完ES和Redis配置后调用推送逻辑把nacos中修改后的配置推送到对应机器上
                    SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                    // Failures here are printed but not logged to SystemMigrationLogger.
                    NacosBakProperties.updateNacosDbMsg(migration_uuid,"127.0.0.1","127.0.0.1");
                }catch (Exception e){
                    e.printStackTrace();
                }
                //检查源环境ip是否存在于当前环境
            if(PlatformConfigHelper.isServicesTomcat()){
                new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);
            }

                // Any result other than "success" is shown, then held for two minutes before the
                // end message.
                String resultMsg = fixAroundAfterInstallForMongoIndex();
                if(!"success".equals(resultMsg) ){
                    wsUtil.sendWsMessage(resultMsg, 0);
                    Thread.sleep(1000 * 120);
                }
                wsUtil.sendWsMessage( "全系统迁移逻辑结束",2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMsg("迁移出现异常:"+e.toString() );
        }finally {
            // This is written on every exit, including early returns and exceptions.
            ClusterChangeMsgMapper.insert("0","进行了全系统迁移动作");
            migrationInstallArund = false;
            // Cleanup happens only when the around install succeeded. In non-tomcat-service
            // environments it also needs result.isSuccess(). In tomcat-service environments the
            // auth flags are reset and data cleared whatever the result.
            if(aroundFlag){//若周边安装成功
                if(!PlatformConfigHelper.isServicesTomcat()){//排除云原生
                    if( result.isSuccess() ){
                        migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                        new MidLicenseService().pushMicroLicense(taskId, "");
                    }
                }else if(aroundFlag){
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
