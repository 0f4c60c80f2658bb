/*
 * Flattens an OSHI OSProcess into a Lombok holder of plain values. getOSProcessSimple copies one
 * process, and getOSProcessSimples maps a list through it. getProp builds a request parameter map,
 * and isRunning judges liveness only from the stored state name.
 */
package weaver.monitor.rule.common.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import oshi.software.os.OSProcess;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OSProcessSimple {
    private String name;

    private String path;

    private String commandLine;

    private List<String> arguments;

    private Map<String, String> environmentVariables;

    private String currentWorkingDirectory;

    private String user;

    private String userID;

    private String group;

    private String state;

    private Integer processID;

    private Integer parentProcessID;

    private Long kernelTime;

    private Long userTime;

    private Long upTime;

    private Long startTime;

    /**
     * Reads each getter once, so the result is a snapshot. State is stored as the enum name that
     * isRunning compares against; a null state from OSHI throws a NullPointerException here.
     */
    public static OSProcessSimple getOSProcessSimple(OSProcess osProcess) {
        return OSProcessSimple.builder()
                .name(osProcess.getName())
                .path(osProcess.getPath())
                .commandLine(osProcess.getCommandLine())
                .arguments(osProcess.getArguments())
                .environmentVariables(osProcess.getEnvironmentVariables())
                .currentWorkingDirectory(osProcess.getCurrentWorkingDirectory())
                .user(osProcess.getUser())
                .userID(osProcess.getUserID())
                .group(osProcess.getGroup())
                .state(osProcess.getState().name())
                .processID(osProcess.getProcessID())
                .parentProcessID(osProcess.getParentProcessID())
                .kernelTime(osProcess.getKernelTime())
                .userTime(osProcess.getUserTime())
                .upTime(osProcess.getUpTime())
                .startTime(osProcess.getStartTime())
                .build();
    }

    /**
     * Keeps the input's order and size one to one; an empty list gives an empty list.
     */
    public static List<OSProcessSimple> getOSProcessSimples(List<OSProcess> osProcesses) {
        return osProcesses.stream().map(OSProcessSimple::getOSProcessSimple).collect(Collectors.toList());
    }

    /**
     * Parameters of the robot's getOsProcesses request: no process is filtered out by name or path.
     */
    public static Map<String, Object> getProp() {
        // Both keys are present with empty values. A fresh HashMap is returned on each call, so a
        // caller may add to it.
        Map<String, Object> prop = new HashMap<>();
        prop.put("filterNames", "");
        prop.put("filterPaths", "");
        return prop;
    }

    /** alive: not stopped, a zombie or gone */
    public boolean isRunning() {
        // A null state counts as not running. Any other name that is none of the three excluded
        // ones counts as running: for example, "SLEEPING" passes all three checks and returns
        // true.
        return state != null && !OSProcess.State.STOPPED.name().equals(state) && !OSProcess.State.ZOMBIE.name().equals(state)
                && !OSProcess.State.INVALID.name().equals(state);
    }
}
