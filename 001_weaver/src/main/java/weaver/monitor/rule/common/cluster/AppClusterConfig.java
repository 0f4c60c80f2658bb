package weaver.monitor.rule.common.cluster;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;

/**
 * Where this platform node runs in the cluster: its intranet ip.
 */
public class AppClusterConfig {
    private static final Logger logger = Logger.getLogger(AppClusterConfig.class);

    private static final AppClusterConfig INSTANCE = new AppClusterConfig();

    private AppClusterConfig() {
    }

    public static AppClusterConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The intranet ip of this node: that of the platform's own machine record, else
     * {@link #hostAddress()}.
     */
    public String getLOCAL_INTRANET_IP_USE() {
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        if (local != null && local.getIp() != null) {
            return local.getIp();
        }
        return hostAddress();
    }

    /**
     * This host's address, the one the platform's calls leave from: the IPv4 address of the interface
     * that carries the default route (/proc/net/route), else the first IPv4 address of a running,
     * non-loopback interface, else that of the host name.
     */
    public static String hostAddress() {
        try {
            String routed = defaultRouteAddress();
            if (routed != null) {
                return routed;
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.error("hostAddress", e);
            return "127.0.0.1";
        }
    }

    /**
     * The IPv4 address of the running interface named by the default route (destination and mask
     * 00000000) of /proc/net/route; null where there is no such file, route or address.
     */
    private static String defaultRouteAddress() throws Exception {
        if (!Files.isReadable(Paths.get("/proc/net/route"))) {
            return null;
        }
        for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 8 || !"00000000".equals(fields[1]) || !"00000000".equals(fields[7])) {
                continue;
            }
            NetworkInterface ni = NetworkInterface.getByName(fields[0]);
            if (ni == null || !ni.isUp()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }
}
