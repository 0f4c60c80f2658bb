/*
 * Keeps one process-wide migration task ID in a static field, so a new ID can only be created
 * after destoryTakId clears the current one.
 */
package weaver.monitor.rule.common.ui.systemMigration.util;

import java.util.UUID;

public class MigrationTask {
    public static String taskId;

    public static String createTaskId(){
        // A null ID, or one of at most one character, counts as no task running.
        if(null == taskId || taskId.length() <= 1) {
            taskId = UUID.randomUUID().toString();
            if(null == taskId || taskId.length() <1){
                SystemMigrationLogger.info("严重异常，无法从安装接口中获取taskId，只能选择手动创建，后续需要处理merge_module接口");
                taskId = UUID.randomUUID().toString();
            }
        }else{
            SystemMigrationLogger.info("已有迁移任务,禁止未完成迁移前发起下一次");
            return null;
        }
        return taskId;
    }

    public static void destoryTakId(){
        taskId = null;
        SystemMigrationLogger.info("销毁taskId完成");
    }

}
