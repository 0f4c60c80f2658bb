package weaver.monitor.arthas.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * A telnet session with an Arthas console: commands taken from the input queue are sent, and
 * what the console prints is put on the output queue. The command "stop" (or a closed
 * connection) ends the session; "stop" is passed on so Arthas stops too.
 */
public class TelnetConsole {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private TelnetConsole() {
    }

    /**
     * @param args   host and port of the Arthas telnet server
     * @param input  commands to send
     * @param output console output, chunk by chunk; a full queue drops the chunk
     */
    public static void start(String[] args, BlockingQueue<String> input, BlockingQueue<String> output) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 3658;
        TelnetClient telnet = new TelnetClient();
        telnet.setConnectTimeout(CONNECT_TIMEOUT_MS);
        telnet.connect(host, port);
        try {
            InputStream in = telnet.getInputStream();
            OutputStream out = telnet.getOutputStream();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (n > 0) {
                            output.offer(new String(buffer, 0, n, StandardCharsets.UTF_8));
                        }
                    }
                } catch (Exception e) {
                    // connection closed
                }
            }, "arthas-telnet-reader-" + port);
            reader.setDaemon(true);
            reader.start();
            while (telnet.isConnected() && reader.isAlive()) {
                String command = input.poll(1, TimeUnit.SECONDS);
                if (command == null) {
                    continue;
                }
                out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if ("stop".equals(command.trim())) {
                    break;
                }
            }
        } finally {
            if (telnet.isConnected()) {
                telnet.disconnect();
            }
        }
    }
}
