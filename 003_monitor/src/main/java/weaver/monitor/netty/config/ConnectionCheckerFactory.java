/*
 * Every ten seconds after a five-second delay, submits a ConnectionChecker built around the given
 * SocketClient to the given executor, unless this host is marked to skip Netty.
 */
package weaver.monitor.netty.config;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;

import weaver.monitor.netty.ConnectionChecker;
import weaver.monitor.netty.SocketClient;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilProperties;

public class ConnectionCheckerFactory {
    private static final Logger logger = LogManager.getLogger(ConnectionCheckerFactory.class);
    private ExecutorService singleThread;
    private SocketClient socketClient;

    public ConnectionCheckerFactory(ExecutorService singleThread, SocketClient socketClient) {
        this.singleThread = singleThread;
        this.socketClient = socketClient;
    }

    @Scheduled(initialDelay = 5000, fixedRate = 10000L)
    public void connectionCheckeTask() {
        // The skip flag is looked up per host, keyed by this machine's inner IP; only the exact
        // string "1" disables the check, and a missing key leaves it enabled.
        String nettyMarkOff = (String) UtilProperties.getInstance().get("nettyMarkOff_" + IPUtil.getInnerIp());
        if(!"1".equals(nettyMarkOff)) {
            logger.debug("connectionCheckeTask task begin-----");
            try {
                singleThread.submit(new ConnectionChecker(socketClient));
            } catch (Exception e) {
                logger.error("Unexpected error occur at connectionCheckeTask of ConnectionCheckerFactory, cause: ", e);
            }
            logger.debug("connectionCheckeTask task end-----");
        }
    }
}
