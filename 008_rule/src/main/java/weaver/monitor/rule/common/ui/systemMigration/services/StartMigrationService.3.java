package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.PropUtil;

/**
 * Rewrites the exported service configuration under MIGRATION_DIR/<uuid>/nacosData so the migrated
 * system points at the target Elasticsearch.
 */
public class StartMigrationService {

    /**
     * Must be assigned before hadleEsearchNeedModify runs, or the progress message at the end
     * throws NullPointerException.
     */
    public MigrationWsUtil wsUtil = null;

    /**
     * 处理ES以及工作流的配置文件
     *
     * @param migrationUUid 迁移记录的uuid
     * @throws IOException 处理过程中读文件异常
     */
    public boolean hadleEsearchNeedModify(String migrationUUid) throws IOException {
        String esFileFirst = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-search-service.properties";
        String esFileSecond = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-data-service.properties";
        String esFileThird = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-analysis-service.properties";
        File esFileFirstFile = new File(esFileFirst);
        File esFileSecondFile = new File(esFileSecond);
        File esFileThirdFile = new File(esFileThird);
        //开始对这些文件进行处理
        if (esFileFirstFile.exists() && esFileFirstFile.isFile()) {
            this.handleEsearchFile(esFileFirstFile);
        }
        if (esFileSecondFile.exists() && esFileSecondFile.isFile()) {
            this.handleEsearchFile(esFileSecondFile);
        }
        if (esFileThirdFile.exists() && esFileThirdFile.isFile()) {
            this.handleEsearchFile(esFileThirdFile);
        }
        String workflowFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-workflow-core-service.properties";
        String elogFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-elog-service.properties";
        File workflowFileFile = new File(workflowFile);
        File elogFileFile = new File(elogFile);
        // The elog file gets the same handling as the workflow file.
        if (workflowFileFile.exists() && workflowFileFile.isFile()) {
            this.handleWorkflowFile(workflowFileFile);
        }
        if (elogFileFile.exists() && elogFileFile.isFile()) {
            this.handleWorkflowFile(elogFileFile);
        }
        SystemMigrationLogger.info("处理elasticsearch配置文件完成,开始处理weaver-env.properties文件");
        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File envFile = new File(envPath);
        // An empty file is created so that properties can always be loaded; this throws
        // IOException if nacosData itself is absent.
        if (!envFile.exists() || !envFile.isFile()) {
            envFile.createNewFile();
        }
        Properties envPro = PropUtil.getProperties(envFile);
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", this.getUrlForCluster("elasticsearch"));
        SystemMigrationLogger.info("env.weaver.common.esearch.client.elasticsearch.hosts的值修改为${env.weaver.common.esearch.client.elasticsearch.hosts}" + this.getUrlForCluster("elasticsearch"));
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.account", "elastic");
        // The password is masked in the log and never written there.
        SystemMigrationLogger.info("ES的密码" + "******");
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.password", this.getESAccountPassword());
        // Keys already in the file are kept; only the three ES keys are overwritten.
        PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));
        SystemMigrationLogger.info("weaver-env.properties文件处理完成");
        wsUtil.sendWsMessage("weaver-env.properties文件中ES信息处理完成", 0);
        // Always true; failures surface only as exceptions.
        return true;
    }

}
