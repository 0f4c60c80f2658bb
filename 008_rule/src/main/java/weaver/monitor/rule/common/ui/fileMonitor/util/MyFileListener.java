/*
 * Turns Commons IO file-alteration events into change rows for one server: file create, change and
 * delete call insertData with type "3", "1" and "2", while directory and observer events do
 * nothing. insertData filters each event by name, path, upgrade state and white list, then builds
 * a WatchFileChangeEntity and passes it to handlerInsertData, which skips the insert when
 * WatchFileChangeMapper.checkRecordExist reports it.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.entity.WatchFileChangeEntity;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WatchFileChangeMapper;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class MyFileListener implements FileAlterationListener {

    private String serverId;
    private String serverName;

    private String ip;

    /**
     * Leaves serverId, serverName and ip null, so rows written through this instance carry null
     * for them.
     */
    public MyFileListener(){

    }

    public MyFileListener(String serverId,String serverName,String ip){
        this.serverId = serverId;
        this.serverName=serverName;
        this.ip = ip;
    }

    @Override
    public void onStart(FileAlterationObserver fileAlterationObserver) {
    }

    @Override
    public void onDirectoryCreate(File file) {
    }

    @Override
    public void onDirectoryChange(File file) {
    }

    @Override
    public void onDirectoryDelete(File file) {
    }

    @Override
    public void onFileCreate(File file) {
        insertData(file,"3");
    }

    @Override
    public void onFileChange(File file) {
        insertData(file,"1");
    }

    @Override
    public void onFileDelete(File file) {
        insertData(file,"2");
    }


    @Override
    public void onStop(FileAlterationObserver fileAlterationObserver) {
    }

    /**
     * Static, so every listener instance writes through one mapper.
     */
    private static WatchFileChangeMapper mapper = new WatchFileChangeMapper();



    public void insertData(File file,String type){
        // .log files are dropped before any other check, including the upgrade lookup.
        if (file.getName().endsWith(".log")){
             ToolUpgradeLogger.info(".log结尾文件不做监控");
             return;
        }
        String absPath = file.getAbsolutePath();
        boolean warringFlag = false;
        // Fetched for every non-log event; CheckUpgradeUtil caches a false answer for five
        // minutes.
        boolean upgradeingFlag = CheckUpgradeUtil.getUpgradingTask();
        // A front-end path needs one of front, nginx or slb plus both build and version, e.g.
        // "/opt/nginx/build/version.json"; such files bypass the properties and white-list checks
        // and are dropped only while an upgrade runs.
        if ((absPath.contains("front")||absPath.contains("nginx")||absPath.contains("slb"))&&
                absPath.contains("build")&&absPath.contains("version")){
           // 前端文件变化需要进行告警处理
            warringFlag = true;
            if (upgradeingFlag){ // 升级时不告警
                return;
            }else{
                SystemMigrationLogger.info("此时升级已结束，但检测到前端文件发生了变动，入库处理:"+file.getAbsolutePath());
            }
        }else {
            if (file.getName().endsWith(".properties")) {
                ToolUpgradeLogger.info(".log,properties结尾文件不做监控");
                return;
            }
            // Outside front-end paths, an upgrade drops every event except those whose path
            // contains gateway, and those still face the white list.
            if (upgradeingFlag && !file.getAbsolutePath().contains("gateway")) { // 升级时不告警，gateway除外
                return;
            }
            // 白名单判断
            boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName,file.getAbsolutePath());
            if (whiteListFlag){
                // 白名单文件，则不进行变动入库
                SystemMigrationLogger.info("白名单文件，不进行文件变动入库");
                return;
            }
        }
        WatchFileChangeEntity entity = new WatchFileChangeEntity();
        entity.setBakField("");
        entity.setIp(ip);
        entity.setChangeDate(TimeUtil.getCurrentTimeString());
        entity.setType(type);
        entity.setFilePath(file.getAbsolutePath());
        entity.setFileName(file.getName());
        entity.setServerId(serverId);
        entity.setServerName(serverName);
        // warringFlag only adds this log line; front-end rows are otherwise inserted the same way
        // as the rest.
        if (warringFlag){
            SystemMigrationLogger.info("--------1111111111111TEST");
        }
        handlerInsertData(entity);
    }

    public static void handlerInsertData(WatchFileChangeEntity entity){
        // 已存在相同记录时不再入库
        if (WatchFileChangeMapper.checkRecordExist(entity)){return;}
        mapper.insertFileChange(entity);
    }
}
