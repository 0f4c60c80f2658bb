/*
 * Finds operating-system processes whose executable path or command line contains a given text,
 * using OSHI for the process list. Each lookup takes a fresh snapshot through
 * getRealOperatingSystem and wraps it as OSProcessSimple. It keeps processes whose path or
 * normalized command line contains the search text, ignoring case, then applies the caller's
 * optional predicate. The processIsRunning methods reduce that list to whether at least one match
 * reports isRunning.
 */
package weaver.monitor.dbmanager.util;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import weaver.monitor.dbmanager.util.entity.OSProcessSimple;

/**
 * 进程工具类
 */
public final class ProcessUtil {

    /**
     * An empty match list gives false.
     */
    public static boolean processIsRunningByProcessPath(String path, Predicate<? super OSProcessSimple> filter) {
        return getProcessByProcessPath(path, filter)
                .stream()
                .anyMatch(OSProcessSimple::isRunning);
    }

    /**
     * Works like the single-path form, but a process matches if it contains any of the paths; an
     * empty list of paths matches nothing and gives false.
     */
    public static boolean processIsRunningByProcessPaths(List<String> paths, Predicate<? super OSProcessSimple> filter) {
        return getProcessByProcessPaths(paths, filter)
                .stream()
                .anyMatch(OSProcessSimple::isRunning);
    }

    /**
     * Matching is a case-insensitive substring test, so "mysql" matches "C:\MySQL\bin\mysqld.exe"
     * and any other path containing that text.
     */
    public static List<OSProcessSimple> getProcessByProcessPath(String path, Predicate<? super OSProcessSimple> filter) {
        OperatingSystem operatingSystem = getRealOperatingSystem();
        List<OSProcess> osProcess = operatingSystem.getProcesses();
        List<OSProcessSimple> processes = OSProcessSimple.getOSProcessSimples(osProcess);
        // The path is tested as is. The command line first has runs of two or more slashes
        // collapsed to one and runs of backslashes collapsed to one, so a command line containing
        // "C:\\app" compares as "C:\app". A null filter keeps every match.
        return processes
                .stream()
                .filter(op ->
                        (op.getPath() != null
                                &&
                                op.getPath()
                                        .toLowerCase()
                                        .contains(path.toLowerCase())
                        )
                                ||
                                (op.getCommandLine() != null
                                        &&
                                        op.getCommandLine()
                                                .replaceAll("//+", "/")
                                                .replaceAll("\\\\+", "\\\\")
                                                .toLowerCase()
                                                .contains(path.toLowerCase())
                                )
                )
                .filter(filter == null ? osProcessSimple -> true : filter)
                .collect(Collectors.toList());
    }

    /**
     * Each process is tested against every path, and the command line is normalized again for each
     * path checked.
     */
    public static List<OSProcessSimple> getProcessByProcessPaths(List<String> paths, Predicate<? super OSProcessSimple> filter) {
        OperatingSystem operatingSystem = getRealOperatingSystem();
        List<OSProcess> osProcess = operatingSystem.getProcesses();
        List<OSProcessSimple> processes = OSProcessSimple.getOSProcessSimples(osProcess);
        return processes
                .stream()
                .filter(op ->
                        (op.getPath() != null
                                &&
                                paths.stream().anyMatch(path ->
                                        op.getPath()
                                                .toLowerCase()
                                                .contains(path.toLowerCase())
                                )
                        )
                                ||
                                (op.getCommandLine() != null
                                        &&
                                        paths.stream().anyMatch(path ->
                                                op.getCommandLine()
                                                        .replaceAll("//+", "/")
                                                        .replaceAll("\\\\+", "\\\\")
                                                        .toLowerCase()
                                                        .contains(path.toLowerCase())
                                        )
                                )
                )
                .filter(filter == null ? osProcessSimple -> true : filter)
                .collect(Collectors.toList());
    }


    /**
     * Throws so that even reflective instantiation fails.
     */
    private ProcessUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    // Helpers
    public static OperatingSystem getRealOperatingSystem() {
        // A new SystemInfo is created on each call, so each lookup sees the processes running at
        // that moment.
        SystemInfo systemInfo = new SystemInfo();
        return systemInfo.getOperatingSystem();
    }
}
