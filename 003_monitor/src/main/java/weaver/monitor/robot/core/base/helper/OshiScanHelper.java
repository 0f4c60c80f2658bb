/*
 * Reads live process data through the OSHI library. getOsProcesses turns two comma-separated
 * exclusion strings into lists and builds a predicate from them. It hands the current process list
 * and that predicate to OSProcessSimple.getOSProcessSimples. The other two static methods give
 * direct access to the operating system object and to one process by pid. Each call builds a new
 * SystemInfo, so nothing is cached between calls.
 */
package weaver.monitor.robot.core.base.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import weaver.monitor.robot.core.entity.OSProcessSimple;

public class OshiScanHelper {
    private OshiScanHelper() {
    }

    /**
     * Holder idiom: the single instance is created when getInstance first loads this nested class.
     */
    private static class OshiScanHelperHolder {
        private final static OshiScanHelper HOLDER = new OshiScanHelper();
    }

    public static OshiScanHelper getInstance() {
        return OshiScanHelperHolder.HOLDER;
    }

    /**
     * Lists processes, leaving out those whose name is in filterNames
     * or whose path contains one of filterPaths (both comma separated).
     */
    public static List<OSProcessSimple> getOsProcesses(String filterNames, String filterPaths) {
        List<String> filterNameList = new ArrayList<>();
        List<String> filterPathList = new ArrayList<>();
        if (StringUtils.isNotBlank(filterNames)) {
            // Entries are not trimmed, so "java, nginx" yields " nginx", which only matches a
            // process name with that leading space.
            filterNameList = new ArrayList<>(Arrays.asList(filterNames.split(",")));
        }
        if (StringUtils.isNotBlank(filterPaths)) {
            filterPathList = new ArrayList<>(Arrays.asList(filterPaths.split(",")));
        }
        // These copies exist because the lambda may only capture effectively final locals, and the
        // lists above are reassigned.
        List<String> finalFilterNameList = filterNameList;
        List<String> finalFilterPathList = filterPathList;
        Predicate<OSProcess> filter = (OSProcess osProcess) -> {
            // Names are compared exactly and case-sensitively against the list entries.
            if (osProcess.getName() != null && finalFilterNameList.contains(osProcess.getName())) {
                return false;
            }
            // Paths match by case-insensitive substring, and StringUtils.containsIgnoreCase
            // returns false for a null path, so such a process passes this test.
            if (finalFilterPathList.stream().anyMatch(fp -> StringUtils.containsIgnoreCase(osProcess.getPath(), fp))) {
                return false;
            }
            return true;
        };
        OperatingSystem operatingSystem = getRealOperatingSystem();
        return OSProcessSimple.getOSProcessSimples(operatingSystem.getProcesses(), filter);
    }

    public static OperatingSystem getRealOperatingSystem() {
        SystemInfo systemInfo = new SystemInfo();
        return systemInfo.getOperatingSystem();
    }

    public static OSProcess getRealProcessByPid(Integer pid){
        OperatingSystem operatingSystem = getRealOperatingSystem();
        return operatingSystem.getProcess(pid);
    }
}
