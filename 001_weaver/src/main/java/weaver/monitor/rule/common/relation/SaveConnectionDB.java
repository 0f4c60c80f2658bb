/*
 * Completes and saves the database connection details of one server. For each connection it fills
 * in a missing driver from the URL and a missing type from the driver. It then extracts IP, port
 * and database name, saves the connection and reads back its id. The server info is then stored
 * again with the updated list.
 */
package weaver.monitor.rule.common.relation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.server.handler.JoinClusterRequestHandler;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;

public class SaveConnectionDB implements RelationTask {

    private static final Logger logger = Logger.getLogger(JoinClusterRequestHandler.class);

    private ServerInfo serverInfo;


    public SaveConnectionDB(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    public void parseOp() throws ServerInfoManager.ClearServerInfoException {
        List<ConnectionDb> upConn = new ArrayList<>();
        for (ConnectionDb connectionDb : serverInfo.getConnectionDbs()) {
            if (StringUtils.isBlank(connectionDb.getDriver()) && StringUtils.isNotBlank(connectionDb.getUrl())) {
                // The driver is filled first so that the type step below can use a driver just
                // derived from the URL.
                connectionDb.setDriver(AppDbUtils.getDriver(connectionDb.getUrl()));
            }

            if (StringUtils.isBlank(connectionDb.getDbType()) && StringUtils.isNotBlank(connectionDb.getDriver())) {
                connectionDb.setDbType(AppDbUtils.getType(connectionDb.getDriver()));
            }
            String ip = null;
            // Each extraction is guarded on its own, so an unparseable URL leaves that field unset
            // without stopping the others. The port lookup gets the IP found here, or null if this
            // step failed.
            try {
                ip = AppDbUtils.getDbIp(connectionDb.getUrl(), connectionDb.getDbType());
                connectionDb.setIp(ip);
            } catch (Exception ignore) {
            }
            try {
                int port = AppDbUtils.getDbPort(connectionDb.getUrl(), ip);
                connectionDb.setPort(port);
            } catch (Exception ignore) {
            }
            try {
                String dbName = AppDbUtils.getDbName(connectionDb.getUrl(), connectionDb.getDbType());
                connectionDb.setDbName(dbName);
            } catch (Exception ignore) {
            }
            ConnectionDbManager.getInstance().saveConnection(connectionDb);
            connectionDb.setId(ConnectionDbManager.getInstance().getIdByUrl(connectionDb));
            upConn.add(connectionDb);
        }
        // A server with no connections skips the update entirely.
        if(upConn.size() > 0){
            serverInfo.setConnectionDbs(upConn);
            ServerInfoManager.getInstance(ActionType.OTHER).putServerInfo(serverInfo);
        }
    }
}
