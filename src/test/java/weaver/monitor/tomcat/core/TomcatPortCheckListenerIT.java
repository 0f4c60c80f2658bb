package weaver.monitor.tomcat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a copy of target/e-monitor with its HTTP port held by this JVM: the listener in conf/server.xml
 * names this process as the holder, and once the port is freed the connector binds and serves. An
 * embedded Tomcat with the same listener covers a port freed before the listener's first retry.
 */
class TomcatPortCheckListenerIT {

    @Test
    void connectorStartsOnceHeldPortIsFreed(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("e-monitor");
        FileUtils.copyDirectory(Paths.get("target", "e-monitor").toFile(), home.toFile());
        Path log = home.resolve("logs/catalina.out");
        ServerSocket holder = new ServerSocket(0);
        int port = holder.getLocalPort();
        try {
            ProcessBuilder start = new ProcessBuilder("sh", home.resolve("start.sh").toString()).inheritIO();
            start.environment().put("EMONITOR_HTTP_PORT", String.valueOf(port));
            assertTrue(start.start().waitFor(60, TimeUnit.SECONDS));

            String holderLine = "占用进程pid [" + ProcessHandle.current().pid() + "]";
            assertTrue(waitFor(120, () -> read(log).contains(holderLine)), () -> read(log));
            holder.close();
            assertTrue(waitFor(60, () -> accepts(port)), () -> read(log));
            assertTrue(read(log).contains("端口占用已解除"), () -> read(log));
            // start.sh hands the platform no CATALINA_*: another Tomcat's bin/shutdown.sh that it runs would stop it
            String pid = read(home.resolve("logs/emonitor.pid")).trim();
            assertFalse(read(Paths.get("/proc", pid, "environ")).contains("CATALINA_BASE="), pid);
        } finally {
            holder.close();
            new ProcessBuilder("sh", home.resolve("stop.sh").toString()).inheritIO().start().waitFor(60, TimeUnit.SECONDS);
        }
    }

    @Test
    void connectorServesWhenHeldPortIsFreedBeforeTheFirstRetry(@TempDir Path tmp) throws Exception {
        ServerSocket holder = new ServerSocket(0);
        int port = holder.getLocalPort();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.toString());
        tomcat.getService().setName("Catalina");
        tomcat.getEngine().setName("Catalina");
        Connector connector = new Connector();
        connector.setPort(port);
        tomcat.setConnector(connector);
        tomcat.addContext("", tmp.toString());
        // the holder lets go after the connector's bind at init failed, before the listener's first retry
        tomcat.getServer().addLifecycleListener(event -> {
            if (Lifecycle.AFTER_INIT_EVENT.equals(event.getType())) {
                try {
                    holder.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        tomcat.getServer().addLifecycleListener(new TomcatPortCheckListener());
        try {
            tomcat.start();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                socket.setSoTimeout(5000);
                socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                assertEquals("HTTP/1.1 404", status.trim());
            }
        } finally {
            holder.close();
            tomcat.stop();
            tomcat.destroy();
        }
    }

    private static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String read(Path file) {
        try {
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return e.toString();
        }
    }
}
