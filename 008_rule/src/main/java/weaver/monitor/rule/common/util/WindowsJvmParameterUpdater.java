package weaver.monitor.rule.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * PowerShell commands that read and write the Java settings of a Windows Tomcat service (the
 * Procrun registry key HKLM\SOFTWARE\WOW6432Node\Apache Software Foundation\Procrun 2.0\&lt;service&gt;
 * \Parameters\Java), and the options a newer JDK needs there: -Dsun.io.useCanonCaches=false in
 * Options, the --add-opens of java.lang.invoke and java.lang.reflect in Options9 (read by Procrun
 * on Java 9 and later). The commands use single quotes only, so they can also be handed to a
 * remote powershell.exe -Command "...".
 */
public class WindowsJvmParameterUpdater {

    private static String javaKey(String serverName) {
        return "'HKLM:\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\" + serverName + "\\Parameters\\Java'";
    }

    private static String getValueCommand(String serverName, String name) {
        return "(Get-ItemProperty -Path " + javaKey(serverName) + " -Name " + name + " -ErrorAction SilentlyContinue)." + name;
    }

    private static String setMultiStringCommand(String serverName, String name, String[] values) {
        String array = Arrays.stream(values).map(v -> "'" + v.replace("'", "''") + "'").collect(Collectors.joining(","));
        return "New-ItemProperty -Path " + javaKey(serverName) + " -Name " + name + " -PropertyType MultiString -Value @(" + array + ") -Force | Out-Null";
    }

    /** prints the service's JavaHome */
    public static String getJdkPathCommand(String serverName, boolean isMaster, String ip) {
        return getValueCommand(serverName, "JavaHome");
    }

    /** prints the service's Options, one per line */
    public static String getOptionsCommand(String serverName, boolean isMaster, String ip) {
        return getValueCommand(serverName, "Options");
    }

    /** prints the service's Options9, one per line */
    public static String getOptions9Command(String serverName, boolean isMaster, String ip) {
        return getValueCommand(serverName, "Options9");
    }

    public static String getSetOptionsCommand(String serverName, String[] options, boolean isMaster, String ip) {
        return setMultiStringCommand(serverName, "Options", options);
    }

    public static String getSetOptions9Command(String serverName, String[] options9, boolean isMaster, String ip) {
        return setMultiStringCommand(serverName, "Options9", options9);
    }

    /**
     * The non-blank lines of a PowerShell array output, trimmed; empty for no output.
     */
    public static String[] parsePowerShellArray(String output) {
        if (output == null) {
            return new String[0];
        }
        return Arrays.stream(output.split("\\r?\\n")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    public static String[] updateOptions(String[] options) {
        return withOptions(options, JvmParameterUpdater.CANON_CACHES);
    }

    public static String[] updateOptions9(String[] options9) {
        return withOptions(options9, JvmParameterUpdater.ADD_OPENS_INVOKE, JvmParameterUpdater.ADD_OPENS_REFLECT);
    }

    private static String[] withOptions(String[] options, String... required) {
        List<String> rs = new ArrayList<>(Arrays.asList(options == null ? new String[0] : options));
        for (String option : required) {
            if (!rs.contains(option)) {
                rs.add(option);
            }
        }
        return rs.toArray(new String[0]);
    }
}
