/*
 * Drives the server-split workflow: recording task steps, listing merged servers, exporting the
 * split selection, pre-checking the source database, then stopping, backing up and splitting
 * servers and rewriting platform data. Steps share state through SplitConfigManager. exportVersion
 * stores the comma-joined server ids under the task id, and startSplit and lastModifyBaseData read
 * them back, so exportVersion must run first. startSplit stops and backs up the services. split
 * then pushes configuration, optionally splits the database, rewrites the nginx configuration,
 * starts services, fixes base and upgrade data and finally records package versions. Progress is
 * logged and pushed to a target page through logAndSendWs from the parent SplitService.
 */
package weaver.monitor.rule.common.ui.services.split.server;

import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.entity.remerge.RemergePackageVersion;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.mapper.RemergePackageVersionMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.mapper.SplitServerMapper;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.utils.DataBaseParseUtil;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;
import weaver.monitor.rule.common.ui.constant.SplitServerConstant;
import weaver.monitor.rule.common.ui.constant.SplitServerStepConstant;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.split.common.SplitServerHelper;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.vo.split.SplitPerCheckResultVO;
import weaver.monitor.rule.common.ui.vo.split.SplitServerSearchStepVO;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.vo.dto.ServerMachineModuleDTO;

/**
 * Process-wide singleton reached through getInstance. The private constructor and the holder class
 * ensure only one instance is built.
 */
public class SplitServerService extends SplitService{
    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);
    /**
     * Spring beans are looked up once, when the singleton is first created, so the Spring context
     * must be ready before getInstance is first called.
     */
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean
            (ServerMachineMapper.class);
    private ToolUpgradeServices toolUpgradeServices = new ToolUpgradeServices();

    private SplitServerMapper splitServerMapper = SpringContextUtil.getBean(SplitServerMapper.class);
    private RemergePackageVersionMapper remergePackageVersionMapper = SpringContextUtil.getBean(RemergePackageVersionMapper.class);

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);	
    private SplitServerHelper splitServerHelper = SplitServerHelper.getInstance();
    private SplitServerDatabaseService splitServerDatabaseService = SplitServerDatabaseService.getInstance();
    private SplitServerService() {

    }

    public Object perSplitCheck() {
        return null;
    }

    private static class SplitServerServiceHolder {
        /**
         * The holder class is loaded lazily on the first getInstance call, which gives thread-safe
         * one-time construction without explicit locking.
         */
        private static final SplitServerService SPLITSERVERSERVICE = new SplitServerService();
    }

    public static SplitServerService getInstance() {
        return SplitServerServiceHolder.SPLITSERVERSERVICE;
    }

    /**
     * Upserts one step row keyed by task_id plus operation among enabled rows. Both paths stamp
     * the same modify time; only the insert path adds create time, a random UUID id and enable=1.
     */
    public SplitServerTaskStep saveSplitTask(SplitServerTaskStep splitServerTask) {
        // This wrapper is used for the existence count and again, with ordering and a limit
        // appended, to fetch the saved row. Both queries therefore match the same task, operation
        // and enable=1 filter.
        QueryWrapper<SplitServerTaskStep> qw = new QueryWrapper<>();
        qw.eq("task_id", splitServerTask.getTaskId())
                .and(wapper -> {
                    wapper.eq("operation", splitServerTask.getOperation());
                })
                .and(wapper -> {
                    wapper.eq("enable", 1);
                });
        Long count = splitServerMapper.selectCount(qw);
        long time = System.currentTimeMillis();
        Date now = new Date(time);
        splitServerTask.setModifyTime(now);
        // When a matching row exists, it is updated in place instead of inserting a duplicate step
        // for the same operation.
        if (count > 0) {
            LambdaUpdateWrapper<SplitServerTaskStep> lambdaUpdateWrapper = new LambdaUpdateWrapper<>();
            lambdaUpdateWrapper.eq(SplitServerTaskStep::getTaskId, splitServerTask.getTaskId())
                    .eq(SplitServerTaskStep::getOperation, splitServerTask.getOperation())
                    .eq(SplitServerTaskStep::getEnable, splitServerTask.getEnable());
            splitServerMapper.update(splitServerTask, lambdaUpdateWrapper);
        } else {
            splitServerTask.setCreateTime(now);
            splitServerTask.setId(UUID.randomUUID().toString());
            splitServerTask.setEnable(1);
            splitServerMapper.insert(splitServerTask);
        }
        // last("limit 1") appends raw SQL, so the newest row by modify_time is returned even if
        // several enabled rows match.
        return splitServerMapper.selectOne(qw.orderByDesc("modify_time").last("limit 1"));
    }

    /**
     * 创建任务id
     * @param isNew
     * @return
     */
    public Object createTaskId(boolean isNew) {
        // Starts a new task with a random UUID and points it at the GET_ALL_SERVER step, the first
        // step of the flow.
        return new SplitServerSearchStepVO(UUID.randomUUID().toString(), SplitServerStepConstant.GET_ALL_SERVER.getStepName());
    }

    /**
     * 拆分导出版本
     * @param requestBody
     * @param splitServerTask
     * @return
     * @throws Exception
     */
    public Object exportVersion(Map<String, Object> requestBody, SplitServerTaskStep splitServerTask) throws Exception {

        // The request's "ids" list is cast without checks. A missing key gives a null list and the
        // loop below then throws.
        List<String> ids = (ArrayList<String>) requestBody.get("ids");
        Set<String> allServer = new HashSet<>();
        // Each selected id is widened to every instance sharing its server name. For example,
        // picking one instance of a server deployed on two machines stores both ids. The set
        // removes repeats when two picked ids share a name.
        for (String id : ids) {
            String serverName = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0).getServerName();
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName)) {
                allServer.add(serverInfo.getId());
            }
        }
        // The task id itself is the property key. startSplit and lastModifyBaseData later split
        // this value on commas.
        SplitConfigManager.setProp(splitServerTask.getTaskId(), String.join(",", allServer));
        Integer splitDb = (Integer) requestBody.get("splitDB");
        // splitDB defaults to 1 when the request omits it. It is recorded per task by
        // DBUtil.splitDB, and only value 1 triggers the database pre-check below.
        if(splitDb == null) {
            splitDb = 1;
        }
        DBUtil.splitDB(splitServerTask.getTaskId(),splitDb);
        splitServerHelper.setBeforeServerDB(splitServerTask);
        if(splitDb==1) {
        	// A failed pre-check returns the result object itself, with per-table details, instead
        	// of a plain success response.
        	SplitPerCheckResultVO splitPerCheckResultVO = splitPreCheck(splitServerTask, ids);
            if(splitPerCheckResultVO.isSuccess()) {
            	return HttpResponse.createInstance(true);
            }else {
            	return splitPerCheckResultVO;
            }
            
        }
        return HttpResponse.createInstance(true);
    }

    /**
     * 获取所有服务器
     * @return
     */
    public Object getAllServer() {
        Map<String, List<ServerMachineModuleDTO>> rs = new HashMap<>();
        for (ServerMachineModuleDTO serverMachineModuleDTO : serverMachineMapper.selectMergeServerMachineModule()) {
            String module = serverMachineModuleDTO.getModule();
            List<ServerMachineModuleDTO> servers = rs.get(module);
            if (servers == null) {
                servers = new ArrayList<>();
            }
            // A linear scan over the module's list detects a server name already added. Later rows
            // with that name are skipped before any version lookup.
            boolean hasInclude = false;
            for (ServerMachineModuleDTO smmd : servers) {
                if (smmd.getServerName().equals(serverMachineModuleDTO.getServerName())) {
                    hasInclude = true;
                    break;
                }
            }
            if (hasInclude) {
                continue;
            }
            serverMachineModuleDTO.setVersion(toolUpgradeServices.getSingleMaxVersionByServerName(serverMachineModuleDTO.getServerName()));
            servers.add(serverMachineModuleDTO);
            // The map entry is written only after a new server is added, so a module appears in
            // the result only once it has at least one server.
            rs.put(module, servers);
        }
        return rs;
    }

    /**
     * 拆分前预检
     * @param requestBody
     * @param splitServerTask
     * @return
     * @throws Exception
     */
    public Object perCheck(Map<String, Object> requestBody, SplitServerTaskStep splitServerTask) throws Exception {
        logger.info("【拆分】【拆分前预检】开始");

        List<String> ids = (ArrayList<String>) requestBody.get("ids");
        // Loads the pre-split servers with their included children and logs them.
        List<MergeServerVO> beforeFusionServers = splitServerHelper.getBeforeSplitServerAndInclude(splitServerTask, null);
        logger.info("【拆分】【拆分前预检】拆分前服务详细信息:{}", beforeFusionServers);
        return null;
    }

    /**
     * 执行拆分前预检
     * @return 提示信息
     * @throws Exception
     */
    public SplitPerCheckResultVO splitPreCheck(SplitServerTaskStep splitServerTask, List<String> ids) throws Exception {
        //获取拆分前服务
        List<MergeServerVO> beforeMergeServers = splitServerHelper.getBeforeSplitServerAndInclude(splitServerTask, null);
        //获取拆分前数据库
        Map<String, DataSourceInfo> beforeServerDB = splitServerHelper.getNowServerDB(beforeMergeServers);
        if(beforeServerDB.size() == 0) {
        	throw new BaseException("19010", "没找到要拆分数据库");
        }
        return splitPreCheckDB(beforeServerDB);
    }
    
    /**
     * 检查拆分前数据库的表数据量及唯一索引
     * @param beforeServerDB
     * @return
     * @throws Exception 
     */
    public static SplitPerCheckResultVO splitPreCheckDB(Map<String, DataSourceInfo> beforeServerDB) throws Exception {
    	 SplitPerCheckResultVO splitPerCheckResultVO = new SplitPerCheckResultVO();
         // The platform's short database codes are mapped to DbType names: "pg" becomes
         // "postgresql" and "st" becomes "oscar". Other codes are passed through lowercased.
         String dbTypeAl = DBUtil.getDBType().toLowerCase();
         if(dbTypeAl.equals("pg")) {
        	 dbTypeAl = "postgresql";
         }else if(dbTypeAl.equals("st")){
        	 dbTypeAl = "oscar";
         }
         DbType dbType = DbType.of(dbTypeAl.toLowerCase());
         DataSourceInfo checkDb = null;
         
        //任意获取一个拆分前库遍历即可
		checkDb = beforeServerDB.get(beforeServerDB.keySet().toArray()[0]);
		DataSource srcDataSource = weaver.monitor.rule.common.syncData.utils.DBUtil.createdDataSource(checkDb.getDriver(), checkDb.getUrl(),
		        checkDb.getUsername(), checkDb.getPassword(), checkDb.getDatasourceName());
		//检查表数据量
		List<String> allTables = DataBaseParseUtil.getAllTableNames(checkDb.getDatasourceName(), srcDataSource, dbType);
		for (String tableName : allTables) {
		    Long tableCount = DataBaseParseUtil.getTableCount(tableName, srcDataSource, dbType);
		    splitPerCheckResultVO.putTableCount(tableName,tableCount);
		    // The threshold defaults to 50000 rows and is read from configuration on every table.
		    // A non-numeric value throws NumberFormatException.
		    Long count = Long.parseLong(SplitConfigManager.getProp("split.pre.check.table-count", "50000"));
		    // A null count means counting the table failed. It is reported as a keyword problem in
		    // the table name, and the unique-key check is skipped for that table.
		    if (tableCount == null) {
		        logger.error("表:{},存在关键字异常，请确认", tableName);
		        splitPerCheckResultVO.putTableCountFailedResult(tableName, tableName + "存在关键字异常，请确认");
		        splitPerCheckResultVO.setSuccess(false);
		        continue;
		    }
		    // Only strictly larger tables need a unique key. With the default threshold, 50000
		    // rows passes, while 60000 rows with no unique key fails the check.
		    if (tableCount > count) {
		        if (DataBaseParseUtil.getTableUniqueKey(tableName, checkDb, dbType) == null) {
		            splitPerCheckResultVO.putTableCountFailedResult(tableName, tableName + "表数据量超过" + count + "条，且没有唯一索引。请创建唯一索引");
		            splitPerCheckResultVO.setSuccess(false);
		        }
		    }
		}
        return splitPerCheckResultVO;
    }

    /**
     * 执行拆分开始按钮
     * @param targetPage 结果推送页面
     * @param splitServerTask 拆分任务
     * @return
     */
    public Object startSplit(String targetPage, SplitServerTaskStep splitServerTask) {
        Map<String, Object> rs = new HashMap<>();
        String ids = SplitConfigManager.getProp(splitServerTask.getTaskId(), null);

        //1、中断关联进程
        String msg = "【拆分】【执行拆分】开始停止待拆分服务";
        logAndSendWs(targetPage, msg);
        // Each stored id is stopped through ServerAction with a single-entry request map holding
        // just the id.
        for (String id : ids.split(",")) {
            Map<String, Object> stopRq = new HashMap<>();
            stopRq.put("id", id);
            ServerAction.getInstance().stopServer(stopRq);

        }
        msg = "【拆分】【执行拆分】开始停止受影响服务(非待拆分服务，但数据库即将被拆分)";
        logAndSendWs(targetPage, msg);
        msg = "【拆分】【执行拆分】开始处理旧服务文件夹(备份)";
        logAndSendWs(targetPage, msg);
        for (String id : ids.split(",")) {
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0);
            File srcServerDir = new File(serverInfo.getServerDir());
            // The master monitor backs up locally. Any other machine is asked over HTTP (COPY_DIR
            // to the robot service) to do the packing on its side.
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                //主监控调用本地工具为服务文件夹打包
                if (!new File(SplitServerConstant.SPLIT_SERVER_PACKAGE_BACKUP_PATH).exists()) {
                    new File(SplitServerConstant.SPLIT_SERVER_PACKAGE_BACKUP_PATH).mkdirs();
                }
                // The zip is named after the server plus the current millisecond time, so repeated
                // backups of the same server do not overwrite each other.
                ZipUtils.packDir(srcServerDir, new File(SplitServerConstant.getBackupPathForTask(splitServerTask.getTaskId()), serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip"));
                // The folder is moved into the task backup directory after zipping. A failed
                // rename aborts the whole call with code 11111, leaving later servers unprocessed.
                boolean mv = srcServerDir.renameTo(new File(SplitServerConstant.getBackupPathForTask(splitServerTask.getTaskId()), srcServerDir.getName()));
                if (!mv) {
                    throw new BaseException("11111", "备份原服务失败，无法移动源文件");
                }
            } else {
                //主监控发送信息给robot打包
                Map<String, Object> resultChmodMap = new HashMap<>();
                resultChmodMap.put("srcPath", srcServerDir.getAbsolutePath());
                // ${monitor.home} is left as a literal placeholder in the request for the robot
                // side to resolve.
                resultChmodMap.put("zipPath", "${monitor.home}/splitServer/package/backup/" + serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip");
                resultChmodMap.put("targetPath", "${monitor.home}/splitServer/package/backup");
                HttpClient.doPostSecurity("COPY_DIR", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), resultChmodMap);
            }
            msg = String.format("服务(%s)备份完成", serverInfo);
            logAndSendWs(targetPage, msg);
        }
    
        String splitType = SplitConfigManager.getProp("split.db.type", "1");
        String splitAction = SplitConfigManager.getProp("split.db.action", "0");

        // Script generation runs only when this task splits its database, split.db.type is "1" and
        // split.db.action is "0". The response then carries a download path for the task's script
        // zip, and the user must run the scripts manually.
        if(DBUtil.isSplitDB(splitServerTask.getTaskId()) && splitType.equals("1") && splitAction.equals("0")){
            try {
                splitServerDatabaseService.generateScriptFile(splitServerTask);
            } catch (Exception e) {
                // The checked exception is rethrown unchecked, because this method declares no
                // throws clause.
                throw new RuntimeException(e);
            }
            msg = "停止服务、备份已完成。请点击\"导出脚本\"，按照导出的手册在数据库执行拆分数据库脚本，完成后请点击下一步继续";
            logAndSendWs(targetPage, msg);
            rs.put("msg", msg);
            rs.put("data", "/cd/downloadFile?fileName=拆分数据库脚本_" + splitServerTask.getTaskId()+ ".zip");
        	return successed(rs);
        }

        msg = "停止服务、备份已完成，请点击下一步继续";
        logAndSendWs(targetPage, msg);
        rs.put("msg", msg);
        rs.put("data", null);
    	return successed(rs);
    }

    /**
     * 执行拆分
     * @param targetPage 结果推送页面
     * @param splitServerTask 拆分任务
     * @return
     */
    public Object split(String targetPage, SplitServerTaskStep splitServerTask) throws Exception {
        //1、拆分nacos
        String msg = "【拆分】【执行拆分】开始推送nacos配置";
        logAndSendWs(targetPage, msg);
        // Configuration for the new servers is pushed through InstallMicroService.pushSplitNacos
        // for this task.
        new InstallMicroService().pushSplitNacos(splitServerTask.getTaskId());
        //2、拆分数据库
        SplitConfigManager.getProp("split.db.type", "1");
        String splitAction = SplitConfigManager.getProp("split.db.action", "0");
        // The database is split automatically only when split.db.action is "1". Under the default
        // "0", startSplit has already generated the scripts for a manual run instead.
        if(splitAction.equals("1")){
            msg = "【拆分】【执行拆分】开始拆分数据库";
            logAndSendWs(targetPage, msg);
            // A false result stops the split before nginx and service changes and returns the
            // failure text.
            if(!splitServerDatabaseService.splitDatabase(splitServerTask)){
                msg = "【拆分】【执行拆分】拆分数据库失败";
                return msg;
            }
        }

        //3、切换分发
        msg = "【拆分】【执行拆分】开始修改nginx配置";
        logAndSendWs(targetPage, msg);
        boolean newNgnixConfig = false;
        // Any error from the nginx rewrite, including Errors, is logged and swallowed. The flow
        // continues, and the flag reported to the page stays false.
        try {
            newNgnixConfig = new InstallAroundService().createNewNgnixConfig(splitServerTask.getTaskId());
        } catch (Throwable e) {
            logger.error("修改nginx配置error", e);
            e.printStackTrace();
        }
        msg = String.format("【拆分】【执行拆分】修改nginx配置:%s", newNgnixConfig);
        logAndSendWs(targetPage, msg);
        //4、启动拆分后服务
        if (!ContainerUtil.isContainerDeploy()) {
            try {
                msg = "【拆分】【执行拆分】开始执行启动服务命令";
                logAndSendWs(targetPage, msg);
                new InstallMicroService().startServer(splitServerTask.getTaskId());
                msg = "【拆分】【执行拆分】启动服务命令执行完成";
                logAndSendWs(targetPage, msg);
            } catch (Throwable e) {
                logger.error("【拆分】【执行拆分】拆分服务启动失败", e);
                msg = "【拆分】【执行拆分】拆分服务启动失败";
                logAndSendWs(targetPage, msg);
                return msg;
            }
        }

        //5、修改原有数据信息
        //原基础数据
        lastModifyBaseData(targetPage, splitServerTask);
        //原升级文件数据等
        lastModifyUpgradeFileAndData(targetPage, splitServerTask);
        //6、容器化打包
        if (ContainerUtil.isContainerDeploy()) {
            msg = "【拆分】【执行拆分】开始打容器化镜像";
            logAndSendWs(targetPage, msg);
            // Images are built for every server machine registered under this task id.
            List<ServerMachine> serverMachines = MicroServerManager.getInstance().queryAllServerByTaskId(splitServerTask.getTaskId());
            ContainerUtil.makingImages(serverMachines.stream().map(ServerMachine::getId).collect(Collectors.toList()));
            msg = "【拆分】【执行拆分】容器化镜像完成";
            logAndSendWs(targetPage, msg);
        }

        // Version rows are written only once every earlier step has finished without an early
        // return.
        writeVersionToDb(splitServerTask);
        msg = "【拆分】【执行拆分】已完成!";
        logAndSendWs(targetPage, msg);
        return msg;
    }

    /**
     * Writes one version row per standalone after-split server and one per child of each combined
     * server, all tagged with the task id and the current maximum package label. For after-servers
     * [X without children, Y with children a and b], this inserts three rows: X with isMicro 1,
     * and Y/a and Y/b with isMicro 0.
     */
    public void writeVersionToDb(SplitServerTaskStep splitServerTask){
        String packageclass = "weaver.monitor.upgrade.adapter.repository.impl.EcologyUpListRepositoryImpl";
        String maxLabel = null;
        Class<?> classInstance = null;
        try {
            // The repository class is loaded by name and called reflectively through a new
            // no-argument instance. Any failure, such as a missing class or method, becomes
            // BaseException 80001.
            classInstance = Class.forName(packageclass);
            Method method = classInstance.getMethod("getMaxLableInEm");
            Object instance = classInstance.newInstance();
            Object result = method.invoke(instance);
            maxLabel = (String)result;

        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("80001","获取包版本失败");
        }
        List<MergeServerVO> afterServers = SplitServerHelper.getInstance().getAfterSplitServerAndInclude(splitServerTask);
        for (MergeServerVO afterServer : afterServers) {

            // A null or empty child list marks a standalone microservice.
            if(afterServer.getChildServer()==null||afterServer.getChildServer().size()==0){
                RemergePackageVersion data = RemergePackageVersion.builder()
                        .afterServer(afterServer.getServerName())
                        .enable(1)
                        .taskId(splitServerTask.getTaskId())
                        .packageNumber(maxLabel)
                        .serverVersion(getServersion(afterServer.getServerName()))
                        .isMicro(1).build();
                remergePackageVersionMapper.insert(data);
                continue;
            }

            for (MergeServerVO mergeServerVO : afterServer.getChildServer()) {
                RemergePackageVersion data = RemergePackageVersion.builder()
                        .afterServer(afterServer.getServerName())
                        .afterIncludeServer(mergeServerVO.getServerName())
                        .enable(1)
                        .taskId(splitServerTask.getTaskId())
                        .packageNumber(maxLabel)
                        .serverVersion(getServersion(mergeServerVO.getServerName()))
                        .isMicro(0).build();
                remergePackageVersionMapper.insert(data);
              
            }
        }
    }

    /**
     * Reflectively calls getSingleMaxVersionByServerName on a new repository instance to get the
     * latest version for one server name. Any failure becomes BaseException 80001.
     */
    private String getServersion(String serverName) {
        String serversionClass = "weaver.monitor.upgrade.adapter.repository.impl.MicroserviceVersionRepositoryImpl";
        String maxLabel = null;
        Class<?> classInstance = null;
        try {
            classInstance = Class.forName(serversionClass);
            Method method = classInstance.getMethod("getSingleMaxVersionByServerName",String.class);
            Object instance = classInstance.newInstance();
            Object result = method.invoke(instance,serverName);
            maxLabel = (String)result;
            return  maxLabel;
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("80001","获取服务版本失败");
        }
    }

    /**
     * 拆分后处理运维平台基础数据
     *   1、逻辑删除拆分前服务在server_machine、micro_server、merge_module中的数据
     *   2、server_install_task状态改为已完成，逻辑删除不属于已完成任务的merge_module数据
     *   3、修改新服务的server_machine-db_bind为1
     *   4、未拆分数据库时，处理拆分出服务的micro_server-data_id及server_machine-db_id
     */
    public void lastModifyBaseData(String targetPage, SplitServerTaskStep splitServerTask){
        String ids = SplitConfigManager.getProp(splitServerTask.getTaskId(), null);
        String msg = "【拆分】【执行拆分】开始处理运维平台基础数据";
        logAndSendWs(targetPage, msg);
        List<ServerInfo> beforeServerInfos = new ArrayList<>();
        for (String id : ids.split(",")){
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            // A null lookup is skipped, and the first instance stands for the server name in the
            // deletes below.
            if(serverInfos != null){
                beforeServerInfos.addAll(serverInfos);
            }
            if(serverInfos != null && serverInfos.size() > 0){
                ServerInfo serverInfo = serverInfos.get(0);
                //server_machine处理数据
                int serverMachineChanges = jdbcTemplate.update("update server_machine set deleted = 1 where server_name=? and task_id<>?", serverInfo.getServerName(), splitServerTask.getTaskId());
                int microServerChanges = jdbcTemplate.update("update micro_server set deleted = 1 where server_name = ? and task_id<>?", serverInfo.getServerName(), splitServerTask.getTaskId());
                int mergeModuleChanges = jdbcTemplate.update("update merge_module set deleted = 1 where service_name = ? and task_id<>?", serverInfo.getServerName(), splitServerTask.getTaskId());
                logger.info("逻辑删除旧服务({})数据:server_machine:{},micro_server:{},merge_module:{}", serverInfo.getServerName(), serverMachineChanges, microServerChanges, mergeModuleChanges);
            }
        }

        //server_install_task处理数据
        ServerInstallTaskManager.getInstance().updateTask(splitServerTask.getTaskId(), Integer.valueOf(4));
        logger.info("处理server_install_task数据完成");
        //修改当前task在micro_server的状态
        MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", splitServerTask.getTaskId());
        //merge_module处理数据
        jdbcTemplate.update("update merge_module set deleted=1 where task_id not in (select task_id from server_install_task where status=4 and deleted=0) and deleted=0");
        logger.info("处理merge_module数据完成");
        //处理server_machine db_bind数据
        jdbcTemplate.update("update server_machine set db_bind=1 where task_id=?", splitServerTask.getTaskId());
        logger.info("处理server_machine db_bind数据:task_id:{},db_bind:{}", splitServerTask.getTaskId(), 1);

        //处理拆分中的data_id和db_id
        if(DBUtil.isSplitDB(splitServerTask.getTaskId())){
            return;
        }
        // Only entries flagged isSplit are processed; servers that stay unchanged keep their ids.
        List<SplitServerHelper.SplitServerInfo> splitServerInfos = SplitServerHelper.getInstance()
                .getSplitServerMappingRs(splitServerTask.getTaskId())
                .stream().filter(splitServerInfo -> splitServerInfo.isSplit)
                .collect(Collectors.toList());
        for(SplitServerHelper.SplitServerInfo splitServerInfo: splitServerInfos){
            List<ServerInfo> befores;
            // A server without a previous parent keeps its old name. Its data_id is taken from
            // getDataId, and its db_id comes from the old instance with the same name.
            if(splitServerInfo.beforeParentName == null){
                String dataId = getDataId(splitServerTask, splitServerInfo);
                if(dataId!= null){
                    jdbcTemplate.update("update micro_server set data_id=? where task_id=? and server_name=?", dataId, splitServerTask.getTaskId(), splitServerInfo.serverName);
                    logger.info("处理micro_server data_id数据:server_name:{},data_id:{}", splitServerInfo.serverName, dataId);
                }
                befores = beforeServerInfos.stream().filter(serverInfo -> serverInfo.getServerName().equals(splitServerInfo.serverName)).collect(Collectors.toList());
            }else {
                // A server carved out of a combined server takes its db_id from the old parent's
                // instance.
                befores = beforeServerInfos.stream().filter(serverInfo -> serverInfo.getServerName().equals(splitServerInfo.beforeParentName)).collect(Collectors.toList());
            }
            if(befores.size() > 0){
                // The old row's db_id is read by primary id and copied onto this task's row for
                // the new server name. A null value leaves the new row unchanged.
                Integer dbId = jdbcTemplate.queryForObject("select db_id from server_machine where id=? limit 1", new Object[]{befores.get(0).getId()}, Integer.class);
                if(dbId != null){
                    jdbcTemplate.update("update server_machine set db_id=? where task_id=? and server_name=?", dbId, splitServerTask.getTaskId(),splitServerInfo.serverName);
                }
                logger.info("处理server_machine db_id数据:server:{},db_id:{}", splitServerInfo.serverName, dbId);
            }
        }
    }

    /**
     * For each server split out of a parent, copies the parent's upgrade SQL folder to a folder
     * named after the new server. When the database is split too, it also seeds the new database's
     * init-SQL folder and adjusts the upgrade tables through SplitServerUpgradeService.
     */
    public void lastModifyUpgradeFileAndData(String targetPage, SplitServerTaskStep splitServerTask){
        String msg = "【拆分】【执行拆分】开始调整运维平台升级脚本文件及升级相关数据";
        logAndSendWs(targetPage, msg);
        //处理升级脚本文件问题
        File sqlexecuteEcologyDir = new File(RuntimeUtil.getWebAppRootPath(), "/upgradeCenter/sqlexecute/ecology");
        File initSqlDir = new File(RuntimeUtil.getWebAppRootPath(), "/upgradeCenter/initsql");
        List<SplitServerHelper.SplitServerInfo> splitServerInfos = SplitServerHelper.getInstance()
                .getSplitServerMappingRs(splitServerTask.getTaskId())
                .stream().filter(splitServerInfo -> splitServerInfo.isSplit)
                .collect(Collectors.toList());
        for(SplitServerHelper.SplitServerInfo splitServerInfo: splitServerInfos){
            // Entries without a parent are skipped, since their script folders already exist under
            // their own name.
            if(splitServerInfo.beforeParentName != null){
                File oldSqlDir = new File(sqlexecuteEcologyDir, splitServerInfo.beforeParentName);
                File targetSplitSqlDir = new File(sqlexecuteEcologyDir, splitServerInfo.serverName);
                //复制脚本文件
                if(oldSqlDir.exists()){
                    // The target folder is created only if the parent's folder exists, and copying
                    // overwrites existing files.
                    FileUtil.mkdir(targetSplitSqlDir);
                    FileUtil.copyContent(oldSqlDir, targetSplitSqlDir, true);
                    logger.info("处理升级脚本文件:拷贝{},目标目录:{}",oldSqlDir.getAbsolutePath(), targetSplitSqlDir.getAbsolutePath());
                }
                if(splitServerInfo.isSplitDB){
                    File oldInitSqlDir = new File(initSqlDir, splitServerInfo.beforeDbName);
                    // A subfolder of the old database folder named after the new database is
                    // preferred. Otherwise the whole old init-SQL folder is copied.
                    File srcInitSqlDir = new File(oldInitSqlDir.getAbsolutePath(), splitServerInfo.afterDbName);
                    File targetSplitInitSqlDir = new File(initSqlDir, splitServerInfo.afterDbName);
                    FileUtil.mkdir(targetSplitInitSqlDir);
                    if(srcInitSqlDir.exists()){
                        FileUtil.copyContent(srcInitSqlDir, targetSplitInitSqlDir, true);
                        logger.info("处理初始脚本文件:拷贝{},目标目录:{}",srcInitSqlDir.getAbsolutePath(), targetSplitInitSqlDir.getAbsolutePath());
                    }else {
                        FileUtil.copyContent(oldInitSqlDir, targetSplitInitSqlDir, true);
                        logger.info("处理初始脚本文件:拷贝{},目标目录:{}",oldInitSqlDir.getAbsolutePath(), targetSplitInitSqlDir.getAbsolutePath());
                    }
                    SplitServerUpgradeService.getInstance().afterUpgradeData(splitServerInfo.beforeDbName,
                            splitServerInfo.afterDbName, splitServerInfo.afterParentName, splitServerInfo.serverName);
                    logger.info("处理升级表数据:splitServerInfo:{}", splitServerInfo);
                }
            }
        }
    }
    /**
     * Scans the server's merge modules in order and returns the first data_id whose module has a
     * main database and a configured spring.datasource.url. It returns null when none qualifies,
     * and the caller then leaves data_id unchanged.
     */
    private static String getDataId(SplitServerTaskStep splitServerTask, SplitServerHelper.SplitServerInfo splitServerInfo){
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(splitServerTask.getTaskId(), splitServerInfo.serverName);
        for(MergeModule mergeModule: mergeModuleList){
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(mergeModule.getServiceInclude());

            // The map returned by queryMicroByServerName is dereferenced directly, so a null
            // result here throws NullPointerException.
            String dataId = (String)map.get("data_id");
            String mainDb = (String)map.get("main_db");
            //跳过缺少data_id或主库的模块，单机部署时跳过主库为eteams的模块
            if (StringUtil.isEmpty(dataId) || StringUtil.isEmpty(mainDb)
                    || (new InstallMicroService().isStandAlone(splitServerTask.getTaskId())
                    && mainDb.equals("eteams"))) {
                continue;
            }
            // The property source is addressed by appending data_id to
            // InstallConstant.ECOLOGY_SERVICE. A module counts only if that source defines a
            // datasource url.
            String path = InstallConstant.ECOLOGY_SERVICE + dataId;
            String url = PropUtil.getProperties(path, "spring.datasource.url");
            if (StringUtil.isEmpty(url)) {
                continue;
            }
            return dataId;
        }
        return null;
    }

    /**
     * Throws BaseException 401 when any standalone server in servers shares its raw main database
     * with a child of a combined server in mergeServerVOS. Example: X uses d1, and combined
     * children a and b use d1 and d2; the error then names a as also needing to be split out.
     */
    public void splitSetCheck(List<MergeServerVO> servers, List<MergeServerVO> mergeServerVOS) throws Exception {

        // 拆出的独立服务与组合服务中的子服务使用同一主库时，这些子服务也必须拆分出来
        List<MergeServerVO> microServerVOS = servers.stream().filter(mergeServerVO -> {
            if (mergeServerVO.getChildServer() == null || mergeServerVO.getChildServer().size() == 0) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());


        // Both maps are keyed by server name, so a repeated child name keeps only the last main
        // database put.
        Map<String, String> microServerDBNames = new HashMap<>();
        microServerVOS.forEach(mergeServerVO -> microServerDBNames.put(mergeServerVO.getServerName(), splitServerHelper.getRawMainDB(mergeServerVO)));
        Map<String, String> mergeServerDBNames = new HashMap<>();
        for (MergeServerVO mergeServerVO : mergeServerVOS) {
            mergeServerVO.getChildServer().forEach(mergeChildServerVO -> mergeServerDBNames.put(mergeChildServerVO.getServerName(), splitServerHelper.getRawMainDB(mergeChildServerVO)));
        }

        // The check stops at the first conflicting standalone server in HashMap iteration order,
        // so only that server's conflicts are reported.
        for (String microServerName : microServerDBNames.keySet()) {
            String microMainDb = microServerDBNames.get(microServerName);
            List<String> mustSplits = new ArrayList<>();
            for (String mergeServerName : mergeServerDBNames.keySet()) {
                String mergeMainDb = mergeServerDBNames.get(mergeServerName);
                // microMainDb is the receiver, so a null main database for a standalone server
                // throws NullPointerException here.
                if (microMainDb.equals(mergeMainDb)) {
                    mustSplits.add(mergeServerName);
                }
            }
            if (mustSplits.size() > 0) {
                throw new BaseException("401", "拆分出的服务" + microServerName + "连接了数据库" + microMainDb + ",拆分数据库必须将" + String.join(",", mustSplits) + "服务也拆分出来");
            }
        }
    }

}
