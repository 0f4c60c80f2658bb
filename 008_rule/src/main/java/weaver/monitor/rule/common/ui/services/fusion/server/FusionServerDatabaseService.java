/*
 * Copies one configured table from one data source to another by building a task through
 * SyncDataService. executeFusionTable decides where the work runs: on a fixed thread pool when
 * fusion.db.parallel is 1, otherwise on the calling thread. executeFusionTask then builds the
 * config and creates, initialises and starts the task in that order. In parallel mode the caller
 * returns before the copy finishes, so the true result does not mean the copy succeeded.
 */
package weaver.monitor.rule.common.ui.services.fusion.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.common.entity.fusion.FusionServerDatabase;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.SyncDataConfig;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.service.SyncDataService;
import weaver.monitor.rule.common.ui.conf.fusion.FusionConfigManager;

public class FusionServerDatabaseService {

    private FusionServerDatabaseService(){}

    /**
     * The holder class is initialised by the JVM on the first getInstance call, which creates the
     * single instance lazily.
     */
    private static class FusionServerDatabaseServiceHolder {

        private static final FusionServerDatabaseService HOLDER = new FusionServerDatabaseService();
    }

    public static FusionServerDatabaseService getInstance() {

        return FusionServerDatabaseServiceHolder.HOLDER;
    }

    private static Logger logger = Logger.getLogger(LoggerType.MERGE_SERVER_LOGGER);

    /**
     * 执行数据库表合并的方法
     * @param fusionServerDatabase fusion_server_database信息对象
     * @param reverse 是否反向执行
     * @param sourceDB 源数据库信息
     * @param targetDB 目标数据库信息
     * @param dbType 数据库类型
     * @return true
     */
    public boolean executeFusionTable(FusionServerDatabase fusionServerDatabase, boolean reverse, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType){
        // Only the exact value 1 turns on parallel mode. A non-numeric value for either setting
        // throws NumberFormatException before any work starts. The pool name and thread count are
        // passed to ExecutorFactory on every call.
        if (Integer.parseInt(FusionConfigManager.getProp("fusion.db.parallel", "0")) == 1){
            ExecutorFactory.getFixedThreadPool("sync-data-task", Integer.parseInt(FusionConfigManager.getProp("fusion.db.parallel.threads.num", "1"))).execute(() -> executeFusionTask(fusionServerDatabase,reverse,sourceDB,targetDB,dbType));
        }else{
            executeFusionTask(fusionServerDatabase,reverse,sourceDB,targetDB,dbType);
        }
        return true;
    }

    /**
     * 真正执行数据同步任务
     * @param fusionServerDatabase fusion_server_database信息对象
     * @param reverse 是否反向执行
     * @param sourceDB 源数据库信息
     * @param targetDB 目标数据库信息
     * @param dbType 数据库类型
     * @return true
     */
    private boolean executeFusionTask(FusionServerDatabase fusionServerDatabase, boolean reverse, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType){
        SyncDataConfig syncDataConfig = new SyncDataConfig();
        syncDataConfig.setAll(false);
        // Fusion type 1 sets term 2 and a select limit of 10000 rows. Every other type keeps the
        // SyncDataConfig defaults for these.
        if (fusionServerDatabase.getFusionType() == 1){
            syncDataConfig.setTerm(2);
            syncDataConfig.setLimitSelectSize(10000L);
        }
        SyncDataService syncDataService = new SyncDataService();
        List<String> tables = new ArrayList<>();
        // Each task copies exactly one table, the one named in the fusion record.
        tables.add(fusionServerDatabase.getFusionTable());
        // The reverse flag is passed through as the config's non setting.
        syncDataConfig.setNon(reverse);
        SyncDataTask syncDataTask = syncDataService.createTask(syncDataConfig,sourceDB,targetDB,dbType,tables);
        // initTask must run on the task before startTask; both use the same task object returned
        // by createTask.
        syncDataService.initTask(syncDataTask);
        syncDataService.startTask(syncDataTask);
        return true;
    }


}
