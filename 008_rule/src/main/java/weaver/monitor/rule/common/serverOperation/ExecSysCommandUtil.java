package weaver.monitor.rule.common.serverOperation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Runs a system command (sc, net, taskkill, killall ...) on this machine and answers what it
 * printed.
 */
public class ExecSysCommandUtil {

    /**
     * Standard output and error of the command, in the system's own encoding, once it ended.
     */
    public static String execSysCommand(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out;
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        process.waitFor();
        String encoding = System.getProperty("native.encoding");
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : Charset.defaultCharset();
        return new String(out, charset);
    }
}
