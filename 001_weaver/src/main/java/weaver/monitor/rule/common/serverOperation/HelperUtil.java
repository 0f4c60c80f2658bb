package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Shared pieces of the JDK tool helpers: where jps/jmap/jstack are, draining a tool's output, and
 * splitting a jps line.
 */
public final class HelperUtil {

    private HelperUtil() {
    }

    /**
     * The tool in the bin folder of the running JDK (or of the JDK around a JRE); the bare name,
     * found on the PATH, when neither has it.
     */
    static String toolPath(String tool) {
        File javaHome = new File(System.getProperty("java.home"));
        String exe = SystemUtils.IS_OS_WINDOWS ? tool + ".exe" : tool;
        for (File home : new File[]{javaHome, javaHome.getParentFile()}) {
            if (home != null && new File(home, "bin" + File.separator + exe).exists()) {
                return new File(home, "bin" + File.separator + tool).getAbsolutePath();
            }
        }
        return tool;
    }

    public static String getJpsExe() {
        return toolPath("jps");
    }

    public static String getJmapExe() {
        return toolPath("jmap");
    }

    public static String getJstackExe() {
        return toolPath("jstack");
    }

    /**
     * Reads the stream to its end and drops it, so the process writing it never blocks.
     */
    public static void consumeInput(InputStream input) throws IOException {
        if (input == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        while (input.read(buffer) != -1) {
            // discarded
        }
    }

    /**
     * The words of a jps line (pid first), split on blanks; quoted parts stay one word.
     */
    public static List<String> parseLine(String line) {
        List<String> parts = new ArrayList<>();
        if (line == null) {
            return parts;
        }
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word.length() > 0) {
                    parts.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            parts.add(word.toString());
        }
        return parts;
    }
}
