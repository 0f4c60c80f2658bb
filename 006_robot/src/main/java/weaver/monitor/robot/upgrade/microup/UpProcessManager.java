/*
 * Keeps one shared registry of in-progress upgrade processes, keyed by server id, behind a lazily
 * created singleton. The maps are static, so every caller sees the same entries whether it goes
 * through getInstance or the static methods, and the instance itself holds no state. Lookups
 * return null or an empty set for a blank id. Status changes write straight into the stored
 * process. Removal matches on the task id carried by each process, not on the map key.
 */
package weaver.monitor.robot.upgrade.microup;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.robot.entity.Status;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.util.Util;

public class UpProcessManager {

    private UpProcessManager(){}

    private static volatile UpProcessManager upProcessManager = null;
    /**
     * The key is the server id; getUpProcessById and changeStatus look processes up by it.
     */
    public static Map<String, UpProcess> upProcessMap = new ConcurrentHashMap<>();
    public final static Map<String, UpServerInfo> upServerInfoMap = new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the volatile field lets threads that skip the synchronized block
     * still see a fully built instance.
     */
    public static UpProcessManager getInstance() {
        if (upProcessManager == null) {
            synchronized (UpProcessManager.class) {
                if (upProcessManager == null) {
                    upProcessManager = new UpProcessManager();
                }
            }
        }
        return upProcessManager;
    }

    public UpProcess getUpProcessById(String serverId) {
        UpProcess upProcess = null;
        if (Util.isBlank(serverId)) {
            return null;
        }
        if (upProcessMap.get(serverId) != null) {
            upProcess =  upProcessMap.get(serverId);
        }
        return upProcess;
    }

    /**
     * Returns the process already registered for the serverId param if there is one; otherwise it
     * builds a new one from the taskId and serverId params.
     */
    public UpProcess createUpProcess(Map params) {

        String taskId = Util.null2String(params.get("taskId"));
        String serverId = Util.null2String(params.get("serverId"));

        UpProcess upProcess = getUpProcessById(serverId);
        if (upProcess == null) {
            upProcess = new UpProcess(taskId, serverId);
        }
        return upProcess;
    }

    public synchronized static void changeStatus(String serverId, Status beforeStatus, Status afterStatus) {
        upProcessMap.get(serverId).setStatus(afterStatus);
    }

    /**
     * Matches on the server id held in each process's UpServerInfo, not on the map key. It returns
     * a fresh set that the caller may change.
     */
    public static Set<UpProcess> getUpTaskByServerId(String serverId) {
        Set<UpProcess> upSet = new HashSet<>();
        if (upProcessMap.size() == 0 || Util.null2String(serverId).equals("")) {
            return upSet;
        }
        for (UpProcess up : upProcessMap.values()) {
            if (serverId.equals(up.getUpServerInfo().getServerId())) {
                upSet.add(up);
            }
        }
        return upSet;
    }

    public static Set<UpProcess> getAllUpTask() {
        Set<UpProcess> upSet = new HashSet<>();
        for (UpProcess up : upProcessMap.values()) {
            upSet.add(up);
        }
        return upSet;
    }

    public void removeTask(String taskId){

        if(Util.isBlank(taskId)){
            return;
        }
        // A ConcurrentHashMap key iterator supports remove. Every server entry whose process
        // carries this task id is deleted, so one task can clear several servers.
        Iterator<String> iter = upProcessMap.keySet().iterator();
        while (iter.hasNext()){
            String serverId = iter.next();
            if(upProcessMap.get(serverId).getTaskId().equals(taskId)){
                iter.remove();
            }
        }
    }

}
