package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.util.ZipUtil;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.util.PropUtil;

public class InitNewDBService extends  InstallBaseService {



    private void saveSqlFileNew(String taskId, String dbType, String dbName, String mainDb, String bindDbId) {
        // The sets drop duplicate paths, so a script found both by the scan and in sqlupgrade is
        // only stored once.
        Set<String> sqlfiles = new HashSet<>();
        List<String> ignoreList = new ArrayList<>();
        writeLog("initDB","","dbName="+dbName+",开始获取脚本文件");
        long dataStart = System.currentTimeMillis();
        List<String> allFile = getAllFile2(dbType, dbName, ignoreList, taskId);
        writeLog("initDB","","dbName="+dbName+",脚本文件获取完毕，耗时："+(System.currentTimeMillis()-dataStart)+" 毫秒");

        Set<String> ignoreSet = new HashSet<>(ignoreList);
        sqlfiles.addAll(allFile);
        //ec_securityframework 用户额外加入升级脚本
        if (dbName.equals("ec_securityframework")) {
            CopyVersionSql(dbType);
            String path = InstallConstant.ECOLOGY_INSTALL + "sql" + File.separator + "sqlupgrade" + File.separator + dbType + File.separator;
            File file = new File(path);
            if (file.exists()) {
                // File.list() returns null when the path is not a directory; isNotEmpty covers
                // both null and an empty listing.
                String[] list = file.list();
                if (ObjectUtils.isNotEmpty(list)) {
                    for (String fileName : list) {
                        sqlfiles.add(path + fileName);
                    }
                }
            }
        }

        List<String> exsitsFiles = SqlFileLogInfoManager.getInstance().queryExsitsFile(taskId, mainDb);
        Set<String> exsitsFileSet = new HashSet<>(exsitsFiles);

        //排除已经执行过的脚本
        writeLog("initDB","","开始处理已存在的脚本");
        long start = System.currentTimeMillis();
        if (ObjectUtils.isNotEmpty(exsitsFileSet)) {
            sqlfiles.removeAll(exsitsFileSet);
            //排除的文件也要从忽略名单中排除
            ignoreSet.removeAll(exsitsFileSet);
        }
        writeLog("initDB","","已存在的脚本处理完成，耗时："+(System.currentTimeMillis()-start)+" 毫秒");

        //如果是增量补充安装，需要排除其他状态为4的任务中已经执行的脚本
        if (isAdd(taskId)) {
            List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
            for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                List<String> exsitsFileList = SqlFileLogInfoManager.getInstance().queryExsitsFile(serverInstallTask.getTaskId(), mainDb);
                Set<String> exsitsFileSets = new HashSet<>(exsitsFileList);
                if (ObjectUtils.isNotEmpty(exsitsFileSets)) {
                    //已执行过的脚本
                    sqlfiles.removeAll(exsitsFileSets);
                    //排除的文件也要从忽略名单中排除
                    ignoreSet.removeAll(exsitsFileSets);
                }
            }

            //排除其他连主版本中已存在的脚本
            List<String> executedSqlFiles = new ArrayList<>();
            for (String sqlfile : sqlfiles) {
                File file = new File(sqlfile);
                // This check uses only the bare file name against mainDb, so a script already run
                // under any path or task is dropped.
                boolean b = SqlFileLogInfoManager.getInstance().checkExsits(mainDb, file.getName());
                if (b) {
                    executedSqlFiles.add(sqlfile);
                }
            }
            // Matches go into a separate list and are removed after the loop, because removing
            // from the set while iterating it would throw ConcurrentModificationException.
            sqlfiles.removeAll(executedSqlFiles);
        }


        //批量插入
        List<Object[]> batchArgs = new ArrayList<>();
        List<String> dbIds = new ArrayList<>();

        if (dbName.equals("eteams")) {
            //绑定的数据库可能多个
            if (isAdd(taskId)) {
                //补充安装复用首装成功的
                String successTaskId = ServerInstallTaskManager.getInstance().getCurrentTaskId();
                dbIds = ServerMachineManager.getInstance().getBindDB(successTaskId);
            } else {
                dbIds = ServerMachineManager.getInstance().getBindDB(taskId);
            }
        } else {
            dbIds.add(bindDbId);
        }

        Set<String> saved = new HashSet<>();

        writeLog("initDB","","开始组装需要执行的脚本文件的数据");
        long saveStart = System.currentTimeMillis();
        //需要执行的脚本文件
        for (String sqlfile : sqlfiles) {
            File file = new File(sqlfile);
            // The name stays empty when the path is not on disk, so such a script cannot match an
            // ignore entry and keeps status 0.
            String fileName = "";
            if (file.exists()) {
                fileName = file.getName();
            }

            // Status 0 marks a script to run, and status 5 marks one on the ignore list.
            int status = 0;
            if (ignoreSet.contains(fileName)) {
                //需执行的文件中，如果在忽略名单里面，则也要在忽略名单中也排除，避免重复插入
                saved.add(fileName);
                status = 5;
            }

            for (String dbId : dbIds) {
                // The row id is a random UUID with its dashes removed, so it is 32 hex characters.
                String id = UUID.randomUUID().toString().replace("-", "");
                batchArgs.add(new Object[]{id, "", sqlfile, fileName, taskId, dbId, mainDb, status});
            }
        }
        writeLog("initDB","","需要执行的脚本文件数据组装完成，耗时："+(System.currentTimeMillis()-saveStart)+" 毫秒");

        // Must come after the first loop: names already written with status 5 are removed here, so
        // the second loop does not insert them again.
        ignoreSet.removeAll(saved);
        //忽略名单中的
        writeLog("initDB","","开始组装白名单的脚本文件数据");
        long saveIgnoreStart = System.currentTimeMillis();
        for (String s : ignoreSet) {
            File file = new File(s);
            // An ignore entry that is not a file on disk is stored with the raw entry as its file
            // name.
            String fileName = s;
            if (file.exists()) {
                fileName = file.getName();
            }
            for (String dbId : dbIds) {
                String id = UUID.randomUUID().toString().replace("-", "");
                batchArgs.add(new Object[]{id, "", s, fileName, taskId, dbId, mainDb, 5});
            }
        }
        writeLog("initDB","","白名单的脚本文件保存完成，耗时："+(System.currentTimeMillis()-saveIgnoreStart)+" 毫秒");


        if (batchArgs.size() != 0) {
            SqlFileLogInfoManager.getInstance().saveFileBatch(batchArgs);
        }


        // Runs only after the batch insert, so the rows just written for this task and mainDb
        // exist and can be switched to the ignored status as well.
        updateOtherIgnoreSql(mainDb,taskId);



    }

    public  void updateOtherIgnoreSql(String dbName,String taskId){
        List<String> ignoreSql = SqlFileLogInfoManager.getInstance().getIgnoreSql(dbName);
        // With no ignore entries for this database, nothing is updated.
        if(ObjectUtils.isEmpty(ignoreSql)){
            return;
        }

        //对其他在白名单中的sql也要设置为忽略状态
        List<Object[]> updatebatchArgs = new ArrayList<>();
        for (String sqlFileName : ignoreSql) {
            // The argument order must match the placeholders used by updateFileBatch: status,
            // task, database, file name.
            updatebatchArgs.add(new Object[]{5, taskId, dbName, sqlFileName});
        }


        if (updatebatchArgs.size() != 0) {
            SqlFileLogInfoManager.getInstance().updateFileBatch(updatebatchArgs);
        }

    }

    public JsonResponse queryDBBindInfo(String taskId) {
        Map<String, Object> result = new HashMap<>();
        //查询服务列表
        List<Map<String, Object>> dbList = ServerMachineManager.getInstance().getServiceList(taskId);
        result.put("serviceList", dbList);

        //查询已保存的连接信息
        List<ConnectionDb> allConnectionInfo = ConnectionDbManager.getInstance().getAllConnectionInfo();

        List<Map<String, Object>> dbBindList = new ArrayList<>();
        for (ConnectionDb connectionDb : allConnectionInfo) {
            Map<String, Object> dbMap = new HashMap<>();
            dbMap.put("id", connectionDb.getId());
            // The address is shown as ip:port. The bound services are looked up once per saved
            // connection.
            dbMap.put("ip", connectionDb.getIp()+":"+connectionDb.getPort());
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryBindDBByIp(taskId,connectionDb.getIp(),connectionDb.getPort());
            dbMap.put("serviceList", mapList);
            dbBindList.add(dbMap);
        }
        result.put("dbBindList", dbBindList);


        return successed(result);

    }

    public JsonResponse saveDBBind(String taskId, List<Map<String, Object>> mapList) {
        for (Map<String, Object> map : mapList) {
            String dbId = (String) map.get("id");
            // Each entry needs an "id" and a "serviceList" of names. A null list throws
            // NullPointerException.
            List<String> serviceList = (List<String>) map.get("serviceList");
            for (String service : serviceList) {
                ServerMachineManager.getInstance().updateDBIdByService(dbId, taskId, service);
            }
        }
        return successed(true);
    }

    private JsonResponse checkIpAndPort(String ip, int port) {
        String ipRegx = "((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}";
        Pattern ipPatten = Pattern.compile(ipRegx);
        Matcher ipMatcher = ipPatten.matcher(ip);
        if (!ipMatcher.matches()) {
            return failed("ip格式不正确");
        }

        String portRegx = "([0-9]|[1-9]\\d{1,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5])";
        Pattern portPatten = Pattern.compile(portRegx);
        Matcher portMatcher = portPatten.matcher(String.valueOf(port));
        if (!portMatcher.matches()) {
            return failed("端口号格式不正确");
        }
        // Null means both checks passed.
        return null;
    }

    public JsonResponse cancelDBBind(String taskId, List<String> serviceList) {
        for (String s : serviceList) {
            // Passing null as the db id unbinds each listed service.
            ServerMachineManager.getInstance().updateDBIdByService(null, taskId, s);
        }
        return successed(true);
    }

    public JsonResponse deletedDBBind(String taskId, String id) {
        ServerMachineManager.getInstance().updateDBId(id, taskId);
        ConnectionDbManager.getInstance().deleteById(id);
        return successed(true);
    }

    public JsonResponse selectDBBind(String taskId, String serviceName) {
        Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
        String mainDb = (String)map.get("main_db");
        Integer crossDb = (Integer)map.get("cross_db");
        //如果是跨库查询库，则需要特殊处理
        if(crossDb==1){
            List<String> dBlistForCross = getDBlistForCross(taskId);
            if(ObjectUtils.isEmpty(dBlistForCross)){
                writeLog("跨库查询服务获取失败,serviceName="+serviceName);
                return failed("跨库查询服务获取失败");
            }

            return successed(dBlistForCross);
        }

        //首先得到同一个数据库使用的所有模块
        List<String> dBlist = getDBlist(mainDb,taskId);
        List<Map<String,Object>> mapList = new ArrayList<>();
        for (String db : dBlist) {
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryMicroByDbName(db);
            if (list != null) {
                List<Map<String, Object>> collect = list.stream()
                    .filter(s -> {
                        Integer isMerge = (Integer)s.get("is_merge");
                        // Merged rows (is_merge 1) count only when they belong to this task.
                        if (isMerge != null && isMerge == 1) {
                            String task_id = (String)s.get("task_id");
                            if (!taskId.equals(task_id)) {
                                return false;
                            }
                        }
                        return true;
                    }).collect(Collectors.toList());

                mapList.addAll(collect);
            }
        }
        //然后在该任务中查询服务是否存在
        List<String> collect = mapList.stream().filter(s -> {
            //排除未安装的服务
            String serverName = (String)s.get("server_name");
            // Keeps only services installed in this task, and leaves out the service being asked
            // about.
            boolean exists = ServerMachineManager.getInstance().isExists(taskId, serverName);
            if (!exists) {
                return false;
            }
            //去除自己
            if (serviceName.equals(serverName)) {
                return false;
            }
            return true;
        }).map(s -> {
            return (String)s.get("server_name");
        }).collect(Collectors.toList());

        return successed(collect);

    }

    private List<String> getDBlist(String dbName,String taskId){
        List<String> dbList = new ArrayList<>();

        String ecFlow = DBUtil.getFinalDB(taskId,"ec_flow");
        String ecWeaverWfp = DBUtil.getFinalDB(taskId,"ec_weaver_wfp");

        // Names are compared after DBUtil.getFinalDB resolves them for the task. ec_flow and
        // ec_weaver_wfp form one group; eteams, ec_weaver_my and ec_i18n form another.
        if(dbName.equals(ecFlow) ||  dbName.equals(ecWeaverWfp)  ){
            dbList.add(ecFlow);
            dbList.add(ecWeaverWfp);
        }

        String eteams = DBUtil.getFinalDB(taskId,"eteams");
        String ecWeaverMy = DBUtil.getFinalDB(taskId,"ec_weaver_my");
        String ecI18n = DBUtil.getFinalDB(taskId,"ec_i18n");

        if(dbName.equals(eteams) || dbName.equals(ecWeaverMy) || dbName.equals(ecI18n)){
            dbList.add(eteams);
            dbList.add(ecWeaverMy);
            dbList.add(ecI18n);
        }

        // A database outside both groups stands alone.
        if(dbList.size()==0){
            dbList.add(dbName);
        }
        return dbList;

    }

    private List<String> getDBlistForCross(String taskId){
        List<String> crossDBService = ServerMachineManager.getInstance().queryCrossDBService(taskId);
        // May return the empty or null result as it is; callers test it with isEmpty, which treats
        // both as empty.
        if(ObjectUtils.isEmpty(crossDBService)){
            return crossDBService;
        }

        //查询ebuilder集成服务
        String ecEbuilderForm = DBUtil.getFinalDB(taskId,"ec_ebuilder_form");
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByDB(taskId, ecEbuilderForm);
        if(ObjectUtils.isEmpty(mapList)){
            return null;
        }
        Set<String> ebuildService = new HashSet<>();
        for (Map<String, Object> map : mapList) {
            ebuildService.add((String)map.get("server_name"));
        }
        // The ebuilder form service names are added to the list the manager returned.
        crossDBService.addAll(ebuildService);
        return crossDBService;

    }

    public JsonResponse createDownloadFile(Integer onlyDB,String taskId) {

        String fileName = "E10数据库建库建用户说明文档";
        String path = RuntimeUtil.getWebAppRootPath()+File.separator+"download"+File.separator+fileName+".zip";
        String ip_use = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        // This is the default link on the local intranet IP at port 9081. A non-blank emonitorUrl
        // replaces its host part.
        String downLoadUrl = "http://" + ip_use + ":9081/cd/downloadFile?fileName="+fileName+".zip";
        String emonitorUrl = InstallConfigUtil.getConfig(taskId,"emonitorUrl");
       // A supplementary install with no emonitorUrl of its own falls back to the one from the
       // successful task.
       if(StringUtils.isBlank(emonitorUrl)&&isAdd(taskId)){
           String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
           emonitorUrl = InstallConfigUtil.getConfig(successTaskId,"emonitorUrl");
       }

        if(StringUtils.isNotBlank(emonitorUrl)){
            downLoadUrl = emonitorUrl+"/cd/downloadFile?fileName="+fileName+".zip";
        }


        InstallMergeService installMergeService = new InstallMergeService();
        installMergeService.updateDB(taskId);

        File sourceDir = new File(InstallConstant.SCRIPT_FILE_PATH+taskId);
        try {
            // Clears this task's script directory before any scripts are generated, so the zip
            // holds only this run's output. A failed delete is logged and the method carries on.
            FileUtils.deleteDirectory(sourceDir);
        } catch (IOException e) {
            writeErrorLog("清除script目录失败，原因：",e);
        }

        if(onlyDB!=null&&onlyDB!=0) {
            new File(InstallConstant.ECOLOGY_DATA);
            new File(InstallConstant.ECOLOGY_DATA_ADD);

            //判断是否绑定了数据库
            JsonResponse jsonResponse = incrementBindDB(taskId);
            if (jsonResponse != null) {
                return jsonResponse;
            }



            String dbType = "";
            // The dbType is chosen in three steps, each overriding the last: the stored constant,
            // then the task config, then for a supplementary install the DB type of the successful
            // task.
            String value = InstallConfigConstant.getValue(taskId + "_" + "dbType");
            if (StringUtils.isNotBlank(value)) {
                dbType = value;
            }
            String config = InstallConfigUtil.getConfig(taskId, "dbType");
            if (StringUtils.isNotBlank(config)) {
                dbType = config;
            }

            //补充安装的连数据库配置复用首装的
            if (isAdd(taskId)) {
                String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                dbType = DBUtil.getDBType(successTaskId);
            }

            getSqlFile(dbType, taskId);
        }


        sourceDir = new File(InstallConstant.SCRIPT_FILE_PATH+taskId);

        if(!sourceDir.exists()){
            return failed("没有需要执行的数据库脚本，直接点下一步");
        }


        String autoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
        String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");

        //补充安装复用首装的dbMode
        if(isAdd(taskId)){
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            dbMode = InstallConfigUtil.getConfig(successTaskId, "dbMode");
        }

        // When the bundled MySQL or inner mode is in use, no zip is built, even though scripts may
        // have been generated above.
        if ((StringUtils.isNotEmpty(autoMysql) && "1".equals(autoMysql)) || "inner".equals(dbMode)) {
            return failed("已使用安装包自带的数据库，直接点击下一步");
        }

        File file = new File(path);
        // The existence of the zip file afterwards is the only signal that zipping worked.
        ZipUtil.zip(InstallConstant.SCRIPT_FILE_PATH+taskId,path);
        if(file.exists()){
            return successed(downLoadUrl);
        }else{
            return failed("数据库建库脚本生成失败");
        }

    }


    private JsonResponse incrementBindDB(String taskId) {
        //补充安装的微服务容器可能绑定了主版本不存在的数据库，需要根据相同的模块重新绑定数据库
        if (isAdd(taskId)&&!isAddEbuilder(taskId)) {
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskId(taskId, "E10_MICRO", 0);
            if (ObjectUtils.isEmpty(maps)) {
                return null;
            }
            for (Map<String, Object> map : maps) {
                String serverName = (String)map.get("server_name");
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
                String mainDb = (String)micro.get("main_db");

                if (StringUtils.isBlank(mainDb)) {
                    // A service with no main_db has its binding cleared.
                    MicroServerManager.getInstance().updateDB(taskId, serverName, null, null);
                    continue;
                }
                String dbIdByDBName = DBUtil.getDBIdByDBName(mainDb);
                if (StringUtils.isNotBlank(dbIdByDBName)) {
                    MicroServerManager.getInstance().updateDB(taskId, serverName, dbIdByDBName, null);
                }
            }
            int count = MicroServerManager.getInstance().countDbNoBind(taskId);
            // If every service is now bound, and the install is neither a fusion nor a split,
            // there is nothing to run and the user is told to go on.
            if (count == 0&&!isFusion(taskId)&&!isSplit(taskId)) {
                return failed("补充安装的服务使用的数据库均已存在，无需执行脚本，直接点击下一步");
            }
            return null;
        }
        return null;

    }
}
