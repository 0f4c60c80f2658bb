package weaver.monitor.rule.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The JVM options a Tomcat catalina.sh needs on a newer JDK, the same ones TomcatScriptUpdater
 * puts into a script file: --add-opens of java.lang.invoke and java.lang.reflect in
 * JDK_JAVA_OPTIONS (before its export) and -Dsun.io.useCanonCaches=false after the
 * protocol-handler JAVA_OPTS line. Options already there are not added again.
 */
public class JvmParameterUpdater {

    static final String ADD_OPENS_INVOKE = "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED";
    static final String ADD_OPENS_REFLECT = "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED";
    static final String CANON_CACHES = "-Dsun.io.useCanonCaches=false";

    private static final Pattern EXPORT_JDK_OPTIONS = Pattern.compile("export JDK_JAVA_OPTIONS");
    private static final Pattern JAVA_OPTS_PROTOCOL = Pattern.compile(
            "JAVA_OPTS=\"\\$JAVA_OPTS -Djava\\.protocol\\.handler\\.pkgs=org\\.apache\\.catalina\\.webresources\"");

    /**
     * The catalina.sh text with the options added; lines are joined with \n.
     */
    public static String updateJvmParameters(String content) {
        if (content == null) {
            return null;
        }
        boolean hasInvoke = content.contains(ADD_OPENS_INVOKE);
        boolean hasReflect = content.contains(ADD_OPENS_REFLECT);
        boolean hasCanonCaches = content.contains(CANON_CACHES);
        boolean addedOpens = false;
        List<String> newLines = new ArrayList<>();
        for (String line : content.split("\\r?\\n", -1)) {
            if (!addedOpens && EXPORT_JDK_OPTIONS.matcher(line).matches()) {
                if (!hasInvoke) {
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS " + ADD_OPENS_INVOKE + "\"");
                }
                if (!hasReflect) {
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS " + ADD_OPENS_REFLECT + "\"");
                }
                addedOpens = true;
            }
            newLines.add(line);
            if (!hasCanonCaches && JAVA_OPTS_PROTOCOL.matcher(line).matches()) {
                newLines.add("JAVA_OPTS=\"$JAVA_OPTS " + CANON_CACHES + "\"");
                hasCanonCaches = true;
            }
        }
        return String.join("\n", newLines);
    }
}
