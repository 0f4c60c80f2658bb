package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Runs a shell command line for the tool upgrade and returns what it printed.
 */
public class ToolUtilShell {

    /**
     * Runs cmd through sh -c (cmd /c on Windows) in workDir (the current directory when blank),
     * and returns its output, standard error included.
     */
    public static String executeCmd(String cmd, String workDir) {
        ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
        if (StringUtils.isNotBlank(workDir)) {
            builder.directory(new File(workDir));
        }
        builder.redirectErrorStream(true);
        try {
            Process process = builder.start();
            String out;
            try (InputStream in = process.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            process.waitFor();
            ToolUpgradeLogger.info("executeCmd: " + cmd + " -> " + out);
            return out;
        } catch (IOException | InterruptedException e) {
            ToolUpgradeLogger.info("executeCmd error: " + cmd + " " + e);
            return e.getMessage();
        }
    }
}
