package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.R;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Quick migration operations, called through the outside API with a type and up to four
 * arguments: continue or retry the migration, and carry around-service data over in a container
 * deployment.
 */
public class MigrationOperationService {

    public R routing(String type, String arg01, String arg02, String arg03, String arg04) {
        LogUtil.writeLog("migratequick", "", "migratequick " + type + " " + arg01 + " " + arg02 + " " + arg03 + " " + arg04);
        if (type == null) {
            return R.fail("未传入快捷迁移类型");
        }
        switch (type) {
            // 开始迁移 arg01: taskId
            case "migrationTotalEntry":
                return R.ok(new StartMigrationService().migrationTotalEntry(arg01));
            // 继续迁移
            case "migrationTotalEntryContinue":
                new StartMigrationService().migrationTotalEntryContinue();
                return R.ok(true);
            // 重试迁移 arg01: taskId
            case "retryMigrationTotalEntry":
                return R.ok(new StartMigrationService().retryMigrationTotalEntry(arg01));
            // 导出容器mongodb数据 arg01: 导出目录（空为默认目录）
            case "mongoDump":
                return R.ok(new MongoService().containerMongoDump(arg01));
            // 导入容器mongodb数据 arg01: 导入目录（空为默认目录）, arg02: mongodb所在ip（空为mongodb服务所在机器）
            case "mongoRestore":
                return R.ok(new MongoService().containerMongoRestore(arg01, arg02));
            default:
                return R.fail("不支持的快捷迁移类型:" + type);
        }
    }
}
