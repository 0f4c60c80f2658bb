/*
 * Keeps a persistent key-to-server-id map in tmp/installedServerId.properties under the
 * application path. The constructor runs once, through the holder, on the first getInstance call.
 * It creates the directory and an empty file if needed, then loads the file into a shared
 * Properties object. Puts write through PropUtil to that file, and lookups read the in-memory
 * object.
 */
package weaver.monitor.robot.core.base.scan;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;

public class SyncServerId {

    protected static final Logger logger = LogManager.getLogger(SyncServerId.class);
    /**
     * These fields are static but assigned only by the constructor, so they stay null until
     * getInstance has run.
     */
    private static String propFile = null;
    private static Properties installedServerIdProp = null;

    private final static class SyncServerIdHolder {
        private static final SyncServerId SYNC_SERVER_ID = new SyncServerId();
    }

    public static SyncServerId getInstance() {
        return SyncServerIdHolder.SYNC_SERVER_ID;
    }

    private SyncServerId() {
        propFile = RuntimeUtil.getAppPath() +
                File.separator + "tmp" +
                File.separator + "installedServerId.properties";
        if (!new File(propFile).exists()){
            if (!new File(propFile).getParentFile().exists()){
                new File(propFile).getParentFile().mkdirs();
            }
            // An IOException here is only printed, and loading still proceeds on the same path.
            try {
                new File(propFile).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        installedServerIdProp = PropUtil.getProperties(new File(propFile));
    }

    public boolean putInstalledServerId(String ipPort, String serverId) {
        boolean rs = PropUtil.putAndWriteProperties(installedServerIdProp,
                propFile, ipPort, serverId);
        logger.info("服务id同步代理,ipPortServerNameServerPath:{},serverId:{},rs:{}", ipPort, serverId, rs);
        return rs;
    }

    public String getInstalledServerIdByIpPort(String ipPort) {
        // Reads the in-memory Properties without rereading the file; an unknown key gives null.
        String rs = (String) installedServerIdProp.get(ipPort);
        logger.info("服务id同步代理,ipPort:{},rs:{}", ipPort, rs);
        return rs;
    }
}
