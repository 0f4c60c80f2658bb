package weaver.monitor.rule.common.cluster;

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
     * The intranet ip of this node: that of the platform's own machine record, else the first
     * site-local IPv4 address of the host.
     */
    public String getLOCAL_INTRANET_IP_USE() {
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        if (local == null) {
            MachineInfoManager.getInstance().setLocalMachine();
            local = MachineInfoManager.getInstance().getLocalMachine();
        }
        if (local != null && local.getIp() != null) {
            return local.getIp();
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isSiteLocalAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.error("getLOCAL_INTRANET_IP_USE", e);
            return "127.0.0.1";
        }
    }
}
