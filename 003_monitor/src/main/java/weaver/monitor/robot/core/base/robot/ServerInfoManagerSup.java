/*
 * Resolves a ServerInfo from a JSON request that carries an encrypted id and an optional encrypted
 * serverName, using ServerInfoManager as the store. It also builds status/msg/data result maps.
 * Both fields are decrypted with AESCoder, using the key held in the weaver.monitor.robot.salt
 * property. When serverName is present the stored entry must match it; otherwise entries for the
 * id are removed and the call fails.
 */
package weaver.monitor.robot.core.base.robot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

public class ServerInfoManagerSup {

    /**
     * Logs under ServerInfoManager's logger name, so these messages appear alongside that
     * manager's output.
     */
    protected static final Logger logger = LogManager.getLogger(ServerInfoManager.class);

    private static class ServerInfoManagerSupHolder {
        private final static ServerInfoManagerSup SERVER_INFO_MANAGER_SUP = new ServerInfoManagerSup();
    }

    public static ServerInfoManagerSup getInstance() {
        return ServerInfoManagerSupHolder.SERVER_INFO_MANAGER_SUP;
    }

    /**
     * Decryption failures are logged and rethrown unchanged, and a null decrypt result becomes an
     * empty id. An id with no stored entries makes get(0) throw IndexOutOfBoundsException before
     * any name check.
     */
    public weaver.monitor.robot.core.entity.ServerInfo receiveServerInfo(JSONObject jsonObject) throws Exception {
        String id = jsonObject.getString("id");
        try {
            id = Strings.nullToEmpty(AESCoder.decrypt(id, (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt")));
        } catch (Exception e) {
            logger.error("AESCoder.decrypt GETSTATUS id params error ", e);
            throw e;
        }
        String serverName = jsonObject.getString("serverName");
        List<weaver.monitor.robot.core.entity.ServerInfo> serverInfos = ServerInfoManager.getInstance().getServerInfosByID(id);
        weaver.monitor.robot.core.entity.ServerInfo serverInfo = serverInfos.get(0);
        // Without serverName, the first stored entry is returned as is.
        if (serverName != null) {
            try {
                serverName = Strings.nullToEmpty(AESCoder.decrypt(serverName, (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt")));
            } catch (Exception e) {
                logger.error("AESCoder.decrypt GETSTATUS serverName params error ", e);
                throw e;
            }
            // With several entries, the last one whose name equals serverName wins, and every
            // non-matching entry triggers removeServerInfo(id). Example: entries A and B with
            // serverName B: A calls removeServerInfo(id), then B is chosen and returned.
            if (serverInfos.size() > 1) {
                for (weaver.monitor.robot.core.entity.ServerInfo s : serverInfos) {
                    if (s.getServerName().equals(serverName)) {
                        serverInfo = s;
                    } else {
                        ServerInfoManager.getInstance().removeServerInfo(id);
                    }
                }
            }
            if (serverInfo == null) {
                logger.error("ERROR!!!! 服务数据查不到:" + id);
                throw new RuntimeException("ERROR!!!! 服务数据查不到:" + id);
            }
            // Reached when no entry matched, either a single entry with another name or several
            // with none matching, so the first stays selected; the id is removed and the call
            // fails.
            if (!serverInfo.getServerName().equals(serverName)) {
                logger.error("ERROR!!!! 主次节点服务数据不同步!serverName:" + serverName);
                ServerInfoManager.getInstance().removeServerInfo(id);
                throw new RuntimeException("ERROR!!!! 主次节点服务数据不同步!serverName:" + serverName);
            }
        }
        return serverInfo;
    }

    /**
     * Takes the id as sent, without decryption or name check, and returns the first stored entry.
     */
    public weaver.monitor.robot.core.entity.ServerInfo receiveServerInfoNoDeCode(JSONObject jsonObject) throws Exception {
        String id = jsonObject.getString("id");
        weaver.monitor.robot.core.entity.ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(id).get(0);
        return serverInfo;
    }

    /**
     * Builds a new HashMap holding the status code, message and payload under the keys status, msg
     * and data.
     */
    public Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
