/*
 * A lazily created singleton holding the current upgrade task id, alongside a static
 * insertion-ordered map from a string key to lists of ServerUpStatus.
 */
package weaver.monitor.upgrade.microup;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import weaver.monitor.upgrade.domain.ServerUpStatus;

public class ServerUpStatusManager {

    private static volatile ServerUpStatusManager serverUpStatusManager = null;
    private String taskId;

    public static LinkedHashMap<String, LinkedList<ServerUpStatus>> allServerUpStatus = new LinkedHashMap<>();

    private ServerUpStatusManager() {
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance, and that first
     * creation also resets the shared map through reload.
     */
    public static ServerUpStatusManager getInstance() {
        if (serverUpStatusManager == null) {
            synchronized (ServerUpStatusManager.class) {
                if (serverUpStatusManager == null) {
                    serverUpStatusManager = new ServerUpStatusManager();
                    ServerUpStatusManager.reload();
                }
            }
        }
        return serverUpStatusManager;
    }


    /**
     * Assigns a new empty map rather than clearing the old one, so any reference still held to the
     * old map keeps its contents.
     */
    public static void reload() {
        allServerUpStatus = new LinkedHashMap<>();
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

}
