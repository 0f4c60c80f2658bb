package weaver.monitor.rule.common.bus.complexOpe;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Status, start and stop of the database servers the platform knows (database_server_info). A
 * server is running (serverstatus 6) when its port takes connections, else stopped (1). A docker
 * deployment is its container (named after the server), a normal MySQL deployment is started and
 * stopped with the mysql.server script of its install directory.
 */
public class DataBaseServerAction {

    private static final DataBaseServerAction INSTANCE = new DataBaseServerAction();

    private static final int RUNNING = 6;
    private static final int STOPPED = 1;

    private DataBaseServerAction() {
    }

    public static DataBaseServerAction getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the server's port, stores the status and pushes the server to the page.
     */
    public DatabaseServerInfo getStatus(String id, String targetPage) {
        DatabaseServerInfo db = DatabaseServerInfoManager.getInstance().getDatabaseServerInfoById(id);
        db.setServerstatus(isListening(db.getMachineInfo().getIp(), db.getServerport()) ? RUNNING : STOPPED);
        db.setMonitorstatus(1);
        DatabaseServerInfoManager.getInstance().updateServerStatus(db);
        if (targetPage != null) {
            new WebSocketSender().send(db, targetPage);
        }
        return db;
    }

    public DatabaseServerInfo startDbServer(String id, String targetPage) {
        return operate(id, targetPage, "start");
    }

    public DatabaseServerInfo stopDbServer(String id, String targetPage) {
        return operate(id, targetPage, "stop");
    }

    private DatabaseServerInfo operate(String id, String targetPage, String op) {
        DatabaseServerInfo db = DatabaseServerInfoManager.getInstance().getDatabaseServerInfoById(id);
        String cmd;
        if ("docker".equalsIgnoreCase(String.valueOf(db.getDeployType()))) {
            cmd = "docker " + op + " " + db.getServerName();
        } else if ("mysql".equalsIgnoreCase(db.getDbType())) {
            cmd = db.getServerDir() + File.separator + "support-files" + File.separator + "mysql.server " + op;
        } else {
            throw new UnsupportedOperationException("不支持启停该数据库:" + db.getDbType());
        }
        XcShellResult rs = XcShellUtils.doLinuxShellRemote2(db.getMachineInfo().getIp(), cmd, "dbServer");
        if (!rs.isSuccess()) {
            throw new IllegalStateException(op + " " + db.getServerName() + " 失败:" + rs.getResult());
        }
        return getStatus(id, targetPage);
    }

    private static boolean isListening(String ip, String port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), 3000);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
