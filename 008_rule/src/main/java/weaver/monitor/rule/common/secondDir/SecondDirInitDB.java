/*
 * Creates four MySQL tables and fills the module table with a fixed list of rows, once per class
 * loader, the first time getInstance is called. The private constructor runs executeInitSql, which
 * asks createTable for the CREATE statements and runs them, then asks initSqlInformation for the
 * INSERT statements and runs those. Each statement is run and caught on its own, so one failure is
 * logged and the rest still run. Nothing checks whether the tables or rows already exist, so on a
 * database that already has them every statement fails and is logged, and the existing data is
 * left as it was.
 */
package weaver.monitor.rule.common.secondDir;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 初始化表信息
 */
public class SecondDirInitDB {

    /**
     * Instance field initializers run before the constructor body, so the JdbcTemplate bean is
     * looked up before executeInitSql uses it. The Spring context must be able to supply the bean
     * by the time getInstance is first called.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Holder-class idiom: the JVM initializes this nested class only when baseDbService is first
     * read, which happens inside getInstance. Class initialization is serialized by the JVM, so
     * concurrent first callers block until the single constructor run, and all its SQL, has
     * finished. If that initialization throws, the JVM marks the class as failed, and later
     * accesses get NoClassDefFoundError instead of a retry.
     */
    private static class BaseDbServiceHolder{

        /**
         * The only instance. Creating it runs all the table and row setup as a side effect.
         */
        private static final SecondDirInitDB baseDbService = new SecondDirInitDB();
    }

    /**
     * The first call runs every CREATE and INSERT synchronously on the caller's thread before
     * returning. Later calls return the same object and run no SQL.
     */
    public static SecondDirInitDB getInstance(){

        return BaseDbServiceHolder.baseDbService;
    }

    /**
     * Private, so construction, and therefore the schema setup, happens only through the holder
     * class.
     */
    private SecondDirInitDB(){

        executeInitSql();
    }

    /**
     * Tables are created before any insert because the inserts target the module table made in
     * createTable. No transaction wraps the statements, so every statement that succeeds stays
     * committed even if later ones fail. On an empty database, the four CREATE statements succeed
     * and then the 109 inserts each add one module row. On a later run in a new JVM against the
     * same database, every CREATE fails because the table exists. Every INSERT is rejected for a
     * duplicate module_key primary key, and each of these failures is logged.
     */
    private void executeInitSql(){

        // Filled in place by createTable, which appends exactly four statements, so the loop below
        // runs four times.
        List<String> initCreateSqls = new ArrayList<>();
        createTable(initCreateSqls);
        if(null != initCreateSqls && initCreateSqls.size()>0){
            for(String sql:initCreateSqls){
                // The try is inside the loop so a failing CREATE, for example because the table
                // already exists, does not stop the remaining tables from being attempted.
                try{
                    // JdbcTemplate.execute(String) runs the statement as given with no parameters
                    // and no result.
                    jdbcTemplate.execute(sql);
                }catch (Exception e){
                    // The stack trace goes to standard error, while the logger line records the
                    // database message together with the exact statement that failed.
                    e.printStackTrace();
                    ToolUpgradeLogger.info("创建表失败:" + e.getMessage() + "///创建语句为:" + sql);
                }
            }
        }

        // Filled in place by initSqlInformation, which appends one INSERT per module row.
        List<String> initInsertSql = new ArrayList<>();
        initSqlInformation(initInsertSql);

        if(null != initInsertSql && initInsertSql.size()>0){
            for(String sql:initInsertSql){

                // Caught per row so a rejected row, typically a duplicate key on a rerun, does not
                // block the rows after it.
                try{
                    jdbcTemplate.execute(sql);
                }catch (Exception e){
                    e.printStackTrace();
                    // The logged text includes the full INSERT, which identifies which module_key
                    // failed.
                    ToolUpgradeLogger.info("插入语句失败:" + e.getMessage() + "///插入语句为:" + sql);
                }
            }
        }
    }

    /**
     * Appends one INSERT per module with no column list, so the six values fill the module columns
     * in declared order: module_key, module_name, app_name, service_name, uri_prefix,
     * resource_path. For example, 'weappp-crm' stores that key as both module_key and module_name,
     * 'crm' as app_name, service_name and resource_path, and NULL as uri_prefix. Because the
     * values are positional, any change to the column count or order of the module table must be
     * mirrored in every row here.
     */
    private void initSqlInformation(List<String> initSqls){
        // Each key must be unique within this list and must fit module_key's 50 characters. A
        // repeated key makes its second insert fail on the primary key, and that failure is only
        // logged.
        initSqls.add("INSERT INTO `module` VALUES ('weapp-data-security', 'weapp-data-security', 'datasecurity', 'datasecurity', NULL, 'datasecurity')");
        initSqls.add("INSERT INTO `module` VALUES ('weapp-emjssdk', 'weapp-emjssdk', 'em-jssdk', 'em-jssdk', NULL, 'em-jssdk')");
        initSqls.add("INSERT INTO `module` VALUES ('weapp-emmessage', 'weapp-emmessage', 'em', 'em', NULL, 'em')");
        initSqls.add("INSERT INTO `module` VALUES ('weapp-intcenter-common-ui', 'weapp-intcenter-common-ui', 'intcommon', 'intcommon', NULL, 'intcommon')");
        initSqls.add("INSERT INTO `module` VALUES ('weapp-operation-platform', 'weapp-operation-platform', 'operation', 'operation', NULL, 'operation')");
        initSqls.add("INSERT INTO `module` VALUES ('weapp-ui-props-design', 'weapp-ui-props-design', 'ui-props-design', 'ui-props-design', NULL, 'ui-props-design')");
        initSqls.add("INSERT INTO `module` VALUES ('weapp-workflowchart', 'weapp-workflowchart', 'workflowcharts', 'workflowcharts', NULL, 'workflowcharts')");
        // From this row on, keys use the 'weappp-' prefix exactly as written, and the other five
        // values follow the same pattern as the rows above.
        initSqls.add("INSERT INTO `module` VALUES ('weappp-appbuilder', 'weappp-appbuilder', 'appbuilder', 'appbuilder', NULL, 'appbuilder')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-architecture', 'weappp-architecture', 'architecture', 'architecture', NULL, 'architecture')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-attend', 'weappp-attend', 'attend', 'attend', NULL, 'attend')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-auth', 'weappp-auth', 'auth', 'auth', NULL, 'auth')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-blog', 'weappp-blog', 'blog', 'blog', NULL, 'blog')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-buildapply', 'weappp-buildapply', 'buildapply', 'buildapply', NULL, 'buildapply')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-calendar', 'weappp-calendar', 'calendar', 'calendar', NULL, 'calendar')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ckeditor4', 'weappp-ckeditor4', 'ckeditor4', 'ckeditor4', NULL, 'ckeditor4')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-cloudstore', 'weappp-cloudstore', 'cloudstore', 'cloudstore', NULL, 'cloudstore')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-components', 'weappp-components', 'components', 'components', NULL, 'components')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-cowork', 'weappp-cowork', 'cowork', 'cowork', NULL, 'cowork')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crm', 'weappp-crm', 'crm', 'crm', NULL, 'crm')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmcapital', 'weappp-crmcapital', 'crmcapital', 'crmcapital', NULL, 'crmcapital')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmclue', 'weappp-crmclue', 'crmclue', 'crmclue', NULL, 'crmclue')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmcompetitor', 'weappp-crmcompetitor', 'crmcompetitor', 'crmcompetitor', NULL, 'crmcompetitor')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmcontract', 'weappp-crmcontract', 'crmcontract', 'crmcontract', NULL, 'crmcontract')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmcustomer', 'weappp-crmcustomer', 'crmcustomer', 'crmcustomer', NULL, 'crmcustomer')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmmarketactivity', 'weappp-crmmarketactivity', 'crmmarketactivity', 'crmmarketactivity', NULL, 'crmmarketactivity')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmorderform', 'weappp-crmorderform', 'crmorderform', 'crmorderform', NULL, 'crmorderform')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmprice', 'weappp-crmprice', 'crmprice', 'crmprice', NULL, 'crmprice')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmproduction', 'weappp-crmproduction', 'crmproduction', 'crmproduction', NULL, 'crmproduction')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmquote', 'weappp-crmquote', 'crmquote', 'crmquote', NULL, 'crmquote')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-crmsalechance', 'weappp-crmsalechance', 'crmsalechance', 'crmsalechance', NULL, 'crmsalechance')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-cusapp', 'weappp-cusapp', 'cusapp', 'cusapp', NULL, 'cusapp')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-datasource', 'weappp-datasource', 'datasource', 'datasource', NULL, 'datasource')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-demo', 'weappp-demo', 'demo', 'demo', NULL, 'demo')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-designer', 'weappp-designer', 'designer', 'designer', NULL, 'designer')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-doc', 'weappp-doc', 'doc', 'doc', NULL, 'doc')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-dw', 'weappp-dw', 'dw', 'dw', NULL, 'dw')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-eb', 'weappp-eb', 'eb', 'eb', NULL, 'eb')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebatch', 'weappp-ebatch', 'ebatch', 'ebatch', NULL, 'ebatch')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebdapp', 'weappp-ebdapp', 'ebdapp', 'ebdapp', NULL, 'ebdapp')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebdcoms', 'weappp-ebdcoms', 'ebdcoms', 'ebdcoms', NULL, 'ebdcoms')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebddesigner', 'weappp-ebddesigner', 'ebddesigner', 'ebddesigner', NULL, 'ebddesigner')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebdform', 'weappp-ebdform', 'ebdform', 'ebdform', NULL, 'ebdform')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebdfpage', 'weappp-ebdfpage', 'ebdfpage', 'ebdfpage', NULL, 'ebdfpage')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebdpage', 'weappp-ebdpage', 'ebdpage', 'ebdpage', NULL, 'ebdpage')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ebjssdk', 'weappp-ebjssdk', 'ebjssdk', 'ebjssdk', NULL, 'ebjssdk')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ecode', 'weappp-ecode', 'ecode', 'ecode', NULL, 'ecode')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ecodesdk', 'weappp-ecodesdk', 'ecodesdk', 'ecodesdk', NULL, 'ecodesdk')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-edc', 'weappp-edc', 'edc', 'edc', NULL, 'edc')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-elog', 'weappp-elog', 'elog', 'elog', NULL, 'elog')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-emmanage', 'weappp-emmanage', 'emmanage', 'emmanage', NULL, 'emmanage')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-emutils', 'weappp-emutils', 'emutils', 'emutils', NULL, 'emutils')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-esb', 'weappp-esb', 'esb', 'esb', NULL, 'esb')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-escheduler', 'weappp-escheduler', 'escheduler', 'escheduler', NULL, 'escheduler')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-esearch', 'weappp-esearch', 'esearch', 'esearch', NULL, 'esearch')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-excel', 'weappp-excel', 'excel', 'excel', NULL, 'excel')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-file', 'weappp-file', 'file', 'file', NULL, 'file')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-fna', 'weappp-fna', 'fna', 'fna', NULL, 'fna')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-fnaentbank', 'weappp-fnaentbank', 'fnaentbank', 'fnaentbank', NULL, 'fnaentbank')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-form', 'weappp-form', 'form', 'form', NULL, 'form')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-formbuilder', 'weappp-formbuilder', 'formbuilder', 'formbuilder', NULL, 'formbuilder')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-formreport', 'weappp-formreport', 'formreport', 'formreport', NULL, 'formreport')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-gantt', 'weappp-gantt', 'gantt', 'gantt', NULL, 'gantt')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-goal', 'weappp-goal', 'goal', 'goal', NULL, 'goal')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-govern', 'weappp-govern', 'govern', 'govern', NULL, 'govern')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-hrm', 'weappp-hrm', 'hrm', 'hrm', NULL, 'hrm')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-i18n', 'weappp-i18n', 'i18n', 'i18n', NULL, 'i18n')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-immanage', 'weappp-immanage', 'immanage', 'immanage', NULL, 'immanage')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-inc', 'weappp-inc', 'inc', 'inc', NULL, 'inc')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-integration', 'weappp-integration', 'integration', 'integration', NULL, 'integration')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-integrationapp', 'weappp-integrationapp', 'integrationapp', 'integrationapp', NULL, 'integrationapp')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-items', 'weappp-items', 'items', 'items', NULL, 'items')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-layout', 'weappp-layout', 'layout', 'layout', NULL, 'layout')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-mail', 'weappp-mail', 'mail', 'mail', NULL, 'mail')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-manager', 'weappp-manager', 'manager', 'manager', NULL, 'manager')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-market', 'weappp-market', 'market', 'market', NULL, 'market')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-mc', 'weappp-mc', 'mc', 'mc', NULL, 'mc')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-meeting', 'weappp-meeting', 'meeting', 'meeting', NULL, 'meeting')");
        // The values are stored as literal text, so the hyphen and upper case in this key and
        // resource path are kept exactly as written.
        initSqls.add("INSERT INTO `module` VALUES ('weappp-META-INF', 'weappp-META-INF', 'META-INF', 'META-INF', NULL, 'META-INF')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-monitor', 'weappp-monitor', 'monitor', 'monitor', NULL, 'monitor')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-my', 'weappp-my', 'my', 'my', NULL, 'my')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-obstruct', 'weappp-obstruct', 'obstruct', 'obstruct', NULL, 'obstruct')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-odoc', 'weappp-odoc', 'odoc', 'odoc', NULL, 'odoc')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-openapi', 'weappp-openapi', 'openapi', 'openapi', NULL, 'openapi')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-paasapp', 'weappp-paasapp', 'paasapp', 'paasapp', NULL, 'paasapp')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-passport', 'weappp-passport', 'passport', 'passport', NULL, 'passport')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-passportweb', 'weappp-passportweb', 'passportweb', 'passportweb', NULL, 'passportweb')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-performance', 'weappp-performance', 'performance', 'performance', NULL, 'performance')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-placard', 'weappp-placard', 'placard', 'placard', NULL, 'placard')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-plan', 'weappp-plan', 'plan', 'plan', NULL, 'plan')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-portal', 'weappp-portal', 'portal', 'portal', NULL, 'portal')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-portalcoms', 'weappp-portalcoms', 'portalcoms', 'portalcoms', NULL, 'portalcoms')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-print', 'weappp-print', 'print', 'print', NULL, 'print')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-profile', 'weappp-profile', 'profile', 'profile', NULL, 'profile')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-project', 'weappp-project', 'project', 'project', NULL, 'project')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-salary', 'weappp-salary', 'salary', 'salary', NULL, 'salary')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-scene', 'weappp-scene', 'scene', 'scene', NULL, 'scene')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-security', 'weappp-security', 'security', 'security', NULL, 'security')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-signcenter', 'weappp-signcenter', 'signcenter', 'signcenter', NULL, 'signcenter')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-sms', 'weappp-sms', 'sms', 'sms', NULL, 'sms')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-statistics', 'weappp-statistics', 'statistics', 'statistics', NULL, 'statistics')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-statpage', 'weappp-statpage', 'statpage', 'statpage', NULL, 'statpage')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-task', 'weappp-task', 'task', 'task', NULL, 'task')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-tenant', 'weappp-tenant', 'tenant', 'tenant', NULL, 'tenant')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-ui', 'weappp-ui', 'ui', 'ui', NULL, 'ui')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-utils', 'weappp-utils', 'utils', 'utils', NULL, 'utils')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-vendor', 'weappp-vendor', 'vendor', 'vendor', NULL, 'vendor')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-versionlog', 'weappp-versionlog', 'versionlog', 'versionlog', NULL, 'versionlog')");
        initSqls.add("INSERT INTO `module` VALUES ('weappp-voice', 'weappp-voice', 'voice', 'voice', NULL, 'voice')");
        // Last row. New modules are added by appending another INSERT of the same six-value shape.
        initSqls.add("INSERT INTO `module` VALUES ('weappp-workflow', 'weappp-workflow', 'workflow', 'workflow', NULL, 'workflow')");
    }


    /**
     * Appends the four CREATE TABLE statements in the order global_config, module, module_config,
     * task. None uses IF NOT EXISTS, so each one fails on a database that already has the table.
     * No foreign keys are declared, so the database does not link these tables, and the order
     * matters only because module must exist before initSqlInformation's rows are inserted. The
     * backtick quoting, bigint(20), tinyint(1), datetime(0) and USING BTREE are MySQL syntax.
     */
    private void createTable(List<String> initSqls){
        // id is a NOT NULL primary key with no auto-increment, so any code inserting here must
        // supply its own id. base_project_path is the only other NOT NULL column. datetime(0)
        // keeps create_time and update_time to whole seconds.
        initSqls.add("CREATE TABLE `global_config`  (   `id` bigint(20) NOT NULL, `name` varchar(255)  NULL DEFAULT NULL,`deploy_state` tinyint(1) NULL DEFAULT NULL,   `base_project_path` varchar(255)  NOT NULL, `resource_second_path` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `system_verseion` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `file_types` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_domainstatic` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_urlstatic` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_domainfile_locale` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_domainfile_source` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_domainfile_ecode` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_domainapi` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_urlapi` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
                "  `update_time` datetime(0) NULL DEFAULT NULL,\n" +
                "  `title` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `nginx_conf_path` varchar(255)  NULL DEFAULT NULL,\n" +
                "  PRIMARY KEY (`id`) USING BTREE\n" +
                ")" );
        // module_key is the primary key and is limited to 50 characters. The column order here is
        // what the positional INSERTs in initSqlInformation rely on, so changing it reorders where
        // every inserted value lands.
        initSqls.add("CREATE TABLE `module`  (\n" +
                "  `module_key` varchar(50)  NOT NULL,\n" +
                "  `module_name` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `app_name` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `service_name` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `uri_prefix` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `resource_path` varchar(255)  NULL DEFAULT NULL,\n" +
                "  PRIMARY KEY (`module_key`) USING BTREE\n" +
                ") " );
        // Rows refer to a module through module_key and to a global_config row through
        // global_config_id. These are plain columns with no constraints, so the database accepts
        // keys and ids that match no row. id has no auto-increment and must be supplied by the
        // caller.
        initSqls.add("CREATE TABLE `module_config`  (\n" +
                "  `id` bigint(20) NOT NULL,\n" +
                "  `module_key` varchar(50)  NOT NULL,\n" +
                "  `public_domainweapp` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `public_urlweapp` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `api_domainweapp` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `api_urlweapp` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `global_config_id` bigint(20) NULL DEFAULT NULL,\n" +
                "  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
                "  `update_time` datetime(0) NULL DEFAULT NULL,\n" +
                "  PRIMARY KEY (`id`) USING BTREE\n" +
                ")");
        // Holds one row per recorded task, with old and new resource paths, a tinyint(1) success
        // flag, a text config column and the related global_config_id. module_key here is
        // varchar(255) and nullable, unlike the 50-character NOT NULL key in module, and nothing
        // ties the two together. id must be supplied by the caller.
        initSqls.add("CREATE TABLE `task`  (\n" +
                "  `id` bigint(20) NOT NULL,\n" +
                "  `global_config_id` bigint(20) NULL DEFAULT NULL,\n" +
                "  `old_resource_path` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `new_resource_path` varchar(255)  NULL DEFAULT NULL,\n" +
                "  `success` tinyint(1) NULL DEFAULT NULL,\n" +
                "  `config` text  NULL,\n" +
                "  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
                "  `update_time` datetime(0) NULL DEFAULT NULL,\n" +
                "  `module_key` varchar(255) DEFAULT NULL,\n" +
                "  PRIMARY KEY (`id`) USING BTREE\n" +
                ")");
    }

}
