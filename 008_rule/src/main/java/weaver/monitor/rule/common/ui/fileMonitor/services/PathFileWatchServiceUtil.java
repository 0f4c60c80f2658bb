/*
 * Starts and stops JNotify watching of directories, sets up watching of front-end "version"
 * directories, and turns recorded front file-change rows into warnings. startJNotify checks the
 * OS, copies the native library and checks the directory before it registers a watch.
 * frontVersionFileWatch goes through the front entries. For the hard-coded machine id it watches
 * each subfolder's version directory locally, and the static watchPathSet stops the same path
 * being registered twice. For any other machine it posts the build path to that machine over HTTP.
 * getFrontFileChangeWarring reads unmarked front rows from watch_file_change, builds warnings for
 * deleted and modified files, and then marks the rows.
 */
package weaver.monitor.rule.common.ui.fileMonitor.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.SpringContextUtil;

public class PathFileWatchServiceUtil {

    /**
     * 启动JNotify服务,开始监控该路径
     * */
    public boolean startJNotify(String path) {

        // The Windows check comes first, so on Windows no library copy or path check happens and
        // no watch is registered.
        if (SystemUtils.IS_OS_WINDOWS) {
            SystemMigrationLogger.info("windows环境不进行文件监控，2025.11.05在群里，李四，王五要求关闭windows环境的文件监控功能");
            return false;
        }

        //判断环境是否满足
        boolean copyFlag = RuntimeFileMonitorService.copyJNotifyDllLib();
        // The library copy is checked before the path, so a failed copy returns false even when
        // the path is a valid directory.
        if(! copyFlag){
            SystemMigrationLogger.info("拷贝Jnotify类库失败:");
            return false;
        }
        // The null check comes first so that length() is never called on null; a missing path or a
        // regular file also returns false.
        if (null == path || path.length() < 1 ||  ! new File(path).isDirectory()){
            SystemMigrationLogger.info("传入的需要监控的路径异常，请核对服务器上是否有该路径:"+path);
            return false;
        }

        // Any exception from registering the watch is logged and becomes false, so true means the
        // watch was added.
        try {
            //开始监控该文件夹下的文件
            JNotifyService.addWatchMethod(path);
            SystemMigrationLogger.info("监控该文件夹下文件开始:" + path);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("开启路径JNotify监控异常:" + e.toString());
            return false;
        }
    }



    /**
     * 关闭JNotify服务，结束监控该路径
     */
    public boolean cloeseJNotify() {
        //关闭服务
        JNotifyService.closeJNotify();
        // The result is always true; anything thrown by closeJNotify propagates instead.
        return true;
    }


    /**
     * 已经开启监控的前端version目录
     */
    public static Set<String> watchPathSet = new HashSet<>();

    /**
     * 针对前端version目录开启文件监控，配置文件中关闭了前端监控时不监控
     */
    public boolean frontVersionFileWatch() {
        // A true flag means front watching is switched off, so nothing is watched or sent.
        if (EnvCheck.checkFrontVersionWatchFlag()) {
            SystemMigrationLogger.info("配置文件manualEnv.propertie中配置了关闭前端文件监控");
            return false;
        }

        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
        if(null == frontInfoList || frontInfoList.size() < 1){
            SystemMigrationLogger.info("前端路径异常，找不到前端路径ServiceUtil.getFrontInfoList()，不进行监控");
            return false;
        }

        // Each entry's machine id decides between watching locally and notifying a remote machine.
        for(FrontInfo info : frontInfoList){
            String buildPath = info.getBuildPath();
            String machineId = info.getMachineId();
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

            //主节点直接在本地监控
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){

                // Only the hard-coded machine id reaches this branch, and its build path must be
                // readable on this host.
                File dirBuild = new File(buildPath);
                // No entries under the build path makes the whole method return false,
                // so later front entries in the list are not processed either.
                if(! dirBuild.exists() || ! dirBuild.isDirectory() || null == dirBuild.listFiles() || dirBuild.listFiles().length < 1){
                    SystemMigrationLogger.info("主节点上该路径不存在，或者路径下没有前端文件夹:" +  buildPath);
                    return false;
                }
                // Only subdirectories are used, for example buildPath /opt/front with subfolder
                // app gives /opt/front/app/version.
                File[] dirFiles = dirBuild.listFiles();
                for (File fi : dirFiles){
                    if(! fi.isDirectory()){
                        continue;
                    }
                    String versionPath = fi.getAbsolutePath() + File.separator + "version";
                    if(! new File(versionPath).exists() || ! new File(versionPath).isDirectory()){
                        SystemMigrationLogger.info("该文件夹下没有version目录，不进行监控:" +  versionPath);
                        continue;
                    }

                    // The path is added to the shared set before extractedFileWatch runs, so later
                    // calls skip it even if that call did not succeed.
                    if(null != watchPathSet && watchPathSet.size() > 0 && watchPathSet.contains(versionPath)){
                        //当前已经监控着的
                    }else{
                        watchPathSet.add(versionPath);
                        RuntimeFileMonitorService.extractedFileWatch("front", "e10-front", machineInfo.getIp(), versionPath);
                    }
                }
                // This skips the HTTP notification, which applies only to other machines.
                continue;
            }

            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            //其他节点通过请求通知其开启监控
            Map<String,Object> map  = new HashMap<>();
            map.put("buildPath",buildPath);
            // The response is only logged and not checked, so a failed remote request does not
            // change the result.
            String respon = HttpClient.doPostSecurity("frontVersionFileWatch", "e-monitor-robot-e10", ip, map, 21600000, 15000);
            SystemMigrationLogger.info("frontVersionFileWatch:" + respon);
        }

        // True is returned after all entries have been handled, whatever the remote machines
        // answered.
        return true;
    }


    /**
     * This is fetched once when the class is initialised, and every call shares it.
     */
    private static JdbcTemplate  jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * A bakField of '1' marks rows that are already reported, so only new front changes are read.
     */
    private static String wariingSql = "select filePath,type,ip  from watch_file_change  where serverId='front' and bakField != '1'";
    /**
     * Rows are matched on the filePath, type and ip triple, so rows with the same triple are all
     * marked by one statement.
     */
    private static String updateSql = " update watch_file_change set bakField='1' where serverId='front' and filePath=? and type=? and ip=? ";

    /**
     * This returns null instead of an empty list both when there are no rows and when no warning
     * was built.
     */
    public static List<ServerDetInfo> getFrontFileChangeWarring(){
        List<Map<String, Object>> totalList = jdbcTemplate.queryForList(wariingSql);
        if(null == totalList || totalList.size() <= 0){
            return null;
        }

        List<ServerDetInfo> detInfoList = new ArrayList<>();
        ServerDetInfo detInfo;
        for(Map<String, Object> map : totalList){
            String filePath = map.get("filePath").toString();
            String type = map.get("type").toString();
            String ip = map.get("ip").toString();

            //非删除和修改都不要
            if(null == type || type.equals("3")){
                continue;
            }

            // Type "2" is reported as a deletion and type "1" as a modification; type "3" and any
            // other value give no warning.
            if("2".equals(type)){
                detInfo = new ServerDetInfo();
                detInfo.setIp(ip);
                detInfo.setMsg("前端服务的版本文件被非法改动，可能导致后续无法升级!");
                detInfo.setServerName("前端文件"+ filePath + "文件被删除，请联系管理员");
                detInfoList.add(detInfo);
                continue;
            }

            if("1".equals(type)){
                detInfo = new ServerDetInfo();
                detInfo.setIp(ip);
                detInfo.setMsg("前端服务的版本文件被非法改动，可能导致后续无法升级!");
                detInfo.setServerName("前端文件"+ filePath + "文件被修改，请联系管理员");
                detInfoList.add(detInfo);
            }


        }

        //有告警时将记录标记为已处理并返回告警
        if(detInfoList.size() > 0){
            // Every front row that was read is marked, including skipped ones, but only when at least
            // one warning was built; if every row is skipped, nothing is marked and the same rows
            // are read again on the next call.
            for(Map<String, Object> row : totalList){
                // The values are passed back exactly as they were read, so each update matches the
                // row it came from.
                jdbcTemplate.update(updateSql, row.get("filePath"), row.get("type"), row.get("ip"));
            }
            return detInfoList;
        }



        // This is reached when every row was skipped, and those rows stay unmarked.
        return null;
    }

}
