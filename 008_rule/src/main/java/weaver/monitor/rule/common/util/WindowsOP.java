package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Commands on the platform's Windows machine, and free ports of a machine.
 */
public class WindowsOP {

    /** how many ports from the wanted one are tried */
    private static final int PORT_TRIES = 100;

    /**
     * Runs the command through cmd /c (so pipes such as "echo y | reg add ..." work) and answers
     * what it printed, trimmed; null when it could not be run.
     */
    public static String cmdForString(List<String> command) {
        List<String> cmd = new ArrayList<>();
        cmd.add("cmd");
        cmd.add("/c");
        cmd.add(String.join(" ", command));
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                out = in.readAllBytes();
            }
            process.waitFor();
            String encoding = System.getProperty("native.encoding");
            Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : Charset.defaultCharset();
            return new String(out, charset).trim();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * The first port from port on that nothing on the machine ip listens to; null when the next
     * 100 ports are all taken.
     */
    public static Integer getAvailablePort(String ip, int port) {
        for (int p = port; p < port + PORT_TRIES && p <= 65535; p++) {
            if (!isListening(ip, p)) {
                return p;
            }
        }
        return null;
    }

    private static boolean isListening(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
