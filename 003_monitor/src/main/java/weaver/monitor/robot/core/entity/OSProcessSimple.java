/*
 * Turns OSHI process objects into serializable snapshots and keeps them in a shared 500-entry LRU
 * cache. Asking again for the same process returns the same snapshot object, with only its state
 * and timings refreshed, so any earlier holder of that object sees the new values too.
 */
package weaver.monitor.robot.core.entity;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import oshi.software.os.OSProcess;

/**
 * Lombok supplies accessors, equals/hashCode and the builder that getOSProcessSimple uses to make
 * new snapshots.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OSProcessSimple implements Serializable {

    // Snapshots keyed by pid, start time, name and path
    private static Cache<String, OSProcessSimple> osProcessCache = CacheUtil.newLRUCache(500);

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

    public static OSProcessSimple getOSProcessSimple(OSProcess osProcess) {
        // A pid of 1234, start time 5000, name java and path /usr/bin/java give
        // "1234_5000_java_/usr/bin/java". Because the start time is part of the key, a reused pid
        // gets a new entry.
        String key = osProcess.getProcessID() + "_" + osProcess.getStartTime() + "_" + osProcess.getName() + "_" + osProcess.getPath();
        // A cached snapshot is reused, with its times, state and up time refreshed on each call.
        if (osProcessCache.containsKey(key)) {
            OSProcessSimple cached = osProcessCache.get(key);
            // The entry can be gone by the time get runs, in which case the code falls through and
            // builds a new snapshot.
            if (cached != null) {
                // Only state, kernel time, user time and up time are refreshed. The command line,
                // environment, user and other fields keep the values from the first capture.
                cached.setState(osProcess.getState().name());
                cached.setKernelTime(osProcess.getKernelTime());
                cached.setUserTime(osProcess.getUserTime());
                cached.setUpTime(osProcess.getUpTime());
                return cached;
            }
        }

        OSProcessSimple rs = OSProcessSimple.builder()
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
        // Once the cache holds 500 entries, this put evicts the least recently used one.
        osProcessCache.put(key, rs);
        return rs;
    }

    public static OSProcess.State getState(String name) {
        // Reverses the name() stored in the state field, and throws IllegalArgumentException for
        // an unknown name.
        return OSProcess.State.valueOf(name);
    }

    public static List<OSProcessSimple> getOSProcessSimples(List<OSProcess> osProcess, Predicate<OSProcess> filter) {
        // The filter runs on the raw OSProcess objects, so rejected processes never enter the
        // cache. An empty input list gives an empty result.
        return osProcess.stream().filter(filter).map(OSProcessSimple::getOSProcessSimple).collect(Collectors.toList());
    }
}
