/*
 * Reads a server's startup state, PID and error message from its weaver-app-stats.properties file
 * and classifies the state code. The file is read inside the pod when ContainerUtil reports a new
 * container deployment; otherwise it is read from the local file system when the machine is the
 * master monitor, and from the machine's IP through RemoteFileUtil when it is not. The isStarting,
 * isStartSuccess and isStartFailed checks take the string returned by getServerStataByConfig and
 * return null for a null state rather than false.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;

public class StartStatusContext {

    /**
     * The first two-digit branch also matches codes with leading zeros such as "05" or "00". Only
     * "0" fails all three patterns, so for it every is* check returns false.
     */
    private static String starting = "^(1|[4-9]|\\d{2,})$"; // 包括1,4,5,6,7,8,9,大于等于10（两位以上)
    /**
     * The pattern is anchored, so only the exact string "3" counts as failed; " 3" does not match,
     * which is why the getters trim their values.
     */
    private static String startFailed = "^3$";
    private static String startSuccess = "^2$";

    /**
     * This path is relative to the server root directory. In a container deployment the getters
     * build the same file under webapps/ROOT inside the pod instead.
     */
    public static final String serverStartStatusFile = "/WEB-INF/classes/weaver-app-stats.properties";
    public static final String STATE = "weaver.framework.stats.app.state";
    public static final String PID = "weaver.framework.stats.app.pid";
    public static final String ERR_MSG = "weaver.framework.stats.app.errMsg";

    /**
     * Returns a boxed null, not false, for a null state, so callers must check for null before
     * unboxing.
     */
    public static Boolean isStarting(String state) {
        if (state == null) {
            return null;
        }
        return state.matches(starting);

    }

    /**
     * Only "2" is a success; "12" falls into the starting pattern instead.
     */
    public static Boolean isStartSuccess(String state){
        if (state == null) {
            return null;
        }
        return state.matches(startSuccess);
    }

    public static Boolean isStartFailed(String state) {

        if (state == null) {
            return null;
        }
        return state.matches(startFailed);

    }

    //启动后是否继续循环
    public static Boolean waitString(String state, String pid, String serverInfoPid) {
        //state为空、正在启动、pid为空或pid与服务信息中的pid不一致时，继续循环
        return state == null || isStarting(state) || pid == null || !pid.equals(serverInfoPid) ? true : false;
    }
    /**
     * Gets the trimmed value of STATE, or null when the property is missing. Example: a stored
     * value of " 2 " becomes "2", so isStartSuccess returns true.
     */
    public static String getServerStataByConfig(ServerInfo serverInfo){
        String state;
        if (ContainerUtil.isNewContainerDeploy()) {
            String containerName =  serverInfo.getMachineInfo().getMachineName();
            String serverPath = K8s.K8S_COMMON_TOOLS.getServerPathInPod(containerName);
            File file = new File(serverPath, "webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties");
            state = K8s.K8S_FILE_TOOLS.getPropValueInPod(file.getAbsolutePath(), weaver.monitor.rule.common.constant.StartStatusContext.STATE,containerName);
            if (state == null) {
                return null;
            } else {
                return state.trim();
            }
        } else {
            File file = new File(serverInfo.getRootdir(), StartStatusContext.serverStartStatusFile);
            // The master monitor reads the file directly through PropUtil; any other machine is
            // read remotely by its IP.
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                state = PropUtil.getProperties(file.getAbsolutePath(), StartStatusContext.STATE);
            } else {
                state = RemoteFileUtil.getPropValue(file.getAbsolutePath(), StartStatusContext.STATE, serverInfo.getMachineInfo().getIp());
            }
            if (state == null) {
                return null;
            } else {
                return state.trim();
            }
        }
    }

    /**
     * Uses the same three-way source choice as getServerStataByConfig but reads PID. The result is
     * trimmed, so it can be compared with String.equals against the PID held in the server info.
     */
    public static String getServerPidByConfig(ServerInfo serverInfo){
        String pid;
        if (ContainerUtil.isNewContainerDeploy()) {
            String containerName =  serverInfo.getMachineInfo().getMachineName();
            String serverPath = K8s.K8S_COMMON_TOOLS.getServerPathInPod(containerName);
            File file = new File(serverPath, "webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties");
            pid = K8s.K8S_FILE_TOOLS.getPropValueInPod(file.getAbsolutePath(), weaver.monitor.rule.common.constant.StartStatusContext.PID,containerName);
            if (pid == null) {
                return null;
            } else {
                return pid.trim();
            }
        } else {
            File file = new File(serverInfo.getRootdir(), StartStatusContext.serverStartStatusFile);
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                pid = PropUtil.getProperties(file.getAbsolutePath(), StartStatusContext.PID);
            } else {
                pid = RemoteFileUtil.getPropValue(file.getAbsolutePath(), StartStatusContext.PID, serverInfo.getMachineInfo().getIp());
            }
            if (pid == null) {
                return null;
            } else {
                return pid.trim();
            }
        }
    }
    /**
     * Unlike the other two getters, this one does not trim. In both branches the message goes
     * through the '&' replacement further down, so "a&b" is returned as "a" and "b" on separate
     * lines.
     */
    public static String getServerReasonByConfig(ServerInfo serverInfo){
        String errMsg;
        if (ContainerUtil.isNewContainerDeploy()) {
            String containerName =  serverInfo.getMachineInfo().getMachineName();
            String serverPath = K8s.K8S_COMMON_TOOLS.getServerPathInPod(containerName);
            File file = new File(serverPath, "webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties");
            errMsg  = K8s.K8S_FILE_TOOLS.getPropValueInPod(file.getAbsolutePath(), weaver.monitor.rule.common.constant.StartStatusContext.ERR_MSG,containerName);
            return errMsg;
        } else {
            File file = new File(serverInfo.getRootdir(), StartStatusContext.serverStartStatusFile);
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                errMsg = PropUtil.getProperties(file.getAbsolutePath(), StartStatusContext.ERR_MSG);
            } else {
                errMsg = RemoteFileUtil.getPropValue(file.getAbsolutePath(), StartStatusContext.ERR_MSG, serverInfo.getMachineInfo().getIp());
            }
        }
        if (errMsg == null) {
            return null;
        } else {
            // The stored message uses '&' as its line separator; each '&' is turned back into a
            // newline.
            errMsg = errMsg.replace("&","\n");
            return errMsg;
        }
    }
}
