/*
 * Copies a local file to a monitored machine over HTTP, treating the master monitor as already
 * holding the file.
 */
package weaver.monitor.rule.common.ui.util;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

public class FileUtils {

    public static boolean sendFileToRemote(String machineId, String fileName, String sourcePath, String destPath) {
        boolean result = false;
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // For the master monitor no transfer happens and true is returned.
        if (masterMonitor) {
            result = true;
        } else {
            // Plain concatenation, so sourcePath must end with a separator, e.g. "/data/" plus
            // "a.zip".
            sourcePath = sourcePath + fileName;
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                return false;
            }
            List<String> files = new ArrayList<String>();
            files.add(sourcePath);
            // A failed upload throws, which gives false rather than reaching the caller.
            try {
                HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, destPath, files);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }
}
