/*
 * Runs as a periodic health check that restarts the netty client when the link looks down, and
 * records the outcome in the shared NettyCommon flag.
 */
package weaver.monitor.netty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.common.NettyCommon;

/**
 * Reconnects the netty client when its data channel is down.
 */
public class ConnectionChecker implements Runnable {

    private static final Logger logger = LogManager.getLogger(ConnectionChecker.class);

    private final SocketClient socketClient;

    public ConnectionChecker(SocketClient socketClient) {
        this.socketClient = socketClient;
    }

    @Override
    public void run() {
        if (socketClient == null) {
            return;
        }
        // Both checks are needed: the flag can be false while the channel is active, for example
        // after a failed login, and that also forces a reconnect.
        if (socketClient.isConnected() && NettyCommon.getInstance().getRemoteDataConnected()) {
            return;
        }
        logger.info("netty client is not connected, reconnecting");
        boolean started = socketClient.start();
        // start already sets the flag to true once the data channel connects. This line overwrites
        // it with start's final result, which is the login result.
        NettyCommon.getInstance().setRemoteDataConnected(started);
        if (!started) {
            logger.error("netty client reconnect failed");
        }
    }
}
