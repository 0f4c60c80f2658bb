/*
 * Lazily created singleton that asks EMonitorSelfLogCollectService to build a log archive for a
 * date range and a host IP. It then checks that the zip exists under the robot root's downloadlog
 * folder, in a subfolder named by the uuid, and reports the outcome through buildResult.
 * collectLoad resolves a file name under the same downloadlog folder and returns its path so the
 * caller can download it.
 */
package weaver.monitor.robot.e10.action.log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilNet;
import weaver.monitor.robot.e10.action.ActionBase;

public class ActionEMonitorLog extends ActionBase {
    /**
     * The holder class is initialized only on the first getInstance call, so the JVM's
     * class-initialization rules give lazy, single creation without locking.
     */
    private static class ActionEMonitorLogHolder {
        private static final ActionEMonitorLog actionEMonitorLog = new ActionEMonitorLog();
    }


    public static ActionEMonitorLog getInstance() {
        return ActionEMonitorLogHolder.actionEMonitorLog;
    }

    private ActionEMonitorLog() {
    }

    private HelperRobot helperRobot = HelperRobot.getInstance();

    /*
    同一时间 只允许采集某一监控对象
     */
    public synchronized Map<String, Object> collect(String startDate,String endDate,String ip,String uuid) {
        Map<String, Object> req = new HashMap<>();
        req.put("startDate",startDate);
        req.put("endDate",endDate);
        // A null ip throws here, while an empty ip falls back to this host's address.
        if(ip.isEmpty()){
            ip = UtilNet.getHostIp();
        }
        // The size string returned by the service is passed back unchanged; whether the zip file
        // exists is what decides success.
        String fileSize = EMonitorSelfLogCollectService.getInstance().createLog(req,ip.trim(),uuid);
        String path =  helperRobot.getRobotRootPath() + "/collect/monitor-robot-monitor/downloadlog/"+uuid+"/" + ip.trim() + "downLog.zip";
        if(!new File(path).exists()){
            return buildResult(0,"collect EMonitor log failed : downLog is not exists", null);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("fileName",ip.trim() + "downLog.zip");
        result.put("uuid",uuid);
        result.put("fileSize",fileSize);
        return buildResult(1,"collect EMonitor log success", result);
    }



    public Map<String,Object> collectLoad(String fileName) {
        String path =  helperRobot.getRobotRootPath() + "/collect/monitor-robot-monitor/downloadlog/" + fileName;
        if(!new File(path).exists()){
            return buildResult(0,"download ecology log failed : downLog is not exists", null);
        }

        Map<String, Object> result = new HashMap<>();
        // This map is built directly rather than through buildResult, and it adds an isDownload
        // flag next to status, msg and path.
        result.put("isDownload","true");
        result.put("status", 1);
        result.put("msg", "dumpload success");
        result.put("path", path);
        return result;
    }

}
