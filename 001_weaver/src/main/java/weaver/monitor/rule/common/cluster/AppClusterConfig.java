package weaver.monitor.rule.common.cluster;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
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
     * This host's address as a robot on it reports it: the first IPv4 address of a running,
     * non-loopback interface, else that of the host name.
     */
    public static String hostAddress() {
        try {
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
}
