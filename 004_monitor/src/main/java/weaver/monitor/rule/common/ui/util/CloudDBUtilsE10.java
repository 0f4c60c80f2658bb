package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * The databases of the managed platform for the cloud upgrade: the same statements as UpDBUtils,
 * plus the connections the cloud upgrade switches between.
 */
public class CloudDBUtilsE10 extends UpDBUtils {

    /** Service name to the database (url, username, password, driver, dbtype) the upgrade switched to. */
    public static final Map<String, HashMap<String, String>> DBSwitchMap = new ConcurrentHashMap<>();

    /**
     * The connection to the database of the service of serverId, recorded in DBSwitchMap for the
     * sharded statements.
     */
    public Connection getCloudUpgradeConnection(String serverId) throws SQLException {
        Map<String, String> db = getNacosDbConfig(constMap("serverId", serverId));
        String serverName = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerNameByID(serverId);
        if (serverName != null && db.get("url") != null) {
            DBSwitchMap.put(serverName, new HashMap<>(db));
        }
        return getConnection(db, serverId);
    }

    /**
     * Runs a script statement on the common database: "执行成功", or the exception it raised.
     */
    public static Object executeCommonStr(String sql) {
        try (Connection conn = new CloudDBUtilsE10().getCommondbConnection(); Statement st = conn.createStatement()) {
            st.execute(sql);
            return "执行成功";
        } catch (Exception e) {
            return e;
        }
    }
}
