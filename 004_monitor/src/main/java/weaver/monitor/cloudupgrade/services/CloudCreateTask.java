/*
 * Creates an upgrade task record and returns its id. Each call ensures the tables exist, generates
 * a UUID, and inserts a CloudUpgrade row stamped with the current time, step "1" and cancel status
 * "0" through one static mapper shared by all calls.
 */
package weaver.monitor.cloudupgrade.services;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudUpTableInit;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.util.Util;

public class CloudCreateTask {

    private CloudUpTableInit tableInit = new CloudUpTableInit();
    private static  CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
    public static  String createTaskId(){
        // Table initialisation runs on every call, ahead of the insert that relies on it.
        String taskId = null;
        //初始化表
        CloudUpTableInit.initTable();
        taskId = Util.getUUID();//UUID
        CloudUpgrade cloudUpgrade = new CloudUpgrade();
        cloudUpgrade.setTaskId(taskId);
        cloudUpgrade.setCreate_time(TimeUtil.getCurrentTimeString());
        cloudUpgrade.setUpgrade_step("1");
        cloudUpgrade.setCancleStatus("0");
        //添加到数据库中
        cloudupgradeMapper.insertIntoTableEMonitor(cloudUpgrade);
        return taskId;
    }
}
